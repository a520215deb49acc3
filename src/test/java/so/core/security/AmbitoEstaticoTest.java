package so.core.security;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

import so.core.transaction.SearchUser;

/**
 * Ambito 1 con grupos STATIC: el grupo accessGroup cn=CLIENTES,ou=BBVAESPANA debe tener al
 * usuario como member (NewUser lo anade al grupo que recibe).
 */
public class AmbitoEstaticoTest extends ConDirectorio {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg", "dataModelPath=src/test/resources/modelos/ambito-estatico");
        alta("miembro01", ESPANA, "CLIENTES");
        alta("ajeno01", ESPANA, "CADUCA");
    }

    @Test
    public void ambito1ElUsuarioDebeSerMiembroDelGrupo() throws Exception {
        assertEquals("0", resultado(new SearchUser(), "alias=miembro01", "SUBJECTAMBITO=miembro01", "bank=" + ESPANA));
        assertEquals("-1", resultado(new SearchUser(), "alias=ajeno01", "SUBJECTAMBITO=ajeno01", "bank=" + ESPANA));
        // un grupo sin member no tiene a nadie
        cambia("cn=CLIENTES," + ESPANA, "member");
        assertEquals("-1", resultado(new SearchUser(), "alias=miembro01", "SUBJECTAMBITO=miembro01", "bank=" + ESPANA));
    }
}
