package so.core;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

import so.core.transaction.SearchUser;

/** MDOCfg.setMopsCfg: la configuracion entera entregada por la aplicacion; /mops.cfg no se lee. */
public class ConfiguracionProgramaticaTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        // sin JNDIProvider: se usa la factoria de contextos LDAP por defecto
        configura("conf/mops.cfg", "LogPath=target/logs-programatica", "MaxOperations=7").remove("JNDIProvider");
    }

    @Test
    public void operacionConConfiguracionEntregada() throws Exception {
        alta("prog01", ESPANA, "CLIENTES");
        assertEquals("0", resultado(new SearchUser(), "alias=prog01"));
        assertEquals("target/logs-programatica", LoadConfiguration.getCfgProperty("LogPath"));
        assertEquals(7, so.core.transaction.SOTransaction.getMaxOperations());
    }
}
