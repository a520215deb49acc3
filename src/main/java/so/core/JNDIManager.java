package so.core;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import so.core.logs.LogMan;
import so.core.security.InvokerDetect;

/**
 * Singleton that keeps the LDAP contexts in maps keyed by LDAP id. There are four maps: master and
 * replica, each for the primary suffix (1) and the secondary suffix (2). Two more maps hold the
 * root contexts, which use the bare server URL.
 */
public class JNDIManager {

    /**
    * Para que actue como Singleton
    */
    private static JNDIManager SingInstance = null;
        
    /**
    * Aquí se guarda el contexto inicial JNDI para los Masters 2
    */
    private Hashtable theMasters2=null;
    /**
    * Aquí se guarda el contexto inicial JNDI para los Masters 1
    */
    private Hashtable theMasters1=null;
        
    /**
    * Aquí se guarda el contexto inicial JNDI para los réplicas 2 (NO MASTERS)
    */
    private Hashtable theReplicas2=null;
        
    /**
    * Aquí se guarda el contexto inicial JNDI para los réplicas 1 (NO MASTERS)
    */
    private Hashtable theReplicas1=null;
    
    /**
    * Sufijo primario indicado en la configuración
    */
    private String sufijo_primario=null;
    
    /**
    * Sufijo secundario indicado en la configuración
    */
    private String sufijo_secund=null;

    /**
    * Aquí se guarda el contexto inicial JNDI para los ROOT Masters
    */
    private Hashtable theRootMaster=null;
        
    /**
    * Aquí se guarda el contexto inicial JNDI para los ROOT réplicas
    */
    private Hashtable theRootReplica=null;
    
    /**
    * La configuración del proveedor de Ldap
    */
    private String JNDIClassProvider="com.sun.jndi.ldap.LdapCtxFactory";

    /**
    * Si se ha arrancado el manager ya
    */
    private static boolean started=false;
        
    /**
    * Aquí guardo el LogMan
    */
    private LogMan aLog;
    
    /**
     * Realiza el reciclaje periódico de los contextos JNDI
     */
    private static RecicladorJNDI aTareaRecicla;

    /**
     * Si alguno de los ldaps está "malillo"
     * tengo en un vector los identificadores
     * de los que están dando problemillas
     */
    private Vector wrongLDAPS=null;
    private String appId;

   /**
    * En el constructor del singleton lo que hago es que instancio 
    * las hashtables para que una vez cargadas con aLDAP_ID como clave
    * funcionen ellas mismas como clases de acceso directo 
    * a los contextos
    */
    private JNDIManager(){
        // The maps are created here, before any LDAP is loaded. Until then the getters return null
        // instead of throwing.
        theMasters1 = new Hashtable();
        theReplicas1 = new Hashtable();
        theMasters2 = new Hashtable();
        theReplicas2 = new Hashtable();
        theRootMaster=new Hashtable();
        theRootReplica=new Hashtable();
        wrongLDAPS = new Vector();
        //Inicializar los sufijos indicados
        setLdapSufix();
        
    }

    /**
     * A master pair is stored only when both of its contexts are non-null, and the same holds for
     * the replica pair. When one side is missing, whatever this id already had in that pair stays
     * in place. A false flag queues the id for a rebuild on the next revision.
     */
    public void addLdap(String aLDAP_ID, InitialLdapContext aMaster1,InitialLdapContext aMaster2,InitialLdapContext aReplica1,InitialLdapContext aReplica2,boolean _LDAPSOK)
    {
        if(aLDAP_ID!=null && aMaster1!=null && aMaster2!=null) {
                this.theMasters1.put(aLDAP_ID,aMaster1);
                this.theMasters2.put(aLDAP_ID,aMaster2);
        }
        if(aLDAP_ID!=null && aReplica1!=null && aReplica2!=null) {
                this.theReplicas1.put(aLDAP_ID,aReplica1);
                this.theReplicas2.put(aLDAP_ID,aReplica2);
        }
        if(!_LDAPSOK) {
            wrongLDAPS.add(aLDAP_ID);
        }
    }

