/*
 * Covers search, dynamic groups, cards, physical deletion, contact data and multi-user state
 * checks under conf/mops.cfg, with each test creating its own ESPANA users through usuario.
 * Results are read either as the RESULT code via resultado or as a ValueObject from ejecuta. For
 * the multi-user calls, the ValueObject's array_respuesta holds one String array per alias. Some
 * steps edit the directory directly through servidor or cambia to set up a state the transactions
 * must detect.
 */
package so.core.transaction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import java.util.ArrayList;

import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import so.ConDirectorio;
import so.core.ValueObject;

/** Busquedas, grupos (DINAMIC), tarjetas, baja fisica y operaciones de varios usuarios (conf/mops.cfg). */
public class BusquedasYGruposTest extends ConDirectorio {
    private static final String B = "bank=" + ESPANA;
    /**
     * Card entries are kept apart from users, one per card number, with the owner's DN in
     * description.
     */
    private static final String TARJETAS = "ou=bbvacash-tarjetas," + ESPANA;

    private static String usuario(String alias) throws Exception {
        // The returned string is used as the alias in the calls that follow.
        return alta(alias, ESPANA, "CLIENTES");
    }

    @Test
    public void searchUser() throws Exception {
        String a = usuario("bg01");
        assertEquals("0", resultado(new SearchUser(), "alias=" + a));
        // Removing only the PolicyData entry makes SearchUser return -8, so the search depends on
        // that child and not just on the user entry.
        servidor.delete("cn=PolicyData,secAuthority=Default,cn=" + a + "," + ESPANA);
        assertEquals("-8", resultado(new SearchUser(), "alias=" + a));
        assertEquals("-5", resultado(new SearchUser(), "alias="));
    }

