package so.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import so.core.logs.LogMan;
import so.core.security.MOKeyManager;
import so.core.security.MOTrace;
import so.exception.SecurityAppIDNotFoundException;

/**
 * Loads the whole data model once, in the static initializer. Every field is static. If any step
 * throws, the error is only logged, the class still initializes, and the fields from that step on
 * stay null or false.
 */
public class XmlConfiguration {		
	LdapData ldapInfo[]; 						 				//Almacena los datos de cada ldap
	private static Document xmlConfig; 			// documento XML de configuracion
	public static Hashtable tablaCaducidades; 	//almacena los IDS que caducan
	public static ApplicationData datosAPP ; 	// estructura que contiene el objeto de aplicaciones
	public static Hashtable tablaOperaciones; 	// hashable de operaciones para la aplicacion
	public static ArrayList	appLDAPS; 			// arrayList de objetos Ldap para la app cargada
	public static String apid;					// indicara la aplicacion pegada a la JVM 
	public static String className = "so.core.XmlConfiguration";	// variable que almacena el nombre de la clase para el loguero
	private static String dataModelPath = null; // almacena la ruta de los ficheros de definicion del modelo de datos
	private static boolean caducidadPwd = false; // Activa la comprobación de estado en la caducidad de passwords.
	private static boolean caducidadCop = false; // Activa la comprobación de estado en la caducidad de operaciones.
	private static boolean caducidadForm = false; // Activa la comprobación de estado en la caducidad de formula.