    /**
     * Crea o recupera una instancia del singleton
     * y construye el ldap y lo deja listo para usar
     */
    public  synchronized static JNDIManager buildJndiManager() throws IOException,NamingException,SecurityException{
        // started becomes true only after every configured LDAP has been processed. If
        // initialization throws before that, a later call builds a new instance. Because the
        // method is synchronized, concurrent first calls cannot build two.
        if(started==false) {
            SingInstance = new JNDIManager();
            SingInstance.log("Construyendo el JNDIManager MultiLDAP",Constants.LOGP_HIGH,"CommonLog",0);
            SingInstance.initialize();
        }
        return SingInstance;
    }

    /**
     * terminate only closes anything when InvokerDetect.checkTerminate() returns true.
     */
    protected void finalize() throws Throwable{
        terminate();
    }
    
    /**
    * Recuperamos el contexto master primario del ldap indicado
    */
    public InitialLdapContext getM1Context(String aLdapID) {
            return (InitialLdapContext)theMasters1.get(aLdapID);
    }

    /**
    * Recuperamos el contexto master secundario del ldap indicado
    */
    public InitialLdapContext getM2Context(String aLdapID) {
            return (InitialLdapContext)theMasters2.get(aLdapID);
    }

    /**
    * Recuperamos el contexto réplica primario del ldap indicado
    */
    public InitialLdapContext getR1Context(String aLdapID) {
            return (InitialLdapContext)theReplicas1.get(aLdapID);
    }

    /**
    * Recuperamos el contexto réplica secundario del ldap indicado
    */
    public InitialLdapContext getR2Context(String aLdapID) {
            return (InitialLdapContext)theReplicas2.get(aLdapID);
    }

    /**
    * Este método inicializa el contexto del LDAP
    */
    private void initialize() throws IOException,NamingException {
        SingInstance.log("Recuperando mops.cfg para construcción de ContextosJNDI",Constants.LOGP_HIGH,"CommonLog",0);
        // The JNDIProvider property, when set, replaces the default LDAP context factory class. It
        // is used by every environment built after this line.
        String proveedor=LoadConfiguration.getCfgProperty("JNDIProvider");
        if(proveedor!=null) JNDIClassProvider=proveedor.trim();
        startJNDIContextNOBD();
        
        //Iniciar en Reciclador
        if(System.getProperty("BATCH")==null) { 
            long tiempo=0;
            try {
                // The interval is in milliseconds, as the log shows: the 60000 fallback is printed
                // as 60 seconds. A missing property (trim on null) or a non-numeric value both
                // fall back.
                tiempo=Long.parseLong(LoadConfiguration.getCfgProperty("TiempoReciclaje").trim());
            } catch(Exception e) {
                tiempo=60000l;
                SingInstance.log("Error al leer el intervalo de reciclaje de JNDI, se usarán "+(tiempo/1000)+" segundos",Constants.LOGP_HIGH,"CommonLog",0);
            }
            SingInstance.log("Iniciando Reciclador JNDI. ",Constants.LOGP_HIGH,"CommonLog",0);
            aTareaRecicla=new RecicladorJNDI(this,tiempo);
            aTareaRecicla.start();
            SingInstance.log("Fin inicio Reciclador JNDI. ",Constants.LOGP_HIGH,"CommonLog",0);
        }
    }

    /**    
     * Llama a añadir ldap
     */
    private void processLdap(String COD_LDAPID, String DES_LDAPURIM, String DES_LDAPURIR, String COD_USR, String COD_PWD, 
            String PRIMARY_SUFIX, String SECONDARY_SUFIX){
        SingInstance.log("Intentado conectar con:"+
            "COD_LDAP:"+COD_LDAPID+
            "-Master URI:"+DES_LDAPURIM+
            "-Replica URI:"+DES_LDAPURIR+
            "-User:"+COD_USR+
            "<-",Constants.LOGP_HIGH,"CommonLog",0);
        Hashtable env=new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDIClassProvider);
        // The global suffixes from the configuration, when set, override the per-LDAP suffixes
        // from the XML.
        String primary_sfx=(sufijo_primario==null)?PRIMARY_SUFIX:sufijo_primario;
        String secondary_sfx=(sufijo_secund==null)?SECONDARY_SUFIX:sufijo_secund;
        
