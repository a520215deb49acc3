package so.core.security;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import so.core.ApplicationData;
import so.core.Constants;
import so.core.ExpirationData;
import so.core.LdapAppData;
import so.core.LdapData;
import so.core.LoadConfiguration;
import so.core.OperationData;
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.core.transaction.SOTransaction;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenAmbitoException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownAmbitoException;
import so.exception.SecurityUnknownApplicationException;
import so.exception.SecurityUserNotFoundException;

public class SecurityMan {

    /**
     * The same value marks a locked application (lock_ap) and a locked operation (COD_LOCKOP). As
     * a group key it also bypasses the ambito checks.
     */
    final static private String LOCK_AP_LOCKED_TH = "L"; // L ==> CONTANTE
    /**
     * Static and shared by every instance; filled once by loadDatosNoDB.
     */
    private static String bankApp = null;
    private static String apcod = null;


    /**
     * Per-call state: each identifyApplication call overwrites these fields, so one instance
     * reflects only the last operation identified.
     */
    private String opid;
    private String AmbitoTipo;
    private String appdgroup = null;
    private long OperationNumber = 0;
    private String ldapHost;
    private String ldapRHost;
    private Hashtable implementations;

    //LOCKs
    private static String lock_ap = null;

    // TABLAs EN MEMORIA CON DATOS ESTATICOS
    private static Hashtable _OperacionesDB = null;

    private static Hashtable _CaducidadesPwd;

    private static Hashtable tablaCaducidades;

    //OBJETOs
    private static ApplicationData applicationObj;


    /**
     * Construction triggers the one-time load of the static configuration tables.
     */
    public SecurityMan() throws SecurityInitialitationException {
        initialize();
    }

    //==================================================================================
    // AV1 - S.OBSCUROS - CONTROL DE AMBITOS
    //==================================================================================
    private void ambitoValidate_2  (String subject, Properties aGrupos)
            throws SecurityForbidenAmbitoException {

        // Passes when subject is itself a key of aGrupos, or when any key equals
        // LOCK_AP_LOCKED_TH.
        if (
                !aGrupos.containsKey(subject) &&
                !aGrupos.containsKey(LOCK_AP_LOCKED_TH)
                )
            throw new SecurityForbidenAmbitoException();
    }

    /**
     * Controla la cerradura general de la aplicacion por mantenimiento
     * lanza SecurityGenericException si la app esta bloqueada y
     * SecurityUnknownApplicationException si la aplicacion no se localiza.
     *
     * La localizacion de la aplicacion se realiza atraves de la variable apcod que se inicializa en el contexto de arranque
     *
     */
    private void findApplication()  throws  SQLException, NamingException, SecurityUnknownApplicationException, IOException, SecurityGenericException  {

        LogMan.log(getClass().getName(), Constants.LOGP_LOW, "CommonLog", 32);

        // An application lock of L, in any case, rejects every operation, and it is tested before
        // apcod.
        if (lock_ap !=null && lock_ap.equalsIgnoreCase(LOCK_AP_LOCKED_TH))
            throw new SecurityGenericException("La aplicación está bloqueada.");

        if (apcod==null){
            LogMan.log(getClass().getName(), Constants.LOGP_HIGH, "CommonLog", 34);
            throw new SecurityUnknownApplicationException("Identificador de aplicacion no reconocido");
        }
    }



    /**
     * @todo por implementar este metodo, ahora devuelve NULL
     * Devuelve el identificador de la aplicacion en la base de datos de autenticacion.
     */
    private String getCbtfAppId() throws Exception {

        return null;
    }


    //==================================================================================
    //  GETs
    //==================================================================================
    public String getLdapHost(){
        return ldapHost;
    }
    public String getLdapRHost(){
        return ldapRHost;
    }

