/*
 * Holds the shared string keys and codes the program uses to name configuration properties,
 * request and reply fields, XML files and tags, and LDAP and database settings. Classes refer to
 * these names instead of repeating literals. For example, BatchDBConnector reads its driver class
 * under DBDRIVER, and the client's request keys equal SCR_USERSARRAY, SCR_BANK and
 * SCR_RESPONSEARRAY. Most members are final; the external LDAP parameter names are not.
 */
package so.core;

/**
 * The class has only static members and no instance state.
 */
public final class Constants {

	//Constantes usadas en construccion de objetos con informacion dinamica
	public static final String GROUP_ESTRUCTURE_TYPE = "GroupEstructureType";
	/**
	 * The values differ from the names: ROLE_DN holds "DINAMIC" and MEMBER holds "STATIC".
	 */
	public static final String ROLE_DN = "DINAMIC";
	public static final String MEMBER = "STATIC";

	/**
	 * These are literal suffix values. SUFIJO_PRIMARIO and SUFIJO_SECUNDARIO further down are
	 * separate property keys, not these values.
	 */
	public static final String sufijo_primario = "o=igrupobbva";
	public static final String sufijo_secund = "secauthority=default";

	public static final String REGION = "Region";
	public static final String ESP_ARG = "ESP_ARG";
	public static final String MEX_OTROS = "MEX_OTROS";

	public static final String SOT_ACTPOLICYPWD = "ActivatePolicyPwd";
	public static final String SOT_BAJAFISICA = "BajaFisica";
	public static final String SOT_GRUPOBAJA = "GrupoBaja";
	public static final String SOT_LDAPSCHEMAVER = "LdapSchemaVersion";

	/**
	 * Each of these is the name of a password-validation switch, not the check itself.
	 */
	public static final String VALIDA_CLAVES = "ValidaClaves";

	public static final String VALIDATE_USER_DIF_PWD = "validateUserDifPwd";

	public static final String VALIDATE_CARACTERES_CONSECUTIVOS = "validateCaracteresConsecutivos";
	public static final String VALIDATE_CARACTERES_IGUALES_CONSECUTIVOS = "validateCaracteresIgualesConsecutivos";
	public static final String VALIDATE_CARACTERES_INSTITUCION = "validateCaracteresInstitucion";
	public static final String VALIDATE_ALFANUMERICO = "validateAlfanumerico";
	/**
	 * Key under which a result code is stored.
	 */
	public static final String RESULT_CODE="RESULT";
    /**
     * Properties
     */
    public static final String LDAPUSER_LOGIN = "LDAP_Initial_USRDN";
    /**
     * Property keys for the initial LDAP login and the LDAP definitions file.
     */
    public static final String LDAPUSER_PWD = "LDAP_Initial_password";
    public static final String LDAPFILE = "LDAPFile";
    public static final String LDAPDEFAULT_USER = "DEFAULT";
    public static final String LDAPDEFAULT_TAG = "DefaultLdapID";
    // Intervalo de reciclado de la conexion a ldap
    public static final String LDAP_INTERVALORECICLA = "TiempoReciclaje";
    public static final String CLASS_JNDI_PROVIDER = "JNDIProvider";
    /**
     * Property keys for the JNDI provider class and an operations limit.
     */
    public static final String MAX_OPERATIONS = "MaxOperations";
    /**
     * SCRAMBLER
     */
    public static final String SCR_ALIAS = "alias";
    /**
     * Request field names for the credentials sent in a scrambled request.
     */
    public static final String SCR_PASSWORD = "password";
    /**
     * LOG
     */
    public static final String LOG_PATH = "LogPath";
    /**
     * LOG_FILE_NAME is an actual file name, not a property key like the entries around it.
     */
    public static final String LOG_FILE_NAME = "mdo.log";
    public static final String LOG_FTIMEINTERVAL = "FileTimeInterval";
    /**
     * DB_UNRESTRICTED has the same value "L" as LOCKED, so a raw "L" on its own cannot tell the
     * two apart.
     */
    public static final String DB_UNRESTRICTED = "L";
    public static final String LOG_FLUSHLINES = "LinesCache";
    public static final String LOG_MAXLINES = "MaxFileLines";
    public static final String LOG_COMUN="CommonLog";
    public static final String LOG_LINELENGTH="LineLength";
    public static final String LOG4J_CONFIGFILE_PATH="log4Jcfg";

