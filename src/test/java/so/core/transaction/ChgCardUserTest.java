/*
 * Tests the ChgCardUser transaction of this package with the mex configuration. Here users live
 * under MEXICO and a call takes oldAlias and newAlias with no bank. By default the old alias is
 * deleted physically on a separate thread, so tests poll until its entry disappears before
 * checking anything else. The static switch SOTransaction.setBajaFisica selects a virtual delete
 * instead and is restored in a finally block, since it is shared by every test. One test loads the
 * compiled classes in an isolated class loader to show that the constructor works when the
 * configuration comes only from MDOCfg.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

/** ChgCardUser (op35): nombra las entradas por DN completo bajo ou=<bankApp> (conf/mex/mops.cfg). */
public class ChgCardUserTest extends ConDirectorio {
    /**
     * Loads conf/mex/mops.cfg once, before any test runs, so every transaction in this class uses
     * that configuration.
     */
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mex/mops.cfg");
    }

    private static String u(String alias) {
        return "cn=" + alias + "," + MEXICO;
    }

    /**
     * Creates the user through NewUser_2 with the same passwords used elsewhere and adds it to
     * CLIENTESMX. The alta call is not used here because it is not tied to this configuration.
     */
    private static void usuario(String alias) throws Exception {
        assertEquals("0", resultado(new NewUser_2(), "alias=" + alias, "password=Clave001", "passwordoper=Oper0001",
                "bank=" + MEXICO, "pdgroup=CLIENTESMX"));
    }

    /** La baja fisica del alias anterior corre en un hilo aparte: se espera a que termine. */
    private static void esperaBajaFisica(String alias) throws Exception {
        // Polls at most 50 times, 100 ms apart, which is about 5 seconds. If the entry still
        // exists after that, the assertNull below fails.
        for (int i = 0; i < 50 && entrada(u(alias)) != null; i++)
            Thread.sleep(100);
        assertNull(entrada(u(alias)));
    }

    @Test
    public void cambioConBajaFisica() throws Exception {
        usuario("cc01");
        // The new alias needs its operation1 entry and a member value in CLIENTESMX. The old alias
        // is only checked after waiting for the background delete.
        assertEquals("0", resultado(new ChgCardUser(), "oldAlias=cc01", "newAlias=cc01n", "pdgroup=CLIENTESMX"));
        assertNotNull(entrada("cn=operation1," + u("cc01n")));
        assertTrue(entrada("cn=CLIENTESMX," + MEXICO).hasAttributeValue("member", u("cc01n")));
        esperaBajaFisica("cc01");
        // Once cc01 is gone, reusing it as oldAlias gives -10. An empty newAlias gives -5.
        assertEquals("-10", resultado(new ChgCardUser(), "oldAlias=cc01", "newAlias=cc01m", "pdgroup=CLIENTESMX"));
        assertEquals("-5", resultado(new ChgCardUser(), "oldAlias=cc01n", "newAlias=", "pdgroup=CLIENTESMX"));
    }

    @Test
    public void bajasFisicasDevuelvenSuOperacion() throws Exception {
        // mas cambios que MaxOperations en una JVM: cada hilo de baja devuelve su operacion
        usuario("cs0");
        // The loop runs getMaxOperations() + 1 times and moves the alias along a chain, one more
        // change than the limit. For example, with a limit of 3 it goes from cs0 to cs4, and
        // SearchUser must then find cs4.
        for (int i = 0; i <= SOTransaction.getMaxOperations(); i++) {
            assertEquals("0", resultado(new ChgCardUser(), "oldAlias=cs" + i, "newAlias=cs" + (i + 1), "pdgroup=CLIENTESMX"));
            esperaBajaFisica("cs" + i);
        }
        assertEquals("0", resultado(new SearchUser(), "alias=cs" + (SOTransaction.getMaxOperations() + 1), "bank=" + MEXICO));
    }

    @Test
    public void cambioConBajaVirtual() throws Exception {
        usuario("cc02");
        // The transaction is created while physical deletion is still on, and the switch is only
        // turned off for the call itself. The old alias must then stay in the bajas group with
        // secAcctValid set to "false".
        ChgCardUser op = new ChgCardUser();
        // como un /mops.cfg con BajaFisica=false
        SOTransaction.setBajaFisica(false);
        try {
            assertEquals("0", resultado(op, "oldAlias=cc02", "newAlias=cc02n", "pdgroup=CLIENTESMX"));
        } finally {
            SOTransaction.setBajaFisica(true);
        }
        assertNotNull(entrada(u("cc02n")));
        assertTrue(entrada("cn=BBVANET_BAJAS," + MEXICO).hasAttributeValue("member", u("cc02")));
        assertEquals("false", entrada("secAuthority=Default," + u("cc02")).getAttributeValue("secAcctValid"));
    }

    @Test
    public void constructorSinMopsCfgEnElClasspath() throws Exception {
        // el modulo en un class loader propio, sin conf/ y con la configuracion entregada por MDOCfg
        ArrayList<URL> urls = new ArrayList<>();
        // The loader sees target/classes and the jars listed in target/classpath.txt, split with
        // the platform path separator. Its parent is the platform loader, so none of the test
        // classpath resources, mops.cfg included, are visible.
        urls.add(new File("target/classes").toURI().toURL());
        for (String jar : new String(Files.readAllBytes(Paths.get("target/classpath.txt"))).trim().split(File.pathSeparator))
            urls.add(new File(jar).toURI().toURL());
        try (URLClassLoader aislado = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getPlatformClassLoader())) {
            assertNull(aislado.getResource("mops.cfg"));
            Properties cfg = new Properties();
            cfg.load(Files.newInputStream(Paths.get("conf/mex/mops.cfg")));
            // The configuration file is read here and handed over through the static setMopsCfg,
            // called by reflection with a null target. Both classes are loaded in the isolated
            // loader so that they share its copy of MDOCfg.
            aislado.loadClass("so.core.MDOCfg").getMethod("setMopsCfg", Properties.class).invoke(null, cfg);
            assertNotNull(aislado.loadClass("so.core.transaction.ChgCardUser").getDeclaredConstructor().newInstance());
        }
    }
}
