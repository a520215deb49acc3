/*
 * Checks the user creation and repair transactions under conf/mex/mops.cfg. There a user's DN is
 * cn=<alias> directly under MEXICO, and group membership is a member value on cn=CLIENTESMX.
 * Parameters come from datos, which combines a fixed base with extra key=value pairs. The tests
 * check the secMap mapping, the operation1 child and the group member. falla is set around single
 * calls to make one directory step fail, and it is cleared in finally so the failure does not
 * carry over to other calls.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import so.ConDirectorio;

/** Altas de la familia de Mexico: conf/mex/mops.cfg (MEX_OTROS, contextos en la raiz). */
public class AltaUsuariosMexTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mex/mops.cfg");
    }

    /**
     * Extra pairs repeat keys from the base to override them, e.g. datos("mx01c", "pdgroup=")
     * sends an empty group.
     */
    private static String[] datos(String alias, String... mas) {
        String[] base = {"alias=" + alias, "password=Clave001", "passwordoper=Oper0001", "bank=" + MEXICO, "pdgroup=CLIENTESMX"};
        return con(base, mas);
    }

    /**
     * Membership is checked as an exact member value cn=<alias>,MEXICO on the group entry, not as
     * nsRoleDN on the user.
     */
    private static boolean miembro(String alias) throws Exception {
        return entrada("cn=CLIENTESMX," + MEXICO).hasAttributeValue("member", "cn=" + alias + "," + MEXICO);
    }

    @Test
    public void newUser2Mex() throws Exception {
        assertEquals("0", resultado(new NewUser_2(), datos("mx01")));
        assertEquals("cn=mx01," + MEXICO, secMap("mx01", MEXICO));
        assertNotNull(entrada("cn=operation1,cn=mx01," + MEXICO));
        assertTrue(miembro("mx01"));
        // se reescribe sin error
        assertEquals("0", resultado(new NewUser_2(), datos("mx01", "password=Clave002")));
        // An unknown group returns -11, which differs from the -5 returned for an empty group
        // value.
        assertEquals("-11", resultado(new NewUser_2(), datos("mx01b", "pdgroup=NOEXISTE")));
        assertEquals("-5", resultado(new NewUser_2(), datos("mx01c", "pdgroup=")));
    }

    @Test
    public void newUserSimple2Mex() throws Exception {
        assertEquals("0", resultado(new NewUserSimple_2(), datos("mx02")));
        assertEquals("cn=mx02," + MEXICO, secMap("mx02", MEXICO));
        // The Simple variant creates no operation1 child, unlike NewUser_2.
        assertEquals(null, entrada("cn=operation1,cn=mx02," + MEXICO));
        assertTrue(miembro("mx02"));
        assertEquals("-5", resultado(new NewUserSimple_2(), datos("mx02b", "bank=")));
    }

    @Test
    public void forceNewUser() throws Exception {
        assertEquals("0", resultado(new ForceNewUser(), datos("mx03")));
        assertEquals("cn=mx03," + MEXICO, secMap("mx03", MEXICO));
        assertNotNull(entrada("cn=PolicyData,secAuthority=Default,cn=mx03," + MEXICO));
        // ForceNewUser also creates PolicyData and an operation1 entry whose personaltitle starts
        // at 0.
        assertEquals("0", entrada("cn=operation1,cn=mx03," + MEXICO).getAttributeValue("personaltitle"));
        assertTrue(miembro("mx03"));
        // sobre un usuario existente lo reescribe
        String clave = entrada("cn=mx03," + MEXICO).getAttributeValue("userpassword");
        assertEquals("0", resultado(new ForceNewUser(), datos("mx03", "password=Clave002")));
        // Re-running with another password must change the stored userpassword while keeping the
        // same secMap mapping.
        assertNotEquals(clave, entrada("cn=mx03," + MEXICO).getAttributeValue("userpassword"));
        assertEquals("cn=mx03," + MEXICO, secMap("mx03", MEXICO));
        assertEquals("-5", resultado(new ForceNewUser(), datos("mx03b", "passwordoper=")));
        // un paso que falla da -10 aunque los siguientes vayan bien, y un alta que falla tambien
        try {
            falla = "modify cn=mx03,";
            assertEquals("-10", resultado(new ForceNewUser(), datos("mx03")));
            falla = "add cn=policydata,secauthority=default,cn=mx03c,";
            assertEquals("-10", resultado(new ForceNewUser(), datos("mx03c")));
        } finally {
            falla = null;
        }
    }

    @Test
    public void fixUserReparaSecMapYGrupo() throws Exception {
        assertEquals("0", resultado(new NewUser_2(), datos("mx04")));
        // The secuuid is read so the test can delete that user's mapping entry under cn=Users and
        // also remove the group member. This leaves FixUser two things to restore.
        String uuid = entrada("secAuthority=Default,cn=mx04," + MEXICO).getAttributeValue("secuuid");
        servidor.delete("secuuid=" + uuid + ",cn=Users,secAuthority=Default");
        servidor.modify("cn=CLIENTESMX," + MEXICO, new Modification(ModificationType.DELETE, "member", "cn=mx04," + MEXICO));
        assertEquals("0", resultado(new FixUser(), datos("mx04")));
        assertEquals("cn=mx04," + MEXICO, secMap("mx04", MEXICO));
        assertTrue(miembro("mx04"));
        // FixUser on an alias that was never created returns -8.
        assertEquals("-8", resultado(new FixUser(), datos("mx04nadie")));
        // un paso que falla da -10 aunque los siguientes vayan bien
        falla = "modify cn=mx04,";
        try {
            assertEquals("-10", resultado(new FixUser(), datos("mx04")));
        } finally {
            falla = null;
        }
        // This check runs after falla is cleared, so the -5 comes only from the empty bank.
        assertEquals("-5", resultado(new FixUser(), datos("mx04", "bank=")));
    }
}