    /**
     * REST
     */
    public static final String SCR_COUNTRY = "country";
    /**
     * Request field names; the client also writes the literals "bank" and "maxerrors" directly, so
     * these values must not change on only one side.
     */
    public static final String SCR_BANK = "bank";
    public static final String SCR_PASSWORDAGREGADOR = "passwordagregador";
    public static final String SCR_PASSWORDOPER ="passwordoper";
    public static final String SCR_NEWPASSWORDOPER = "newpasswordoper";
    public static final String SCR_OLDPASSWORDOPER ="oldpasswordoper";
    public static final String SCR_PDGROUP ="pdgroup";
    public static final String SCR_GRUPO = "grupo";
    public static final String SCR_GRUPO_BAJA = "grupobaja";
    public static final String SCR_MAXERRORS = "maxerrors";
    public static final String SCR_OLDALIAS = "oldalias";
    public static final String SCR_NEWALIAS = "newalias";
    public static final String SCR_OLDPASSWORD = "oldpassword";
    public static final String SCR_NEWPASSWORD = "newpassword";
    public static final String SCR_TARJETA = "tarjeta";


    /** Para el paso del ambito al sistema del usuario que se cambian la clave
        se añade SUBJECT_AMBITO */
    public static final String SUBJECT_AMBITO = "SUBJECTAMBITO";
    /**
     * Keys for user card data and the MEMO user's credentials. SCR_GRUPOMEMO uses mixed case with
     * a hyphen, unlike the other lowercase keys.
     */
    public static final String SCR_TARJETASUSUARIO="tarjetasusuario";
    public static final String SCR_USUARIOMEMO = "usuariomemo";
    public static final String SCR_PASSWORDMEMO = "passwordmemo";
    public static final String SCR_GRUPOMEMO = "Grupo-MEMO";

    // Operaciones de Histórico de Certificados
    public static final String SCR_DNAUTORIDADCERTIF = "dnautoridadcertif";
    /**
     * Field names for certificate history operations.
     */
    public static final String SCR_DNCERTIFUSUARIO = "dncertifusuario";
    public static final String SCR_IDAPLICACION = "idaplicacion";
    public static final String SCR_IDUSUARIO="idusuario";

    // Parámetro para el tipo y parámetros de autenticación
    public static final String SCR_PASSWORDMAXAGE = "pwdmaxage";
    public static final String SCR_MOVILPIN = "movilpin";
    /**
     * Unlike its lowercase neighbours, SCR_AUTHTYPE is written in camel case.
     */
    public static final String SCR_AUTHTYPE = "AuthenticationType";

