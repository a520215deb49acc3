package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

/** La caducidad cuenta los grupos de todos los bancos del LDAP atacado (modelo con el banco que caduca primero). */
public class OrdenBancosTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/orden-bancos");
    }

    @Test
    public void caducidadDelPrimerBanco() throws Exception {
        alta("ob01", ESPANA, "CADUCA");
        assertEquals("90", resultado(new GetDaysToUserPwdExpire(), "alias=ob01", "bank=" + ESPANA));
        cambia("secAuthority=Default,cn=ob01," + ESPANA, "secPwdLastChanged", "20000101000000Z");
        assertEquals("-14", resultado(new GetDaysToUserPwdExpire(), "alias=ob01", "bank=" + ESPANA));
    }
}
