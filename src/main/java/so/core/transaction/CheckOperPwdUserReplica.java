/*
 * Performs the same operation password check as CheckOperPwdUser, but only reads the directory.
 * The personalTitle retry count and the title timestamp of the cn=operation1 entry are consulted
 * here and never written, and no attribute is created. ldapLogic relies on inherited SOTransaction
 * helpers and answers with a RESULT string in the ValueObject it returns. validateInput rejects a
 * missing or blank alias, passwordoper, bank or maxerrors.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class CheckOperPwdUserReplica
        extends SOTransaction {

    /**
     * Constructor.
     *
     * @exception so.exception.SecurityInitialitationException
     * @exception so.exception.SecurityForbidenOpException
     * @exception so.exception.SecurityGenericException
     * @exception so.exception.SecurityAppIDNotFoundException
     * @exception so.exception.SecurityUnknownApplicationException
     * @exception so.exception.MaxOperationsLimit
     */
    public CheckOperPwdUserReplica() throws SecurityForbidenOpException,
            SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException,
            SecurityAppIDNotFoundException, MaxOperationsLimit {
        // This constructor only forwards the operation identifier, so the listed exceptions can
        // come only from the superclass constructor.
        super("op43");
    }


    /**
     * Valida la password de operacion del usuario sin modificar sus reintentos.
     *
     * @param VObj_input datos de entrada
     * @return los datos de entrada con el RESULT de la operacion
     * @throws so.exception.LDAPLogicException
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws
            LDAPLogicException {
        try {
            // The full bank value goes into the DN given to validateUser, while the reads below
            // use only the first comma-separated component, held in bank.
            String dn = "cn=operation1,cn=" + Rdn.escapeValue(VObj_input.getString("alias")) + "," +
                    VObj_input.getString("bank");
            String pwdoper = VObj_input.getString("passwordoper");
            String max_Errors = VObj_input.getString("maxerrors");

            int numeroIntentos = 0;
            String resultado = null;
            String alias = VObj_input.getString("alias");
            String aliasRdn = Rdn.escapeValue(alias);
            String bankCompleto = VObj_input.getString("bank");
            StringTokenizer sT = new StringTokenizer(bankCompleto);
            String bank = sT.nextToken(",");
            boolean continuar = true;
            long pwdMaxAge = 0;

            if (validateUser(dn, pwdoper)) {
                //Obteniendo operationPersonalTitle, contiene el número de
                //reintentos

                resultado = (String) getMyContext().getAttributes("cn=operation1,cn=" + aliasRdn + "," + bank).get(
                        "personalTitle").get(0);

                numeroIntentos = (Integer.parseInt(resultado));

                // With maxerrors 3, counts 0 to 2 go on and 3 or more give -10; the count is never
                // reset here, even after a matching password.
                if (numeroIntentos < Integer.parseInt(max_Errors)) {
                    if (XmlConfiguration.isCaducidadCop()) {
                        //Verificando atributo title del operador
                        Attribute lastModifoperpwd = getMyContext().getAttributes(
                                "cn=operation1,cn=" + aliasRdn + "," + bank).get("title");

                        // A missing title is left absent, unlike CheckOperPwdUser, which creates
                        // it; without a title no expiry check runs.
                        if (lastModifoperpwd != null) {
                            resultado = (String) lastModifoperpwd.get(0);
                        }
                        if (lastModifoperpwd != null) {
                            try {
                                // Any exception while reading the maximum age counts as 0, which
                                // means no expiry check.
                                pwdMaxAge = getPwdMaxAgeOperPwd(alias, bankCompleto);
                            } catch (Exception ex) {
                                pwdMaxAge = 0;
                            }
                            // Expiry is checked only for a nonzero maximum age; an expired
                            // password gives -14 and blocks the 0 result.
                            if (pwdMaxAge != 0) {
                                //solo si tiene definida una caducidad es como se
                                //valida caducidad
                                continuar = !isPasswordExpired(new Date(), resultado, pwdMaxAge);
                                if (!continuar) {
                                    VObj_input.putString("RESULT", "-14");
                                }
                            }
                        }
                    }
                    if (continuar) {
                        VObj_input.putString("RESULT", "0");
                    }
                } else { //El usuario fue deshabilitado por max errors
                    VObj_input.putString("RESULT", "-10");
                }
            } else {
                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                SearchControls sc2 = new SearchControls();
                // OBJECT_SCOPE with objectclass=* finds at most the operation entry itself; no
                // result means the entry is absent, which gives -11.
                sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

                resetContext();
                NamingEnumeration enumeration = getMyContext().search(
                        "cn=operation1,cn=" + aliasRdn + "," + bank, "objectclass=*", sc2);

                if (enumeration.hasMoreElements()) {
                    SearchResult result = (SearchResult) enumeration.nextElement();
                    numeroIntentos = (Integer.parseInt((String) result.getAttributes().get(
                            "personalTitle").get()));

                    // The wrong-password outcome is reported without any write. With maxerrors 3,
                    // a count of 2 or more gives -10 and a lower count gives -8, the same codes
                    // CheckOperPwdUser reports for that state apart from its -31 case.
                    if (numeroIntentos >= Integer.parseInt(max_Errors) - 1) {
                        VObj_input.putString("RESULT", "-10");
                    } else {
                        VObj_input.putString("RESULT", "-8");
                    }
                } else {
                    VObj_input.putString("RESULT", "-11");
                }
            }
        } catch (NamingException ne) {
            LogMan.log(getClass()
                    .getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH,
                                    "CommonLog", 0);
            // Directory errors are logged and reported as -11, the same code as a missing entry,
            // not the -3 used by CheckOperPwdUser.
            VObj_input.putString("RESULT", "-11");
        } catch (Exception e) {
            LogMan.log(getClass().getName(), "Error: " +
                    e.getMessage(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            // Other failures, such as a non-numeric count or maxerrors, are rethrown as
            // LDAPLogicException, with a fixed message when the cause has none.
            throw new LDAPLogicException(e.getMessage()==null?"Error en logica de operacion":e.getMessage());
        }

        return VObj_input;
    }

    /**
     * Verifica que los parametros de entrada existan y no esten vacios.
     *
     * @param InputObject datos de entrada
     * @throws so.exception.BadInputParametersException
     */
    protected void validateInput(ValueObject InputObject) throws
            BadInputParametersException {
        String alias = InputObject.getString("alias");
        String pwdoper = InputObject.getString("passwordoper");
        String bank = InputObject.getString("bank");
        String maxerrors = InputObject.getString("maxerrors");

        // Null or whitespace-only values are rejected; this method does not check that maxerrors
        // is numeric.
        if (alias != null && pwdoper != null && bank != null && maxerrors != null) {
            if (alias.trim().equals("") || pwdoper.trim().equals("") ||
                bank.trim().equals("") || maxerrors.trim().equals("")) {
                throw new BadInputParametersException();
            }
        } else {
            throw new BadInputParametersException();
        }
    }

}