    /**
     * Identifica una aplicacion y valida su autorizacion pare la ejecucion de una cierta operacion.
     *
     * Se delega en
     *    - findApplication para la gestión de cerradura (S.Obscuros)
     *    - checkPermissionNoBD para la gestion de identificación de operacion valida para la aplicacion (SLAR)
     *
     * @param Opid :String con el identificador de la operacion que se va a ejecutar
     *
     *
     * @return :String con el apcod que la identifica
     *
     * @throws SecurityUnknownApplicationException : si la aplicación no es reconocida
     * @throws SecurityForbidenOpException : si la app no esta autorizada para lanzar dicha operacion
     * @throws SecurityGenericException : para otro tipo de errores de ejecucion.
     *
     */
    public String identifyApplication(String Opid) throws SecurityUnknownApplicationException,
            SecurityForbidenOpException,
            SecurityGenericException,
            SecurityAppIDNotFoundException {

        try {
            LogMan.log(getClass().getName(), Constants.LOGP_LOW, "CommonLog", 27);


            // opid must be stored before checkPermissionNoBD, which reads it. findApplication runs
            // first, so a locked or unknown application is rejected before the operation is looked
            // up. SecurityForbidenOpException passes through unchanged; SQL, naming and I/O errors
            // become SecurityGenericException.
            opid = Opid;
            findApplication();// S.Oscuros
            checkPermissionNoBD();
            // Returns the application code from configuration, never anything derived from Opid.
            return apcod;

        } catch (SQLException sqle) {
            throw new SecurityGenericException(sqle.toString());
        } catch (NamingException name) {
            throw new SecurityGenericException(name.toString());
        } catch (IOException ioe) {
            throw new SecurityGenericException(ioe.toString());
        }
    }


    /**
     * Carga las tablas con datos a usar dentro de la aplicacion
     */
    private synchronized void initialize() throws SecurityInitialitationException {

        loadDatosNoDB();

    }


    void setLdapHost(String newLdapHost) { ldapHost = newLdapHost; }



    /**
     * Valida si el usuario tiene autorizacion para realizar la operacion sobre el grupo
     *
     * @param subject : Id de usuario sobre el que sre lanza una cierta operacion
     * @param ctx : Objeto con el contexto de acceso a la base de datos ldap de autenticacion.
     * @param grupos : Properties que contiene el nombre de todos los grupos que tienen autorizada la aplicacion para hacer operaciones.
     * @param Ldap2Access: String con el identificador del ldap que va a ser accedido.
     *
     *
     * Lanza SecurityForbidenAmbitoException si el usuario no existe en ningun grupo
     *
     */
    public void validaGrupo(String subject,
                            LdapContext ctx,
                            Properties grupos,String Ldap2Access)
            throws SecurityForbidenAmbitoException,
            SecurityUnknownAmbitoException,
            SecurityGenericException, SecurityUserNotFoundException {

        // AmbitoTipo is set by checkPermissionNoBD, so identifyApplication must run on this
        // instance first. "1" checks LDAP, "2" checks the properties only, "3" skips the check,
        // and anything else fails.
        if (AmbitoTipo.equals("1")) {

            //Se trata de un ldap estatico
            if (SOTransaction.getGroupEstructureType()
                        .equalsIgnoreCase("STATIC"))
            {
                ambitoValidate_1_MEMBER_Estructure(subject, ctx, grupos);
            } else {
                ambitoValidate_1_nsRoleDN_Estructure(subject, ctx, grupos);
            }
        }

        //  AMBITO ENTRE GRUPOS DT-GROUP
        else if (AmbitoTipo.equals("2"))
            this.ambitoValidate_2(subject,   grupos);

        //  SIN CHEQUEO DE ambito
        else if (AmbitoTipo.equals("3"))
            return;

        else
            throw new SecurityGenericException("Tipo de chequeo de ámbito no reconocido: "
                    + AmbitoTipo);
    }


