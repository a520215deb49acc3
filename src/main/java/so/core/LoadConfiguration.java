/*
 * Holds process-wide configuration as static state: ConfigTable with the main settings,
 * ConfigTableLogMsg with numbered log messages, and traceLevel. Class initialization loads all
 * three unless MDOCfg already reports a configuration, in which case ConfigTable stays null until
 * setMopsCfg supplies one. Loading runs settings first, then messages, then log4j, because the
 * log4j step reads log4Jcfg, LogPath and traceLevel from ConfigTable. Readers use getCfgProperty,
 * getLogMsgProperty and getTraceLevel.
 */
package so.core;

import com.ibm.dse.base.DataElement;
import com.ibm.dse.base.KeyedCollection;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.PropertyConfigurator;

public class LoadConfiguration {
	
	/**
	 * Null until loadConfigProperties or setMopsCfg fills it; getCfgProperty returns null while it
	 * is unset.
	 */
	private static Properties ConfigTable = null;
	private static Properties ConfigTableLogMsg = null;
	/**
	 * Stays "0" unless the configuration has a traceLevel key when log4j is configured.
	 */
	private static String traceLevel = "0";

	static {
		System.out.println("Version del MdO: " + VersionMdO.getVersion());
		try {
			// MDOCfg.setMopsCfg sets its flag before calling setMopsCfg here. When that call is
			// the first use of this class, the initializer skips loading and the supplied
			// Properties become the configuration.
			if (!MDOCfg.isConfiguracionCargada()) {
				loadConfigProperties();
				loadPropertiesLogMsg();
				loadL4JConfiguration();
			}
		} catch (IOException ioe) {
			// An IOException, such as a missing log4j file, is only printed; initialization still
			// completes, possibly with log4j unconfigured.
			ioe.printStackTrace();
		}
	}
	
	//Este metodo sirve para cargar la configuracion del MO directamente.
	public static void setMopsCfg(Properties prop) {
		// Replaces the whole table. The supplied Properties must hold LogPath, or the log4j step
		// fails on a null path.
		ConfigTable=prop;
		cargaCfg();
	}
	
	 /**
	  * Reruns only the message table (a no-op once built) and the log4j setup; it never rereads
	  * ConfigTable, so call it after the table is set.
	  */
	 public static void cargaCfg() {
		  try  {          			  
			  loadPropertiesLogMsg();
			  loadL4JConfiguration();
		  }
		  catch(IOException ioe) {
			  ioe.printStackTrace();
		  }
	 }
	 
	 private LoadConfiguration() {
	 }
	 
	 
	 /**
	 * Sustituye la carpeta de entorno del path (de, ei, qa, qt, pr) por la del entorno actual
	 */
	private static String entornalizar(String path){
	 	
	 	// ENTORNO defaults to pr when the system property is unset.
	 	String entorno=System.getProperty("ENTORNO");
	 	if (entorno==null) {
	 		entorno="pr";
	 		System.out.println("NO SE HA SETEADO LA VARIABLE DE ENTORNO \"ENTORNO\" EN WEBSPHERE!!");
	 	}
		 // Paths containing ':' and paths already under /<entorno>/ are returned unchanged.
		 // Example: ENTORNO qa and /de/slar/logs give /qa/slar/logs, while /pr/x with ENTORNO pr
		 // stays as is.
		 if (path.indexOf(":")==-1 && !(path.startsWith("/"+entorno+"/"))){
			 // Reads characters 1 and 2, so a path reaching this point needs at least three
			 // characters or substring throws. If those two characters are not one of the five
			 // codes, the path is returned unchanged.
			 String entornoEnpath=path.substring(1,3);
			 if (entornoEnpath.equals("de") || entornoEnpath.equals("ei") || entornoEnpath.equals("qa") 
				  || entornoEnpath.equals("qt") || entornoEnpath.equals("pr")) {
				 path="/"+entorno+path.substring(3);
			 }
		 } else {
			 System.out.println("El entorno especificado coincide con el entorno del path a procesar");
		 }
		 return path;
	 }