    @Test
    public void gruposDinamicos() throws Exception {
        String a = usuario("bg02");
        assertEquals("0", resultado(new SearchUserInGroup(), "alias=" + a, "pdgroup=CLIENTES"));
        // CADUCA is not yet a role of the user, so the check returns -10. AddUserGroup then adds
        // an nsRoleDN value, and adding the same group again returns -8.
        assertEquals("-10", resultado(new SearchUserInGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertEquals("0", resultado(new AddUserGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertTrue(entrada("cn=" + a + "," + ESPANA).hasAttributeValue("nsRoleDN", "cn=CADUCA," + ESPANA));
        assertEquals("-8", resultado(new AddUserGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertEquals("0", resultado(new SearchUserInGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertEquals("0", resultado(new DelUserFromGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertEquals("-10", resultado(new SearchUserInGroup(), "alias=" + a, "pdgroup=CADUCA"));
        // Removing a group the user no longer has returns -10, and so does adding a group that
        // does not exist.
        assertEquals("-10", resultado(new DelUserFromGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertEquals("-10", resultado(new AddUserGroup(), "alias=" + a, "pdgroup=NOEXISTE"));
        assertEquals("-5", resultado(new SearchUserInGroup(), "alias=" + a));
        assertEquals("-5", resultado(new AddUserGroup(), "pdgroup=CADUCA"));
        assertEquals("-5", resultado(new DelUserFromGroup(), "alias=", "pdgroup=CADUCA"));
        // el primer rol de un usuario que no tiene ninguno
        cambia("cn=" + a + "," + ESPANA, "nsRoleDN");
        assertEquals("0", resultado(new AddUserGroup(), "alias=" + a, "pdgroup=CADUCA"));
        assertTrue(entrada("cn=" + a + "," + ESPANA).hasAttributeValue("nsRoleDN", "cn=CADUCA," + ESPANA));
    }

    @Test
    public void tarjetas() throws Exception {
        String a = usuario("bg03");
        // A user may have several cards, but adding the same card twice returns -8.
        assertEquals("0", resultado(new NewCardToUser(), "alias=" + a, "tarjeta=4000000000000001"));
        assertEquals("0", resultado(new NewCardToUser(), "alias=" + a, "tarjeta=4000000000000002"));
        assertEquals("cn=" + a + "," + ESPANA, entrada("cn=4000000000000001," + TARJETAS).getAttributeValue("description"));
        assertEquals("-8", resultado(new NewCardToUser(), "alias=" + a, "tarjeta=4000000000000001"));
        ValueObject lista = ejecuta(new ListUserCards(), "alias=" + a);
        assertEquals("0", lista.getString("RESULT"));
        // The numbers come back separated by a space, in the order they were added; trim allows
        // for surrounding spaces.
        assertEquals("4000000000000001 4000000000000002", lista.getString("tarjetasusuario").trim());
        ValueObject duenno = ejecuta(new SearchUserCard(), "tarjeta=4000000000000002");
        assertEquals("0", duenno.getString("RESULT"));
        assertEquals(a, duenno.getString("alias"));
        assertEquals("0", resultado(new DeleteCardFromUser(), "alias=" + a, "tarjeta=4000000000000001"));
        assertNull(entrada("cn=4000000000000001," + TARJETAS));
        assertEquals("-8", resultado(new DeleteCardFromUser(), "alias=" + a, "tarjeta=4000000000000001"));
        assertEquals("-8", resultado(new SearchUserCard(), "tarjeta=4000000000000001"));
        // A user with no cards gets -8 from the list.
        assertEquals("-8", resultado(new ListUserCards(), "alias=" + usuario("bg04")));
        assertEquals("-5", resultado(new NewCardToUser(), "alias=" + a));
        assertEquals("-5", resultado(new DeleteCardFromUser(), "tarjeta=4000000000000002"));
        assertEquals("-5", resultado(new ListUserCards(), "alias="));
        assertEquals("-5", resultado(new SearchUserCard(), "tarjeta="));
    }

    @Test
    public void bajaFisica() throws Exception {
        String a = usuario("bg05");
        // The secuuid is read before deletion so the test can check that its mapping entry under
        // cn=Users is removed too.
        String uuid = entrada("secAuthority=Default,cn=" + a + "," + ESPANA).getAttributeValue("secuuid");
        assertEquals("0", resultado(new DelUser(), "alias=" + a, B));
        assertNull(entrada("cn=" + a + "," + ESPANA));
        assertNull(entrada("secuuid=" + uuid + ",cn=Users,secAuthority=Default"));
        assertEquals("-8", resultado(new DelUser(), "alias=" + a, B));
        assertEquals("-5", resultado(new DelUser(), "alias=" + a));
    }

    @Test
    public void contacto() throws Exception {
        String a = usuario("bg06");
        // mail and companyName are added directly on the entry. GetUserContactInfo returns them
        // followed by a code, so element 2 is -9 for a user without them and -8 for an unknown
        // alias. A missing or empty bank is reported in RESULT instead.
        servidor.modify("cn=" + a + "," + ESPANA, new Modification(ModificationType.ADD, "mail", "bg06@example.com"),
                new Modification(ModificationType.ADD, "companyName", "Empresa"));
        assertArrayEquals(new String[] {"bg06@example.com", "Empresa", "0"},
                (String[]) ejecuta(new GetUserContactInfo(), "alias=" + a, B).getObject("array_respuesta"));
        assertEquals("-9", ((String[]) ejecuta(new GetUserContactInfo(), "alias=" + usuario("bg07"), B).getObject("array_respuesta"))[2]);
        assertEquals("-8", ((String[]) ejecuta(new GetUserContactInfo(), "alias=nadie", B).getObject("array_respuesta"))[2]);
        assertEquals("-5", ejecuta(new GetUserContactInfo(), "alias=" + a).getString("RESULT"));
        assertEquals("-5", ejecuta(new GetUserContactInfo(), "alias=" + a, "bank=").getString("RESULT"));
    }

    @Test
    public void variosUsuariosEnLotesDeCincuenta() throws Exception {
        // Creates 55 aliases, mu100 to mu154, so the list spans more than fifty users. Indices 9,
        // 19, 29, 39 and 49 are left uncreated to produce unknown users.
        String[] aliases = new String[55];
        for (int i = 0; i < aliases.length; i++) {
            aliases[i] = "mu" + (100 + i);
            if (i % 10 != 9)
                usuario(aliases[i]);
        }
        // Three users get distinct states: mu153 has a formula, mu152 is blocked and mu151 has no
        // operation password.
        assertEquals("0", resultado(new AddFormulaUser(), "alias=mu153", B, "formula=1+2*3"));
        assertEquals("0", resultado(new BlockUser(), "alias=mu152", B));
        assertEquals("0", resultado(new DelOperPwdUser(), "alias=mu151", B));
        String lista = "array_usuarios[]=" + String.join(",", aliases);

        ArrayList estado = (ArrayList) ejecuta(new CheckStateMultipleUser(), lista, B, "maxerrors=3").getObject("array_respuesta");
        ArrayList completo = (ArrayList) ejecuta(new CheckStateMultiple(), lista, B, "maxerrors=3", "maxint=3").getObject("array_respuesta");
        ArrayList firma = (ArrayList) ejecuta(new CheckSignatureTypeMultipleUser(), lista, B).getObject("array_respuesta");
        assertEquals(55, estado.size());
        assertEquals(55, completo.size());
        assertEquals(55, firma.size());
        // Rows follow input order, starting with the alias. For example, i = 52 (mu152, blocked)
        // expects state -9 and signature 1, and i = 53 expects signature -10.
        for (int i = 0; i < 55; i++) {
            boolean falta = i % 10 == 9;
            assertEquals(aliases[i], ((String[]) estado.get(i))[0]);
            assertEquals(falta ? "-8" : (i == 52 ? "-9" : "0"), ((String[]) estado.get(i))[1]);
            assertEquals(falta ? "-8" : (i == 53 ? "-10" : i == 51 ? "0" : "1"), ((String[]) firma.get(i))[1]);
        }
        // State rows have a third column, which is -12 for mu151 because its operation password
        // was removed.
        assertArrayEquals(new String[] {"mu151", "0", "-12"}, (String[]) estado.get(51));
        // CheckStateMultiple appends a letter: F for the formula user, C for an ordinary user and
        // N for a missing one, whose row also carries -8 and -12.
        assertArrayEquals(new String[] {"mu153", "0", "0", "F"}, (String[]) completo.get(53));
        assertArrayEquals(new String[] {"mu154", "0", "0", "C"}, (String[]) completo.get(54));
        assertArrayEquals(new String[] {"mu149", "-8", "-12", "N"}, (String[]) completo.get(49));
        assertEquals("-5", ejecuta(new CheckStateMultipleUser(), lista).getString("RESULT"));
        // un error en la busqueda de un lote es un error, no usuarios inexistentes
        falla = "search ou=bbvaespana,";
        try {
            // The failed search shows up as -4 in RESULT for the whole call. Clearing falla in
            // finally keeps the remaining checks unaffected.
            assertEquals("-4", ejecuta(new CheckSignatureTypeMultipleUser(), lista, B).getString("RESULT"));
        } finally {
            falla = null;
        }
        assertEquals("-5", ejecuta(new CheckStateMultiple(), lista, "bank=").getString("RESULT"));
        assertEquals("-5", ejecuta(new CheckSignatureTypeMultipleUser(), lista).getString("RESULT"));
    }
}