    /**
     *  Valida si el usuario pertenece a alguno de los grupos asociados a la aplicacion para esa operacion que va a hacer uso de ellos.
     *  Para que el usurio se considere correctamente autorizado para la operación debe aparecer el nombre de su login en el atributo
     *  member del grupo correspondiente.
     *
     *  @param subject : Id de usuario sobre el que se lanza una cierta operacion
     *  @param ctx : Objeto con el contexto de acceso a la base de datos ldap de autenticacion.
     *  @param gruposOk : properties de grupos.
     *
     *  Lanza  SecurityForbidenAmbitoException si el usuario no existe donde debe existir <br>
     *  Lanza  SecurityGenericException si falla la query de busqueda...
     *
     */
    private void ambitoValidate_1_MEMBER_Estructure(String subject,
                                                    LdapContext ctx,
                                                    Properties gruposOk)
            throws SecurityForbidenAmbitoException,
            SecurityUnknownAmbitoException,
            SecurityGenericException {

        boolean ambitoOK = false;
        // A key equal to LOCK_AP_LOCKED_TH skips the LDAP check entirely, and the method returns
        // without error.
        if (!gruposOk.containsKey(LOCK_AP_LOCKED_TH)) {
            Enumeration aListaGrupos = gruposOk.keys();
            String apambito;
            String aGrupo;

            // Hashtable key order is unspecified, so the first group checked is arbitrary. The
            // loop stops at the first group whose member list holds subject. A NamingException on
            // any group aborts the whole check rather than moving on.
            while (aListaGrupos.hasMoreElements() && !ambitoOK) //Para el siguiente ambito
            {
                aGrupo = (String) aListaGrupos.nextElement();
                StringBuffer fullDn = new StringBuffer();
                // The group DN is cn=<group>,ou=<value>: group ADM mapped to RAMA gives
                // "cn=ADM,ou=RAMA".
                fullDn.append ("cn="+aGrupo);
                fullDn.append(",ou="+gruposOk.getProperty(aGrupo));
                apambito = fullDn.toString();

                try {
                    // Busqueda del grupo
                    SearchControls sc = new SearchControls();
                    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                    NamingEnumeration enumeration =
                            ctx.search(apambito,
                                    "objectclass=accessGroup",
                                    sc);

                    // Only the first search result is read; a group that is not found is skipped.
                    if (enumeration.hasMoreElements()) {
                        SearchResult sr = (SearchResult) enumeration.next();
                        Attributes answer = sr.getAttributes();
                        Attribute matchAttrs = answer.get("member");
                        // un grupo sin member no tiene a nadie
                        if (matchAttrs != null && isMemberCn(matchAttrs, subject))
                            ambitoOK = true;
                    }


                } catch (NamingException ne) {
                    throw new SecurityGenericException(ne.toString());
                }

            }
            if (!ambitoOK) {
                throw new SecurityForbidenAmbitoException("Aplicación " +
                        apcod +
                        " intenta ejecutar la operación sobre" +
                        " un usuario (" + subject + ")" +
                        " no existente en sus ambitos asociados");
            }
        }
    }


    /**
     * Comprueba si alguno de los DN del atributo member tiene como primer RDN cn=subject
     */
    private static boolean isMemberCn(Attribute members, String subject) throws NamingException {
        // Null values and values that are not valid DNs are skipped. Only a NamingException from
        // reading the values escapes.
        NamingEnumeration values = members.getAll();
        while (values.hasMore()) {
            Object value = values.next();
            if (value == null)
                continue;
            try {
                LdapName dn = new LdapName(value.toString());
                if (dn.size() > 0) {
                    // LdapName indexes RDNs from the right, so size()-1 is the leftmost RDN as
                    // written: for "cn=u1,ou=people,o=x" it is cn=u1. The type matches in any
                    // case, but the value must match subject exactly.
                    Rdn rdn = dn.getRdn(dn.size() - 1);
                    if ("cn".equalsIgnoreCase(rdn.getType())
                            && subject.equals(String.valueOf(rdn.getValue())))
                        return true;
                }
            } catch (InvalidNameException ine) {
                // valor que no es un DN: se ignora
            }
        }
        return false;
    }


