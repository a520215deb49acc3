package so.core.security;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

import so.core.transaction.SearchUser;

/** El arranque web: MOTrace cargado al inicio por Jetty con el parametro de contexto atr_id. */
public class MOTraceTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        System.clearProperty("BATCH");
    }

    @Test
    public void arranqueWebConAtrId() throws Exception {
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler contexto = new ServletContextHandler();
        contexto.setInitParameter("atr_id", "APP1");
        ServletHolder mo = new ServletHolder(MOTrace.class);
        mo.setInitOrder(1);
        contexto.addServlet(mo, "/mo");
        jetty.setHandler(contexto);
        jetty.start();
        try {
            assertEquals("APP1", MOTrace.get_apid());
            alta("web01", ESPANA, "CLIENTES");
            assertEquals("0", resultado(new SearchUser(), "alias=web01"));
        } finally {
            jetty.stop();
        }
        // destroy() cierra los contextos LDAP
        assertEquals("-7", resultado(new SearchUser(), "alias=web01"));
    }
}
