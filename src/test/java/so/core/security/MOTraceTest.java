/*
 * Starts an embedded Jetty server on a loopback port with an atr_id context parameter of APP1 and
 * MOTrace registered, then checks that the application id is set and that SearchUser answers 0.
 * While Jetty runs, the test finds the RecicladorJNDI thread among live threads. After stopping
 * Jetty it expects that thread to end and a new SearchUser to return -7.
 */
package so.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static so.Directorio.*;

import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

import so.core.RecicladorJNDI;
import so.core.transaction.SearchUser;

/** El arranque web: MOTrace cargado al inicio por Jetty con el parametro de contexto atr_id. */
public class MOTraceTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        System.clearProperty("BATCH");
        configura("conf/mops.cfg", "TiempoReciclaje=1500");
    }

    @Test
    public void arranqueWebConAtrId() throws Exception {
        // Port 0 lets the system pick any free port, so the server does not depend on a fixed port
        // being available.
        Server jetty = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler contexto = new ServletContextHandler();
        contexto.setInitParameter("atr_id", "APP1");
        ServletHolder mo = new ServletHolder(MOTrace.class);
        // A positive init order makes Jetty create and initialise MOTrace when the context starts,
        // so get_apid is already set without any request to /mo.
        mo.setInitOrder(1);
        contexto.addServlet(mo, "/mo");
        jetty.setHandler(contexto);
        jetty.start();
        Thread reciclador = null;
        try {
            assertEquals("APP1", MOTrace.get_apid());
            alta("web01", ESPANA, "CLIENTES");
            assertEquals("0", resultado(new SearchUser(), "alias=web01"));
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof RecicladorJNDI)
                    reciclador = t;
        } finally {
            jetty.stop();
        }
        // destroy() cierra los contextos LDAP y termina el hilo de reciclado, que no los reabre
        reciclador.join(10000);
        // The join waits at most 10 seconds; the thread must have finished by then.
        assertFalse(reciclador.isAlive());
        assertEquals("-7", resultado(new SearchUser(), "alias=web01"));
    }
}
