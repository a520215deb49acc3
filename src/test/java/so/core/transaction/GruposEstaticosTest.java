/*
 * Runs password, group and formula transactions against a directory read through the static-group
 * data model, where membership is a member value holding the user's full DN. The class setup
 * switches the configuration before any test runs. Each test then makes its own user with alta and
 * forces expiry by writing old dates with cambia.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

/**
 * Grupos STATIC (modelo src/test/resources/modelos/estatico): la caducidad se busca por el member
 * del grupo, que lleva el banco completo.
 */
public class GruposEstaticosTest extends ConDirectorio {
    private static final String B = "bank=" + ESPANA;

    /**
     * Runs once before the tests so every transaction in this class reads the static model;
     * configura takes the configuration file plus key=value overrides.
     */
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/estatico");
    }

    @Test
    public void claveCaducadaConGruposEstaticos() throws Exception {
        alta("ce01", ESPANA, "CADUCA");
        // The password's last change date lives in the user's secAuthority=Default child; a date
        // in 2000 makes this CADUCA member expired.
        cambia("secAuthority=Default,cn=ce01," + ESPANA, "secPwdLastChanged", "20000101000000Z");
        assertEquals("-14", resultado(new CheckPasswordUserReplica(), "alias=ce01", "password=Clave001", "maxerrors=3", B));
        // A wrong password gives -11 even on the expired account, and only the right one gives
        // -14.
        assertEquals("-11", resultado(new CheckPasswordUser(), "alias=ce01", "password=Mala0001", "maxerrors=3", B));
        assertEquals("-14", resultado(new CheckPasswordUser(), "alias=ce01", "password=Clave001", "maxerrors=3", B));
        assertEquals("-14", resultado(new GetDaysToUserPwdExpire(), "alias=ce01", B));
    }

    @Test
    public void altaYBajaEnGruposEstaticos() throws Exception {
        alta("ce03", ESPANA, "CLIENTES");
        String miembro = "cn=ce03," + ESPANA;
        assertTrue(entrada("cn=CLIENTES," + ESPANA).hasAttributeValue("member", miembro));
        assertEquals("0", resultado(new SearchUserInGroup(), "alias=ce03", "pdgroup=CLIENTES"));
        assertEquals("-10", resultado(new SearchUserInGroup(), "alias=ce03", "pdgroup=CADUCA"));
        assertEquals("0", resultado(new AddUserGroup(), "alias=ce03", "pdgroup=CADUCA"));
        assertTrue(entrada("cn=CADUCA," + ESPANA).hasAttributeValue("member", miembro));
        // Adding a member twice gives -8, and removing someone who is not a member gives -10.
        assertEquals("-8", resultado(new AddUserGroup(), "alias=ce03", "pdgroup=CADUCA"));
        assertEquals("0", resultado(new DelUserFromGroup(), "alias=ce03", "pdgroup=CADUCA"));
        assertFalse(entrada("cn=CADUCA," + ESPANA).hasAttributeValue("member", miembro));
        assertEquals("-10", resultado(new DelUserFromGroup(), "alias=ce03", "pdgroup=CADUCA"));
        // un grupo sin member: quitar no encuentra a nadie y el primer miembro se anade
        String[] miembros = entrada("cn=CADUCA," + ESPANA).getAttributeValues("member");
        // cambia with no values removes member entirely; finally restores the saved values, or an
        // empty array when there were none, so later tests see the group unchanged.
        cambia("cn=CADUCA," + ESPANA, "member");
        try {
            assertEquals("-10", resultado(new DelUserFromGroup(), "alias=ce03", "pdgroup=CADUCA"));
            assertEquals("0", resultado(new AddUserGroup(), "alias=ce03", "pdgroup=CADUCA"));
            assertTrue(entrada("cn=CADUCA," + ESPANA).hasAttributeValue("member", miembro));
        } finally {
            cambia("cn=CADUCA," + ESPANA, "member", miembros == null ? new String[0] : miembros);
        }
        // DelUser deletes the user entry itself.
        assertEquals("0", resultado(new DelUser(), "alias=ce03", B));
        assertNull(entrada(miembro));
    }

    @Test
    public void formulaCaducadaConGruposEstaticos() throws Exception {
        alta("ce02", ESPANA, "CADUCA");
        assertEquals("0", resultado(new AddFormulaUser(), "alias=ce02", B, "formula=1+2*3"));
        // carLicense on the user entry is the formula date; a past date expires the formula
        // through the CADUCA membership.
        cambia("cn=ce02," + ESPANA, "carLicense", "20000101000000Z");
        assertEquals("-14", resultado(new CheckFormulaUser(), "alias=ce02", "desafio=4567", "resultado=27", B, "maxint=3"));
        assertEquals("-14", resultado(new CheckStateFormulaUser(), "alias=ce02", B, "maxint=3"));
        assertEquals("-14", resultado(new GetDaysToFormExpire(), "alias=ce02", B));
    }
}
