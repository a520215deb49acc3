package so.core;

import java.io.IOException;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import so.core.logs.LogMan;
import so.core.security.SecurityMan;
import so.exception.ConfigurationErrorException;
import so.exception.LDAPConnectionException;
import so.exception.SecurityInitialitationException;

/**
 * Contiene las politicas de password del LDAP. Se recuperan del LDAP de donde se esta configurado que se
 * ataque por defecto 
 */
public class PasswordPolicyData {
	
//Estas politicas no se refrescan nunca.
	private static String passwordExp=null;
	private static String passwordMaxAge=null;
	/**
	 * Numeric policies stay 0 and the others stay null when loading fails, so callers see these
	 * defaults rather than an error.
	 */
	private static int passwordInHistory=0;
	private static String passwordWarning=null;
	private static int passwordMaxFailure=0;
	private static int passwordMinLength=0;
	private static String passwordStorageScheme=null;
	private static String passwordChange=null;
	private static String passwordMinAge=null;
	private static String passwordMustChange=null;
	private static String passwordUnlock=null;
	private static String passwordLockoutDuration=null;
	private static String Ldap2Attack=null;
	private static String  apcod=null;
	private static SecurityMan SecMan;
	private static String  className="so.core.PasswordPolicyData";
	/**
	 * Used when DefaultLdapID is not configured.
	 */
	private static String DefaultLdap="ldap1";
	private static String caducidadCop=null;
	
	 /**
	 * Devuelve la politica de passwordMinLength del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static int getPasswordMinLength() {
		return passwordMinLength;
	}

	/**
	 * Devuelve la politica de passwordMustChange del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordMustChange() {
		return passwordMustChange;
	}

	/**
	 * Devuelve la politica de passwordStorageScheme del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordStorageScheme() {
		return passwordStorageScheme;
	}

	/**
	 * Devuelve la politica de passwordUnlock del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordUnlock() {
		return passwordUnlock;
	}

	/**
	 * Devuelve la politica de passwordWarning del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordWarning() {
		return passwordWarning;
	}

	/**
	 * Devuelve la politica de passwordChange del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordChange() {
		return passwordChange;
	}

	/**
	 * Devuelve la politica de passwordExp del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordExp() {
		return passwordExp;
	}

	/**
	 * Devuelve la politica de passwordInHistory del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static int getPasswordInHistory() {
		return passwordInHistory;
	}

	/**
	 * Devuelve la politica de passwordLockoutDuration del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordLockoutDuration() {
		return passwordLockoutDuration;
	}

	/**
	 * Devuelve la politica de passwordMaxAge del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordMaxAge() {
		return passwordMaxAge;
	}

	/**
	 * Devuelve la politica de passwordMaxFailure del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static int getPasswordMaxFailure() {
		return passwordMaxFailure;
	}

	/**
	 * Devuelve la politica de passwordMinAge del LDAP configurado como DefaultLdapID
	 * si no hay ninguno se coge el ldap1
	 */
	public static String getPasswordMinAge() {
		return passwordMinAge;
	}

	/*
	 *  Funcion que devuelve el contexto Raiz del LDAP configurado antes
	 */
	private static LdapContext buildRootContext() throws ConfigurationErrorException,LDAPConnectionException{
		LdapContext rootCtx_ = null;

		try {
			//Cojo el valor por defecto si es nulo
			String ldapMR = SecMan.getLdapHost();
			// A null host is replaced so the comparison below cannot throw. Only "R", in either
			// case, selects the replica; any other value goes to the master.
			if (ldapMR==null) {
				ldapMR="ninguno";
			}
			if(ldapMR.equalsIgnoreCase("R")){				
				LogMan.log(className,"Atacando la Replica de: " + Ldap2Attack,Constants.LOGP_LOW,apcod,0);
				rootCtx_ = JNDIManager.buildJndiManager().getRootReplicaContext(Ldap2Attack).newInstance(null);
			}else{   //Si no hay definicion del host por defecto ataca al master
				LogMan.log(className,"Atacando el Master de: " + Ldap2Attack,Constants.LOGP_LOW,apcod,0);
				rootCtx_ = JNDIManager.buildJndiManager().getRootMasterContext(Ldap2Attack).newInstance(null);
			}			
		} catch (IOException ioe) {
			LogMan.log(className,16,apcod,3);
			throw new ConfigurationErrorException(ioe.getMessage());
		} catch (NamingException ne) {
			// Si se llega aqui, es un error de conexion con el LDAP
			LogMan.log(className,17,apcod,3);
			throw new LDAPConnectionException(ne.getMessage());
		}
		return rootCtx_;
	}
	
