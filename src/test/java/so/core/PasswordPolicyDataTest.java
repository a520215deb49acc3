package so.core;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** PasswordPolicyData lee la entrada de politica del directorio (cn=Password Policy,cn=config). */
public class PasswordPolicyDataTest {
    @BeforeClass
    public static void inicio() throws Exception {
        arranca();
    }

    @AfterClass
    public static void fin() {
        para();
    }

    @Test
    public void politicaDeLaSemilla() {
        assertEquals(3, PasswordPolicyData.getPasswordMaxFailure());
        assertEquals(6, PasswordPolicyData.getPasswordMinLength());
        assertEquals(6, PasswordPolicyData.getPasswordInHistory());
        assertEquals("7776000", PasswordPolicyData.getPasswordMaxAge());
        assertEquals("SSHA", PasswordPolicyData.getPasswordStorageScheme());
        assertEquals("86400", PasswordPolicyData.getPasswordWarning());
    }
}
