/*
 * Tests the transactions that rename a user's DN, change a card alias, do a virtual or physical
 * delete, and reactivate a user, all against the shared directory fixture from ConDirectorio. Each
 * test first creates its own users through alta. It then calls transactions through resultado,
 * which returns the result code as a string, and inspects the entries that are left using entrada.
 * Several tests assign the shared static falla before a call and always reset it in a finally
 * block. This keeps the injected failure from leaking into later tests that use the same fixture.
 * Two tests delete subentries straight on servidor to build users that alta cannot produce.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import org.junit.Test;

import so.ConDirectorio;

/**
 * Cambio de DN, cambio de tarjeta (op39), baja virtual y reactivaciones (conf/mops.cfg). Varias
 * llaman a ClienteOperaciones, que ejecuta a su vez transacciones de este modulo.
 */
public class CambiosYReactivacionTest extends ConDirectorio {
    /**
     * Bank argument that every transaction in this class receives unless a test leaves it out on
     * purpose to get -5.
     */
    private static final String B = "bank=" + ESPANA;

    /**
     * The string that alta returns is used later as the alias. Every user created here joins the
     * CLIENTES group, and the later checks assume its passwords Clave001 and Oper0001.
     */
    private static String usuario(String alias) throws Exception {
        return alta(alias, ESPANA, "CLIENTES");
    }

    /**
     * Builds the user's own entry DN under ESPANA. The tests prefix secAuthority=Default or
     * cn=operation1 to it to reach the child entries.
     */
    private static String u(String alias) {
        return "cn=" + alias + "," + ESPANA;
    }

    /**
     * True only when both marks of a virtual delete are present: the role DN of the bajas group
     * under MEXICO, and secAcctValid equal to "false". A missing secAcctValid value makes the
     * equals call return false rather than throw.
     */
    private static boolean enBajas(String alias) throws Exception {
        return entrada(u(alias)).hasAttributeValue("nsRoleDN", "cn=BBVANET_BAJAS," + MEXICO)
                && "false".equals(entrada("secAuthority=Default," + u(alias)).getAttributeValue("secAcctValid"));
    }

