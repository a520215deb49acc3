/*
 * Tests CheckBlockUser and UnBlock with the mex configuration, where entries are named under
 * MEXICO. Two users are created once in a BeforeClass step. Each test then changes one of them
 * directly with cambia to reach the state it needs, and reads the result codes and attributes
 * afterwards.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

/** CheckBlockUser y UnBlock nombran las entradas con el banco completo: conf/mex/mops.cfg. */
public class ClavesMexTest extends ConDirectorio {
    private static final String B = "bank=" + MEXICO;

    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mex/mops.cfg");
        // Each test uses its own user, bm01 or bm02, so the order of the tests does not matter
        // even though the users are shared across the class.
        for (String u : new String[] {"bm01", "bm02"})
            assertEquals("0", resultado(new NewUser_2(), "alias=" + u, "password=Clave001", "passwordoper=Oper0001", B,
                    "pdgroup=CLIENTESMX"));
    }

    @Test
    public void checkBlockUser() throws Exception {
        assertEquals("0", resultado(new CheckBlockUser(), "alias=bm01", B));
        // Setting secAcctValid to "false" directly is enough for CheckBlockUser to report -10. An
        // unknown alias gives -8 and a missing bank gives -5.
        cambia("secAuthority=Default,cn=bm01," + MEXICO, "secAcctValid", "false");
        assertEquals("-10", resultado(new CheckBlockUser(), "alias=bm01", B));
        assertEquals("-8", resultado(new CheckBlockUser(), "alias=nadie", B));
        assertEquals("-5", resultado(new CheckBlockUser(), "alias=bm01"));
    }

    @Test
    public void unBlock() throws Exception {
        // Sets up a blocked account with a non-zero personalTitle. UnBlock must set secAcctValid
        // back to "true", set both personalTitle and retriescount to "0", and leave CheckBlockUser
        // returning 0.
        cambia("secAuthority=Default,cn=bm02," + MEXICO, "secAcctValid", "false");
        cambia("cn=bm02," + MEXICO, "personalTitle", "3");
        assertEquals("0", resultado(new UnBlock(), "alias=bm02", B));
        assertEquals("true", entrada("secAuthority=Default,cn=bm02," + MEXICO).getAttributeValue("secAcctValid"));
        assertEquals("0", entrada("cn=bm02," + MEXICO).getAttributeValue("personalTitle"));
        assertEquals("0", entrada("cn=bm02," + MEXICO).getAttributeValue("retriescount"));
        assertEquals("0", resultado(new CheckBlockUser(), "alias=bm02", B));
        assertEquals("-8", resultado(new UnBlock(), "alias=nadie", B));
        assertEquals("-5", resultado(new UnBlock(), "alias=", B));
    }
}