	/**
	 * Carga las politicas de password del LDAP definido por defecto como el que se ataca si no se especifica
	 * otro cuando se lanza una operacion si no hay ninguno configurado se coge el path por defecto.
	 * El contexto de las politicas de password esta en el path definido en el tag passwordPolicyDN en el archivo de configuracion
	 * si no hay ninguno se coge por defecto el: "cn=Password Policy,cn=config"
	 *
	 */
	protected static void loadPasswordPolicy(){
	    String pwdPolicyDN="cn=Password Policy,cn=config";

		// A configured passwordPolicyDN is trimmed. Otherwise the default DN above is used.
		if(LoadConfiguration.getCfgProperty("passwordPolicyDN")!=null){
			pwdPolicyDN=LoadConfiguration.getCfgProperty("passwordPolicyDN").trim();
		}
		// Every attribute is required. Fields are assigned one by one in this order, so if an
		// attribute is missing (NullPointerException) or a number fails to parse, earlier fields
		// keep their new values and later ones keep their previous values.
		try {
			LdapContext pwdPolicyctx=buildRootContext();
			// Reading the attributes of the password policy entry
			Attributes attrs = pwdPolicyctx.getAttributes(pwdPolicyDN);

			// Obtain all mandatory data from the attributes
			passwordExp=(String)attrs.get(Constants.PASSWORDEXP).get();
			passwordChange=(String)attrs.get(Constants.PASSWORDCHANGE).get();
			// Integer attributes must hold plain decimal text: "5" gives 5, while "5s" throws
			// NumberFormatException, which is caught below.
			passwordInHistory=Integer.parseInt((String)attrs.get(Constants.PASSWORDINHISTORY).get());
			passwordLockoutDuration=(String)attrs.get(Constants.PASSWORDLOCKOUTDURATION).get();
			passwordMaxAge=(String)attrs.get(Constants.PASSWORDMAXAGE).get();
			passwordMaxFailure=Integer.parseInt((String)attrs.get(Constants.PASSWORDMAXFAILURE).get());
			passwordMinAge=(String)attrs.get(Constants.PASSWORDMINAGE).get();
			passwordMinLength=Integer.parseInt((String)attrs.get(Constants.PASSWORDMINLENGTH).get());
			passwordMustChange=(String)attrs.get(Constants.PASSWORDMUSTCHANGE).get();
			passwordStorageScheme=(String)attrs.get(Constants.PASSWORDSTORAGESCHEME).get();
			passwordUnlock=(String)attrs.get(Constants.PASSWORDUNLOCK).get();
			passwordWarning=(String)attrs.get(Constants.PASSWORDWARNING).get();
			
			LogMan.log(className,"Politicas de Password recuperadas",Constants.LOGP_HIGH,apcod,0);

		} catch(NullPointerException npe) {
			LogMan.log(className,"Politicas de Password no definidas o fuera del alcance del usuario del mo.",Constants.LOGP_HIGH,apcod,0);
		} catch(Exception e) {
			LogMan.log(className,"Excepcion: Politicas de Password no definidas o fuera del alcance del usuario del mo. "+e.getMessage(),Constants.LOGP_HIGH,apcod,0);
		}
	}
	
	/**
	 * Configura el LDAP que se va a atacar desde el fichero de configuracion mirando si hay algun LdapId configurado en el parametro
	 * DefaultLdapID si no lo hay se coge el Ldap1 por defecto
	 */
	private static void configLdap2Attack(){
		// Called from the static initializer while Ldap2Attack is still null, so the result is the
		// trimmed DefaultLdapID, or "ldap1" when the property is absent.
		String propsDefaultLdap=LoadConfiguration.getCfgProperty("DefaultLdapID");
		if(propsDefaultLdap!=null){
			propsDefaultLdap=propsDefaultLdap.trim();
		}
		// CASO 1. Si el Ldap2Attack es null y la propiedad no encontrada, pongo DefaultLdap
		if (propsDefaultLdap==null && Ldap2Attack==null) {
			Ldap2Attack=DefaultLdap;
		}else
		// CASO 2. Si el Ldap2Attack es null y la propiedad esta configurada
		if (propsDefaultLdap!=null && Ldap2Attack==null) {
			Ldap2Attack=propsDefaultLdap;
		}else
		// CASO 3. Si el Ldap2Attack tiene valor distinto de null y la propiedad no esta configurada,
		//         me quedo con el valor guardado en Ldap2Attack.
		if (propsDefaultLdap==null && Ldap2Attack!=null) {
			//No hago nada pues me quedo con el valor de Ldap2Attack.
		}else
	    // CASO 4.
		if (propsDefaultLdap!=null) {
		}		
	}	

	/**
	 * Carga las politicas de password del LDAP por defecto, el que se atacara si no se especifica lo contrario en la operacion;
	 * lo saca del parametro DefaultLdapID
	 */
	static {
		// Runs once, on first use of the class. Order matters: SecMan must exist before
		// buildRootContext reads its host, and the root environment for Ldap2Attack must be
		// initialized before a root context is requested.
		try {			
			LogMan.log(className,"Cargando las politicas de password",Constants.LOGP_HIGH,"",0);

			SecMan = new SecurityMan();
			configLdap2Attack();
			JNDIManager.buildJndiManager().initRootEnv(Ldap2Attack);

			loadPasswordPolicy();
		} catch (SecurityInitialitationException e) {
			// Failures are only logged, so class initialization does not fail here and the getters
			// return their defaults.
			LogMan.log(className,e.getMessage(),Constants.LOGP_HIGH,"",0);
		} catch(Exception e) {
			LogMan.log(className,e.getMessage(),Constants.LOGP_HIGH,"",0);
		} finally {
			// Always reached, whether or not the policy read succeeded.
			LogMan.log(className,"Eliminando contexto temporal.",Constants.LOGP_LOW,"",0);
			JNDIManager.terminateRootContext();
		}
	}	
}
