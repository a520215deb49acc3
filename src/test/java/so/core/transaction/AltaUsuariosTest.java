/*
 * Covers each new-user transaction variant under conf/mops.cfg, where the group is recorded as
 * nsRoleDN on the user entry. Parameters come from conOper, which includes an operation password,
 * or sinOper, which does not. creado asserts the common outcome of a successful alta and returns
 * the secAuthority entry so the caller can read secpwdvalid. Other tests check the password-age
 * Policy entry, rejection of existing aliases and of passwords equal to the alias, and that an
 * alta failing at its last step leaves no user entry and can be repeated.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static so.Directorio.*;

import org.junit.Test;

import com.unboundid.ldap.sdk.Entry;

import so.ConDirectorio;

/** Operaciones de alta de usuario con conf/mops.cfg (region ESP_ARG, grupos DINAMIC). */
public class AltaUsuariosTest extends ConDirectorio {
    /** Comprueba las entradas del usuario y devuelve su secAuthority. */
    private static Entry creado(String alias, boolean operacion) throws Exception {
        Entry usuario = entrada("cn=" + alias + "," + ESPANA);
        assertEquals("cn=CLIENTES," + ESPANA, usuario.getAttributeValue("nsRoleDN"));
        assertNotNull(entrada("cn=PolicyData,secAuthority=Default,cn=" + alias + "," + ESPANA));
        // operacion says whether this variant should have created operation1; the assertion fails
        // both when the child is missing and when it appears unexpectedly.
        assertEquals(operacion, entrada("cn=operation1,cn=" + alias + "," + ESPANA) != null);
        assertEquals("cn=" + alias + "," + ESPANA, secMap(alias, ESPANA));
        return entrada("secAuthority=Default,cn=" + alias + "," + ESPANA);
    }

    /**
     * The base includes passwordoper, which sinOper leaves out for the variants without an
     * operation password; extra pairs can override base keys with empty values.
     */
    private static String[] conOper(String alias, String... mas) {
        String[] base = {"alias=" + alias, "password=Clave001", "passwordoper=Oper0001", "bank=" + ESPANA, "pdgroup=CLIENTES"};
        return con(base, mas);
    }

    private static String[] sinOper(String alias, String... mas) {
        String[] base = {"alias=" + alias, "password=Clave001", "bank=" + ESPANA, "pdgroup=CLIENTES"};
        return con(base, mas);
    }

    @Test
    public void newUser() throws Exception {
        assertEquals("0", resultado(new NewUser(), conOper("alta01")));
        assertEquals("true", creado("alta01", true).getAttributeValue("secpwdvalid"));
        // The same NewUser call without passwordoper returns -5, so this variant requires the
        // operation password.
        assertEquals("-5", resultado(new NewUser(), "alias=alta01b", "password=Clave001", "bank=" + ESPANA, "pdgroup=CLIENTES"));
    }

    @Test
    public void newUser2() throws Exception {
        assertEquals("0", resultado(new NewUser_2(), conOper("alta02")));
        creado("alta02", true);
        assertEquals("-5", resultado(new NewUser_2(), conOper("alta02b", "bank=")));
    }

    @Test
    public void newUserSimple() throws Exception {
        assertEquals("0", resultado(new NewUserSimple(), sinOper("alta03")));
        creado("alta03", false);
        assertEquals("-5", resultado(new NewUserSimple(), sinOper("alta03b", "pdgroup=")));
    }

    @Test
    public void newUserSimple2() throws Exception {
        assertEquals("0", resultado(new NewUserSimple_2(), sinOper("alta04")));
        creado("alta04", false);
        assertEquals("-5", resultado(new NewUserSimple_2(), sinOper("alta04b", "password=")));
    }

    @Test
    public void newUserOperPwdChg() throws Exception {
        assertEquals("0", resultado(new NewUserOperPwdChg(), conOper("alta05")));
        // The PwdChg variants leave secpwdvalid false, and OperPwdChg also writes roomNumber false
        // on operation1.
        assertEquals("false", creado("alta05", true).getAttributeValue("secpwdvalid"));
        assertEquals("false", entrada("cn=operation1,cn=alta05," + ESPANA).getAttributeValue("roomNumber"));
        assertEquals("-5", resultado(new NewUserOperPwdChg(), conOper("alta05b", "passwordoper=")));
    }

    @Test
    public void newUserPwdChg() throws Exception {
        assertEquals("0", resultado(new NewUserPwdChg(), conOper("alta06")));
        assertEquals("false", creado("alta06", true).getAttributeValue("secpwdvalid"));
        assertEquals("-5", resultado(new NewUserPwdChg(), conOper("alta06b", "alias=")));
    }

    @Test
    public void newUserPwdChgExpire() throws Exception {
        // pwdmaxage=86400 ends up as passwordmaxage on the Policy entry under
        // secAuthority=Default.
        assertEquals("0", resultado(new NewUserPwdChgExpire(), conOper("alta07", "pwdmaxage=86400")));
        assertEquals("false", creado("alta07", true).getAttributeValue("secpwdvalid"));
        assertEquals("86400", entrada("cn=Policy,secAuthority=Default,cn=alta07," + ESPANA).getAttributeValue("passwordmaxage"));
        // conOper adds no pwdmaxage here, so the Expire variant rejects the call with -5; an empty
        // value is rejected the same way.
        assertEquals("-5", resultado(new NewUserPwdChgExpire(), conOper("alta07b")));
    }

