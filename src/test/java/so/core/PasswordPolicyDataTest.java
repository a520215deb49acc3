/*
 * Reads each password policy value from the seed directory: the counts come back as int, and the
 * age, warning and storage scheme come back as strings.
 */
package so.core;

import static org.junit.Assert.assertEquals;
import static so.Directorio.*;

import org.junit.Test;

import so.ConDirectorio;

/** PasswordPolicyData lee la entrada de politica del directorio (cn=Password Policy,cn=config). */
public class PasswordPolicyDataTest extends ConDirectorio {
    @Test
    public void politicaDeLaSemilla() {
        // Each expected value must match the policy entry in the seed LDIF.
        assertEquals(3, PasswordPolicyData.getPasswordMaxFailure());
        assertEquals(6, PasswordPolicyData.getPasswordMinLength());
        assertEquals(6, PasswordPolicyData.getPasswordInHistory());
        assertEquals("7776000", PasswordPolicyData.getPasswordMaxAge());
        assertEquals("SSHA", PasswordPolicyData.getPasswordStorageScheme());
        assertEquals("86400", PasswordPolicyData.getPasswordWarning());
    }
}
