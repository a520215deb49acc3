/*
 * Calls the ClienteSeguridad API methods with two created users and one unknown alias, and checks
 * each row of array_respuesta. In setup cli02 gets a formula and cli01 gets contact attributes. A
 * null return means the operation gave no array_respuesta, as with an empty bank or an unknown
 * LDAP id.
 */
package so.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static so.Directorio.*;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import so.ConDirectorio;
import so.core.transaction.AddFormulaUser;

/** ClienteSeguridad: cada llamada del API llega a su operacion extendida y devuelve array_respuesta. */
public class ClienteSeguridadTest extends ConDirectorio {
    private static final String[] USUARIOS = {"cli01", "cli02", "nadie"};

    @BeforeClass
    public static void inicio() throws Exception {
        alta("cli01", ESPANA, "CLIENTES");
        alta("cli02", ESPANA, "CLIENTES");
        assertEquals("0", resultado(new AddFormulaUser(), "alias=cli02", "formula=1+2*3", "bank=" + ESPANA));
        // mail and companyName are added straight on the server so GetUserContactInfoAPI has
        // values to return.
        servidor.modify("cn=cli01," + ESPANA, new Modification(ModificationType.ADD, "mail", "cli01@example.com"),
                new Modification(ModificationType.ADD, "companyName", "Empresa Uno"));
    }

    /**
     * Row i of the response is a String[] and is compared element by element.
     */
    private static void fila(ArrayList respuesta, int i, String... esperado) {
        assertArrayEquals(esperado, (String[]) respuesta.get(i));
    }

    @Test
    public void estadoDeVariosUsuarios() {
        ClienteSeguridad cliente = new ClienteSeguridad();
        cliente.setLdap2Attack("ldap1");
        ArrayList r = (ArrayList) cliente.checkStateMultipleUserAPI(USUARIOS, ESPANA, "3");
        fila(r, 0, "cli01", "0", "0");
        fila(r, 2, "nadie", "-8", "-12");
        r = (ArrayList) cliente.checkStateMultipleUserAPI(USUARIOS, ESPANA);
        fila(r, 1, "cli02", "0", "0");
        fila(r, 2, "nadie", "-8", "-12");
        // The extra column differs: C for cli01, F for cli02, which has a formula, and N for the
        // unknown alias.
        r = (ArrayList) cliente.checkStateMultipleAPI(USUARIOS, ESPANA, "3", "3");
        fila(r, 0, "cli01", "0", "0", "C");
        fila(r, 1, "cli02", "0", "0", "F");
        fila(r, 2, "nadie", "-8", "-12", "N");
        // banco vacio: la operacion responde -5 y no hay array_respuesta
        assertNull(cliente.checkStateMultipleUserAPI(USUARIOS, ""));
    }

    @Test
    public void tipoDeFirmaYContacto() {
        ClienteSeguridad cliente = new ClienteSeguridad();
        ArrayList r = (ArrayList) cliente.checkSignatureTypeMultipleUserAPI(USUARIOS, ESPANA);
        fila(r, 0, "cli01", "1");
        // cli02, which has a formula, gives -10, while cli01 gives 1.
        fila(r, 1, "cli02", "-10");
        fila(r, 2, "nadie", "-8");
        // The array holds mail, company name and then the result code; for the unknown alias only
        // the code at index 2 is checked.
        assertArrayEquals(new String[] {"cli01@example.com", "Empresa Uno", "0"},
                (String[]) cliente.GetUserContactInfoAPI("cli01", ESPANA));
        assertEquals("-8", ((String[]) cliente.GetUserContactInfoAPI("nadie", ESPANA))[2]);
    }

    @Test
    public void ldapDesconocido() {
        // el LDAP dado llega a la operacion: con uno que no existe no hay contexto ni respuesta
        ClienteSeguridad cliente = new ClienteSeguridad();
        cliente.setLdap2Attack("ldapx");
        assertNull(cliente.checkStateMultipleUserAPI(USUARIOS, ESPANA, "3"));
    }
}