    public static final String SCR_CNANTIGUO = "cnantiguo";
    public static final String SCR_CNNUEVO = "cnnuevo";
    /**
     * PROPIEDADES DE LA SECURITY
     */
    public static final String SEC_JNDI_NAMESERVERURI = "SecurityNameServerUri";
    /**
     * Property keys for the security data source and its database credentials.
     */
    public static final String SEC_JNDI_PROVIDER = "SecurityJNDIProvider";
    public static final String SEC_DATASOURCE = "SecurityJdbcDS";
    public static final String SEC_DBUSER = "SecurityUsr";
    public static final String SEC_DBPWD = "SecurityPwd";
    /**
     * REST
     */
    public static final String SCR_FORMULA = "formula";
    public static final String SCR_DESAFIO = "desafio";
    public static final String SCR_RESULTADO = "resultado";
    public static final String SCR_MAXINT = "maxint";
    /**
     * SCR_USERSARRAY and SCR_RESPONSEARRAY equal the "array_usuarios" request key and the
     * "array_respuesta" reply key that the client uses as literals. Renaming either one means
     * changing both places.
     */
    public static final String SCR_USERSARRAY = "array_usuarios";
    public static final String SCR_RESPONSEARRAY= "array_respuesta";
    public static final String SCR_OPDESCRIPTION = "opDescription";
    public static final String SCR_PARAMS="params";
    /**
     * Password expired
     */
    public static final String PASSWORD_EXPIRED_CONTROL_ID = "2.16.840.1.113730.3.4.4";
    /**
     * PASSWORDPOLICY_DN is an attribute name, while PASSWORDPOLICY_DEFAULT is a full DN value.
     */
    public static final String PASSWORDPOLICY_DN = "passwordPolicyDN";
    public static final String PASSWORDPOLICY_DEFAULT = "cn=Password Policy,cn=config";

    /**
     * Errores devueltos por ldap host
     */
    public static final String USER_LDAPHOST_LOCKEDKEY = "R004110";
    /**
     * Error codes are compared by exact value, so they must be kept character for character.
     */
    public static final String USER_LDAPHOST_EXPIREDPASSWORD = "R004109";
    public static final String USER_LDAPHOST_PASSWORDNOTVALID = "R004128";

    /**
     * Parametros de LDAP externos
     */
    public static String PASSWORDEXP="passwordExp";
    /**
     * These twelve names are public static but not final, so any class can reassign them and every
     * reader sees the change.
     */
    public static String PASSWORDMAXAGE="passwordMaxAge";
    public static String PASSWORDINHISTORY="passwordInHistory";
    public static String PASSWORDWARNING="passwordWarning";
    public static String PASSWORDMAXFAILURE="passwordMaxFailure";
    public static String PASSWORDMINLENGTH="passwordMinLength";
    public static String PASSWORDSTORAGESCHEME="passwordStorageScheme";
    public static String PASSWORDCHANGE="passwordChange";
    public static String PASSWORDMINAGE="passwordMinAge";
    public static String PASSWORDMUSTCHANGE="passwordMustChange";
    public static String PASSWORDUNLOCK="passwordUnlock";
    public static String PASSWORDLOCKOUTDURATION="passwordLockoutDuration";

    /**
     * DB
     */
    public static final String DBDRIVER = "DBDriver";
    /**
     * BatchDBConnector reads DBDRIVER to override its built-in DB2 driver class. DEFAULT_DB equals
     * that method's default DBType "DB2", but the method uses its own literal.
     */
    public static final String DEFAULT_DB = "DB2";


    //Niveles de Log
    public static final int LOGP_HIGH=3;
    /**
     * A larger number means a higher level: LOW is 1, MEDIUM 2 and HIGH 3.
     */
    public static final int LOGP_MEDIUM=2;
    public static final int LOGP_LOW=1;

    // Ficheros xml que maneja MDO
    public static final String SLARAPP_XML = "SLARAPP.xml";
    /**
     * XML file names for applications, operations, LDAPs, expirations and groups.
     */
    public static final String SLAROPS_XML = "SLAROPS.xml";
    public static final String SLARLDS_XML = "SLARLDS.xml";
    public static final String SLARCAD_XML = "SLARCAD.xml";
	public static final String SLARGPO_XML = "SLARGPO.xml";

