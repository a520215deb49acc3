/*
 * Each call starts a new process of the configured command, so speed and uniqueness depend only on
 * that command.
 */
package so.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Obtiene un identificador (uuid) leyendo la primera linea de salida del comando configurado
 *
 */
public class IDGenerator {

    private String Comando = "uuidgen";

    public IDGenerator(String command) {
        this.Comando = command;
    }

    public synchronized String getID() throws IOException {
        String s = null;
        Process p = Runtime.getRuntime().exec(Comando);
        BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
        try {
            // If the command prints nothing, readLine returns null and trim throws
            // NullPointerException. The finally block still closes the reader and destroys the
            // process.
            s = stdInput.readLine().trim();
        } finally {
            stdInput.close();
            p.destroy();
        }
        return s;
    }

}