	//Bloque de inicializacion estatico de la clase
	static {
		try {	
			LogMan.log(className, "Version del mdo: "+VersionMdO.getVersion(), Constants.LOGP_HIGH, "CommonLog", 0);
			
			LogMan.log(className, "Cargando el modelo de datos.", Constants.LOGP_HIGH, "CommonLog", 0);
			
			//Cargamos el dataModelPath
			loadDataModelPath();
			
			// Inicializacion de APID
			apid = graspAPID(); // Carga el APID
			
			// cargamos los datos de nuestra aplicacion
			datosAPP = getAppInfo(apid);				// Se construye directamente con los datos cargados de la aplicacion
							
			//Recogemos una tabla con todas las operaciones para la aplicacion
			tablaOperaciones = getOperationsByGp(datosAPP.getGrupos());  // Cargamos todas las operaciones para nuestra aplicacion	

			//Obtenermos la tabla de caducidades de passwords
			tablaCaducidades = getExpiration();			
  			
			// Establecemos si es necesario hacer comprobación de estado en la caducidad de passwords
			setCaducidadPwdCop();
									
			// Cargamos los LDAsP's en un array											
			appLDAPS =  getLDAPS(apid);
			
			// Liberamos los datos sensibles
			MOKeyManager.destroyObjs();
		} catch (SecurityAppIDNotFoundException sie){			
			LogMan.log(className, "Error recuperando id de aplicación: "+sie.getMessage(), Constants.LOGP_HIGH, "CommonLog", 29);
		} catch (Exception e) {	
			LogMan.log(className, " ERROR: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0 );			
			e.printStackTrace();
		}
	}//fin del bloque de la inicializacion estática	
	
	
	/**
	 * Cargamos el DataModelPath
	 */
	private static void loadDataModelPath() {
		String entorno = System.getProperty("ENTORNO");
        if ( entorno == null )
            entorno = "pr";	
        
		// A configured path wins and gets a trailing "/". Otherwise the static cfg directory is
		// used when SLARAPP.xml can be opened there, and the dynamic dat directory when it cannot.
		// With ENTORNO unset, "pr" is used, so the probe is
		// "/pr/slar/online/multipais/multicanal/cfg/entorno/SLARAPP.xml".
		dataModelPath = LoadConfiguration.getCfgProperty("dataModelPath");
		if( dataModelPath != null && !dataModelPath.trim().equals("")) {
			dataModelPath += "/";
		} else {
			try {
				new FileInputStream ("/"+entorno+"/slar/online/multipais/multicanal/cfg/entorno/"+"SLARAPP.xml");
				dataModelPath = "/"+entorno+"/slar/online/multipais/multicanal/cfg/entorno/"; // fichero estatico.
			} catch(FileNotFoundException fnfe){
				// no existe el fichero
				dataModelPath = "/"+entorno+"/slar/online/multipais/multicanal/dat/"; // fichero dinamico.
			}			
		}	
		
		LogMan.log(className, "Modelo de datos cargado de: "+dataModelPath, Constants.LOGP_LOW, "CommonLog", 0);
	}
	
	//comprueba que el entorno especificado coincida con el entorno del path a procesar
	private static String entornalizar(String path){
		String entorno = System.getProperty("ENTORNO");
        if ( entorno == null ) {
        	entorno = "pr";
        	System.out.println("NO SE HA SETEADO LA VARIABLE DE ENTORNO \"ENTORNO\" EN WEBSPHERE!!");
        }
    		
        //si el path a procesar tiene forma de windows, lo dejamos como esta
        if ( path.indexOf(":") == -1 && !path.startsWith("/"+entorno+"/") ){
        	
            String entornoEnpath = path.substring(1,3);
                
            // el path a procesar tiene definido un entorno conocido: se sustituye por el especificado
            if ( ( entornoEnpath.equals("de") || entornoEnpath.equals("ei") || entornoEnpath.equals("qa") || entornoEnpath.equals("qt") || entornoEnpath.equals("pr") ) ) 
            {					
	            path="/"+entorno+path.substring(3);
            }
        } else {
        	System.out.println("El entorno especificado coincide con el entorno del path a procesar");
        }

		return path;
	}

	//************************************************************************************
	//*  Funciones que sirven para recorrer y recuperar la información 			 *
	//*  proporcionada por los ficheros XML del modelo de datos						 *
	//************************************************************************************
	
	/**
	 * Funcion que nos permite cargar como objeto de configuraci&#243;n el fichero XML de configuracion
	 * @param fileName ruta del fichero XML a cargar
	 */
	public static void parseXmlFile(String fileName) {
		//get the factory
		File myXMLFile = new File(fileName);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		LogMan.log(className, "Parseando fichero de modelo datos: "+fileName, Constants.LOGP_LOW, apid, 0);
		try {
			// Turns off external general and parameter entities before parsing. A parser that
			// rejects these features still parses, with them left at its defaults.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch(ParserConfigurationException pce) {
			// el parser no admite desactivar las entidades externas
		}
		// On any parse error xmlConfig keeps the document from the previous call, so
		// getInitialNodeList reads the earlier file's tags. If nothing was ever parsed, xmlConfig
		// is null.
		try {
			
			//Using factory get an instance of document builder
			DocumentBuilder db = dbf.newDocumentBuilder();
			//parse using builder to get DOM representation of the XML file
			xmlConfig = db.parse(myXMLFile);
		}catch(ParserConfigurationException pce) {
			LogMan.log(className, "Error al parsear el xml de configuracion", Constants.LOGP_HIGH, apid, 0 );
		}catch(SAXException se) {
			LogMan.log(className, "Error al parsear el xml de configuracion, el xml puede estar mal construido", Constants.LOGP_HIGH, apid, 0 );
		}catch(IOException ioe) {
			LogMan.log(className, "Error al parsear el xml de configuracion", Constants.LOGP_HIGH, apid, 0 );
		}catch(IllegalArgumentException iae){
			LogMan.log(className, "No se encontro el fichero XML de configuracion a parsear", Constants.LOGP_HIGH, apid, 0 );
		}
	}
	
	
	
	/**
	 * Funcion que nos permite recuperar un subnodo nodo para un organismo o tipo determinado
	 * @param nl	Nodelist de impacto sobre el que se ejecuta la búsqueda del nodo.
	 * @param attrName String que contiene el nombre del atributo a filtrar
	 * @param attrValue String calor del atributo a emparejar para recuperar el nodo.
	 * @return Nodelists con el listado esperado
	 */
	public static NodeList getSubNode(NodeList nl, String attrName, String attrValue) {
		boolean	 encontrado  = false;
		NodeList nl2 			= null;
		// Returns the children of the first node whose attribute matches, ignoring case, or null
		// if none match. Text nodes have no attributes and are skipped. An element lacking
		// attrName throws NullPointerException.
		for(int i=0;!encontrado && i<nl.getLength();i++) {
			if (nl.item(i).getAttributes() != null){
				if(nl.item(i).getAttributes().getNamedItem(attrName).getFirstChild().getNodeValue().equalsIgnoreCase(attrValue)) {
					encontrado  = true;
					nl2			= nl.item(i).getChildNodes();
				}
			}
		}
		
		return nl2;
	}
	
	
	/**
	 * Funcion que nos permite construir un hastable con los datos de un nodo XML
	 */
	public static Hashtable getInfoNode(NodeList node) {
		Hashtable tabla = new Hashtable();
			
		// Starts at 1 and steps by 2 to skip the whitespace text nodes between child elements.
		// This assumes indented XML where text and elements alternate. Keys are uppercased tag
		// names. An empty element has no first child and fails with NullPointerException. A
		// duplicated tag keeps the last value.
		for (int i = 1; i < node.getLength(); i = i+2) { 		
			tabla.put(node.item(i).getNodeName().toUpperCase(), node.item(i).getChildNodes().item(0).getNodeValue());
		}
		
		return tabla;
	}
	
	/**
	 * getArrayFromNodeOP procesa un nodo de un NodeList, recuperando los valores de las operaciones a las que hace referencia.
	 * @param nl 	NodeList con los datos a procesar.
	 * @return		String con las operaciones procesadas.
	 */
	public static String getArrayFromNodeOP(NodeList nl){
		String tmp = "";
		// Builds "&%x&%,&%y&%" from children <...>x</...><...>y</...>. With no element children,
		// substring(0,-1) throws StringIndexOutOfBoundsException.
		for (int i =  1; i < nl.getLength(); i = i+2) { 		
			tmp += "&%" + nl.item(i).getChildNodes().item(0).getNodeValue() + "&%" +",";
		}
		return tmp.substring(0,tmp.length()-1);
	}
	
	/**
	 * Recupera los datos de un elemento nodo en xml para devolverlo en formato array.
	 * @param nl NodeList con los datos a transaformar
	 * @return String con los datos procesados respecto al NodeList de origen
	 */
	public static String getArrayFromNode(NodeList nl){
		String tmp = "";
		// Builds "x,y" from children holding x and y, stepping past whitespace nodes like
		// getInfoNode. With no element children, substring(0,-1) throws
		// StringIndexOutOfBoundsException.
		for (int i =  1; i < nl.getLength(); i = i+2) { 		
			tmp += nl.item(i).getChildNodes().item(0).getNodeValue()+",";
		}
		return tmp.substring(0,tmp.length()-1);
	}
	
	/**
	 * Funcion que nos permite recuperar un nodo de un fichero XML
	 * devuelve un nodelist con todos los dartos de un CAMPO determinado 
	 * @param fileAndPath String con la ruta y el nombre del fichero XML
	 * @param tag  String con el nombre de la etiqueta a recuperar
	 * @return NodeList de los elementos pertenecientes al campo determinado
	 */
	public static NodeList getInitialNodeList(String fileAndPath, String tag) {
		parseXmlFile(fileAndPath);
		
		Element docEle = xmlConfig.getDocumentElement();
		
		NodeList nl = docEle.getElementsByTagName(tag);
		return nl;
	}
	
	public static void setCaducidadPwdCop(){
		Hashtable caducidades = getTablaCaducidades();
		if ( caducidades != null ) {
			Enumeration en = caducidades.keys();
			String key="";
			try {
				while ( en.hasMoreElements() ){
					key = (String)en.nextElement();
					// The flags only switch on, never back off. One group with a value above 0
					// enables the check for the whole JVM. A non-numeric value throws
					// NumberFormatException, which ends the scan and keeps the flags set so far.
					if(((ExpirationData)caducidades.get(key)).getCaducidadPwd() != null && Integer.parseInt(((ExpirationData)caducidades.get(key)).getCaducidadPwd()) > 0)
						caducidadPwd = true;
					if(((ExpirationData)caducidades.get(key)).getCaducidadCop() != null && Integer.parseInt(((ExpirationData)caducidades.get(key)).getCaducidadCop()) > 0)
						caducidadCop = true;
                    if(((ExpirationData)caducidades.get(key)).getCaducidadForm() != null && Integer.parseInt(((ExpirationData)caducidades.get(key)).getCaducidadForm()) > 0)
                        caducidadForm = true;
				}
			}catch (Exception e) {
				LogMan.log(className, "Error recuperando las caducidades: "+e.getMessage(), Constants.LOGP_HIGH, apid, 0 );
			}
		}
	}
	
	/**
	 * Funcion que devuelve un hashtable con las caducidades de los colectivos.
	 * 
	 * @return Hashtable de ExpirarionData con la informaci&#243;n necesaria.
	 */
	public static Hashtable getExpiration() {
		
	    NodeList nl 		 = getInitialNodeList(dataModelPath+"SLARCAD.xml", "GRUPO_PD");
		NodeList nl2 		 = null;
		Hashtable hashXml     = new Hashtable();
		Hashtable hashXmlTmp     = new Hashtable();
		
		for(int i=0;i<nl.getLength();i++) {
			if(nl.item(i) != null) {
				nl2			= nl.item(i).getChildNodes();
				ExpirationData expData = new ExpirationData(); 
				hashXmlTmp  = getInfoNode(nl2);
								
				// Keys are uppercased group ids. A repeated GRUPO_PD id replaces the earlier
				// entry. A missing MAXAGE, MAXAGE_COP or MAXAGE_FORM is stored as null, and
				// setCaducidadPwdCop treats null as off.
				expData.setGrupoPD( nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue().toUpperCase());
				expData.setCaducidadPwd((String)hashXmlTmp.get("MAXAGE"));
				expData.setCaducidadCop((String)hashXmlTmp.get("MAXAGE_COP"));				
                expData.setCaducidadForm((String)hashXmlTmp.get("MAXAGE_FORM"));
				hashXml.put(expData.getGrupoPD(),expData);
			}
		}
		
		return hashXml;
	}
	
	/**
	 * Funcion que nos permite recuperar de un arraylist si existe el parametro determinado.
	 * @param cadena String que se ae-nalara en la lista
	 * @param lista ArrayList de String en el que a-nalizar la existencia
	 * @return boolean indicando el estado
	 */
	public static boolean existsInArrayList(String cadena, ArrayList lista) {
		boolean existe = false;
		for(int i=0;i<lista.size() && !existe;i++) {
			// Compares ignoring case, and stops at the first hit. Entries must be Strings, and
			// cadena must not be null.
			if (cadena.equalsIgnoreCase((String)lista.get(i))) existe = true;
		}
		return existe;
	}
	
	/**
	 * Funcion que nos permite recuperar la información de los ldaps indicados mediante el arrayList
	 * @param ldapIds ArrayList con los ids de los ldaps a recuperar
	 * @return ArrayList de LdapData con toda la informacion de los ldaps
	 */
	public static ArrayList getLdsInfo(ArrayList ldapIds) throws Exception {
		NodeList nl 		 = getInitialNodeList(dataModelPath+"SLARLDS.xml", "LDAPID");
		NodeList nl2 		 = null;
		Hashtable hashXml     = null;
		LdapData ldapInfo			= new LdapData();
		int l = 0;
		ArrayList resultado = new ArrayList();
		// Stops once as many LDAPs are collected as ids were requested. Duplicate ids, such as one
		// id listed for several banks, keep the count from being reached, so the whole file is
		// scanned. A null list returns an empty result.
		for(int i=0;i<nl.getLength() && ldapIds != null && resultado.size() < ldapIds.size() ;i++) {
			if(existsInArrayList(nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue(),ldapIds) ){
				nl2			= nl.item(i).getChildNodes();
				hashXml = getInfoNode(nl2);
				ldapInfo.setLdapID(nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue());
				ldapInfo.setURIM((String)hashXml.get("URIM"));
				ldapInfo.setURIR((String)hashXml.get("URIR"));
				ldapInfo.setModeM((String)hashXml.get("MODEM"));
				ldapInfo.setModeR((String)hashXml.get("MODER"));
				// User and password come from MOKeyManager, so this must run before
				// MOKeyManager.destroyObjs() in the static block.
				ldapInfo.setUser(MOKeyManager.getClave(ldapInfo.getLdapID()).getUser());
				ldapInfo.setPassword(MOKeyManager.getClave(ldapInfo.getLdapID()).getStrKey());
				ldapInfo.setGroups((String)hashXml.get("GROUPS"));
				ldapInfo.setType((String)hashXml.get("TYPE"));
				if ( hashXml.get("SUFIJO_PRIMARIO") == null )
				    ldapInfo.setPrimarySufix("o=corpexample");
				else
				    ldapInfo.setPrimarySufix((String)hashXml.get("SUFIJO_PRIMARIO"));
				if ( hashXml.get("SUFIJO_SECUNDARIO") == null )
				    ldapInfo.setSecondarySufix("secauthority=default");
				else
				    ldapInfo.setSecondarySufix((String)hashXml.get("SUFIJO_SECUNDARIO"));
				resultado.add(l,ldapInfo);
				l++;
			}
			// A fresh LdapData for every node keeps each added result a distinct object, not one
			// instance rewritten on later matches.
			ldapInfo			= new LdapData();
			hashXml = new Hashtable();
		}
		return resultado;
	}
	
	public static ApplicationData getAppInfo(String id) {
		NodeList nl 		 	= getInitialNodeList(dataModelPath+"SLARAPP.xml", "APP");
		NodeList nl2 		 	= null;
		NodeList nlTmp 		 	= null;
		NodeList nlTmp2 		= null;
		boolean  isDataRetrieved = false;
		Hashtable hashXml     	= null;
		ApplicationData objetoAPP = new ApplicationData();
		LdapAppData ldapApp 	= new LdapAppData();
		ArrayList ldapArray 	= new ArrayList();
		int i 					= 0;
		int k 					= 1;
		
		LogMan.log(className, "Recuperando configuracion asociada a la aplicacion: "+apid, Constants.LOGP_MEDIUM, apid, 0 );
		if (nl != null){
			// If no APP has this id, the returned ApplicationData is empty and its grupos is null.
			// getOperationsByGp then throws on gp.length, which the static block logs.
			nl2 = getSubNode(nl, "id", id);
			if (nl2 != null){
				//Procedimos a recorrer el contenido de cada aplicacion
				LogMan.log(className, "Recuperando ldaps para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0);
				for (int j = 1; j < nl2.getLength(); j += 2){
					if (nl2.item(j).getNodeName().equalsIgnoreCase("LDAPS")){
						nlTmp = nl2.item(j).getChildNodes();  //Recuperamos los ldaps asociados a la aplicacion
						//Recuperamos los ldaps asociados a nuestra aplicacion.
						while (k < nlTmp.getLength()){							
							nlTmp2 = getSubNode(nlTmp, "value", nlTmp.item(k).getAttributes().getNamedItem("value").getFirstChild().getNodeValue());
							for (int l = 1; l < nlTmp2.getLength(); l += 2){
								ldapApp.setId(nlTmp.item(k).getAttributes().getNamedItem("value").getFirstChild().getNodeValue());
								ldapApp.setPrefijo(nlTmp.item(k).getAttributes().getNamedItem("prefijo_banco").getFirstChild().getNodeValue());
								ldapApp.setBANCO( nlTmp2.item(l).getAttributes().getNamedItem("name").getFirstChild().getNodeValue());
								ldapApp.setGRUPOS(getArrayFromNode(nlTmp2.item(l).getChildNodes()).split(","));
								ldapArray.add(i,ldapApp);
								ldapApp = new LdapAppData();
								i++;
							}
							k+=2;
						}
						objetoAPP.setLdaps(ldapArray);
						objetoAPP.setId(id);	
						LogMan.log(className, "Recuperando los grupos de operaciones para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0 );
						
					}	//  fin del if de LDAPS
					else if (nl2.item(j).getNodeName().equalsIgnoreCase("GRUPOS")){
						nlTmp = nl2.item(j).getChildNodes();  //Recuperamos los grupos asociados a la aplicacion
						objetoAPP.setGrupos(getArrayFromNode(nlTmp).split(","));
					}	
					else {
						// getInfoNode runs over all of the APP's children, LDAPS and GRUPOS
						// included, but only once. isDataRetrieved keeps later plain elements from
						// repeating the work.
						if (!isDataRetrieved) {
							hashXml = getInfoNode(nl2);	
							//Procedemos a recoger toda la información del nodo
							LogMan.log(className, "Recuperando ambito para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0 );
							objetoAPP.setAmbito((String)hashXml.get("AMBITO"));
							LogMan.log(className, "Recuperando descripcion para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0 );
							objetoAPP.setDescription((String)hashXml.get("DESCRIPTION"));
							LogMan.log(className, "Recuperando codigo de bloqueo para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0 );
							objetoAPP.setLockap((String)hashXml.get("LOCKAP"));
							LogMan.log(className, "Recuperando alias de la clave de cifrado de formula para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0 );
							objetoAPP.setAliasFormula((String)hashXml.get("ALIASFORMULA"));
							LogMan.log(className, "Recuperando estado de caducidad de clave de operaciones: "+apid, Constants.LOGP_LOW, apid, 0 );
							objetoAPP.setCaducidadCop((String)hashXml.get("CADUCIDAD_COP"));
							LogMan.log(className, "Recuperando estado de caducidad de formula: "+apid, Constants.LOGP_LOW, apid, 0 );
							objetoAPP.setCaducidadForm((String)hashXml.get("CADUCIDAD_FORM"));

							isDataRetrieved = true;
						}
					}
					hashXml = null;
				}
				
			}
		}
		
		return objetoAPP;
	}
	
	/**
	 * Funcion que recoge la información de las operaciones para la clase que la solicita
	 * @return Hashtable de OperationData indexada por id de operacion
	 */
	public static Hashtable getOperaciones(){
		LogMan.log(className, "Recuperando la coleccion de operaciones.", Constants.LOGP_LOW, apid, 0 );
		NodeList nl 		 	= getInitialNodeList(dataModelPath+"SLAROPS.xml", "OPERACION");
		NodeList nl2 		 	= null;
		boolean	 encontrado  	= false;
		Hashtable hashXml     	= null;
		OperationData opData	= new OperationData();
		Hashtable opTable = new Hashtable();
		
		// encontrado is never set here, so every OPERACION is read. A repeated id keeps the last
		// one.
		for(int i= 0; i< nl.getLength() && !encontrado; i++){
			opData.setId(nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue());
			nl2			= nl.item(i).getChildNodes();
			hashXml = getInfoNode(nl2);
			opData.setAmbito((String)hashXml.get("AMBITO"));
			opData.setClase((String)hashXml.get("CLASE"));
			opData.setLdap( (String)hashXml.get("LDAP"));
			opData.setLockOp((String)hashXml.get("LOCKOP"));
			//Introducimos el objeto en la Hashtable
			opTable.put(nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue(),opData);
			opData = new OperationData();
			hashXml = null;
		}
		
		return opTable;
	}

	/**
	 * Obtenemos la informacion referente a los grupos pasados por parametro
	 * @param ids	ArrayList de los ids de grupos a recuperar
	 * @return		El Listado de operaciones resultantes de procesar los grupos pasados por parametro
	 */
	public static ArrayList getGrupo(ArrayList ids) {
		NodeList nl 		 = getInitialNodeList(dataModelPath+"SLARGPO.xml", "COD_GP");
		NodeList nl2 		 = null;
		boolean	 encontrado  = false;
		int k = 0;
		String operaciones = null;
		ArrayList ops = new ArrayList();
		for(int i=0;i<nl.getLength() && !encontrado;i++) {
			// COD_GP nodes without a value attribute are skipped. The result keeps file order, one
			// "&%"-delimited string per matched group.
			if ((nl.item(i).getAttributes().getNamedItem("value") != null)){
				if (existsInArrayList(nl.item(i).getAttributes().getNamedItem("value").getFirstChild().getNodeValue(), ids)){
					//recuperamos los elementos de ese GT				 
					nl2		 = nl.item(i).getChildNodes();	
					operaciones = getArrayFromNodeOP(nl2);
					//Añadimos las operaciones del grupo a la lista
					ops.add(k,operaciones);
					k++;
							
				}
			}			
		}
		
		return ops;
	}
	
	/**
	 * Merges two operation lists of "&%id&%" tokens, adding only the tokens of arr1 not already
	 * found in arr0. Appended tokens get no leading comma. For example, "&%A&%,&%B&%" merged with
	 * "&%B&%,&%C&%" gives "&%A&%,&%B&%&%C&%". Readers must therefore search for the "&%id&%"
	 * delimiters, not split on commas.
	 */
	public static String mixArray(String arr0, String arr1){
		String resultado = arr0;
		String[] arrTmp = arr1.split(",");
		for (int i = 0; i < arrTmp.length; i++){
			if (resultado.indexOf(arrTmp[i]) == -1){
				resultado += arrTmp[i] + "," ;
			}
		}
		// solo se elimina la coma final si se ha añadido alguna operacion
		if (!resultado.endsWith(","))
			return resultado;
		return resultado.substring(0, resultado.length()-1);
	}
	
	/**
	 * Recupera la informacion de lasoperaciones para un determinado grupo GT, para la app indicada
	 * Debemos de recoger la informacion relativa a todos los grupos invocados previamente
	 */
	public static Hashtable getOperationsByGp(String gp[]) {		
		String allowedOps = "";
		ArrayList gps = new ArrayList();
		for (int j = 0; j < gp.length; j++){
			gps.add(j, gp[j]);
		}
		ArrayList listaOperaciones = getGrupo(gps);
		// Starts from the first group's list, so at least one group in gp must be found in
		// SLARGPO.xml. Otherwise get(0) throws IndexOutOfBoundsException, which the static block
		// catches and logs.
		allowedOps = (String)listaOperaciones.get(0);
		for (int i = 1; i < listaOperaciones.size(); i++){			
			allowedOps = mixArray(allowedOps, (String)listaOperaciones.get(i));
		}
		
		
		Hashtable resultado = getAppOperaciones(allowedOps);
		return resultado;
	
	}
	
	
	
	/**
	 * Recupera la informacion de las operaciones para un determinado grupo GT, para la app cargada
	 * @param operaciones String con los ids de las operaciones permitidas, delimitados por "&%"
	 * @return Hashtable de OperationData indexada por id de operacion
	 */
	public static Hashtable getAppOperaciones(String operaciones) {
		NodeList nl 		 	= getInitialNodeList(dataModelPath+"SLAROPS.xml", "OPERACION");		
		NodeList nl2 		 	= null;

		boolean	 encontrado  	= false;
		Hashtable hashXml     	= null;
		OperationData opData	= new OperationData();
		Hashtable opTable = new Hashtable();
		int i = 0;
		LogMan.log(className, "Recuperando operaciones para la aplicacion: "+apid, Constants.LOGP_LOW, apid, 0 );
		while (i < nl.getLength() && !encontrado){
			//Existe el GP
			if (operaciones.indexOf("&%"+nl.item(i).getAttributes().getNamedItem("id").getNodeValue()+"&%") > -1){
				opData.setId(nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue());
				nl2			= nl.item(i).getChildNodes();
				hashXml = getInfoNode(nl2);
				opData.setAmbito((String)hashXml.get("AMBITO"));
				opData.setClase((String)hashXml.get("CLASE"));
				opData.setLdap( (String)hashXml.get("LDAP"));
				opData.setLockOp((String)hashXml.get("LOCKOP"));
				opData.setLdapR( (String)hashXml.get("LDAPR"));
				//Introducimos el objeto en la Hashtable
				opTable.put(nl.item(i).getAttributes().getNamedItem("id").getFirstChild().getNodeValue(),opData);
			}				
					
			opData = new OperationData();
			hashXml = null;
			i++;
		}
		
		return opTable;
		
	}
	
	/**
	 * Recupera los Ldaps asociados a una aplicacion
	 * @param Id String identificador de la aplicacion
	 * @return ArrayList Listado de objetos LdapData cargados con los datos relativos a los Ldap's asociados a la app
	 */
	public static ArrayList getLDAPS(String Id) throws Exception{
		ArrayList ldapsArray = new ArrayList();
		ArrayList ldapsAplication = datosAPP.getLdaps();
		//Recuperamos un array con los IDS de los LDAPS para la aplicacion que trabajamos
		ArrayList resultado = new ArrayList();
		for (int i = 0; i < ldapsAplication.size(); i++){
			ldapsArray.add(((LdapAppData)ldapsAplication.get(i)).getId());
		}
		resultado = getLdsInfo(ldapsArray);
		return resultado;
	}	 
	
	/**
	 * Funcion que recuepra un objeto Ldap segun el id que le pasemos 
	 * @param ldapId String que contiene el id del OBJETO ldap a ddevolver
	 * @return ldap LdapData conteniendo el objeto indicado
	 */
	public static LdapData getLdap(String ldapId) {
		LdapData ldap = new LdapData();
		for(int i=0;i< appLDAPS.size(); i++) {
			// Compares ignoring case, and the last match wins. With no match, an empty LdapData is
			// returned, never null. It throws if appLDAPS was not loaded.
			if(((LdapData)appLDAPS.get(i)).getLdapID().equalsIgnoreCase(ldapId)) ldap = (LdapData)appLDAPS.get(i);			
		}
		return ldap;
	}
	
	/**
	 * Recupera todos los datos de la aplicacion utilizada por el cliente
	 * @return ApplicationData con la informacion de la aplicacion
	 */
	public static ApplicationData getDatosAPP() {
		
		return datosAPP;
	}
	
	/**
	 * Funcion que recupera el obviamente la tabla de caducidades de organismos
	 * @return Hashtable con los datos de los colectivos expirables 
	 */
	public static Hashtable getTablaCaducidades() {
		return tablaCaducidades;
	}
	
	/**
	 * Funcion que recupera el obviamente la tabla de operaciones de organismos
	 * @return Hashtable de operaciones de la aplicacion
	 */
	public static Hashtable getTablaOperaciones() {
		return tablaOperaciones;
	}
	
	/**
	 * Funcion que devuelve el listado de objetos LDaps recuperados con toda la informacion
	 * @return ArrayList que contiene los objetos LDAP Asociados a la app 
	 */
	public static ArrayList getAppLDAPS() { 
		return appLDAPS;
	}

	/**
	 * Funcion que recupera el apid de la aplicacion.
	 * 
	 * @return String con el apid recuperado
	 */
	private static String graspAPID() throws SecurityAppIDNotFoundException
    {
		String Apid = null;
	
    	LogMan.log(className, Constants.LOGP_LOW, "CommonLog", 28 );
		// Any exception from the lookup is treated like a missing apid. It ends in
		// SecurityAppIDNotFoundException, and the static block catches that and leaves all
		// configuration unloaded.
		try{Apid = getNonCbtfAppId();
			LogMan.log(className, "Recuperado Apid NOCBTF: " + Apid, Constants.LOGP_LOW, "CommonLog", 29 );
		}catch (Exception e){
			// si falla, se trata como apid no encontrado
		}

		if (Apid == null)
	    {
			LogMan.log(className, Constants.LOGP_HIGH, "CommonLog", 31 );
			throw new SecurityAppIDNotFoundException("No se puede recuperar el identificador de la aplicación");
	    }
		return Apid;
    }
	
	/**
	 * Recupera el Apid de la propiedad BATCH o, si no existe, de MOTrace.
	 * 
	 * @return String con el apid
	 * @throws Exception
	 */
    private static String getNonCbtfAppId() throws Exception
    {
        // The BATCH system property takes precedence over MOTrace.
        if(System.getProperty("BATCH") != null)
            return System.getProperty("BATCH");
        else
        	return MOTrace.get_apid(); 
    }

	public static String getApid() {
		return apid;
	}

	/**
	 * Indica si se va a hacer comprobación de caducidad de operaciones.	
	 */
	public static boolean isCaducidadCop() {
		return caducidadCop;
	}

	/**
	 * Indica si se va a hacer comprobación de estado de password.
	 */
	public static boolean isCaducidadPwd() {
		return caducidadPwd;
	}



    /**
     * Indica si se va a hacer comprobación de caducidad de formula.
     */
    public static boolean isCaducidadForm() {
        return caducidadForm;
    } 

	

}
