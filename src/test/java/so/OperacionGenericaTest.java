/*
 * Drives GenericOperation with an operation code in opDescription and positional params, and
 * checks that each sub-operation reads its arguments in order. Two users are created once for the
 * whole class. Tests that delete or move a user create their own first. Results come from RESULT,
 * or from array_respuesta for op72.
 */
package so;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static so.Directorio.*;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;

import so.core.ValueObject;
import so.core.transaction.AddUserMEMO;
import so.core.transaction.GenericOperation;
import so.core.transaction.SearchUserInGroup;

/** GenericOperation (op70) (la clase de prueba no se llama como ella: InvokerDetect la buscaria en la pila): cada suboperacion llega a su clase con las claves que lee. */
public class OperacionGenericaTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        alta("gen01", ESPANA, "CLIENTES");
        alta("gen02", ESPANA, "CLIENTES");
    }

    /**
     * params goes in as an Object[], so a String[] passed through the varargs stays a single
     * element, which op72 needs.
     */
    private ValueObject generica(String op, Object... params) throws Exception {
        ValueObject vo = new ValueObject();
        vo.putString("opDescription", op);
        vo.putObject("params", params);
        return new GenericOperation().execute(vo);
    }

    /**
     * A known code with an existing user gives 0, an unknown user -8, an unknown code -3 and an
     * empty description -5.
     */
    @Test
    public void operacionSimpleDesconocidaYSinDescripcion() throws Exception {
        assertEquals("0", generica("op24", "gen01").getString("RESULT"));
        assertEquals("-8", generica("op24", "nadie").getString("RESULT"));
        assertEquals("-3", generica("op999", "gen01").getString("RESULT"));
        assertEquals("-5", generica("", "gen01").getString("RESULT"));
    }

    @Test
    public void op43CompruebaLaClaveDeOperaciones() throws Exception {
        // Params are alias, operations password, bank and a final 3; the password is the one alta
        // sets.
        assertEquals("0", generica("op43", "gen01", "Oper0001", ESPANA, "3").getString("RESULT"));
    }

    @Test
    public void op38BajaVirtualConGrupoDeBaja() throws Exception {
        alta("gen38", ESPANA, "CLIENTES");
        // The user is moved to the group given as third param, not deleted: the entry stays,
        // secAcctValid becomes false, and the user is found in that group.
        assertEquals("0", generica("op38", "gen38", ESPANA, "BBVANET_BAJAS").getString("RESULT"));
        assertNotNull(entrada("cn=gen38," + ESPANA));
        assertEquals("false", entrada("secAuthority=Default,cn=gen38," + ESPANA).getAttributeValue("secAcctValid"));
        assertEquals("0", resultado(new SearchUserInGroup(), "alias=gen38", "pdgroup=BBVANET_BAJAS"));
    }

    @Test
    public void op39CambiaLaTarjeta() throws Exception {
        alta("gen39viejo", ESPANA, "CLIENTES");
        // Params are old alias, new alias, bank, group and an empty value; the old entry goes and
        // the new one gets its operation1 child.
        assertEquals("0", generica("op39", "gen39viejo", "gen39nuevo", ESPANA, "CLIENTES", "").getString("RESULT"));
        assertNull(entrada("cn=gen39viejo," + ESPANA));
        assertNotNull(entrada("cn=operation1,cn=gen39nuevo," + ESPANA));
    }

    @Test
    public void op30BorraElUsuarioMemoDelBanco() throws Exception {
        alta("gen30", ESPANA, "CLIENTES");
        assertEquals("0", resultado(new AddUserMEMO(), "alias=gen30", "usuariomemo=memo30", "passwordmemo=pm30"));
        assertEquals("0", generica("op30", "gen30", ESPANA, "", "", "").getString("RESULT"));
        assertNull(entrada("cn=memo30,cn=gen30," + ESPANA));
    }

    @Test
    public void op72VariosUsuarios() throws Exception {
        // A String[] of aliases as one param gives one row per alias, in input order.
        ArrayList respuesta = (ArrayList) generica("op72", new String[] {"gen01", "gen02", "nadie"}, ESPANA)
                .getObject("array_respuesta");
        assertEquals(3, respuesta.size());
        assertArrayEquals(new String[] {"gen01", "0", "0"}, (String[]) respuesta.get(0));
        assertArrayEquals(new String[] {"nadie", "-8", "-12"}, (String[]) respuesta.get(2));
    }
}
