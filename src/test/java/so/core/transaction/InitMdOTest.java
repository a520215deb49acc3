/*
 * Runs the module start-up transaction on an empty input and checks what it leaves ready: no
 * RESULT set, the application description from the XML configuration, a JNDI context for ldap1,
 * and a SearchUser that finds a user created afterwards.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static so.Directorio.*;

import org.junit.Test;

import so.ConDirectorio;

import so.core.JNDIManager;
import so.core.ValueObject;
import so.core.XmlConfiguration;

/** InitMdO (op7): carga la configuracion y abre los contextos LDAP antes del trafico real. */
public class InitMdOTest extends ConDirectorio {
    @Test
    public void arranqueDelModulo() throws Exception {
        ValueObject salida = new InitMdO().execute(new ValueObject());
        assertNull(salida.getString("RESULT"));
        assertEquals("APP1", XmlConfiguration.getDatosAPP().getDescription());
        assertNotNull(JNDIManager.buildJndiManager().getM1Context("ldap1"));
        alta("init01", ESPANA, "CLIENTES");
        assertEquals("0", resultado(new SearchUser(), "alias=init01"));
    }
}
