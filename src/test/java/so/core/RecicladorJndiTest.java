/*
 * Breaks the directory connections by restarting the server, checks that a search now fails, then
 * calls revisaContextos and expects the same search to succeed again.
 */
package so.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static so.Directorio.*;

import org.junit.Test;

import so.ConDirectorio;

import so.core.transaction.SearchUser;

/** JNDIManager.revisaContextos rehace los contextos de un LDAP cuya conexion se rompio. */
public class RecicladorJndiTest extends ConDirectorio {
    @Test
    public void contextosRehechosTrasCaerElDirectorio() throws Exception {
        alta("recicla01", ESPANA, "CLIENTES");
        assertEquals("0", resultado(new SearchUser(), "alias=recicla01"));
        // shutDown(true) drops the open client connections; startListening reopens the port, but
        // the existing contexts stay broken, as the next assertion shows.
        servidor.shutDown(true);
        servidor.startListening();
        assertNotEquals("0", resultado(new SearchUser(), "alias=recicla01"));
        JNDIManager.buildJndiManager().revisaContextos();
        assertEquals("0", resultado(new SearchUser(), "alias=recicla01"));
    }
}