        if(DES_LDAPURIM.endsWith("/")) {
            DES_LDAPURIM=DES_LDAPURIM.substring(0,DES_LDAPURIM.length()-1);
        }
        
        env.put(Context.PROVIDER_URL, DES_LDAPURIM+"/"+primary_sfx);
        env.put(Context.SECURITY_PRINCIPAL, COD_USR);
        env.put(Context.SECURITY_CREDENTIALS, COD_PWD);
        //Olis Hash para secauthority.. con el mismo usr que el base
        Hashtable env2=(Hashtable)env.clone();
        env2.put(Context.PROVIDER_URL, DES_LDAPURIM+"/"+secondary_sfx);
        //La réplica... hago un clon como con los sufis Masters
        Hashtable envrep=(Hashtable)env.clone();
        Hashtable env2rep=(Hashtable)env2.clone();

        if(DES_LDAPURIR.endsWith("/")) {
            DES_LDAPURIR=DES_LDAPURIR.substring(0,DES_LDAPURIR.length()-1);
        }
        envrep.put(Context.PROVIDER_URL, DES_LDAPURIR+"/"+primary_sfx);
        env2rep.put(Context.PROVIDER_URL, DES_LDAPURIR+"/"+secondary_sfx);

        InitialLdapContext JNDICtxSecAuth=null;
        InitialLdapContext JNDICtx=null;
        InitialLdapContext JNDICtxSecAuthReplica=null;
        InitialLdapContext JNDICtxReplica=null;
        boolean MasterOK=true;
        boolean ReplicaOK=true;
        // The JNDI LDAP provider will not dereference alias entries during searches made through
        // these contexts.
        env.put("java.naming.ldap.derefAliases", "never");
        env2.put("java.naming.ldap.derefAliases", "never");
        env2rep.put("java.naming.ldap.derefAliases", "never");
        envrep.put("java.naming.ldap.derefAliases", "never");
        
        // The secondary suffix is connected first. If it fails, the primary is never attempted. If
        // only the primary fails, the secondary context exists but addLdap discards the pair
        // because its partner is null.
        try {
            //Master
                //secauthority
                JNDICtxSecAuth = new InitialLdapContext(env2,null);
                SingInstance.log("Conexión con éxito a:"+
                    "[" + COD_LDAPID + ";MasterSEC]->"+
                    DES_LDAPURIM+"/"+secondary_sfx+"<-",Constants.LOGP_HIGH,"CommonLog",0);
    
                //Sufijo primario
                JNDICtx = new InitialLdapContext(env,null);
                SingInstance.log("Conexión con éxito a:"+
                    "[" + COD_LDAPID + ";MasterPRI]->"+
                    DES_LDAPURIM+"/"+primary_sfx+"<-",Constants.LOGP_HIGH,"CommonLog",0);
                
        } catch (NamingException nme){            
            MasterOK=false;
                SingInstance.log("***Problemas de conexión al ldap MASTER:"+
                "[" + COD_LDAPID + "]->Revisar"+nme,
                Constants.LOGP_HIGH,"CommonLog",0);
        }

