/*
 * With BajaFisica=false, DelUser is checked to keep the user entry, add it as a member of
 * cn=BBVANET_BAJAS and set secAcctValid false. Two users are deleted in a loop, then a repeat
 * deletion returns -11 and a call without an alias returns -5.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

/** DelUser con BajaFisica=false: el usuario pasa al grupo de bajas y queda bloqueado. */
public class BajaVirtualTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "BajaFisica=false");
    }

    @Test
    public void bajaVirtual() throws Exception {
        for (String a : new String[] {"bv01", "bv02"}) {
            alta(a, ESPANA, "CLIENTES");
            assertEquals("0", resultado(new DelUser(), "alias=" + a, "bank=" + ESPANA));
            assertNotNull(entrada("cn=" + a + "," + ESPANA));
            // The bajas group is under MEXICO even though the user is under ESPANA.
            assertTrue(entrada("cn=BBVANET_BAJAS," + MEXICO).hasAttributeValue("member", "cn=" + a + "," + ESPANA));
            assertEquals("false", entrada("secAuthority=Default,cn=" + a + "," + ESPANA).getAttributeValue("secAcctValid"));
        }
        // ya esta en el grupo de bajas
        assertEquals("-11", resultado(new DelUser(), "alias=bv01", "bank=" + ESPANA));
        assertEquals("-5", resultado(new DelUser(), "bank=" + ESPANA));
    }
}