   /**
    * Returns null for a missing key, and also while ConfigTable is still null, because the
    * resulting exception is caught.
    */
   public static String getCfgProperty(String property){
		try{
			return ConfigTable.getProperty(property);
	 	}catch(Exception e){
			return null;
	   }		
	}
   
   /**
    * Keys are the strings "1" to "42" set by loadPropertiesLogMsg; any other key, or a call before
    * the table exists, gives null.
    */
   public static String getLogMsgProperty(String index){
		try{
			return ConfigTableLogMsg.getProperty(index);
		}catch(Exception e){
			return null;
		}		
	}
   
   /**
    * Copies only these six keys, trimmed, from the externalized collection. Each key is read in
    * its own try, so a missing or failing key leaves just that key unset. Keys not listed, such as
    * traceLevel or passwordPolicyDN, are never set on this path.
    */
   private static void leerKColl(KeyedCollection mopsProperties) throws Exception{
   		String value = null;
	   	try {
	   		value = mopsProperties.getElementAt("JNDIProvider").getValue().toString().trim();
	   		ConfigTable.setProperty("JNDIProvider",value);
	   	} catch(Exception e) {
	   	}
	   	
	   	try {
	   		value = mopsProperties.getElementAt("LogPath").getValue().toString().trim();
	   		ConfigTable.setProperty("LogPath",value);
	   	} catch(Exception e) {
	   	}
	   	
	   	try {
	   		value = mopsProperties.getElementAt("MaxOperations").getValue().toString().trim();
	   		ConfigTable.setProperty("MaxOperations",value);
	   	} catch(Exception e) {
	   	}
	   	
	   	try {
	   		value = mopsProperties.getElementAt("DefaultLdapID").getValue().toString().trim();
	   		ConfigTable.setProperty("DefaultLdapID",value);
	   	} catch(Exception e) {
	   	}
	   	
	   	try {
	   		value = mopsProperties.getElementAt("TiempoReciclaje").getValue().toString().trim();
	   		ConfigTable.setProperty("TiempoReciclaje",value);
	   	} catch(Exception e) {
	   	}
	   	
	   	try {
	   		value = mopsProperties.getElementAt("log4Jcfg").getValue().toString().trim();
	   		ConfigTable.setProperty("log4Jcfg",value);
	   	} catch(Exception e) {
	   	}
   }
   
   private static void loadConfigProperties() throws IOException {
	   // Loads only once; a table already set, including one given through setMopsCfg, is kept.
	   if (ConfigTable == null) {
	   		ConfigTable = new Properties();
			try {				
				// leerKColl swallows its own per-key failures, so the fallback runs only when
				// reading or casting MopsProperties fails.
				KeyedCollection mopsProperties = (KeyedCollection) DataElement.getExternalizer().readObject("MopsProperties");								
				leerKColl(mopsProperties);		
			}catch (Exception e) {			
				// Reached on any failure of the externalizer read, so /mops.cfg must then be on
				// the classpath.
				InputStream is =LoadConfiguration.class.getResourceAsStream("/mops.cfg");	
	   			// getResourceAsStream returns null when /mops.cfg is absent, and load then throws
	   			// a NullPointerException, which the IOException handler in the static initializer
	   			// does not catch.
	   			ConfigTable.load(is);
	   			is.close();
			}
	   }
   }
   
