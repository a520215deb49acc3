package so;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedAddRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedModifyRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;

import so.core.MDOCfg;
import so.core.ValueObject;
import so.core.transaction.EXTTransaction;
import so.core.transaction.NewUser;
import so.core.transaction.SOTransaction;
import so.ejemplo.EjecutaOperacion;
import stubs.ServidorLdap;

/**
 * Ayudas de las pruebas: el directorio de pruebas (stubs.ServidorLdap en 127.0.0.1:1389 con la
 * semilla), la configuracion entregada con MDOCfg y la ejecucion de operaciones como el ejemplo.
 */
public class Directorio {
    public static final String ESPANA = "ou=bbvaespana,o=igrupobbva";
    public static final String MEXICO = "ou=bbvamexico,o=igrupobbva";
    public static InMemoryDirectoryServer servidor;
    /** Peticiones que falla el directorio: "add|modify|search " y el comienzo del DN, en minusculas; null: ninguna. */
    public static volatile String falla;

    public static void arranca(String... ldifs) throws Exception {
        String[] todos = new String[ldifs.length + 1];
        todos[0] = "stubs/ldap/semilla.ldif";
        System.arraycopy(ldifs, 0, todos, 1, ldifs.length);
        InMemoryDirectoryServerConfig config = ServidorLdap.configuracion(1389);
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processAddRequest(InMemoryInterceptedAddRequest r) throws LDAPException {
                rechaza("add ", r.getRequest().getDN());
            }

            public void processModifyRequest(InMemoryInterceptedModifyRequest r) throws LDAPException {
                rechaza("modify ", r.getRequest().getDN());
            }

            public void processSearchRequest(InMemoryInterceptedSearchRequest r) throws LDAPException {
                rechaza("search ", r.getRequest().getBaseDN());
            }
        });
        falla = null;
        servidor = ServidorLdap.arranca(config, todos);
    }

    private static void rechaza(String peticion, String dn) throws LDAPException {
        String f = falla;
        if (f != null && (peticion + dn.toLowerCase()).startsWith(f))
            throw new LDAPException(ResultCode.UNAVAILABLE, "fallo de prueba en " + dn);
    }

    public static void para() {
        if (servidor != null)
            servidor.shutDown(true);
    }

    /** Lee un mops.cfg, cambia las claves clave=valor dadas y lo entrega con MDOCfg.setMopsCfg. */
    public static Properties configura(String fichero, String... claves) throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(fichero)) {
            p.load(in);
        }
        for (String c : claves)
            p.setProperty(c.substring(0, c.indexOf('=')), c.substring(c.indexOf('=') + 1));
        MDOCfg.setMopsCfg(p);
        return p;
    }

    /** Las entradas como las pone el ejemplo: clave=valor como cadena, clave[]=a,b como String[]. */
    public static ValueObject vo(String... claves) {
        ValueObject vo = new ValueObject();
        for (String c : claves)
            EjecutaOperacion.pon(vo, c);
        return vo;
    }

    /** Las entradas clave=valor de base seguidas de las de mas. */
    public static String[] con(String[] base, String... mas) {
        String[] todo = java.util.Arrays.copyOf(base, base.length + mas.length);
        System.arraycopy(mas, 0, todo, base.length, mas.length);
        return todo;
    }

    public static ValueObject ejecuta(SOTransaction op, String... claves) {
        return op.execute(vo(claves));
    }

    public static ValueObject ejecuta(EXTTransaction op, String... claves) {
        return op.execute(vo(claves));
    }

    public static String resultado(SOTransaction op, String... claves) {
        return ejecuta(op, claves).getString("RESULT");
    }

    /** Da de alta un usuario con NewUser (claves Clave001 y Oper0001) y devuelve su alias. */
    public static String alta(String alias, String bank, String pdgroup) throws Exception {
        String r = resultado(new NewUser(), "alias=" + alias, "password=Clave001", "passwordoper=Oper0001",
                "bank=" + bank, "pdgroup=" + pdgroup);
        if (!"0".equals(r))
            throw new IllegalStateException("NewUser " + alias + " -> " + r);
        return alias;
    }

    public static Entry entrada(String dn) throws Exception {
        return servidor.getEntry(dn);
    }

    /** Reemplaza (o borra, sin valores) un atributo de una entrada del directorio. */
    public static void cambia(String dn, String atributo, String... valores) throws Exception {
        servidor.modify(dn, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, atributo, valores));
    }

    /** El secdn del secMap al que apunta el secuuid del usuario (null si no lo hay). */
    public static String secMap(String alias, String bank) throws Exception {
        String uuid = entrada("secAuthority=Default,cn=" + alias + "," + bank).getAttributeValue("secuuid");
        Entry mapa = entrada("secuuid=" + uuid + ",cn=Users,secAuthority=Default");
        return (mapa == null) ? null : mapa.getAttributeValue("secdn");
    }
}
