/*
 * Checks that calculaSHA1 returns the digest as 40 uppercase hexadecimal characters, the empty
 * string included.
 */
package so.utilidades;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CifradoSHA1Test {

    @Test
    public void calculaSHA1DevuelveHexadecimalEnMayusculas() throws Exception {
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", CifradoSHA1.calculaSHA1("abc"));
        assertEquals("DA39A3EE5E6B4B0D3255BFEF95601890AFD80709", CifradoSHA1.calculaSHA1(""));
    }
}
