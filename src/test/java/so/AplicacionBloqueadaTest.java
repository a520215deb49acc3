/*
 * Checks that an application which the rules data model marks as blocked fails as soon as an
 * operation object is built, before execute is ever called.
 */
package so;

import static so.Directorio.configura;

import org.junit.BeforeClass;
import org.junit.Test;

import so.core.transaction.SearchUser;
import so.exception.SecurityGenericException;

/** Una aplicacion con LOCKAP L no puede lanzar ninguna operacion. */
public class AplicacionBloqueadaTest {
    @BeforeClass
    public static void inicio() throws Exception {
        // Set before the configuration is delivered, so the blocked application id is in place
        // when the operation is built.
        System.setProperty("BATCH", "APPBLOQ");
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/reglas");
    }

    @Test(expected = SecurityGenericException.class)
    public void aplicacionBloqueada() throws Exception {
        new SearchUser();
    }
}
