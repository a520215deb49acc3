/*
 * Runs one batch cycle against the test directory: create a user, find it, delete it, then check
 * that the lookup and an incomplete create fail with negative codes. Each call goes through
 * Directorio.resultado, which builds the input the same way the command-line example does.
 */
package so;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static so.Directorio.*;

import org.junit.Test;

import so.core.transaction.DelUser;
import so.core.transaction.NewUser;
import so.core.transaction.SearchUser;

/** El arranque batch (-DBATCH=APP1, /mops.cfg de conf/) contra el directorio de pruebas. */
public class ArranqueBatchTest extends ConDirectorio {
    @Test
    public void altaBusquedaYBaja() throws Exception {
        assertEquals("0", resultado(new NewUser(), "alias=batch01", "password=Clave001", "passwordoper=Oper0001",
                "bank=" + ESPANA, "pdgroup=CLIENTES"));
        assertNotNull(entrada("cn=operation1,cn=batch01," + ESPANA));
        assertEquals("0", resultado(new SearchUser(), "alias=batch01"));
        assertEquals("0", resultado(new DelUser(), "alias=batch01", "bank=" + ESPANA));
        assertNull(entrada("cn=batch01," + ESPANA));
        // The same search that gave 0 before the delete now gives -8.
        assertEquals("-8", resultado(new SearchUser(), "alias=batch01"));
        // This create has no passwordoper and is rejected with -5.
        assertEquals("-5", resultado(new NewUser(), "alias=batch02", "password=Clave001", "bank=" + ESPANA, "pdgroup=CLIENTES"));
    }
}