    /**
     * After a rename the old DN is gone, and the new cn keeps the access password, the operations
     * password and CLIENTES membership. The later calls check the error codes for each failure
     * case.
     */
    @Test
    public void modificaUserDNConservaClavesYGrupo() throws Exception {
        usuario("dn01");
        assertEquals("0", resultado(new ModificaUserDN(), "cnantiguo=dn01", "cnnuevo=dn01n", B));
        assertNull(entrada(u("dn01")));
        assertEquals(u("dn01n"), secMap("dn01n", ESPANA));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=dn01n", "password=Clave001", B));
        assertEquals("0", resultado(new CheckOperPwdUser(), "alias=dn01n", "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("0", resultado(new SearchUserInGroup(), "alias=dn01n", "pdgroup=CLIENTES"));
        // Renaming dn01 again fails with -8 because the first rename already removed it.
        assertEquals("-8", resultado(new ModificaUserDN(), "cnantiguo=dn01", "cnnuevo=dn01m", B));
        usuario("dn02");
        // The target cn dn01n is taken by the first rename, so the code is -9.
        assertEquals("-9", resultado(new ModificaUserDN(), "cnantiguo=dn02", "cnnuevo=dn01n", B));
        // An empty cnnuevo counts as a missing parameter and gives -5.
        assertEquals("-5", resultado(new ModificaUserDN(), "cnantiguo=dn02", "cnnuevo=", B));
        // un cn nuevo sin PolicyData que ya estaba: la copia falla y la entrada sigue
        servidor.add("dn: " + u("dn03n"), "objectClass: person", "cn: dn03n", "sn: dn03n");
        // The entry was added straight on servidor with only person attributes, so it has none of
        // the subentries a real user has. The copy fails with -11 and the existing entry is kept.
        assertEquals("-11", resultado(new ModificaUserDN(), "cnantiguo=dn02", "cnnuevo=dn03n", B));
        assertNotNull(entrada(u("dn03n")));
    }

    /**
     * The mex ChgCardUser takes the lowercase keys oldalias and newalias together with a bank.
     * Without grupobaja the old alias is removed outright. With grupobaja it is marked as a
     * virtual delete, and enBajas checks that.
     */
    @Test
    public void cambioDeTarjetaMex() throws Exception {
        usuario("tj01");
        String[] datos = {"oldalias=tj01", "newalias=tj01n", B, "pdgroup=CLIENTES"};
        assertEquals("0", resultado(new so.core.transaction.mex.ChgCardUser(), datos));
        assertNull(entrada(u("tj01")));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=tj01n", "password=Clave001", B));
        assertEquals("0", resultado(new CheckOperPwdUser(), "alias=tj01n", "passwordoper=Oper0001", "maxerrors=3", B));
        // baja virtual del alias anterior
        usuario("tj02");
        assertEquals("0", resultado(new so.core.transaction.mex.ChgCardUser(), "oldalias=tj02", "newalias=tj02n", B,
                "pdgroup=CLIENTES", "grupobaja=BBVANET_BAJAS"));
        assertTrue(enBajas("tj02"));
        assertNotNull(entrada(u("tj02n")));
        // Replaying tj01 to tj01n returns -10 because the old alias has already been removed.
        assertEquals("-10", resultado(new so.core.transaction.mex.ChgCardUser(), datos));
        // The newalias argument is left out, so the code is -5.
        assertEquals("-5", resultado(new so.core.transaction.mex.ChgCardUser(), "oldalias=tj02", B, "pdgroup=CLIENTES"));
        // un error al leer la clave de operaciones no da de alta sin ella ni borra el alias anterior
        usuario("tj03");
        // The search on tj03's operation1 entry is made to fail. The expected -4 must leave tj03
        // in place and must not create tj03n.
        falla = "search cn=operation1,cn=tj03,";
        try {
            assertEquals("-4", resultado(new so.core.transaction.mex.ChgCardUser(), "oldalias=tj03", "newalias=tj03n", B, "pdgroup=CLIENTES"));
        } finally {
            falla = null;
        }
        assertNotNull(entrada(u("tj03")));
        assertNull(entrada(u("tj03n")));
    }

    /**
     * With grupobaja, DelUserVirtual marks the user as deleted, and a second call on the same
     * alias returns -11. Without grupobaja it removes the entry, so a repeat call returns -8.
     * Leaving out bank gives -5.
     */
    @Test
    public void delUserVirtual() throws Exception {
        assertEquals("0", resultado(new DelUserVirtual(), "alias=" + usuario("bv01"), B, "grupobaja=BBVANET_BAJAS"));
        assertTrue(enBajas("bv01"));
        assertEquals("-11", resultado(new DelUserVirtual(), "alias=bv01", B, "grupobaja=BBVANET_BAJAS"));
        assertEquals("0", resultado(new DelUserVirtual(), "alias=" + usuario("bv02"), B));
        assertNull(entrada(u("bv02")));
        assertEquals("-8", resultado(new DelUserVirtual(), "alias=bv02", B));
        assertEquals("-5", resultado(new DelUserVirtual(), "alias=bv02"));
    }

    /**
     * The mex variant does a virtual delete with grupobaja and a physical delete without it. A
     * call with no alias at all returns -5.
     */
    @Test
    public void delUserVirtualMex() throws Exception {
        assertEquals("0", resultado(new so.core.transaction.mex.DelUserVirtual(), "alias=" + usuario("bv03"), B, "grupobaja=BBVANET_BAJAS"));
        assertTrue(enBajas("bv03"));
        assertEquals("0", resultado(new so.core.transaction.mex.DelUserVirtual(), "alias=" + usuario("bv04"), B));
        assertNull(entrada(u("bv04")));
        assertEquals("-5", resultado(new so.core.transaction.mex.DelUserVirtual(), B));
    }

    /**
     * The user is blocked first so that the reactivation must set secAcctValid back to "true".
     * Both new passwords must then pass their checks.
     */
    @Test
    public void reactivateUser() throws Exception {
        String a = usuario("re01");
        assertEquals("0", resultado(new BlockUser(), "alias=" + a, B));
        assertEquals("0", resultado(new ReactivateUser(), "alias=" + a, "newpassword=Nueva001", "newpasswordoper=NOper001", B));
        assertEquals("true", entrada("secAuthority=Default," + u(a)).getAttributeValue("secAcctValid"));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=" + a, "password=Nueva001", B));
        assertEquals("0", resultado(new CheckOperPwdUser(), "alias=" + a, "passwordoper=NOper001", "maxerrors=3", B));
        // This second call sends Nueva001 again, the access password that was just set, and it is
        // rejected with -17.
        assertEquals("-17", resultado(new ReactivateUser(), "alias=" + a, "newpassword=Nueva001", "newpasswordoper=NOper002", B));
        assertEquals("-8", resultado(new ReactivateUser(), "alias=nadie", "newpassword=Nueva001", "newpasswordoper=NOper001", B));
        // Leaving out newpasswordoper gives -5.
        assertEquals("-5", resultado(new ReactivateUser(), "alias=" + a, "newpassword=Nueva001", B));
    }

    /**
     * After this variant, the user must change the access password (secpwdvalid is "false") and
     * the operations password (roomNumber on operation1 is "false"). CheckPasswordUser then
     * returns -15 even though the password is correct.
     */
    @Test
    public void reactivateUserPwdChg() throws Exception {
        String a = usuario("re02");
        assertEquals("0", resultado(new ReactivateUserPwdChg(), "alias=" + a, "newpassword=Nueva001", "newpasswordoper=NOper001", B));
        assertEquals("false", entrada("secAuthority=Default," + u(a)).getAttributeValue("secpwdvalid"));
        assertEquals("false", entrada("cn=operation1," + u(a)).getAttributeValue("roomNumber"));
        assertEquals("-15", resultado(new CheckPasswordUser(), "alias=" + a, "password=Nueva001", "maxerrors=3", B));
        assertEquals("-5", resultado(new ReactivateUserPwdChg(), "alias=" + a, "newpasswordoper=NOper001", B));
    }

    /**
     * The simple variant takes only newpassword. RE03 equals the alias apart from case and is
     * rejected with -15, the same rule that nuevaClaveIgualAlAlias covers.
     */
    @Test
    public void reactivateUserSimple() throws Exception {
        String a = usuario("re03");
        assertEquals("0", resultado(new BlockUser(), "alias=" + a, B));
        assertEquals("0", resultado(new ReactivateUserSimple(), "alias=" + a, "newpassword=Nueva001", B));
        assertEquals("true", entrada("secAuthority=Default," + u(a)).getAttributeValue("secAcctValid"));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=" + a, "password=Nueva001", B));
        assertEquals("-15", resultado(new ReactivateUserSimple(), "alias=" + a, "newpassword=RE03", B));
        assertEquals("-5", resultado(new ReactivateUserSimple(), "alias=" + a, B));
    }

    /**
     * Like ReactivateUserPwdChg, this sets secpwdvalid to "false", yet CheckPwdUser still accepts
     * the new password. An empty alias gives -5.
     */
    @Test
    public void reactivateUserSimplePwdChg() throws Exception {
        String a = usuario("re04");
        assertEquals("0", resultado(new ReactivateUserSimplePwdChg(), "alias=" + a, "newpassword=Nueva001", B));
        assertEquals("false", entrada("secAuthority=Default," + u(a)).getAttributeValue("secpwdvalid"));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=" + a, "password=Nueva001", B));
        assertEquals("-5", resultado(new ReactivateUserSimplePwdChg(), "alias=", "newpassword=Nueva001", B));
    }

    @Test
    public void reactivacionQueFallaNoBorraNiCambiaLaClave() throws Exception {
        // un error del directorio a mitad no es falta de PolicyData: el usuario sigue
        for (String a : new String[] {"re07", "re08", "re09"})
            usuario(a);
        // Each falla prefix targets the modify of one user's secAuthority entry, so each
        // transaction fails on its own user. The expected -4 differs from the -9 that a missing
        // PolicyData produces.
        try {
            falla = "modify secauthority=default,cn=re07,";
            assertEquals("-4", resultado(new ReactivateUser(), "alias=re07", "newpassword=Nueva001", "newpasswordoper=NOper001", B));
            falla = "modify secauthority=default,cn=re08,";
            assertEquals("-4", resultado(new ReactivateUserSimple(), "alias=re08", "newpassword=Nueva001", B));
            falla = "modify secauthority=default,cn=re09,";
            assertEquals("-4", resultado(new ReactivateUserSimplePwdChg(), "alias=re09", "newpassword=Nueva001", B));
        } finally {
            falla = null;
        }
        for (String a : new String[] {"re07", "re08", "re09"})
            assertNotNull(entrada(u(a)));
        // la clave de operaciones en uso se rechaza antes de cambiar la de acceso
        usuario("re10");
        assertEquals("-18", resultado(new ReactivateUser(), "alias=re10", "newpassword=Nueva001", "newpasswordoper=Oper0001", B));
        assertEquals("-18", resultado(new ReactivateUserPwdChg(), "alias=re10", "newpassword=Nueva001", "newpasswordoper=Oper0001", B));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=re10", "password=Clave001", B));
    }

    /**
     * Once PolicyData is deleted under secAuthority, both ReactivateUser and ReactivateUserSimple
     * return -9, and the user entry is removed as well.
     */
    @Test
    public void reactivacionSinPolicyDataBorraElUsuarioAMedias() throws Exception {
        for (String a : new String[] {"re05", "re06"}) {
            usuario(a);
            servidor.delete("cn=PolicyData,secAuthority=Default," + u(a));
        }
        assertEquals("-9", resultado(new ReactivateUser(), "alias=re05", "newpassword=Nueva001", "newpasswordoper=NOper001", B));
        assertNull(entrada(u("re05")));
        assertEquals("-9", resultado(new ReactivateUserSimple(), "alias=re06", "newpassword=Nueva001", B));
        assertNull(entrada(u("re06")));
    }
}
