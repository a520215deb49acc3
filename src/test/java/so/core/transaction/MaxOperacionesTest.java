/*
 * With MaxOperations at 2, builds two SearchUser transactions and expects the third constructor to
 * throw MaxOperationsLimit. It then runs both and expects a new one to be accepted, which shows
 * that running a transaction gives its place back.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

import so.exception.MaxOperationsLimit;

/** MaxOperations: con el limite alcanzado el constructor de la siguiente operacion se rechaza. */
public class MaxOperacionesTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        // The limit must be set before any transaction is built, since the constructor is where it
        // is enforced.
        configura("conf/mops.cfg", "MaxOperations=2");
    }

    @Test
    public void limiteDeOperacionesSimultaneas() throws Exception {
        SearchUser primera = new SearchUser();
        SearchUser segunda = new SearchUser();
        try {
            new SearchUser();
            fail("tercera operacion con MaxOperations=2");
        } catch (MaxOperationsLimit e) {
        }
        assertEquals("-8", resultado(primera, "alias=nadie"));
        assertEquals("-8", resultado(segunda, "alias=nadie"));
        assertEquals("-8", resultado(new SearchUser(), "alias=nadie"));
    }
}
