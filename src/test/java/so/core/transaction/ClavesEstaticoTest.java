package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Con grupos STATIC la caducidad de la clave se busca por el member del grupo (banco completo). */
public class ClavesEstaticoTest {
    private static final String B = "bank=" + ESPANA;

    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/estatico");
        arranca();
    }

    @AfterClass
    public static void fin() {
        para();
    }

    @Test
    public void claveCaducadaConGruposEstaticos() throws Exception {
        alta("ce01", ESPANA, "CADUCA");
        cambia("secAuthority=Default,cn=ce01," + ESPANA, "secPwdLastChanged", "20000101000000Z");
        assertEquals("-14", resultado(new CheckPasswordUserReplica(), "alias=ce01", "password=Clave001", "maxerrors=3", B));
        assertEquals("-11", resultado(new CheckPasswordUser(), "alias=ce01", "password=Mala0001", "maxerrors=3", B));
        assertEquals("-14", resultado(new CheckPasswordUser(), "alias=ce01", "password=Clave001", "maxerrors=3", B));
        assertEquals("-14", resultado(new GetDaysToUserPwdExpire(), "alias=ce01", B));
    }
}
