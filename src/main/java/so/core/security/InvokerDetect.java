package so.core.security;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

/**
 * Comprueba desde qué clases se está invocando el código, analizando la pila
 * de llamadas.
 */
public class InvokerDetect {
    private static final String ClassName = "so.core.transaction.SOTransaction";
    private static final String genericClassName = "so.core.transaction.GenericOperation";

    /**
     * Passes only if the protected method that calls this one was called from the SOTransaction
     * class itself: the class name of that frame must be exactly ClassName.
     */
    public static void checkPermission() throws SecurityException {
        String stack = getStack();
        // [0] checkPermission, [1] el metodo protegido, [2] quien lo llama
        StackTraceElement[] pila = new Throwable().getStackTrace();
        if (pila.length < 3 || !ClassName.equals(pila[2].getClassName())) {
            System.out
                    .println("Módulo de operaciones: Código no autorizado está "
                            + "intentando acceder al contexto JNDI " + stack);
            throw new SecurityException(
                    "Código no autorizado intenta acceder a la clase protegida"
                            + stack);
        }

    }

    /**
     * Gets the call stack as text by forcing a NumberFormatException and printing its trace. The
     * parse of a non-numeric string always fails, so the catch always runs and the result is never
     * null.
     */
    private static String getStack() {
        ByteArrayOutputStream byteAos = null;
        PrintWriter pw = null;
        String ExecStack = null;

        try {
            new Integer("Excepción provocada");
        } catch (NumberFormatException nfe) {
            byteAos = new ByteArrayOutputStream();
            pw = new PrintWriter(byteAos);
            nfe.printStackTrace(pw);
            pw.close();
            ExecStack = new String(byteAos.toByteArray());
        }
        return ExecStack;
    }

    /**
     * Returns true when any frame in the stack text contains "MOTrace".
     */
    public static boolean checkTerminate() throws SecurityException {
        String stack = getStack();
        if (stack.indexOf("MOTrace") != -1)
            return true;
        else
            return false;
    }

    /**
     * Returns true when GenericOperation is anywhere in the calling stack.
     */
    public static boolean isSubOperation() {
        String stack = getStack();

        if (stack.indexOf(genericClassName) != -1)
            return true;
        else
            return false;
    }

}