   private static void loadL4JConfiguration() throws IOException{	
	   
	   // Defaults to pr, as entornalizar does, so the default path and the rewrite use the same
	   // environment.
	   String entorno=System.getProperty("ENTORNO");
   	   if (entorno==null) {
   		   entorno="pr";
   	   }
	  	String logConfigPath = getCfgProperty("log4Jcfg");
	  	// A blank log4Jcfg counts as unset.
	  	if (logConfigPath==null || logConfigPath.trim().equals("")){
	  		logConfigPath="/"+entorno+"/slar/online/multipais/multicanal/cfg/mo.l4j";
	  	}
	  	System.out.println("Arrancando L4J (MdO) - Entorno ["+System.getProperty("ENTORNO")+"]");
	  	// A configured log4Jcfg is also rewritten to the current environment; for example,
	  	// /de/a/mo.l4j becomes /qa/a/mo.l4j under ENTORNO qa.
	  	String pathL4Jcfg = entornalizar(logConfigPath);	  	
	  	System.out.println("Arrancando L4J (MdO) - Configuracion a utilizar ["+pathL4Jcfg+"]");
	  	// Read from the file system, not the classpath. A missing file throws
	  	// FileNotFoundException, which ends this method before log4j is configured.
	  	InputStream is = new FileInputStream(pathL4Jcfg);
	  	Properties cfgl4j = new Properties();
	  	cfgl4j.load(is);
	   	is.close();
	    
		// El path donde se creara el fichero de Logs se ha extraido
		//  de la propiedad de configuracion "LogPath" pero hay que
		//  agregarle el nombre del fichero. Ademas, se añade el
		//  identificador del clon para que los ficheros de varios clones se diferencien
		String logFileMOPS = entornalizar(getCfgProperty("LogPath"));
		String logFile="";
		if (logFileMOPS.endsWith("/")) {
			logFile = logFileMOPS+"mdo.log";
		} else logFile = logFileMOPS+"/"+"mdo.log";
		
		// Tomamos el valor del index que nos entra por parametro o lo dejamos vacio (primera version del clon)
		String clon_id=System.getProperty("cloneId");
		if (clon_id==null){
			clon_id="";
		}
		
		// Concatenamos el indice y el ".log"		
		int position=0;
		// The clone id goes before the first ".log" anywhere in the path. Example: LogPath
		// /qa/logs and cloneId 2 give /qa/logs/mdo.log, then /qa/logs/mdo2.log; with no cloneId
		// the name stays mdo.log.
		if((position=logFile.indexOf(".log"))!=-1){
			logFile = logFile.substring(0,position)+clon_id+".log";
		}else{
			logFile = logFile+clon_id;
		}
		
		System.out.println("Arrancando L4J (MdO) - Fichero destino de trazas ["+logFile+"]");
		// Overrides any file the log4j configuration sets for MO_APPENDER, so the log location
		// comes from LogPath.
		cfgl4j.setProperty("log4j.appender.MO_APPENDER.file", logFile);
      
		PropertyConfigurator.configure(cfgl4j);
	  	System.out.println("Arrancando L4J (MdO) - Carga completada.");
	  	// Read after log4j is configured; an absent traceLevel keeps the previous value.
	  	if (getCfgProperty("traceLevel")!=null) traceLevel=getCfgProperty("traceLevel");
	  	System.out.println("Nivel de trazas: "+traceLevel);
   }
   
