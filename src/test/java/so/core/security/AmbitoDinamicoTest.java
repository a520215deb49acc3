/*
 * Uses a data model where the application holds only the CLIENTES group of the ESPANA bank. One
 * user is created in CLIENTES and one in CADUCA, so one falls inside the application's groups and
 * one falls outside.
 */
package so.core.security;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

import so.core.transaction.CheckStateUser;
import so.core.transaction.NewUser;
import so.core.transaction.SearchUser;

/**
 * Reglas de ambito (SecurityMan.validaAmbitoNoDB) con grupos DINAMIC: op20 ambito 3, op7 ambito 2,
 * op24 ambito 1; la aplicacion solo tiene el grupo CLIENTES del banco BBVAESPANA.
 */
public class AmbitoDinamicoTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/ambito-dinamico");
        alta("dentro01", ESPANA, "CLIENTES");
        alta("fuera01", ESPANA, "CADUCA");
    }

    @Test
    public void ambito3ElBancoDebeSerDeLaAplicacion() throws Exception {
        // The bank does not belong to the application, so the create is refused with -1 even
        // though every required key is given.
        assertEquals("-1", resultado(new NewUser(), "alias=otro01", "password=Clave001", "passwordoper=Oper0001",
                "bank=ou=otrobanco,o=igrupobbva", "pdgroup=CLIENTES"));
    }

    @Test
    public void ambito2ElSujetoDebeSerUnGrupoDelBanco() throws Exception {
        // SUBJECTAMBITO names a group here: CLIENTES passes and CADUCA gives -1.
        assertEquals("0", resultado(new CheckStateUser(), "alias=dentro01", "SUBJECTAMBITO=CLIENTES", "bank=" + ESPANA));
        assertEquals("-1", resultado(new CheckStateUser(), "alias=dentro01", "SUBJECTAMBITO=CADUCA", "bank=" + ESPANA));
    }

    @Test
    public void ambito1ElRolDelUsuarioDebeSerUnGrupoDeLaAplicacion() throws Exception {
        // Here SUBJECTAMBITO is the user's own alias, so the user's group is checked, and fuera01,
        // created in CADUCA, gives -1.
        assertEquals("0", resultado(new SearchUser(), "alias=dentro01", "SUBJECTAMBITO=dentro01", "bank=" + ESPANA));
        assertEquals("-1", resultado(new SearchUser(), "alias=fuera01", "SUBJECTAMBITO=fuera01", "bank=" + ESPANA));
        // un usuario sin rol no esta en ningun grupo
        cambia("cn=" + alta("sinrol01", ESPANA, "CLIENTES") + "," + ESPANA, "nsRoleDN");
        // cambia with no values removed nsRoleDN, so this user now fails with -1 even though it
        // was created in CLIENTES.
        assertEquals("-1", resultado(new SearchUser(), "alias=sinrol01", "SUBJECTAMBITO=sinrol01", "bank=" + ESPANA));
    }
}