    /**
     * Valida un grupo tipo nsRoleDN
     */
    private void ambitoValidate_1_nsRoleDN_Estructure(String subject,
                                                      LdapContext ctx,
                                                      Properties gruposOk)
            throws SecurityForbidenAmbitoException,
            SecurityUnknownAmbitoException,
            SecurityGenericException, SecurityUserNotFoundException {

        boolean ambitoOK = false;
        String user_roles = null;
        // As in the member check, a LOCK_AP_LOCKED_TH key skips the whole check.
        if (!gruposOk.containsKey(LOCK_AP_LOCKED_TH)) {
            Enumeration aListaGrupos = gruposOk.keys();
            String aGrupo;

            while (aListaGrupos.hasMoreElements() && !ambitoOK) //Para el siguiente ambito
            {
             aGrupo = (String) aListaGrupos.nextElement();
                try {
                    // Busqueda del grupo
                    SearchControls sc = new SearchControls();
                    sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                    String[] roleattrs = {"dn", "nsRoleDN"};
                    SearchControls rolecons = new SearchControls();
                    rolecons.setSearchScope(SearchControls.SUBTREE_SCOPE);
                    rolecons.setReturningAttributes(roleattrs);

                    // El usuario se pasa como argumento del filtro para que se escape
                    NamingEnumeration enumeration =
                            ctx.search("",
                                    "cn={0}", new Object[]{subject}, rolecons);

                    if (enumeration.hasMoreElements()) {
                        SearchResult sr = (SearchResult) enumeration.next();
                        Attributes answer = sr.getAttributes();
// Got all roles from user
                        Attribute matchAttrs = answer.get("nsRoleDN");
                        user_roles = String.valueOf(matchAttrs); // sin nsRoleDN no hay rol

                        // The group must also exist as a groupOfUrls entry with that cn; holding
                        // the role alone is not enough.
                        enumeration = ctx.search("", "(&(objectclass=groupOfUrls)(cn=" + aGrupo+"))", sc);
                        if (enumeration.hasMoreElements()) {
                            // user_roles is the whole attribute rendered as text, so this is a
                            // substring test. The trailing comma keeps group ADM from matching a
                            // role cn=ADMIN,...; a role value that is just "cn=ADM", with nothing
                            // after it, never matches.
                            if (user_roles.indexOf("cn=" + aGrupo+",") != -1) {
                                ambitoOK = true;
                            }
                        }
                    }
                    else throw new SecurityUserNotFoundException("Aplicacion "+apcod+". Usuario "+subject+" no encontrado en el LDAP");

                } catch (NamingException ne) {
                    throw new SecurityGenericException(ne.toString());
                }
            }
            if (!ambitoOK) {
                throw new SecurityForbidenAmbitoException("Aplicación " +
                        apcod +
                        " intenta ejecutar la operación sobre" +
                        " un usuario (" + subject + ")" +
                        " no existente en sus ambitos asociados");
            }
        }
    }


    //==================================================================================
    //   AUXILIARES
    //==================================================================================

    /**
     * Devuelve el ID del Banco
     *
     * @return String con el ID del banco
     */
    public static String getBankApp(){
        return bankApp;
    }

    /**
     * Re-reads the expiration table on every call.
     */
    private synchronized void cargaTablaCaducidadesNoBD(){
        _CaducidadesPwd=XmlConfiguration.getTablaCaducidades ();
    }


