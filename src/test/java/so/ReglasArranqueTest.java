/*
 * Checks that startup rules from a custom data model are applied when an operation is constructed:
 * one allowed operation builds, while one outside the application's groups and one locked both
 * throw SecurityForbidenOpException.
 */
package so;

import static org.junit.Assert.fail;
import static so.Directorio.configura;

import org.junit.BeforeClass;
import org.junit.Test;

import so.core.transaction.BlockUser;
import so.core.transaction.DelUser;
import so.core.transaction.SearchUser;
import so.exception.SecurityForbidenOpException;

/** Las reglas del arranque con un modelo de datos propio: operacion no permitida y bloqueada. */
public class ReglasArranqueTest {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/reglas");
    }

    @Test
    public void operacionNoPermitidaYOperacionBloqueada() throws Exception {
        // Building the allowed operation must not throw, which shows the two failures below come
        // from the rules.
        new SearchUser();
        try {
            new DelUser();
            fail("op15 no esta en los grupos de APP1");
        } catch (SecurityForbidenOpException e) {
        }
        try {
            new BlockUser();
            fail("op4 tiene LOCKOP L");
        } catch (SecurityForbidenOpException e) {
        }
    }
}
