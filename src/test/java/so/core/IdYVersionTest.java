/*
 * Checks that IDGenerator takes its id from the output of a shell command, and that
 * VersionMdO.main prints the module version.
 */
package so.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class IdYVersionTest {

    @Test
    public void idDeLaPrimeraLineaDelComando() throws Exception {
        assertEquals("id-0001", new IDGenerator("echo id-0001").getID());
    }

    @Test
    public void versionImpresa() {
        PrintStream original = System.out;
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // System.out is swapped to capture the printout and is restored in finally, so later tests
        // still write to the console.
        System.setOut(new PrintStream(salida));
        try {
            VersionMdO.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertTrue(salida.toString().contains("Version de Modulo de Operaciones:12.2.1.2"));
    }
}