   private static void loadPropertiesLogMsg() throws IOException{
	   	// Built once; later calls, such as from cargaCfg, keep the existing table.
	   	if (ConfigTableLogMsg == null) {
	   		ConfigTableLogMsg = new Properties();
			ConfigTableLogMsg.setProperty("1","Inicio de construccion de nueva operacion ---");
			ConfigTableLogMsg.setProperty("2","Aplicacion identificada");
			ConfigTableLogMsg.setProperty("3","Iniciando ejecucion de la operacion");
			ConfigTableLogMsg.setProperty("4","Iniciando validacion datos entrada");
			ConfigTableLogMsg.setProperty("5","Construyendo Contexto JNDI (MyContext)");
			ConfigTableLogMsg.setProperty("6","Inicio Validacion de ambito de ejecucion");
			ConfigTableLogMsg.setProperty("7","Inicio de ejecucion de la logica JNDI");
			ConfigTableLogMsg.setProperty("8","Result Code = -5 - Parametros de entrada incorrectos");
			ConfigTableLogMsg.setProperty("9","Result Code = -7 - Error de conexion al LDAP via JNDI"); 
			ConfigTableLogMsg.setProperty("10","Result Code = -6 - Error en fichero de parametrizacion");
			ConfigTableLogMsg.setProperty("11","Result Code = -4 - Error en la ejecucion de la logica JNDI");
			ConfigTableLogMsg.setProperty("12","Result Code = -1 - Error de seguridad:Ambito de ejecucion desconocido");
			ConfigTableLogMsg.setProperty("13","Result Code = -1 - Violacion de seguridad: Ambito de ejecucion no permitido");
			ConfigTableLogMsg.setProperty("14","Result Code = -1 - Error: Excepcion generica del modulo de seguridad");
			ConfigTableLogMsg.setProperty("15","Exito: Result Code =");
			ConfigTableLogMsg.setProperty("16","Error de lectura del fichero de configuracion");
			ConfigTableLogMsg.setProperty("17","Error de construccion del contexto JNDI");
			ConfigTableLogMsg.setProperty("18","Reseteando contexto.");
			ConfigTableLogMsg.setProperty("19","Validando usuario contra el LDAP");
			ConfigTableLogMsg.setProperty("20","Usuario no encontrado en el LDAP");
			ConfigTableLogMsg.setProperty("21","Usuario encontrado en el LDAP");
			ConfigTableLogMsg.setProperty("22","Violacion de seguridad: Aplicacion no autorizada a lanzar esta operacion");
			ConfigTableLogMsg.setProperty("23","Aplicacion desconocida.");
			ConfigTableLogMsg.setProperty("24","Error generico del modulo de seguridad durante la primera fase de consulta");
			ConfigTableLogMsg.setProperty("25","Violacion de seguridad= No se encontro el identificador (apid). revisar configuración de la Appl.");
			ConfigTableLogMsg.setProperty("26","Campo del VObject de entrada");
			ConfigTableLogMsg.setProperty("27","Iniciando la identificacion de la aplicación (FASE 1)");
			ConfigTableLogMsg.setProperty("28","Intentando recuperar el apid");
			ConfigTableLogMsg.setProperty("29","Aplicacion no CBTF");
			ConfigTableLogMsg.setProperty("30","Aplicacion CBTF");
			ConfigTableLogMsg.setProperty("31","No se encuentra el identificador Apid");
			ConfigTableLogMsg.setProperty("32","Recuperando la identidad de la aplicacion");
			ConfigTableLogMsg.setProperty("33","Aplicacion identificada");
			ConfigTableLogMsg.setProperty("34","No se identifico la aplicacion. No existe en la base de datos.");
			ConfigTableLogMsg.setProperty("35","Verificando permisos de ejecucion");
			ConfigTableLogMsg.setProperty("36","La aplicacion tiene permiso de ejecucion: OK");
			ConfigTableLogMsg.setProperty("37","Error la aplicacion no puede lanzar la operacion");
			ConfigTableLogMsg.setProperty("38","Validando ambito de ejecucion de la operacion");
			ConfigTableLogMsg.setProperty("39","Codigo no autorizado esta intentando acceder al contexto JNDI");
			ConfigTableLogMsg.setProperty("40","Result Code = -15 - Parametro password de usuario erroneo. Es igual que el alias");
			ConfigTableLogMsg.setProperty("41","Result Code = -16 - Parametro password de operaciones erroneo. Es igual que el alias");
			ConfigTableLogMsg.setProperty("42","Validacion: false");
	   	}
   }
   
   /**
    * Returns "0" until loadL4JConfiguration has run with a configuration that holds traceLevel.
    */
   public static String getTraceLevel(){
	   return traceLevel;
   }
}