    public void checkPermissionNoBD()
            throws SQLException,
            NamingException,
            SecurityForbidenOpException,
            IOException
    {

        // Operations missing from the table are refused outright.
        OperationData theOP = (OperationData)_OperacionesDB.get(opid);

        // AmbitoTipo, ldapHost and ldapRHost feed validaGrupo and the getters. They are assigned
        // even when the operation is then rejected as locked.
        if (theOP!=null) {
            AmbitoTipo = theOP.getAmbito();
            String nombre_clase_operacion = theOP.getClase();
            ldapHost = theOP.getLdap();
            String lockOP = theOP.getLockOp();
            ldapRHost = theOP.getLdapR();
            // Logs only the simple class name: "a.b.OpAlta" gives "OpAlta". A name without a dot
            // is logged whole.
            LogMan.log(getClass().getName(),"TipoAmbito= " + AmbitoTipo + " - La operacion a ejecutar es: " +
                       nombre_clase_operacion.substring(nombre_clase_operacion.lastIndexOf('.') + 1), Constants.LOGP_LOW, apcod, 36);

            /*** Se cheque el codigo de bloqueo sobre la operación */
            if (lockOP != null && lockOP.equalsIgnoreCase(LOCK_AP_LOCKED_TH))
                throw new SecurityForbidenOpException("La operación " + opid + " esta bloqueada para todas las aplicaciones.");
            // After the L test, a null lock code counts as unlocked, and only U in any case is
            // accepted. Any other value rejects the operation.
            if (lockOP != null && !(lockOP.equalsIgnoreCase("U")))
                throw new SecurityForbidenOpException("La operación " + opid + " tiene el código de bloqueo mal definido revise el valor del atributo COD_LOCKOP en TSLAROPS, debe ser U (desbloqueada) o L (bloqueada)");

        }
        else {
            LogMan.log(getClass().getName(), Constants.LOGP_LOW, apcod, 37);
            throw new SecurityForbidenOpException("La Aplicación " + apcod + " no está autorizada para lanzar la operación " + opid);
        }

    }


    private static synchronized void loadDatosNoDB(){
            // The static tables load only on the first construction; later instances reuse them
            // and do not see configuration changes.
            if (_OperacionesDB == null) {
                _OperacionesDB =  XmlConfiguration.getTablaOperaciones();
                lock_ap = XmlConfiguration.getDatosAPP().getLockap();
                apcod = XmlConfiguration.getDatosAPP().getDescription();
                bankApp = (LoadConfiguration.getCfgProperty("bankApp"));
                // A missing bankApp property falls back to a fixed default; a configured value is
                // lower-cased.
                if (bankApp==null)
                    bankApp="bbvamexico";
                else
                    bankApp=bankApp.toLowerCase();
            }
    }

    public void loadLdapImplementations(){
        // Entries are added per LDAP id and kept across calls; a repeated id keeps the last
        // groups.
        if (implementations == null)
            implementations = new Hashtable();
        ArrayList ldaps = XmlConfiguration.getAppLDAPS();
        for (int i=0; i < ldaps.size(); i++){
            implementations.put(((LdapData)ldaps.get(i)).getLdapID(), ((LdapData)ldaps.get(i)).getGroups());
        }
    }



    public  String getOperationClass(String opId){

    // opId must be in the table; an unknown id throws NullPointerException.
    return ((OperationData)_OperacionesDB.get(opId)).getClase();

    }



    public int getCaducidad4PwdNoDB(String PolicyDGroup){

        int caducidad=0;
        cargaTablaCaducidadesNoBD();
        try{
            // Any failure, such as an unknown group or a non-numeric value, is logged and yields
            // 0.
            caducidad=Integer.parseInt(((ExpirationData)_CaducidadesPwd.get(PolicyDGroup)).getCaducidadPwd());
        } catch(Exception e){
            LogMan.log( getClass().getName(), "Grupo de pd: "+PolicyDGroup+" no actualizado en SLARCAD.xml", Constants.LOGP_HIGH, apcod,0);
        }
        return caducidad;
    }


    public int getCaducidad4OpPwdNoDB(String PolicyDGroup){

        int caducidad=0;
        cargaTablaCaducidadesNoBD();
        // Unlike getCaducidad4PwdNoDB, nothing is caught here. An unknown group throws
        // NullPointerException and a non-numeric value throws NumberFormatException.
        caducidad=Integer.parseInt(((ExpirationData)_CaducidadesPwd.get(PolicyDGroup)).getCaducidadCop());
        return caducidad;
    }







