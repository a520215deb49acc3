package so.core.logs;

import java.util.Stack;

/**
 * Pila, por hilo, de las etiquetas de las operaciones en curso. LogMan escribe la
 * etiqueta de la cima en cada traza como [OP<etiqueta>].
 */
public class Pila {
    private static ThreadLocal pila = new ThreadLocal();

    public static void push(String etiqueta) {
        Stack s = (Stack) pila.get();
        if (s == null) {
            s = new Stack();
            pila.set(s);
        }
        s.push(etiqueta);
    }

    /**
     * Sin efecto si la pila del hilo esta vacia o ya se elimino.
     */
    public static void pop() {
        Stack s = (Stack) pila.get();
        if (s != null && !s.isEmpty())
            s.pop();
    }

    /**
     * Elimina la pila del hilo.
     */
    public static void remove() {
        pila.remove();
    }

    public static int getDepth() {
        Stack s = (Stack) pila.get();
        return (s == null) ? 0 : s.size();
    }

    /**
     * La etiqueta de la cima, o una cadena vacia si no hay ninguna.
     */
    public static String getElement() {
        Stack s = (Stack) pila.get();
        return (s == null || s.isEmpty()) ? "" : (String) s.peek();
    }
}
