package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.IDGenerator;
import so.core.JNDIManager;
import so.core.LoadConfiguration;
import so.core.OperationData;
import so.core.ValueObject;
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.core.logs.Pila;
import so.core.security.MOKeyManager;
import so.core.security.SecurityMan;
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.ConfigurationErrorException;
import so.exception.LDAPConnectionException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;
import so.utilidades.UUID;

/**
 * Clase base de las operaciones del core contra LDAP. Gestiona el ciclo de
 * ejecución común: validación de la entrada, construcción de los contextos,
 * ejecución de la lógica y cierre de los contextos.
 */

public abstract class EXTTransaction {

	protected ValueObject VObj;

	/* Contexto principal de LDAP */
	protected LdapContext MyContext;

	/* Contexto secundario de autenticación */
	protected LdapContext ContextSecAuth;
	private String Ldap_USR_DN = null;
	private String Ldap_PWD = null;

	private SecurityMan SecMan;
	private String apcod;

	/* Apunta al número total de operaciones realizadas */
	private static long Operation_counter = 0;

	/* Identificador de la operación en ejecución */
	protected long Operation_number;
	private static IDGenerator IDGen = null;

	/* Contador de operaciones de interfaz LDAP que esta llevando a cabo este
	   servicio */
	private static int activeOperations = 0;
	private static int maxOperations = 30;

	/* Id de Ldap por defecto*/
	private String DefaultLdap="ldap1";

	/* Id de Ldap a atacar. Se emplea unicamente si se desea hacer un override al
	   valor del fichero de propiedades */
	protected String Ldap2Attack=null;

	private String opId=null;

	protected String subOpDescription;

	protected boolean stopExec=false;

	private static String ldapSchema = "3.8";
	private static boolean activatePolicyPwd = true;
	protected static boolean bajaFisica = false;
	protected static String grupoBaja;
	private static String groupEstructureType = null;
	private static String region = null;
	private static boolean validateUserDifPwd = false;
	private static boolean validateCaracteresConsecutivos = false;
	private static boolean validateCaracteresIgualesConsecutivos = false;
	private static boolean validateCaracteresInstitucion = false;
	private static boolean validateAlfanumerico = false;
	private static boolean validateClaves = false;

	private static OperationData operacion = null;

	public static String getGroupEstructureType(){return groupEstructureType;}

	static {

		/* Se obtiene desde el fichero de propiedades el número máximo de operaciones
		 * permitido por la implementación */
		String amaxOps = LoadConfiguration.getCfgProperty("MaxOperations");
		if (amaxOps != null)
			try {
				EXTTransaction.maxOperations = Integer.parseInt(amaxOps.trim());
			} catch (NumberFormatException nfe) {};
	}


	public EXTTransaction(String Opid) throws SecurityForbidenOpException,
	SecurityUnknownApplicationException, SecurityInitialitationException, 
	SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {

		opId = Opid;

		try {
			marcaOperacion();

			/* Solo se apila si no hay ya una pila activa */
			if (Pila.getDepth() == 0) Pila.push(new StringBuffer("M").append(Long.toString(this.Operation_number)).toString());

			/* Se controla que no se supere el límite máximo de operaciones disponible
	        para esta interfaz LDAP */
			checkMaxOperations();

			LogMan.log(this.getClass().getName(), new StringBuffer("opid=")
			.append(Opid).toString(), Constants.LOGP_HIGH, "CommonLog", 1);

			SecMan = new SecurityMan();

			apcod = SecMan.identifyApplication(Opid);

			LogMan.log(this.getClass().getName(), new StringBuffer(
			"opid=").append(Opid).append(" apcod=").append(apcod).toString(), Constants.LOGP_HIGH,
			"CommonLog", 2);

		} catch (MaxOperationsLimit mole) {
			LogMan.log(this.getClass().getName(), new StringBuffer(
			"Error: maximo numero de operaciones simultaneas alcanzado->")
			.append(getMaxOperations()).toString(), Constants.LOGP_HIGH,
			"CommonLog", 0);
			throw mole;
		} catch (SecurityForbidenOpException sfoe) {
			this.resetActiveOperations();
			LogMan.log(this.getClass().getName(), this.apcod, Constants.LOGP_HIGH,
			"CommonLog", 22);
			throw sfoe;
		} catch (SecurityUnknownApplicationException suae) {
			this.resetActiveOperations();
			LogMan.log(this.getClass().getName(), suae.toString(),
			Constants.LOGP_HIGH, "CommonLog", 23);
			throw suae;
		}catch (SecurityGenericException sge) {
			this.resetActiveOperations();
			LogMan.log(this.getClass().getName(), sge.toString(),
			Constants.LOGP_HIGH, "CommonLog", 24);
			throw sge;
		}catch (SecurityAppIDNotFoundException sanfe) {
			this.resetActiveOperations();
			LogMan.log(this.getClass().getName(), sanfe.toString(),
			Constants.LOGP_HIGH, "CommonLog", 25);
			throw sanfe;

		} catch (Throwable thr) {
			this.resetActiveOperations();
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			thr.printStackTrace(pw);
			pw.close();
			String ExecStack = new String(byteAos.toByteArray());
			LogMan.log(this.getClass().getName(), ExecStack,
			Constants.LOGP_HIGH, "CommonLog", 0);
		} finally {
			//Se desapila
			Pila.pop();
			Pila.remove();

		}
	}