    public void validaAmbitoNoDB(String subject, LdapContext ctx, String Ldap2Access,String Banco) throws
            SecurityForbidenAmbitoException,
            SecurityUnknownAmbitoException,
            SecurityGenericException,
            SQLException,
            NamingException,
            IOException,
            SecurityUserNotFoundException{

        try {
            //Recoger los codigos de ambito autorizados y considerar que sean para el
            // banco indicado
            Properties grupos = new Properties();
            ArrayList ldaps = XmlConfiguration.getDatosAPP().getLdaps();
            // Type 1 with no bank only checks that Ldap2Access is one of the application's LDAP
            // ids, ignoring case. It then returns without any group check.
            if ( Banco == null && AmbitoTipo.equals("1") ) {
                //Si la operacion es de tipo uno y no tiene el banco definido
                //se valida que tenga permiso para lanzar operaciones contra
                //ese ldap
                boolean autorizada = false;
                for ( int i=0; i < ldaps.size(); i++) {
                    if ( ( (LdapAppData) ldaps.get(i)).getId().equalsIgnoreCase(Ldap2Access)) {
                        autorizada = true;
                    }
                }
                if ( !autorizada ) {
                    throw new SecurityForbidenAmbitoException(
                            "Operación tipo 1 con banco nulo: La aplicación no tiene permiso para lanzar operaciones en ese ldap->"+Ldap2Access);
                }
                return;
            }
            if ( Banco != null ) {
                for ( int i=0; i < ldaps.size(); i++) {
                    // Here the LDAP id must match exactly, case included.
                    if ( ( (LdapAppData) ldaps.get(i)).getId().equals(Ldap2Access)) {
                        String prefijo = ( (LdapAppData) ldaps.get(i)).getPrefijo();
                        // A BANCO of L grants every group of that LDAP, whatever Banco holds.
                        if ( ( (LdapAppData) ldaps.get(i)).getBANCO().equalsIgnoreCase("L") ) {
                            // Se pueden manejar todos los bancos
                            String[] groups = ( (LdapAppData) ldaps.get(i)).getGRUPOS();
                            for (int j = 0; j < groups.length; j++) {
                                grupos.setProperty(groups[j].toUpperCase(),
                                             ( (LdapAppData) ldaps.get(i)).getBANCO().toUpperCase());
                            }
                        }
                        // Banco is upper-cased but BANCO is used as configured, so only an
                        // upper-case BANCO can match. With prefix o and BANCO B1, Banco
                        // "cn=x,o=b1" becomes "CN=X,O=B1" and contains "O=B1". Group keys are
                        // stored upper-cased, each mapped to the upper-cased BANCO.
                        if ( Banco.toUpperCase().indexOf(prefijo.toUpperCase() + "=" +
                                                      ( (LdapAppData) ldaps.get(i)).getBANCO()) > -1 ) {
                            // Lo manejo
                            String[] groups = ( (LdapAppData) ldaps.get(i)).getGRUPOS();
                            for (int j = 0; j < groups.length; j++) {
                                grupos.setProperty(groups[j].toUpperCase(),
                                             ( (LdapAppData) ldaps.get(i)).getBANCO().toUpperCase());
                            }
                        }
                    }
                }
            }else{
                // Si el banco viene nulo la pues me coloco rama
                String Rama = "RAMA";
                for (int i=0; i < ldaps.size(); i++) {
                    String[] groups = ( (LdapAppData) ldaps.get(i)).getGRUPOS();
                    for (int j=0; j < groups.length; j++) {
                        grupos.setProperty(groups[j],Rama);
                    }

                }
            }
            // An empty group set is always a refusal, reached before any LDAP access.
            if (grupos.size()<=0) {
                throw new SecurityForbidenAmbitoException("No existen grupos autorizados para la rama/s");
            }
            validaGrupo(subject, ctx,grupos, Ldap2Access);
        }
        catch (SecurityForbidenAmbitoException e1){
        throw e1;
        }
        catch (SecurityUnknownAmbitoException e2){
        throw e2;
        }
        catch (SecurityGenericException e3){
        throw e3;
        }
    }


    }

// End of SecurityMan class