    // Campos devueltos por MDO
    public static final String COD_GP_TAG = "COD_GP";
    public static final String GRUPO_PD_TAG = "GRUPO_PD";
    public static final String LDAPID_TAG = "LDAPID";
    public static final String URIM_TAG = "URIM";
    public static final String URIR_TAG = "URIR";
    public static final String USER_TAG = "USER";
    /**
     * MODE_LDAP_M and MODE_LDAP_R hold the tags "MODEM" and "MODER", which follow the same M/R
     * pattern as URIM and URIR above.
     */
    public static final String MODE_LDAP_M = "MODEM";
    public static final String MODE_LDAP_R = "MODER";
    public static final String PASSWORD_TAG = "PASSWORD";
	public static final String GROUPS_TAG = "GROUPS";
	public static final String TYPE_TAG = "TYPE";
    public static final String PREFIJO_TAG = "PREFIJO";
    /**
     * PRIMARY_SUFIX holds "SUFIJO_PRIMARIO", while the constant SUFIJO_PRIMARIO holds
     * "sufijoPrimario"; these two are easy to confuse.
     */
    public static final String PRIMARY_SUFIX = "SUFIJO_PRIMARIO";
    public static final String SECONDARY_SUFIX = "SUFIJO_SECUNDARIO";

    public static final String APP_TAG = "APP";
    /**
     * These tag names mirror the ApplicationData fields ldaps, grupos, ambito, description and
     * lockap.
     */
    public static final String LDAPS = "LDAPS";
    public static final String GRUPOS_TAG = "GRUPOS";
    public static final String AMBITO_TAG = "AMBITO";
    public static final String DESCRIPTION_TAG = "DESCRIPTION";
    public static final String LOCKAP_TAG = "LOCKAP";
    // prefijo para usuario
	public static final String PREFIJO_BANCO = "prefijo_banco";

	public static final String MAXAGE_TAG = "MAXAGE";
	/**
	 * The MAXAGE tags and the CADUCIDAD tags below mirror ExpirationData's password, operating key
	 * and formula fields.
	 */
	public static final String MAXAGE_COP_TAG = "MAXAGE_COP";
	public static final String MAXAGE_FORM_TAG = "MAXAGE_FORM";

	public static final String OPERACION_TAG = "OPERACION";
	public static final String CLASE_TAG = "CLASE";
	public static final String LOCKOP_TAG = "LOCKOP";
	public static final String SUBOPERATION_TAG = "SUBOPERATION";

    public static final String LDAP_TAG = "LDAP";
    public static final String LDAP_R = "LDAPR";
    public static final String id_ATTR= "id";
    public static final String name_ATTR="name";
    public static final String value_ATTR="value";
    public static final String ALIASFORMULA_TAG = "ALIASFORMULA";
	public static final String CADUCIDAD_COP = "CADUCIDAD_COP";
	public static final String CADUCIDAD_PWD = "CADUCIDAD_PWD";
	public static final String CADUCIDAD_FORM = "CADUCIDAD_FORM";

	/**
	 * Lock state values: "L" for locked and "U" for unlocked.
	 */
	public static final String LOCKED = "L";
	public static final String UNLOCKED = "U";

	// Constantes para almacenar el map como un array en el body<ACCION>
	public static final String MARCA_ARRAY="&%";

    /**
     * Property keys for keystore and data model paths and for the two directory suffixes.
     */
    public static final String KEYSTORE_PATH="keyStorePath";
    public static final String KEYSTORE_KEY_PATH="keyStoreKeyPath";
    public static final String DATAMODEL_PATH="dataModelPath";
    public static final String SUFIJO_PRIMARIO="sufijoPrimario";
    public static final String SUFIJO_SECUNDARIO="sufijoSecundario";

    //Controles en método subOperaciones
    public static final String SUBOP_METHOD_CONSTRUIRVOBJ="construirVObj";
    public static final String SUBOP_METHOD_GETSUBOPERATION="getSubOperation";
    public static final String SUBOP_METHOD_EXECUTE="execute";
    /**
     * Method names kept as strings. SUBOP_METHOD_SETLDAPTOATTACK spells the same setLdapToAttack
     * that ClienteSeguridad calls directly, so renaming that method means updating this string as
     * well.
     */
    public static final String SUBOP_METHOD_SETLDAPTOATTACK="setLdapToAttack";

    //Nombre de metodo de acceso  al proveedor de formulas
    public static final String FORMULA_PROVIDER = "Provider";

    }