	private void buildMyContext(ValueObject vob) throws ConfigurationErrorException,
	LDAPConnectionException {
		try {
			String ldapMR=SecMan.getLdapHost();
			if (ldapMR==null) ldapMR="ninguno";
			/* Con "R" se ataca la réplica; en cualquier otro caso, el master */
			if (ldapMR.equalsIgnoreCase("R")) {
				LogMan.log(this.getClass().getName(), new StringBuffer("Atacando la Replica de: ").append(this.Ldap2Attack).toString(), 0, this.apcod, 0);
				MyContext = JNDIManager.buildJndiManager().getR1Context(this.Ldap2Attack).newInstance(null);
				ContextSecAuth = JNDIManager.buildJndiManager().getR2Context(this.Ldap2Attack).newInstance(null);
			} else {
				LogMan.log(this.getClass().getName(), new StringBuffer("Atacando el Master de: ").append(this.Ldap2Attack).toString(), 0, this.apcod, 0);
				MyContext = JNDIManager.buildJndiManager().getM1Context(this.Ldap2Attack).newInstance(null);
				ContextSecAuth = JNDIManager.buildJndiManager().getM2Context(this.Ldap2Attack).newInstance(null);
			}
		} catch (IOException ioe) {
			LogMan.log(this.getClass().getName(), this.apcod, Constants.LOGP_HIGH, "CommonLog", 16);
			throw new ConfigurationErrorException(ioe.getMessage());

		} catch(NullPointerException npe){
			LogMan.log(this.getClass().getName(), new StringBuffer("Excepcion: Por favor asegurese de la existencia del ldap ")
			.append(this.Ldap2Attack).append(" y de su correcta configuracion para la aplicacion ").append(this.apcod).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new NullPointerException(npe.getMessage());

		}catch (NamingException ne) {
			LogMan.log(this.getClass().getName(), this.apcod, Constants.LOGP_HIGH, "CommonLog", 17);
			throw new LDAPConnectionException(ne.getMessage());
		}
	}

	/* Operation control */

	private static synchronized void checkMaxOperations()throws MaxOperationsLimit {
		if (EXTTransaction.activeOperations >= getMaxOperations())
			throw new MaxOperationsLimit("Número maximo de operaciones en paralelo alcanzado para la aplicacion");
		else
			EXTTransaction.activeOperations++;
	}

	private void configLdap2Attack(){
		//Obtención de la id por defecto del fichero de propiedades
		String propsDefaultLdap=LoadConfiguration.getCfgProperty("DefaultLdapID");
		if (propsDefaultLdap!=null) propsDefaultLdap=propsDefaultLdap.trim();

		//Si no se define en el fichero de propiedades ni a traves del override ponemos el LDAP por defecto
		if (propsDefaultLdap==null && this.Ldap2Attack==null)
			this.Ldap2Attack=this.DefaultLdap;
		//Si solo se define en el fichero de propiedades, se usa ese valor
		else if (propsDefaultLdap!=null && this.Ldap2Attack==null)
			this.Ldap2Attack=propsDefaultLdap;
		//Si se define a traves del override de la operación, se mantiene ese valor
		else if ((propsDefaultLdap==null && this.Ldap2Attack!=null) || (propsDefaultLdap!=null)) {}

		configLdapGroups(this.Ldap2Attack);

		log(0,new StringBuffer("MultiLDAP->LDAP a utilizar:").append(this.Ldap2Attack).toString(),Constants.LOGP_HIGH);
	}

	private void configLdapGroups(String ldap){
		//Configuración de la estructura estática / dinámica de los grupos
		XmlConfiguration.getLdap(ldap);
		groupEstructureType =XmlConfiguration.getLdap(ldap).getGroups();

		if (groupEstructureType==null || (!groupEstructureType.equalsIgnoreCase("STATIC") && !groupEstructureType.equalsIgnoreCase("DINAMIC"))){
			LogMan.log("Estructura de grupos no definida o erronea, " + "se utilizara la estructura por defecto",Constants.LOGP_HIGH,"CommonLog",0);
			groupEstructureType = "DINAMIC";
		}

		groupEstructureType.trim();
	}

	//Se comprueba a qué region pertenece el ldap configurado
	private static void configRegion(){
		region =LoadConfiguration.getCfgProperty("Region");

		if (region==null || (!region.equalsIgnoreCase("ESP_ARG") && !region.equalsIgnoreCase("MEX_OTROS"))){
			region = "ESP_ARG";
		}

		region.trim();
	}

	/**
	 *
	 * Implements the basic logic to execute a service.
	 * It manages the VObj's execution lifecycle.
	 *
	 * <br><br>WARNING: This method is not thread safe
	 *
	 */
	public final ValueObject execute(ValueObject VObject) {
		ValueObject voret = new ValueObject();

		/* La operación empieza y se marca el número de operación */
		Pila.push(new StringBuffer("M").append(Long.toString(this.Operation_number)).toString());
		log(3, Constants.LOGP_MEDIUM);

		long init_time=System.currentTimeMillis();

		try {
			configLdap2Attack();

			log(4, Constants.LOGP_MEDIUM);
			/* Se registran los datos del VObject */
			logVObject(VObject);

			/* La validación ocurre */
			this.validateInput(VObject);
			log(4, "- Los datos son validos", Constants.LOGP_MEDIUM);
		} catch (BadInputParametersException bipe) {
			Pila.pop();
			Pila.remove();
			if (bipe instanceof BadInputParameterPwdException) {
				voret.putString("RESULT","-15");
				log(40, bipe.toString(), Constants.LOGP_HIGH);
			} else if (bipe instanceof BadInputParameterOperPwdException) {
				voret.putString("RESULT","-16");
				log(41, bipe.toString(), Constants.LOGP_HIGH);
			} else {
				voret.putString("RESULT","-5");
				log(8, bipe.toString(), Constants.LOGP_HIGH);
			}
			resetActiveOperations();
			log(15, voret.getString("RESULT"), Constants.LOGP_HIGH);
			return voret;
		}

		try {

			//La op70 no construye contexto
			if(!this.opId.equalsIgnoreCase("op70")){
				log(5, Constants.LOGP_MEDIUM);
				buildMyContext(VObject);
				log(5, "- Contexto construido", Constants.LOGP_MEDIUM);
				log(6, Constants.LOGP_MEDIUM);
				log(6, "- Ambito validado", Constants.LOGP_MEDIUM);
				log(7, Constants.LOGP_MEDIUM);
			}

			voret = ldapLogic(VObject);

			log(7, "- Logica completada", Constants.LOGP_MEDIUM);

			long end_time=System.currentTimeMillis();
			log(0,new StringBuffer("- TIEMPO TOTAL DE EJECUCION: ").append(end_time-init_time).append(" ms.").toString(),Constants.LOGP_HIGH);

		} catch (LDAPConnectionException le) {
			voret.putString("RESULT","-7");
			log(9, le.toString(), Constants.LOGP_HIGH);
		} catch (ConfigurationErrorException ce) {
			voret.putString("RESULT","-6");
			log(10, ce.toString(), Constants.LOGP_HIGH);
		} catch (LDAPLogicException ldle) {
			voret.putString("RESULT","-4");
			log(11, ldle.toString(), Constants.LOGP_HIGH);
		} catch (Throwable thr) {
			voret.putString("RESULT","-3");
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			thr.printStackTrace(pw);
			pw.close();
			String ExecStack = new String(byteAos.toByteArray());
			log(0, new StringBuffer("Excepcion durante la ejecucion: ").append(ExecStack).toString(), Constants.LOGP_HIGH);
		} finally {
			try { if(!this.opId.equalsIgnoreCase("op70")) this.MyContext.close();
			} catch (Exception e) { log(0, "Error al cerrar el contexto primario", Constants.LOGP_HIGH); }
			try { if(!this.opId.equalsIgnoreCase("op70")) this.ContextSecAuth.close();
			} catch (Exception e) { log(0, "Error al cerrar el contexto secundario", Constants.LOGP_HIGH); }
			log(0, new StringBuffer("Reseteando el numero de operaciones activas ->").append(EXTTransaction.activeOperations).toString(), Constants.LOGP_MEDIUM);
			resetActiveOperations();
			log(15, voret.getString("RESULT"), Constants.LOGP_HIGH);
			Pila.pop();
			Pila.remove();
		}
		return voret;
	}

	public LdapContext getContextSecAuth() {
		return this.ContextSecAuth;
	}

	public static int getMaxOperations(){
		return EXTTransaction.maxOperations;
	}

	public LdapContext getMyContext() {
		return MyContext;
	}

	protected synchronized String getUUID() throws IOException{

		/* Obtenemos un ID mediante java */
		String uuid= UUID.randomUUID().toString();
		this.log(0, new StringBuffer("- Java ID generado para el hilo: ").append(uuid).toString(), Constants.LOGP_HIGH);

		return uuid;
	}

	/**
	 * Graps the current max age in days to expire the password for this schema
	 * @return An integer with the max age in days to expire the password.
	 */
	protected int graspCaducidadPwd(String PolicyDGroup){
		return this.SecMan.getCaducidad4PwdNoDB(PolicyDGroup);
	}

	/**
	 * This method must be overriden to add the operations logic.
	 *
	 * <br><br>WARNING: This method is not thread safe
	 *
	 * @param vObject <code>ValueObject</code> with the input data
	 *
	 * @return <code>ValueObject</code> the results to be returned to the client
	 * @throws LDAPLogicException
	 */
	protected abstract ValueObject ldapLogic(ValueObject vObject) throws
	LDAPLogicException;

	/**
	 * Wraps the entry in the logger
	 *
	 * @param indice The interface's id sent to the logger engine
	 * @param level The logging level
	 */
	public void log(int indice, int level) {
		try {
			LogMan.log(this.getClass().getName(), level, this.apcod, indice);
		} catch(Exception ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Wraps the entry in the logger
	 *
	 * @param indice The interface's id sent to the logger engine
	 * @param level The logging level
	 */
	public void log(int indice, String msg, int level) {
		LogMan.log(this.getClass().getName(), msg, level, this.apcod, indice);
	}

	public void logThrowable(Throwable thr) {
		ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
		PrintWriter pw = new PrintWriter(byteAos);
		thr.printStackTrace(pw);
		pw.close();
		String aExecStack = new String(byteAos.toByteArray());
		log(0, aExecStack, 0);
	}

	/**
	 * Logea la entrada del objeto de transferencia. Las claves que contienen
	 * "password", "formula", "desafio" o "resultado" no se logean, para que
	 * esos valores no aparezcan en el log.
	 *
	 * @param Vobject El objeto de transferencia empleado
	 */
	private void logVObject(ValueObject Vobject) {
		Enumeration en = Vobject.getKeys();
		while (en.hasMoreElements()) {
			String key = (String) en.nextElement();

			if (key.indexOf("password") == -1
					&& key.indexOf("formula") == -1
					&& key.indexOf("desafio") == -1
					&& key.indexOf("resultado") == -1
			)
				log(26, new StringBuffer(String.valueOf(key)).append("-").append(Vobject.getByKey(key)).toString(),Constants.LOGP_MEDIUM);
		}
	}

	private void marcaOperacion() {
		synchronized (EXTTransaction.class) {
			EXTTransaction.Operation_counter++;
			this.Operation_number = EXTTransaction.Operation_counter;
		}
	}

	private static synchronized void resetActiveOperations() {
		EXTTransaction.activeOperations--;
	}

	/**
	 * Reset the LDAP context for this thread
	 *
	 * @throws IOException
	 * @throws NamingException
	 */
	protected void resetContext() throws IOException, NamingException {
		log(18, Constants.LOGP_HIGH);
		String ldapToAttack=SecMan.getLdapHost();
		if (ldapToAttack==null) ldapToAttack="ninguno";

		try {
			if (this.MyContext != null)
				this.MyContext.close();
		} catch (NamingException e) {}

		//Un error al liberar el contexto no debe impedir resetearlo
		try {
			if (this.ContextSecAuth != null)
				this.ContextSecAuth.close();
		} catch (NamingException e) {}

		if (ldapToAttack.equalsIgnoreCase("R")) {
			this.MyContext = JNDIManager.buildJndiManager().getR1Context(this.Ldap2Attack).newInstance(null);
			this.ContextSecAuth = JNDIManager.buildJndiManager().getR2Context(this.Ldap2Attack).newInstance(null);
		} else {
			this.MyContext = JNDIManager.buildJndiManager().getM1Context(this.Ldap2Attack).newInstance(null);
			this.ContextSecAuth = JNDIManager.buildJndiManager().getM2Context(this.Ldap2Attack).newInstance(null);
		}
		log(18, " OK", Constants.LOGP_HIGH);
	}

	/* Define para este servicio el ID del LDAP que se debe atacar. Si se define un
	   valor diferente a null, este valor tendrá preferencia sobre el del fichero
	   de propiedades */
	public void setLdapToAttack(String LdapID) {
		this.Ldap2Attack = LdapID;
	}

	/**
	 * VObj needed to execute this operation.<br>
	 * This is a default implementation that must be overriden in the specific operations implementation.
	 * @throws BadInputParametersException
	 */
	protected abstract void validateInput(ValueObject vObject) throws
	BadInputParametersException;

	protected void validateOperPwd(String aOperPwd, String aUserAlias, String aBank) throws BadInputParameterOperPwdException {
		//default implementation

	}

	/**
	 * Validates an user.
	 *
	 * @param dname The user dn to validate
	 * @param password The password to use in the authentication
	 *
	 * @return true if constraints are checked, otherwise false
	 */
	protected final boolean validateUser(String dname, String password) {
		// con la clave vacia el bind seria anonimo y el directorio lo aceptaria
		if (password == null || password.length() == 0) return false;
		try {
			this.log(19, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);

			/* Se prepara el contexto para cuenta */
			MyContext.addToEnvironment(Context.SECURITY_PRINCIPAL, dname);
			MyContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);

			MyContext.reconnect(null);

		} catch (NamingException nee) { /* Error posible porque: la clave actual no es la oficial o no existe */

			this.log(20, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);

			return false;
		}
		this.log(21, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
		return true;

	}

	/**
	 * Validates an user.
	 *
	 * @param dname The user dn to validate
	 * @param password The password to use in the authentication
	 *
	 * @return true if constraints are checked, otherwise false
	 */
	protected final boolean validateUserPwd(String dname, String password) throws AuthenticationException,  NamingException {
		// con la clave vacia el bind seria anonimo y el directorio lo aceptaria
		if (password == null || password.length() == 0) return false;
		this.log(19, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);

		/* Se prepara el contexto para cuenta */
		MyContext.addToEnvironment(Context.SECURITY_PRINCIPAL, dname);
		MyContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);

		MyContext.reconnect(null);


		this.log(21, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
		return true;

	}

	/**
	 * Validates an user.
	 * @param dname The user dn to validate
	 * @param password The password to use in the authentication
	 * @return true if constraints are checked, otherwise false
	 */
	protected final boolean validateUserPwdChg(String dname, String password) throws AuthenticationException,  NamingException {
		// con la clave vacia el bind seria anonimo y el directorio lo aceptaria
		if (password == null || password.length() == 0) return false;
		this.log(19, new StringBuffer("validateUserPwdChg - DN=").append(dname).toString(), Constants.LOGP_HIGH);

		/* Se prepara el contexto para cuenta */
		MyContext.addToEnvironment(Context.SECURITY_PRINCIPAL, dname);
		MyContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);

		try{
			MyContext.reconnect(null);
		}catch(AuthenticationException ae){
			this.log(0, new StringBuffer("AuthenticationException - ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
			if (ae.getMessage().indexOf("49") != -1){ // con el código 49 se revisa si el control indica password caducada
				String controles = null;
				Control[] controlesResp = null;
				try {
					controlesResp = this.getMyContext().getResponseControls();
				} catch (NamingException e) {
				}
				if (controlesResp == null) {
					return false;
				} else {
					for (int i = 0; i < controlesResp.length; i++) {
						controles = controlesResp[i].getID();
						if (controles != null) {
							if (controles.equals("2.16.840.1.113730.3.4.4")){
								this.log(0, "ERROR : Password caducada: "+ae.getMessage(), Constants.LOGP_HIGH);
								return true;
							}
							return false;
						} else {
							return false;
						}
					}
					return false;
				}
			} else { // con cualquier otro código, falla la autenticación
				return false;
			}
		}
		this.log(21, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
		return true;
	}

	/**
	 * Convierte la fecha de tipo Date a String
	 *
	 * @param date de indica la fecha en tipo <code>Date</code>
	 *
	 * @return <code>String</code> devuelve la fecha en tipo string
	 */
	protected String convierteFecha(Date date){
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		String result = String.valueOf(cal.get(Calendar.YEAR));
		if ((cal.get(Calendar.MONTH)+1) < 10)
			result = result + "0" + String.valueOf(cal.get(Calendar.MONTH)+1);
		else
			result = result + String.valueOf(cal.get(Calendar.MONTH)+1);
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			result = result + "0" + String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		else
			result = result + String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		if (cal.get(Calendar.HOUR_OF_DAY) < 10)
			result = result + "0" + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		else
			result = result + String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
		if (cal.get(Calendar.MINUTE) < 10)
			result = result + "0" + String.valueOf(cal.get(Calendar.MINUTE));
		else
			result = result + String.valueOf(cal.get(Calendar.MINUTE));
		if (cal.get(Calendar.SECOND) < 10)
			result = result + "0" + String.valueOf(cal.get(Calendar.SECOND));
		else
			result = result + String.valueOf(cal.get(Calendar.SECOND));

		return result;
	}

	/**
	 * Indica si el password del usuario ha caducado
	 *
	 * @param fechaActual fecha de referencia
	 * @param PwdLastChg Fecha de cambio del password del usuario
	 * @param pwdMaxAge Segundos de vida del password
	 *
	 * @return <code>boolean</code> true si el password ha caducado para el usuario o false en caso contrario
	 */
	protected boolean isPasswordExpired(Date fechaActual, String PwdLastChg, long pwdMaxAge){
		boolean expired = false;

		//Se convierte a milisegundos
		long fecha = fechaActual.getTime()-(pwdMaxAge*1000L);
		String fechaCad=convierteFecha(new Date(fecha));
		PwdLastChg=PwdLastChg.substring(0,PwdLastChg.length()-1);
		if (Long.parseLong(fechaCad)>Long.parseLong(PwdLastChg))
			expired = true;

		return expired;
	}

	/**
	 * Validates an user password, for password complexity.<br>
	 * Verifica que no haya tres caracteres consecutivos ascendentes
	 * o descendentes, como Ej: abc, 321
	 *
	 * @param clave Password a validar
	 *
	 * @return <code>boolean</code> si no tiene caracteres consecutivos false
	 *                              en caso contrario true
	 */
	protected final boolean validateCaracteresConsecutivos(String clave){
		int error=0;

		try {
			this.log(0, "Validando caracteres consecutivos", Constants.LOGP_HIGH);

			String claveMinusculas=clave.toLowerCase();


			//Carácteres consecutivos ascendente numéricos
			if(claveMinusculas.indexOf("012")!=-1)error=1;
			if(claveMinusculas.indexOf("123")!=-1)error=1;
			if(claveMinusculas.indexOf("234")!=-1)error=1;
			if(claveMinusculas.indexOf("345")!=-1)error=1;
			if(claveMinusculas.indexOf("456")!=-1)error=1;
			if(claveMinusculas.indexOf("567")!=-1)error=1;
			if(claveMinusculas.indexOf("678")!=-1)error=1;
			if(claveMinusculas.indexOf("789")!=-1)error=1;

			//Carácteres consecutivos descendente numéricos
			if(claveMinusculas.indexOf("987")!=-1)error=1;
			if(claveMinusculas.indexOf("876")!=-1)error=1;
			if(claveMinusculas.indexOf("765")!=-1)error=1;
			if(claveMinusculas.indexOf("654")!=-1)error=1;
			if(claveMinusculas.indexOf("543")!=-1)error=1;
			if(claveMinusculas.indexOf("432")!=-1)error=1;
			if(claveMinusculas.indexOf("321")!=-1)error=1;
			if(claveMinusculas.indexOf("210")!=-1)error=1;

			//Carácteres consecutivos ascendente alfabeticos
			if(claveMinusculas.indexOf("abc")!=-1)error=1;
			if(claveMinusculas.indexOf("bcd")!=-1)error=1;
			if(claveMinusculas.indexOf("cde")!=-1)error=1;
			if(claveMinusculas.indexOf("def")!=-1)error=1;
			if(claveMinusculas.indexOf("efg")!=-1)error=1;
			if(claveMinusculas.indexOf("fgh")!=-1)error=1;
			if(claveMinusculas.indexOf("ghi")!=-1)error=1;
			if(claveMinusculas.indexOf("hij")!=-1)error=1;
			if(claveMinusculas.indexOf("ijk")!=-1)error=1;
			if(claveMinusculas.indexOf("jkl")!=-1)error=1;
			if(claveMinusculas.indexOf("klm")!=-1)error=1;
			if(claveMinusculas.indexOf("lmn")!=-1)error=1;
			if(claveMinusculas.indexOf("mno")!=-1)error=1;
			if(claveMinusculas.indexOf("nop")!=-1)error=1;
			if(claveMinusculas.indexOf("opq")!=-1)error=1;
			if(claveMinusculas.indexOf("pqr")!=-1)error=1;
			if(claveMinusculas.indexOf("qrs")!=-1)error=1;
			if(claveMinusculas.indexOf("rst")!=-1)error=1;
			if(claveMinusculas.indexOf("stu")!=-1)error=1;
			if(claveMinusculas.indexOf("tuv")!=-1)error=1;
			if(claveMinusculas.indexOf("uvw")!=-1)error=1;
			if(claveMinusculas.indexOf("vwx")!=-1)error=1;
			if(claveMinusculas.indexOf("wxy")!=-1)error=1;
			if(claveMinusculas.indexOf("xyz")!=-1)error=1;

			//Carácteres consecutivos descendente alfabéticos
			if(claveMinusculas.indexOf("zyx")!=-1)error=1;
			if(claveMinusculas.indexOf("yxw")!=-1)error=1;
			if(claveMinusculas.indexOf("xwv")!=-1)error=1;
			if(claveMinusculas.indexOf("wvu")!=-1)error=1;
			if(claveMinusculas.indexOf("vut")!=-1)error=1;
			if(claveMinusculas.indexOf("uts")!=-1)error=1;
			if(claveMinusculas.indexOf("tsr")!=-1)error=1;
			if(claveMinusculas.indexOf("srq")!=-1)error=1;
			if(claveMinusculas.indexOf("rqp")!=-1)error=1;
			if(claveMinusculas.indexOf("qpo")!=-1)error=1;
			if(claveMinusculas.indexOf("pon")!=-1)error=1;
			if(claveMinusculas.indexOf("onm")!=-1)error=1;
			if(claveMinusculas.indexOf("nml")!=-1)error=1;
			if(claveMinusculas.indexOf("mlk")!=-1)error=1;
			if(claveMinusculas.indexOf("lkj")!=-1)error=1;
			if(claveMinusculas.indexOf("kji")!=-1)error=1;
			if(claveMinusculas.indexOf("jih")!=-1)error=1;
			if(claveMinusculas.indexOf("ihg")!=-1)error=1;
			if(claveMinusculas.indexOf("hgf")!=-1)error=1;
			if(claveMinusculas.indexOf("gfe")!=-1)error=1;
			if(claveMinusculas.indexOf("fed")!=-1)error=1;
			if(claveMinusculas.indexOf("edc")!=-1)error=1;
			if(claveMinusculas.indexOf("dcb")!=-1)error=1;
			if(claveMinusculas.indexOf("cba")!=-1)error=1;

		} catch (Exception e) {
		}

		if (error==1) {
			this.log(71, "- Error validando caracteres consecutivos ascendente o descendente", Constants.LOGP_HIGH);
			return true;
		} else {
			return false;
		}


	}

	/**
	 * Validates an user password, for password complexity.<br>
	 * Verifica que no haya caracteres iguales consecutivos
	 * mediante la siguiente lógica como Ej: aaa, 111
	 *
	 * @param clave Password a validar
	 *
	 * @return <code>boolean</code> si no tiene caracteres iguales consecutivos false
	 *                              en caso contrario true
	 */
	protected final boolean validateCaracteresIgualesConsecutivos(String clave){
		int error=0;

		try {
			this.log(0, "Validando caracteres iguales consecutivos", Constants.LOGP_HIGH);

			String claveMinusculas=clave.toLowerCase();


			//Carácteres iguales consecutivos numéricos
			if(claveMinusculas.indexOf("111")!=-1)error=1;
			if(claveMinusculas.indexOf("222")!=-1)error=1;
			if(claveMinusculas.indexOf("333")!=-1)error=1;
			if(claveMinusculas.indexOf("444")!=-1)error=1;
			if(claveMinusculas.indexOf("555")!=-1)error=1;
			if(claveMinusculas.indexOf("666")!=-1)error=1;
			if(claveMinusculas.indexOf("777")!=-1)error=1;
			if(claveMinusculas.indexOf("888")!=-1)error=1;
			if(claveMinusculas.indexOf("999")!=-1)error=1;
			if(claveMinusculas.indexOf("000")!=-1)error=1;

			//Carácteres iguales consecutivos alfabéticos
			if(claveMinusculas.indexOf("aaa")!=-1)error=1;
			if(claveMinusculas.indexOf("bbb")!=-1)error=1;
			if(claveMinusculas.indexOf("ccc")!=-1)error=1;

			if(claveMinusculas.indexOf("ddd")!=-1)error=1;
			if(claveMinusculas.indexOf("eee")!=-1)error=1;
			if(claveMinusculas.indexOf("fff")!=-1)error=1;
			if(claveMinusculas.indexOf("ggg")!=-1)error=1;
			if(claveMinusculas.indexOf("hhh")!=-1)error=1;
			if(claveMinusculas.indexOf("iii")!=-1)error=1;
			if(claveMinusculas.indexOf("jjj")!=-1)error=1;
			if(claveMinusculas.indexOf("kkk")!=-1)error=1;
			if(claveMinusculas.indexOf("lll")!=-1)error=1;
			if(claveMinusculas.indexOf("mmm")!=-1)error=1;
			if(claveMinusculas.indexOf("nnn")!=-1)error=1;
			if(claveMinusculas.indexOf("ooo")!=-1)error=1;
			if(claveMinusculas.indexOf("ppp")!=-1)error=1;
			if(claveMinusculas.indexOf("qqq")!=-1)error=1;
			if(claveMinusculas.indexOf("rrr")!=-1)error=1;
			if(claveMinusculas.indexOf("sss")!=-1)error=1;
			if(claveMinusculas.indexOf("ttt")!=-1)error=1;
			if(claveMinusculas.indexOf("uuu")!=-1)error=1;
			if(claveMinusculas.indexOf("vvv")!=-1)error=1;
			if(claveMinusculas.indexOf("www")!=-1)error=1;
			if(claveMinusculas.indexOf("xxx")!=-1)error=1;
			if(claveMinusculas.indexOf("yyy")!=-1)error=1;
			if(claveMinusculas.indexOf("zzz")!=-1)error=1;

		} catch (Exception e) {
		}
		if (error==1) {
			this.log(71, "- Error validando caracteres iguales consecutivos", Constants.LOGP_HIGH);
			return true;
		} else {
			return false;

		}

	}

	/**
	 * Validates an user password, for password complexity.<br>
	 * Verifica que no haya caracteres relacionados con la institución.
	 *
	 * @param clave Password a validar
	 *
	 * @return <code>boolean</code> si no tiene nombres relacionados con la institución false
	 *                              en caso contrario true
	 */
	protected final boolean validateCaracteresInstitucion(String clave){
		int error=0;

		try {
			this.log(0, "Validando caracteres de la institucion", Constants.LOGP_HIGH);

			String claveMinusculas=clave.toLowerCase();


			//Carácteres iguales relacionados con la institución
			if(claveMinusculas.indexOf("xbk")!=-1)error=1;
			if(claveMinusculas.indexOf("xbka")!=-1)error=1;
			if(claveMinusculas.indexOf("finacorp")!=-1)error=1;
			if(claveMinusculas.indexOf("xbkafinacorp")!=-1)error=1;
			if(claveMinusculas.indexOf("xbkfinacorp")!=-1)error=1;
			if(claveMinusculas.indexOf("finacorpxbka")!=-1)error=1;
			if(claveMinusculas.indexOf("finacorpxbk")!=-1)error=1;
			if(claveMinusculas.indexOf("finacorpsa")!=-1)error=1;

		} catch (Exception e) {
		}
		if (error==1) {
			this.log(71, "- Error validando caracteres de la institucion", Constants.LOGP_HIGH);
			return true;
		}else {
			return false;

		}

	}


	/**
	 * Validates an user password, for password complexity.<br>
	 * Verifica si la combinación es de letras y números
	 *
	 * @param clave Password a validar
	 *
	 * @return <code>boolean</code> si la combinación es de letras y números false
	 *                              en caso contrario true
	 */
	protected final boolean validateAlfanumerico(String clave){

		boolean letras=false;
		boolean numeros=false;
		try {
			this.log(0, "Validando caracteres alfanumericos", Constants.LOGP_HIGH);

			String claveMinusculas=clave.toLowerCase();


			// Carácteres alfabéticos
			if(claveMinusculas.indexOf("a")>-1) letras=true;
			if(claveMinusculas.indexOf("b")>-1) letras=true;
			if(claveMinusculas.indexOf("c")>-1) letras=true;
			if(claveMinusculas.indexOf("d")>-1) letras=true;
			if(claveMinusculas.indexOf("e")>-1) letras=true;
			if(claveMinusculas.indexOf("f")>-1) letras=true;
			if(claveMinusculas.indexOf("g")>-1) letras=true;
			if(claveMinusculas.indexOf("h")>-1) letras=true;
			if(claveMinusculas.indexOf("i")>-1) letras=true;
			if(claveMinusculas.indexOf("j")>-1) letras=true;
			if(claveMinusculas.indexOf("k")>-1) letras=true;
			if(claveMinusculas.indexOf("l")>-1) letras=true;
			if(claveMinusculas.indexOf("m")>-1) letras=true;
			if(claveMinusculas.indexOf("n")>-1) letras=true;
			if(claveMinusculas.indexOf("o")>-1) letras=true;
			if(claveMinusculas.indexOf("p")>-1) letras=true;
			if(claveMinusculas.indexOf("q")>-1) letras=true;
			if(claveMinusculas.indexOf("r")>-1) letras=true;
			if(claveMinusculas.indexOf("s")>-1) letras=true;
			if(claveMinusculas.indexOf("t")>-1) letras=true;
			if(claveMinusculas.indexOf("u")>-1) letras=true;
			if(claveMinusculas.indexOf("v")>-1) letras=true;
			if(claveMinusculas.indexOf("w")>-1) letras=true;
			if(claveMinusculas.indexOf("x")>-1) letras=true;
			if(claveMinusculas.indexOf("y")>-1) letras=true;
			if(claveMinusculas.indexOf("z")>-1) letras=true;

			// Carácteres númericos
			if(claveMinusculas.indexOf("1")>-1) numeros=true;
			if(claveMinusculas.indexOf("2")>-1) numeros=true;
			if(claveMinusculas.indexOf("3")>-1) numeros=true;
			if(claveMinusculas.indexOf("4")>-1) numeros=true;
			if(claveMinusculas.indexOf("5")>-1) numeros=true;
			if(claveMinusculas.indexOf("6")>-1) numeros=true;
			if(claveMinusculas.indexOf("7")>-1) numeros=true;
			if(claveMinusculas.indexOf("8")>-1) numeros=true;
			if(claveMinusculas.indexOf("9")>-1) numeros=true;
			if(claveMinusculas.indexOf("0")>-1) numeros=true;

		} catch (Exception e) {

		}
		if (letras&numeros) {
			return false;
		}
		this.log(71, "- Error validando caracteres alfanumericos", Constants.LOGP_HIGH);
		return true;

	}

	/**
	 * Validates an user password, for password complexity.<br>
	 * Verifica que no se hayan registrado carácteres relativos
	 * al username del usuario
	 *
	 * @param clave  Password a validar
	 * @param user   Username por el cual verificar
	 *
	 * @return <code>boolean</code> si en la clave se han registrado
	 *                              carácteres coincidentes con el username
	 *                              true en caso contrario false
	 */
	protected final boolean validateUserDifPwd(String clave, String user){

		int error=0;

		try {
			this.log(0, new StringBuffer("Validando con usuario: ").append(user).toString(), Constants.LOGP_HIGH);
			String claveMinusculas=clave.toLowerCase();

			String u11="";
			String u16="";


			if (user.length()>19){
				u16=user.substring(16).toLowerCase();
				this.log(0, new StringBuffer("user16: ").append(u16).toString(), Constants.LOGP_HIGH);
				if (claveMinusculas.indexOf(u16)!=-1)error=1;
			}else if (user.length()>=17 && user.length() < 19){
				u11=user.substring(11).toLowerCase();
				u16=user.substring(16).toLowerCase();
				this.log(0, new StringBuffer("user11: ").append(u11).toString(), Constants.LOGP_HIGH);
				this.log(0, new StringBuffer("user16: ").append(u16).toString(), Constants.LOGP_HIGH);
				if (claveMinusculas.indexOf(u16)!=-1 || claveMinusculas.indexOf(u11)!=-1)error=1;
			}else if (user.length()<17){
				u11=user.substring(11).toLowerCase();
				this.log(0, new StringBuffer("user11: ").append(u11).toString(), Constants.LOGP_HIGH);
				if(claveMinusculas.indexOf(u11)!=-1)error=1;
			}


		} catch (Exception e) {
		}
		if (error==1) {

			return true;
		}
		return false;

	}

	/* Escapa los caracteres especiales de un valor usado en un filtro LDAP */
	private static String escapeFiltroLdap(String valor) {
		if (valor == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < valor.length(); i++) {
			char c = valor.charAt(i);
			switch (c) {
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Añade un usuario al atributo "member" del grupo indicado.
	 *
	 * @param alias    alias del usuario
	 * @param user_dn  DN del usuario a añadir
	 * @param pdgroup  grupo al que se añade el usuario
	 *
	 * @return        "0" si se añade, "-8" si ya es miembro, "-10" si no existe el grupo
	 *
	 * @throws NamingException
	 */
	protected final String insertMember(String alias,String user_dn,String pdgroup) throws NamingException{
		String ret="0";
		ModificationItem[] modificacion = new ModificationItem[1];
		SearchControls sc=new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		SearchControls sc2=new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
		NamingEnumeration enumeration = this.getMyContext().search("", new StringBuffer("cn=").append(escapeFiltroLdap(pdgroup)).toString(), sc);
		if (enumeration.hasMoreElements()) {
			SearchResult sr = (SearchResult) enumeration.next();
			Attribute matchAttrs =  sr.getAttributes().get("member");

			String atributos=String.valueOf(matchAttrs); // un grupo sin member no tiene miembros

			if (atributos.indexOf(new StringBuffer("cn=").append(alias).append(",").toString())==-1){

				String dngroup=sr.getName();

				modificacion[0]=new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("member",user_dn));
				this.getMyContext().modifyAttributes (dngroup, modificacion);
			}else{ret="-8";}
		}else{ret="-10";}


		return ret;

	}

	/**
	 * Busca el usuario entre los miembros del grupo indicado y borra su entrada.
	 *
	 * @param alias          alias del usuario
	 * @param pdgroup        grupo en el que se busca el usuario
	 * @param bank_completo  DN base del grupo
	 *
	 * @return        "0" si se borra, "-10" si no es miembro, "-8" si no existe el grupo
	 *
	 * @throws NamingException
	 */
	protected final String deleteMember(String alias,String pdgroup,String bank_completo) throws NamingException{

		String ret="0";

		String dnuser=null;
		String dnuser_completo=null;

		SearchControls sc=new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

		log(0, "Petición al LDAP: Búsqueda...",Constants.LOGP_LOW);
		NamingEnumeration enumeration  = this.getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(pdgroup)).append(",").append(bank_completo).toString(), "objectclass=*",sc);
		log(0, "Petición al LDAP: Búsqueda...completada",Constants.LOGP_LOW);

		if (enumeration.hasMoreElements()) {

			SearchResult sr = (SearchResult) enumeration.next();
			Attribute matchAttrs =  sr.getAttributes().get("member");
			boolean encontrado=false;
			//Se recorre todo el array de miembros (ninguno si el grupo no tiene member)
			enumeration = (matchAttrs == null) ? new BasicAttribute("member").getAll() : matchAttrs.getAll();
			while(enumeration.hasMoreElements() && encontrado==false) {
				//DN completo del miembro
				dnuser_completo=(String)enumeration.next();
				if (dnuser_completo.indexOf(new StringBuffer(",cn=").append(alias).append(",").toString())!=-1){
					encontrado=true;
					//DN del usuario hasta la organización
					dnuser=dnuser_completo.substring(0,dnuser_completo.indexOf(",o="));
				}
			}
			if(encontrado){
				log(0, "Petición al LDAP: Delete...",Constants.LOGP_LOW);
				this.getMyContext().destroySubcontext(dnuser);
				log(0, "Petición al LDAP: Delete...completada",Constants.LOGP_LOW);
			}else{ret="-10";}

		}else{ret="-8";}

		return ret;

	}

	/**
	 * Borra un <code>user_dn</code> del <code>pdgroup</code> que se indica
	 *
	 * @param alias    usuario a borrar del grupo
	 * @param user_dn  DN del usuario a borrar del grupo
	 * @param pdgroup  grupo desde el cual borrar al usuario
	 *
	 * @return <code>String</code> "0" si se borra o código de error
	 *
	 * @throws NamingException
	 */
	protected final String deleteMemberFromGroup(String alias,String user_dn,String pdgroup) throws NamingException{
		String ret="0";
		ModificationItem[] modificacion = new ModificationItem[1];
		SearchControls sc=new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration enumeration = this.getMyContext().search("", new StringBuffer("cn=").append(escapeFiltroLdap(pdgroup)).toString(), sc);

		if (enumeration.hasMoreElements()) {
			SearchResult sr = (SearchResult) enumeration.next();
			Attribute matchAttrs =  sr.getAttributes().get("member");

			String atributos=String.valueOf(matchAttrs); // un grupo sin member no tiene miembros

			if (atributos.indexOf(new StringBuffer("cn=").append(alias).append(",").toString())!=-1){
				String dngroup=sr.getName();
				modificacion[0]= new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member", user_dn));
				this.getMyContext().modifyAttributes (dngroup,modificacion);
				ret="0";
			}else{ret="-10";}
		}else{ret="-8";}


		return ret;

	}

	/**
	 * Añade al <code>user_dn</code> el rol <code>pdgroup</code> que se indica
	 *
	 * @param user_dn   DN del usuario al que añadir el rol
	 * @param user_roles  roles del usuario
	 * @param pdgroup  rol a añadir al usuario
	 *
	 * @return <code>String</code> "0" si se añade o código de error
	 *
	 * @throws NamingException
	 */
	protected final String insertRole(String user_dn, String user_roles, String pdgroup) throws NamingException{
		String ret="0";
		ModificationItem[] modificacion = new ModificationItem[1];
		SearchControls sc=new SearchControls();
		SearchResult sr;
		String role_dn;
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		SearchControls sc2=new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
		NamingEnumeration enumeration = this.getMyContext().search("",new StringBuffer("(&(objectclass=groupOfUrls)(cn=").append(escapeFiltroLdap(pdgroup)).append("))").toString(), sc);
		if (enumeration.hasMoreElements()) {
			sr = (SearchResult) enumeration.next();
			role_dn = new StringBuffer(String.valueOf(sr.getName())).append(",o=igrupobbva").toString();
			//Se compara el role-dn con la cadena que contienen los roles del usuario
			if(user_roles.indexOf(new StringBuffer("cn=").append(pdgroup).append(",").toString())==-1){
				modificacion[0]=new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("nsRoleDN",role_dn));
				this.getMyContext().modifyAttributes(user_dn,modificacion);
				ret="0";
			}else{ret="-8";}
		}else{ret="-10";}

		return ret;
	}

	/**
	 * Quita el rol indicado a un <code>user_dn</code>
	 *
	 * @param user_dn   DN del usuario al cual quitar el rol
	 * @param user_roles  roles del usuario
	 * @param pdgroup  rol a quitar al usuario
	 *
	 * @return <code>String</code> "0" si se quita o código de error
	 *
	 * @throws NamingException
	 */
	protected final String deleteRole(String user_dn, String user_roles, String pdgroup) throws NamingException{
		String ret="0";
		ModificationItem[] modificacion = new ModificationItem[1];
		SearchControls sc=new SearchControls();
		SearchResult sr;
		String role_dn;
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		NamingEnumeration enumeration = this.getMyContext().search("", new StringBuffer("(&(objectclass=groupOfUrls)(cn=").append(escapeFiltroLdap(pdgroup)).append("))").toString(), sc);
		if (enumeration.hasMoreElements()) {
			sr = (SearchResult) enumeration.next();
			role_dn = new StringBuffer(String.valueOf(sr.getName())).append(",o=igrupobbva").toString();
			//Se compara el role-dn con la cadena que contienen los roles del usuario
			if(user_roles.indexOf(new StringBuffer("cn=").append(pdgroup).append(",").toString())!=-1){
				modificacion[0]= new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("nsRoleDN", role_dn));
				this.getMyContext().modifyAttributes(user_dn,modificacion);
				ret="0";
			}else{ret="-10";}
		}else{ret="-8";}

		return ret;
	}

	/**
	 *
	 * Establece la versión del directorio en la que se trabaja
	 *
	 * @param newLdapSchema The ldapSchema to set.
	 */
	private static void setLdapSchema(String newLdapSchema) {
		ldapSchema = newLdapSchema;
	}

	/**
	 *
	 * Establece como se activa la politica de contraseña.
	 * Si true --> se activa la caducidad y la verificacion de contraseña usada
	 * Si false ----> se hace una normal.
	 *
	 * @param newActivatePolicyPwd The valor to configure the policy
	 */
	private static void setActivatePolicyPwd(boolean newActivatePolicyPwd) {
		activatePolicyPwd = newActivatePolicyPwd;
	}

	/**
	 * Devuelve la version del directorio LDAP
	 *
	 * @return <code>String</code> "ldapSchema"
	 */
	protected String getLdapSchema() {
		return ldapSchema;
	}

	/**
	 * Devuelve true si se activa la politica de contraseña o false si no
	 *
	 * @return <code>boolean</code> devuelve true si se aplica la politica de contraseña
	 */

	public boolean isActivatePolicyPwd() {
		return activatePolicyPwd;
	}

	/**
	 * Devuelve el valor (true/false) del la baja física
	 *
	 * @return <code>boolean</code> parametro baja física
	 */
	protected boolean isBajaFisica() {
		return bajaFisica;
	}

	/**
	 * Asigna el grupo al que se va a insertar los usuario que se den de baja
	 *
	 * @param newGrupoBaja <code>String</code> Variable con el grupo de baja
	 *
	 */

	protected static void setGrupoBaja(String newGrupoBaja) {
		grupoBaja = newGrupoBaja;
	}

	/**
	 * Asignación de baja física del properties.
	 *
	 * @param newBajaFisica <code>boolean</code> Variable con el valor de la baja física
	 *
	 */

	protected static void setBajaFisica(boolean newBajaFisica) {
		bajaFisica = newBajaFisica;
	}

	/**
	 * Devuelve el valor del grupo de baja
	 *
	 * @return <code>String</code> devuelve el grupo al que se inserta el usuario por la baja
	 */

	protected String getGrupoBaja() {
		return grupoBaja;
	}


	public static boolean isValidateClaves() {
		return validateClaves;
	}

	public static void setValidateClaves(boolean validateClaves) {
        EXTTransaction.validateClaves = validateClaves;
	}




	/**
	 * Devuelve el gestor de seguridad
	 *
	 * @return <code>SecurityMan</code> el gestor de seguridad
	 */
	public SecurityMan getSecMan() {
		return this.SecMan;
	}

	/**
	 * Resuelve una operacion formada por operandos y operador que se le pasan por parametros.
	 *
	 * @param operando1 <code>int</code> Variable con el primer operando
	 * @param op <code>String</code> Variable que contiene el operador
	 * @param operando2 <code>int</code> Variable con el segundo operando
	 *
	 * @return <code>int</code> Operacion resuelta
	 */
	protected int resuelve(int operando1, String op, int operando2) {
		int resultado = 0;
		if (op.equals("+")) {
			resultado = operando1 + operando2;
		} else if (op.equals("-")) {
			resultado = operando1 - operando2;
		} else if (op.equals("*")) {
			resultado = operando1 * operando2;
		}
		return resultado;
	}

	/**
	 * Calcula la operacion algebraica que se le pasa por parametros.
	 *
	 * @param desafio <code>String</code> Variable con el desafio
	 * @param formula <code>String</code> Variable con la formula
	 *
	 * @return <code>int</code> Resultado de la operacion
	 */
	protected int calculaResultado(String desafio, String formula) {
		int resultado = 0;
		int param1 = 0;
		int param2 = 0;

		for (int i = 0; i < formula.length() - 2; i += 2){

			param1 = Integer.parseInt( String.valueOf(desafio.charAt( Integer.parseInt(formula.substring(i,i+1)) -1 )) );

			if(!formula.substring(i+2,i+3).equalsIgnoreCase("d"))
				param2 = Integer.parseInt( String.valueOf(desafio.charAt( Integer.parseInt(formula.substring(i+2,i+3)) -1 )) );
			else //calculamos el dia para la operación
				param2 = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);

			if(i == 0) // el primer paso parte del operando; los siguientes, del resultado aunque sea 0
				resultado = resuelve(param1, formula.substring(i+1,i+2), param2);
			else
				resultado = resuelve(resultado, formula.substring(i+1,i+2), param2);
		}
		return resultado;
	}

	private static SecretKeySpec getClave() throws Exception {
		SecretKeySpec key = null;

		MOKeyManager.initializeKeyList();

		key = new SecretKeySpec((MOKeyManager.hexToString(MOKeyManager.getClave(XmlConfiguration.datosAPP.getAliasFormula()).getStrKey())).getBytes(),"DESede");	

		MOKeyManager.destroyObjs();

		return key;
	}

	protected byte[] encriptarDESede(byte[] mensaje) throws Exception{
		byte[] resultado = null;
		try {
			Cipher _cipher = Cipher.getInstance("DESede"); // uno por llamada: no se comparte entre hilos

			KeyGenerator.getInstance("DESede");

			_cipher.init(Cipher.ENCRYPT_MODE,getClave());
			resultado = _cipher.doFinal(mensaje);
		} catch (Exception e) {
			log(0, new StringBuffer("Error encriptando la formula. ").append(e.getMessage()).toString(), Constants.LOGP_HIGH);
			throw new Exception(e);
		}
		return resultado;
	}

	protected byte[] desencriptarDESede(byte[] mensaje) throws Exception{
		byte[] resultado = null;
		try {
			Cipher _cipher = Cipher.getInstance("DESede"); // uno por llamada: no se comparte entre hilos

			_cipher.init(Cipher.DECRYPT_MODE,getClave());
			resultado = _cipher.doFinal(mensaje);
		} catch (Exception e) {
			log(0, new StringBuffer("Error desencriptando la formula. ").append(e.getMessage()).toString(), Constants.LOGP_HIGH);
			if(mensaje!=null) throw new Exception(e);
			else throw new NullPointerException("mensaje a desencriptar vacio");
		}
		return resultado;
	}

	/**
	 * Divide el array que se le pasa por parametros en grupos de 50 elementos.
	 *
	 * @param arr <code>String []</code> Variable con el array a dividir en grupos de 50 elementos
	 *
	 * @return <code>ArrayList</code> Contiene el conjunto de arrays
	 */
	public final ArrayList divideArrays(String[]arr){

		int max=50;

		int numArr=arr.length/max;

		String [] tmp=null;

		ArrayList listaArrays=new ArrayList();

		for (int i=0;i<numArr;i++){
			tmp=new String [max];
			System.arraycopy(arr,(0+i*max),tmp,0,max);
			listaArrays.add(i,tmp);
		}
		if (arr.length%50!=0){
			tmp=new String[arr.length%max];
			System.arraycopy(arr,(0+numArr*max),tmp,0,(arr.length%max));
			listaArrays.add(numArr,tmp);
		}
		return listaArrays;

	}

	/**
	 * Construye un filtro LDAP de usuarios a partir del array que se le pasa por parametros.
	 *
	 * @param usuarios <code>String []</code> Variable con el array de usuarios
	 *
	 * @return <code>String</code> Filtro LDAP construido
	 */
	public final String construirFiltroUsuarios(String [] usuarios){
		String filtroIzquierda="&(objectClass=Person)(objectClass=inetOrgPerson)";
		String filtroDerecha="";
		String filtro="";

		for (int i = 0; i < usuarios.length; i++) {
			//Se comprueba si es el primer elemento
			if(i==0 && usuarios.length==1){
				filtroIzquierda = new StringBuffer("(&(").append(filtroIzquierda).toString();
				filtroDerecha =new StringBuffer(filtroDerecha).append("(cn=").append(escapeFiltroLdap(usuarios[i])).append(")))").toString();
			}else if(i==0){
				// varios usuarios: (&(objectClass=...)(objectClass=...)(|(cn=a)(cn=b)...))
				filtroIzquierda = new StringBuffer("(").append(filtroIzquierda).append("(|").toString();
				filtroDerecha =new StringBuffer(filtroDerecha).append("(cn=").append(escapeFiltroLdap(usuarios[i])).append(")))").toString();
			}else if (usuarios.length>1 && i==0){
				filtroIzquierda = new StringBuffer("(|").append(filtroIzquierda).toString();
				filtroDerecha =new StringBuffer(filtroDerecha).append("(cn=").append(escapeFiltroLdap(usuarios[i])).append(")))").toString();
			}else{
				filtroIzquierda = new StringBuffer(filtroIzquierda).append("(cn=").append(escapeFiltroLdap(usuarios[i])).append(")").toString();

			}
		}
		filtro=new StringBuffer(filtroIzquierda).append(filtroDerecha).toString();
		return filtro;
	}




	public ValueObject construirVObj(Object[] data, String op) throws BadInputParametersException {

		ValueObject datavObj = new ValueObject();
		try {
			int opCode = Integer.parseInt(op.substring(2, op.length()));
			switch (opCode) {
			case 72:
				if (data.length < 2) throw new BadInputParametersException("Faltan parametros");
				datavObj.putObject("array_usuarios", data[0]);
				datavObj.putString("bank", (String)data[1]);
				break;
			case 80:
				if (data.length < 3) throw new BadInputParametersException("Faltan parametros");
				datavObj.putObject("array_usuarios", data[0]);
				datavObj.putString("bank", (String)data[1]);
				datavObj.putString("maxerrors",(String)data[2]);
				break;
			default:
				datavObj = null;
				throw new BadInputParametersException(new StringBuffer("Operacion ").append(op).append(" no encontrada.").toString());
			}
		} catch (NumberFormatException ne) {
			log(0, new StringBuffer("Error al parsear el codigo de operacion. ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
		}
		return datavObj;

	}

}
