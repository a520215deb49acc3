package so.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LoadConfiguration lee primero la coleccion MopsProperties del externalizador (stand-in de
 * stubs/, que la busca como MopsProperties.properties en el class loader del hilo) y copia seis
 * claves; /mops.cfg no se lee entonces.
 */
public class ConfiguracionExternalizadaTest {
    private static File carpeta;

    @BeforeClass
    public static void inicio() throws Exception {
        carpeta = java.nio.file.Files.createTempDirectory("mops").toFile();
        try (FileWriter w = new FileWriter(new File(carpeta, "MopsProperties.properties"))) {
            w.write("JNDIProvider=com.sun.jndi.ldap.LdapCtxFactory \nLogPath=target/logs-ext\nMaxOperations=12\n"
                    + "DefaultLdapID=ldapx\nTiempoReciclaje=5000\nlog4Jcfg=conf/mo.l4j\ntraceLevel=3\ndataModelPath=otra\n");
        }
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {carpeta.toURI().toURL()},
                Thread.currentThread().getContextClassLoader()));
    }

    @Test
    public void seisClavesDelExternalizador() {
        assertEquals("com.sun.jndi.ldap.LdapCtxFactory", LoadConfiguration.getCfgProperty("JNDIProvider"));
        assertEquals("target/logs-ext", LoadConfiguration.getCfgProperty("LogPath"));
        assertEquals("12", LoadConfiguration.getCfgProperty("MaxOperations"));
        assertEquals("ldapx", LoadConfiguration.getCfgProperty("DefaultLdapID"));
        assertEquals("5000", LoadConfiguration.getCfgProperty("TiempoReciclaje"));
        assertEquals("conf/mo.l4j", LoadConfiguration.getCfgProperty("log4Jcfg"));
        // las demas claves no se copian, ni se lee /mops.cfg
        assertNull(LoadConfiguration.getCfgProperty("traceLevel"));
        assertNull(LoadConfiguration.getCfgProperty("dataModelPath"));
        assertNull(LoadConfiguration.getCfgProperty("Provider"));
    }
}
