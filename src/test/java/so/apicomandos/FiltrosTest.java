/*
 * Checks the file name filters against a temporary folder that holds two directories and four
 * files, one of them made unreadable where the platform allows it. Results are sorted because
 * File.list gives no order.
 */
package so.apicomandos;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FiltrosTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] lista(java.io.FilenameFilter filtro) {
        String[] nombres = tmp.getRoot().list(filtro);
        Arrays.sort(nombres);
        return nombres;
    }

    @Test
    public void filtrosDeDirectoriosFicherosYNombreBase() throws Exception {
        tmp.newFolder("dir_uno");
        tmp.newFolder("log_dir");
        tmp.newFile("log_a.txt");
        tmp.newFile("b_log.txt");
        tmp.newFile("c.dat");
        File ilegible = tmp.newFile("log_ilegible.txt");
        // setReadable can have no effect, so canRead is checked and decides which expected list
        // applies.
        ilegible.setReadable(false);
        boolean sinLectura = !ilegible.canRead();

        // Only the directories pass, even log_dir, whose name starts like the log files.
        assertArrayEquals(new String[] {"dir_uno", "log_dir"}, lista(new SoDirFilenameFilter()));
        assertArrayEquals(sinLectura ? new String[] {"b_log.txt", "c.dat", "log_a.txt"}
                : new String[] {"b_log.txt", "c.dat", "log_a.txt", "log_ilegible.txt"}, lista(new SoFileFilenameFilter()));
        // With one argument the base name is matched at the front: log_a.txt passes, b_log.txt
        // does not.
        assertArrayEquals(sinLectura ? new String[] {"log_a.txt"} : new String[] {"log_a.txt", "log_ilegible.txt"},
                lista(new SoFileFilenameFilterBaseName("log")));
        // With back the text is matched at the end of the name.
        assertArrayEquals(new String[] {"c.dat"}, lista(new SoFileFilenameFilterBaseName(".dat", "back")));
        assertArrayEquals(new String[] {"b_log.txt"}, lista(new SoFileFilenameFilterBaseName("_log", "middle")));
        // un sentido desconocido se toma como "front"
        assertArrayEquals(new String[] {"c.dat"}, lista(new SoFileFilenameFilterBaseName("c", "otro")));
    }
}
