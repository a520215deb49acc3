/*
 * Writes log4j debug lines for calls whose level reaches the configured trace level. Each line is
 * prefixed with the operation marker from Pila and a text chosen by message index.
 */
package so.core.logs;

import org.apache.log4j.Logger;

import so.core.LoadConfiguration;

public class LogMan {
    private static String traceLevel = "0";

    static {
        traceLevel = LoadConfiguration.getTraceLevel();
    }

    /**
     * Escribe en el fichero de Log el texto recibido por parametro
     */
    public static void log(String aClassName, int level, String App, int indice) {
        log(aClassName, null, level, App, indice);
    }

    public static void log(String aClassName, String message,
            int level, String App, int indice) {
        // A call is logged only when its level is at least the configured threshold and not
        // negative. For example, a threshold of "2" logs levels 2, 3 and up.
        if (Integer.parseInt(traceLevel) <= level && level >= 0) {
            String msg = " ";
            String mensajedic;
            if (message != null) {
                msg = message;
            }
            // Index 0 means a fixed trace prefix; any other index looks up the message catalogue
            // property of that number.
            if (indice != 0) {
                mensajedic = LoadConfiguration.getLogMsgProperty(Integer.toString(indice));
            } else {
                mensajedic = "Traza: ";
            }

            Logger.getLogger(aClassName).debug(new StringBuffer(" [OP")
                    .append(Pila.getElement()).append("] ").append(mensajedic).
                    append(" ").append(msg).toString());
        }
    }
}