    @Test
    public void newUserPwdExpire() throws Exception {
        assertEquals("0", resultado(new NewUserPwdExpire(), conOper("alta08", "pwdmaxage=86400")));
        assertEquals("true", creado("alta08", true).getAttributeValue("secpwdvalid"));
        assertEquals("86400", entrada("cn=Policy,secAuthority=Default,cn=alta08," + ESPANA).getAttributeValue("passwordmaxage"));
        assertEquals("-5", resultado(new NewUserPwdExpire(), conOper("alta08b", "pwdmaxage=")));
    }

    @Test
    public void newUserSimplePwdChg() throws Exception {
        assertEquals("0", resultado(new NewUserSimplePwdChg(), sinOper("alta09")));
        assertEquals("false", creado("alta09", false).getAttributeValue("secpwdvalid"));
        assertEquals("-5", resultado(new NewUserSimplePwdChg(), sinOper("alta09b", "bank=")));
    }

    @Test
    public void newUserSimplePwdExpire() throws Exception {
        assertEquals("0", resultado(new NewUserSimplePwdExpire(), sinOper("alta10", "pwdmaxage=86400")));
        assertEquals("true", creado("alta10", false).getAttributeValue("secpwdvalid"));
        assertEquals("86400", entrada("cn=Policy,secAuthority=Default,cn=alta10," + ESPANA).getAttributeValue("passwordmaxage"));
        assertEquals("-5", resultado(new NewUserSimplePwdExpire(), sinOper("alta10b")));
    }

    @Test
    public void altaQueFallaAMediasSeDeshace() throws Exception {
        // el secMap, ultimo paso, no se puede crear: se borra lo creado y el alta puede repetirse
        String[] altas = {"NewUser", "NewUser_2", "NewUserSimple", "NewUserSimple_2", "NewUserPwdChg", "NewUserPwdExpire",
                "NewUserPwdChgExpire", "NewUserSimplePwdChg", "NewUserSimplePwdExpire", "NewUserOperPwdChg"};
        // Each variant gets its own alias alta2<i> and the same pwdmaxage, so the Expire variants
        // have it too. falla is cleared in finally before checking that nothing was left behind,
        // so the retry runs without the injected failure.
        for (int i = 0; i < altas.length; i++) {
            String[] datos = conOper("alta2" + i, "pwdmaxage=86400");
            falla = "add secuuid=";
            try {
                assertEquals(altas[i], "-10", resultado(operacion(altas[i]), datos));
            } finally {
                falla = null;
            }
            assertNull(altas[i], entrada("cn=alta2" + i + "," + ESPANA));
            assertEquals(altas[i], "0", resultado(operacion(altas[i]), datos));
        }
    }

    private static SOTransaction operacion(String nombre) throws Exception {
        // Creates a transaction from its simple class name in so.core.transaction; the class needs
        // an accessible no-argument constructor.
        return (SOTransaction) Class.forName("so.core.transaction." + nombre).getDeclaredConstructor().newInstance();
    }

    @Test
    public void aliasExistenteYClavesIgualesAlAlias() throws Exception {
        assertEquals("0", resultado(new NewUser(), conOper("alta11")));
        // Every variant returns -8 for an alias that already exists, whether or not an operation
        // password is sent.
        assertEquals("-8", resultado(new NewUser(), conOper("alta11")));
        assertEquals("-8", resultado(new NewUserSimple(), sinOper("alta11")));
        assertEquals("-8", resultado(new NewUserPwdChg(), conOper("alta11")));
        // el principalname ya existe en otro banco
        assertEquals("-8", resultado(new NewUserSimple_2(), sinOper("alta11", "bank=" + MEXICO)));
        // Passwords are compared with the alias ignoring case: ALTA12 for alias alta12 gives -15
        // for password and -16 for passwordoper. Since every attempt fails, no alta12 entry is
        // created.
        assertEquals("-15", resultado(new NewUser(), conOper("alta12", "password=ALTA12")));
        assertEquals("-16", resultado(new NewUser(), conOper("alta12", "passwordoper=alta12")));
        assertEquals("-15", resultado(new NewUserSimplePwdExpire(), sinOper("alta12", "password=alta12", "pwdmaxage=1")));
        assertEquals("-16", resultado(new NewUserOperPwdChg(), conOper("alta12", "passwordoper=alta12")));
        assertNull(entrada("cn=alta12," + ESPANA));
    }

    @Test
    public void caducidadDelGrupo() throws Exception {
        // SLARCAD: CADUCA tiene MAXAGE, CLIENTES no
        assertEquals("0", resultado(new NewUser(), conOper("alta13", "pdgroup=CADUCA")));
        // With no pwdmaxage parameter, a CADUCA user gets passwordmaxage 7776000. The CLIENTES
        // user alta01, created by another test, has no Policy entry at all.
        assertEquals("7776000", entrada("cn=Policy,secAuthority=Default,cn=alta13," + ESPANA).getAttributeValue("passwordmaxage"));
        assertNull(entrada("cn=Policy,secAuthority=Default,cn=alta01," + ESPANA));
    }
}
