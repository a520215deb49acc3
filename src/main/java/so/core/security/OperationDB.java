package so.core.security;

/**
 * Clase OperationDB
 * 
 */
public class OperationDB {
    // código de operación
    public String cod_op;

    // código ldap con información de ambiente
    public String cod_ldap;

    // código de operación + información de ambiente
    public String cod_opambval;

    // nombre de la clase de implementación de la operación
    public String des_clase;

    // bloqueo de la operacion
    public String cod_lockop;

    /**
     * Constructor de la clase
     * 
     */
    public OperationDB() {
    }

    /**
     * Constructor de la clase
     * 
     * @param op
     *            código de la operación
     * @param opambval
     *            código de la operación+información de ambiente
     * @param clase
     *            nombre de la clase de implementación de la operación
     * @param ldap
     *            código ldap con información de ambiente
     * @param lockop
     *            bloqueo de la operación
     */
    public OperationDB(String op, String opambval, String clase, String ldap, String lockop) {
        // Parameter order (op, opambval, clase, ldap, lockop) differs from field order. Swapping
        // arguments fills the wrong fields without error. The no-arg constructor leaves every
        // field null.
        cod_op = op;
        cod_opambval = opambval;
        des_clase = clase;
        cod_ldap = ldap;
        cod_lockop = lockop;
    }
}