        // The replica is attempted whatever the master outcome was.
        try {
            //secauthority
            JNDICtxSecAuthReplica = new InitialLdapContext(env2rep,null);
            SingInstance.log("Conexión con éxito a:"+
                "[" + COD_LDAPID + ";ReplicaSEC]->"+
                DES_LDAPURIR+"/"+secondary_sfx+"<-",Constants.LOGP_HIGH,"CommonLog",0);
            //Sufijo primario
            JNDICtxReplica = new InitialLdapContext(envrep,null);
            SingInstance.log("Conexión con éxito a:"+
                "[" + COD_LDAPID + ";ReplicaPRI]->"+
                DES_LDAPURIR+"/"+primary_sfx+"<-",Constants.LOGP_HIGH,"CommonLog",0);
            
        } catch (NamingException nme){            
            ReplicaOK=false;
            SingInstance.log("***Problemas de conexión al ldap REPLICA:"+
                "[" + COD_LDAPID + "]->Revisar"+nme,
                Constants.LOGP_HIGH,"CommonLog",0);
            SingInstance.log("***Redirigiendo OPs Replica al Master provisionalmente:"+
                "[" + COD_LDAPID + "]",Constants.LOGP_HIGH,"CommonLog",0);
            // The replica slots get fresh contexts on the master URLs (env and env2). ReplicaOK
            // stays false, so the id is marked as wrong and rebuilt against the real replica on
            // the next revision.
            if(MasterOK) {
                try {
                    JNDICtxSecAuthReplica = new InitialLdapContext(env2,null);
                    JNDICtxReplica = new InitialLdapContext(env,null);
                } catch (Throwable thr){
                    SingInstance.log("***No se consiguió redirigir la Replica al Master:"+
                        "[" + COD_LDAPID + "] Se volverá a intentar en breve...\n"+thr,
                        Constants.LOGP_HIGH,"CommonLog",0);
                }
            } else {
                SingInstance.log("***No se puede redirigir Replica al Master:"+
                    "[" + COD_LDAPID + "] - Master no disponible",
                    Constants.LOGP_HIGH,"CommonLog",0);
            }
        }
        //Registrar los contextos obtenidos
        addLdap(COD_LDAPID, JNDICtx, JNDICtxSecAuth,
                            JNDICtxReplica,JNDICtxSecAuthReplica,
                            ReplicaOK&&MasterOK);
            
    }

    /**
     * The id is matched case-insensitively against the XML list, and the first match wins.
     * processLdap then overwrites the stored pairs for that id, but only for the pairs that
     * connected.
     */
    private void reciclaContexto(String aLdapID) {        
        ArrayList ldaps=XmlConfiguration.getAppLDAPS();
        LdapData ldap=new LdapData();
        boolean encontrado=false;
        for(int i=0 ; i<ldaps.size() && !encontrado ; i++) {
        	if(((LdapData)ldaps.get(i)).getLdapID().equalsIgnoreCase(aLdapID)) {
        		ldap=(LdapData)ldaps.get(i);
        		encontrado=true;
        	}
        }    	
        processLdap(ldap.getLdapID(),ldap.getURIM(),ldap.getURIR(),ldap.getUser(),ldap.getPassword(),ldap.getPrimarySufix(),ldap.getSecondarySufix());
    }

    /**
    * Revisar los contextos para sustituir los que sean
    * problemáticos.
    */
    public void revisaContextos(){
        // Phase one validates only ids that have a primary master and are not already marked as
        // wrong. An id whose master never connected has no entry here and is reached only through
        // wrongLDAPS. A failed validation rebuilds immediately rather than marking the id.
        Enumeration en=theMasters1.keys();
        while(en.hasMoreElements()) {
            String ldapID=(String)en.nextElement();
            //Solo se validan los LDAP que no están marcados como erróneos
            if(!wrongLDAPS.contains(ldapID)) {
                    validateContext(ldapID);
            }
        }
        // Phase two rebuilds every marked id unconditionally. processLdap marks the id again if it
        // still fails.
        en=this.wrongLDAPS.elements();
        while(en.hasMoreElements()) {
            String ldapID=(String)en.nextElement();
            //Antes que nada lo quito de error
            this.wrongLDAPS.remove(ldapID);
            //Refrescar
            reciclaContexto(ldapID);
        }
    }

    /**
     * Eliminar los contextos Jndis (en realidad es para matar el Thread
     * de reciclado y poco más)
     */
    public static void terminate() {
        if(InvokerDetect.checkTerminate()) {
            SingInstance.log("Terminating el thread de reciclaje",Constants.LOGP_HIGH,"CommonLog",0);
            try { 
                    aTareaRecicla.interrupt();
                    aTareaRecicla=null; 
            } catch(Exception e){}

            // Each map is closed in its own try block, so a failure in one map does not skip the
            // others. Within a map, the first failing close ends that map's loop. Root contexts
            // are not closed here; see terminateRootContext.
            Enumeration en=null;
            String key=null;
            try {
                    en=SingInstance.theMasters1.keys();
                    while(en.hasMoreElements()) {
                            key=(String)en.nextElement();
                            ((InitialLdapContext)SingInstance.theMasters1.get(key)).close();
                    }
            } catch(Exception e){}

            try {
                    en=SingInstance.theMasters2.keys();
                    while(en.hasMoreElements()) {
                            key=(String)en.nextElement();
                            ((InitialLdapContext)SingInstance.theMasters2.get(key)).close();
                    }
            } catch(Exception e){}

            try {
                    en=SingInstance.theReplicas1.keys();
                    while(en.hasMoreElements()) {
                            key=(String)en.nextElement();
                            ((InitialLdapContext)SingInstance.theReplicas1.get(key)).close();
                    }
            } catch(Exception e){}

            try {
                    en=SingInstance.theReplicas2.keys();
                    while(en.hasMoreElements()) {
                            key=(String)en.nextElement();
                            ((InitialLdapContext)SingInstance.theReplicas2.get(key)).close();
                    }
            } catch(Exception e){}
            SingInstance.log("Terminating el thread de reciclaje...OK",Constants.LOGP_HIGH,"CommonLog",0);
        }
    }

    /**
     * Comprueba los contextos del ldap con búsquedas de ámbito base
     * sobre los sufijos; si alguna falla, se reconstruye la conexión
     */
    private void validateContext(String aLdapId) {
            // Each stored context is copied with newInstance(null) and only the copies are probed,
            // so the shared contexts are not touched by the check. The copies are closed in the
            // finally block. An id missing from any of the four maps throws here, and that leads
            // to a rebuild.
            LdapContext aMaster=null,aReplica=null,aMasterSec=null,aReplicaSec=null;

            String ctxFallido="o=igrupobbva";
            long tinicio=System.currentTimeMillis();
            try {
                    //Recuperar y probar la conexión del MASTER
                    aMaster=getM1Context(aLdapId).newInstance(null);
                    //Recuperar y probar la conexión del IREPL
                    aReplica=getR1Context(aLdapId).newInstance(null);
                    //Recuperar y probar la conexión del MASTERSEC
                    aMasterSec=getM2Context(aLdapId).newInstance(null);
                    //Recuperar y probar la conexión del IREPLSEC
                    aReplicaSec=getR2Context(aLdapId).newInstance(null);
                    
                    //Crear los SEARCHCONTROLS
                    SearchControls sc = new SearchControls();
                    // OBJECT_SCOPE limits the search to the context's own base entry, so the probe
                    // stays cheap. The name "" is that base, and the suffix text is passed as the
                    // filter. The results are never read; only whether search throws matters.
                    sc.setSearchScope(SearchControls.OBJECT_SCOPE);
    
                    // ctxFallido tracks the suffix being probed so the failure log names it.
                    // Suffixes are chosen in this order: global configuration, then the per-LDAP
                    // XML, then a fixed default.
                    //Primario
                    if(sufijo_primario!=null) {
                        ctxFallido=sufijo_primario;
                        aMaster.search("",sufijo_primario, sc);
                        aReplica.search("",sufijo_primario, sc);
                    } else if(XmlConfiguration.getLdap(aLdapId).getPrimarySufix()!=null){
                        ctxFallido=XmlConfiguration.getLdap(aLdapId).getPrimarySufix();
                        aMaster.search("",XmlConfiguration.getLdap(aLdapId).getPrimarySufix(), sc);
                        aReplica.search("",XmlConfiguration.getLdap(aLdapId).getPrimarySufix(), sc);
                    } else {
                        ctxFallido="o=igrupobbva";
                        aMaster.search("","o=igrupobbva", sc);
                        aReplica.search("","o=igrupobbva", sc);
                    }
                    
                    //Secundario
                    ctxFallido="secauthority=default";
                    if(sufijo_secund!=null) {
                        ctxFallido=sufijo_secund;
                        aMasterSec.search("",sufijo_secund, sc);
                        aReplicaSec.search("",sufijo_secund, sc);
                    } else if(XmlConfiguration.getLdap(aLdapId).getSecondarySufix()!=null) {
                        ctxFallido=XmlConfiguration.getLdap(aLdapId).getSecondarySufix();
                        aMasterSec.search("",XmlConfiguration.getLdap(aLdapId).getSecondarySufix(), sc);
                        aReplicaSec.search("",XmlConfiguration.getLdap(aLdapId).getSecondarySufix(), sc);
                    } else {
                        ctxFallido="secauthority=default";
                        aMasterSec.search("","secauthority=default", sc);
                        aReplicaSec.search("","secauthority=default", sc);
                    }

                    long tfinal=System.currentTimeMillis();
                    SingInstance.log("Reciclado Ctx("+aLdapId+")OK: "+(tfinal-tinicio)+" ms.",Constants.LOGP_HIGH,"CommonLog",0);
            } catch (Exception nee) {
                    // Any exception, including a failed getter or a failed search, triggers an
                    // immediate reconnect of all four contexts for this id.
                    SingInstance.log("La conexión con ["+aLdapId+"] se reconstruira (fallo en el contexto "+ctxFallido+"),E: "+nee.getMessage(),Constants.LOGP_HIGH,"CommonLog",0);
                    reciclaContexto(aLdapId);
            } finally {
                    try { aMaster.close(); } catch(Exception e){SingInstance.log("Error al cerrar la copia del máster primario en la validación del contexto",Constants.LOGP_HIGH,"CommonLog",0);}
                    try { aReplica.close(); } catch(Exception e){SingInstance.log("Error al cerrar la copia de la réplica primaria en la validación del contexto",Constants.LOGP_HIGH,"CommonLog",0);}
                    try { aMasterSec.close(); } catch(Exception e){SingInstance.log("Error al cerrar la copia del máster secundario en la validación del contexto",Constants.LOGP_HIGH,"CommonLog",0);}
                    try { aReplicaSec.close(); } catch(Exception e){SingInstance.log("Error al cerrar la copia de la réplica secundaria en la validación del contexto",Constants.LOGP_HIGH,"CommonLog",0);}
            }
    }


    /**
    * Registra un mensaje en el log indicando esta clase como origen
    */
    public void log(String message, int level, String App, int indice) {
            LogMan.log("so.core.JNDIManager",message,level,App,indice);
    }

    /**
     * Retorna un array con los campos necesarios
     * para construir el contexto del ldap
     */
    private String[] processLdapInfo(ResultSet rset) {
            // The columns are read in the order id, master URI, replica URI, user, password. A
            // column that throws SQLException leaves itself and the following fields null in the
            // returned array.
            String COD_LDAPID        =null;
            String DES_LDAPURIM    =null;
            String DES_LDAPURIR    =null;
            String COD_USR            =null;
            String COD_PWD            =null;

            try {
                COD_LDAPID        = rset.getString(1).trim();
                DES_LDAPURIM    = rset.getString(2).trim();
                DES_LDAPURIR    = rset.getString(3).trim();
                COD_USR            = rset.getString(4).trim();
                COD_PWD            = rset.getString(5).trim();
            } catch (SQLException sqle){            
                SingInstance.log("***Problemas de conexión al ldap:"+
                    "[" + COD_LDAPID + "]->Revisar:"+sqle,
                    Constants.LOGP_HIGH,"CommonLog",0);
            }
            return new String[]{COD_LDAPID,DES_LDAPURIM,DES_LDAPURIR,COD_USR,COD_PWD};
    }

    /**
    * Recuperamos el contexto root master del ldap indicado
    */
    public InitialLdapContext getRootMasterContext(String aLdapID) {
            return (InitialLdapContext)theRootMaster.get(aLdapID);
    }

    /**
    * Recuperamos el contexto root réplica del ldap indicado
    */
    public InitialLdapContext getRootReplicaContext(String aLdapID) {
            return (InitialLdapContext)theRootReplica.get(aLdapID);
    }
    
    /**
    * Construimos un entorno adecuado para el root del ldap
    */
    private void buildRootEnv(String ldapId, String ldapURI, String ldapURIR, String ldapUsr, String ldapPwd){
        
        // The root environment points at the server URL with no suffix appended, so the root
        // contexts see the whole directory tree.
        Hashtable env=new Hashtable();  
        env.put(Context.INITIAL_CONTEXT_FACTORY, JNDIClassProvider);

        if(ldapURI.endsWith("/")) {
            ldapURI=ldapURI.substring(0,ldapURI.length()-1);
        }
        
        env.put(Context.PROVIDER_URL, ldapURI);
        env.put(Context.SECURITY_PRINCIPAL, ldapUsr);
        env.put(Context.SECURITY_CREDENTIALS, ldapPwd);
        env.put("java.naming.ldap.derefAliases", "never");
       
        //La réplica
        Hashtable envRep=new Hashtable();  
        envRep.put(Context.INITIAL_CONTEXT_FACTORY, JNDIClassProvider);
        envRep.put(Context.PROVIDER_URL, ldapURIR);
        envRep.put(Context.SECURITY_PRINCIPAL, ldapUsr);
        envRep.put(Context.SECURITY_CREDENTIALS, ldapPwd);        
        envRep.put("java.naming.ldap.derefAliases", "never");
        
        //Las tablas root guardan los contextos de cada ldap (addRootLdap), no los entornos

        try {
                //Recuperar y probar la conexión del MASTER
                InitialLdapContext JNDICtxRoot = new InitialLdapContext(env,null);
                //Recuperar y probar la conexión del IREPL
                InitialLdapContext JNDICtxRootRep = new InitialLdapContext(envRep,null);
                //Añadir entorno
                addRootLdap(ldapId, JNDICtxRoot, JNDICtxRootRep);
        } catch(NamingException ne) {
                ne.printStackTrace();
        }
    }

    /**
    * Inicializa el entorno root del ldap indicado
    * con la información de la configuración XML
    */
    public void initRootEnv(String ldapId) {
        LdapData ldapInfo=XmlConfiguration.getLdap(ldapId);        
        buildRootEnv(ldapInfo.getLdapID(), ldapInfo.getURIM(), ldapInfo.getURIR(), ldapInfo.getUser(), ldapInfo.getPassword());
    }


    public  void addRootLdap(String aLDAP_ID, InitialLdapContext aRootMaster,InitialLdapContext aRootReplica)
    {
        // Unlike addLdap, the root master and the root replica are stored independently of each
        // other.
        if(aLDAP_ID!=null && aRootMaster!=null) {
            theRootMaster.put(aLDAP_ID,aRootMaster);
        }
        if(aLDAP_ID!=null && aRootReplica!=null) {
            theRootReplica.put(aLDAP_ID,aRootReplica);
        }
    }
    
    /**
     * Cierra los contextos root
     */
    public static void terminateRootContext() {
        // Each map gets its own try block. The first failing close stops only that map's loop.
        Enumeration en=null;
        String key=null;

        //el root
        try {
            en=SingInstance.theRootMaster.keys();
            while(en.hasMoreElements()) {
                key=(String)en.nextElement();
                ((InitialLdapContext)SingInstance.theRootMaster.get(key)).close();
            }
        } catch(Exception e){
        }

        try {
            en=SingInstance.theRootReplica.keys();
            while(en.hasMoreElements()) {
                key=(String)en.nextElement();
                ((InitialLdapContext)SingInstance.theRootReplica.get(key)).close();
            }
        } catch(Exception e){
        }
    }
    
    
    /**
    *Recuperar los ldaps de la configuración XML para procesarlos
    */
    private void startJNDIContextNOBD () {
        // LDAPs are processed in list order. Connection failures do not stop the loop, because
        // processLdap catches NamingException and only marks the id.
        ArrayList ldaps=XmlConfiguration.getAppLDAPS();
        LdapData ldapObj=new LdapData();
        for(int i=0 ; i<ldaps.size() ; i++) {
            ldapObj=(LdapData)ldaps.get(i);
            processLdap(ldapObj.getLdapID(),ldapObj.getURIM(),ldapObj.getURIR(),ldapObj.getUser(),ldapObj.getPassword(),ldapObj.getPrimarySufix(),ldapObj.getSecondarySufix());
        }

        //Marcar el manager como arrancado
        started=true;
    }
  
    /**
     * This runs from the constructor, so the suffixes are read once per instance and are not
     * trimmed. A property left unset keeps the field null, and the per-LDAP XML suffix is used
     * instead.
     */
    private void setLdapSufix() {
    	if(LoadConfiguration.getCfgProperty("sufijoPrimario")!=null) {
            sufijo_primario=LoadConfiguration.getCfgProperty("sufijoPrimario");
    	}
    	if(LoadConfiguration.getCfgProperty("sufijoSecundario")!=null) {
    		sufijo_secund=LoadConfiguration.getCfgProperty("sufijoSecundario");
    	}
    }
}
