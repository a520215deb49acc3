package so.ejemplo;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import so.core.ValueObject;

/**
 * Programa batch que ejecuta una operacion del MdO y escribe lo que devuelve.
 *
 * Uso: java -DBATCH=APP1 -cp conf:... so.ejemplo.EjecutaOperacion Operacion [--ldap=id] clave=valor ... clave[]=a,b\,c
 *
 * Operacion es una clase de so.core.transaction (NewUser, mex.ChgCardUser...). Cada clave=valor se
 * pone como cadena y cada clave[]=a,b\,c como String[] ("a" y "b,c": \, es una coma dentro de un
 * elemento); --ldap=id llama a setLdapToAttack. Se escribe cada clave del ValueObject devuelto como
 * clave=valor; una lista de filas String[] como [[a,b],[c,d]].
 */
public class EjecutaOperacion {

    /** Pone clave=valor como cadena y clave[]=a,b\,c como String[] en el ValueObject. */
    public static void pon(ValueObject entrada, String claveValor) {
        int igual = claveValor.indexOf('=');
        String clave = claveValor.substring(0, igual);
        String valor = claveValor.substring(igual + 1);
        if (clave.endsWith("[]")) {
            // se parte en las comas sin escapar; \, es una coma dentro de un elemento (un DN)
            String[] elementos = valor.split("(?<!\\\\),", -1);
            for (int j = 0; j < elementos.length; j++)
                elementos[j] = elementos[j].replace("\\,", ",");
            entrada.putObject(clave.substring(0, clave.length() - 2), elementos);
        } else
            entrada.putString(clave, valor);
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Uso: EjecutaOperacion Operacion [--ldap=id] clave=valor ... clave[]=a,b\\,c");
            System.exit(2);
        }
        ValueObject entrada = new ValueObject();
        String ldap = null;
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--ldap="))
                ldap = args[i].substring("--ldap=".length());
            else
                pon(entrada, args[i]);
        }
        Object operacion;
        try {
            operacion = Class.forName("so.core.transaction." + args[0]).getDeclaredConstructor().newInstance();
        } catch (InvocationTargetException ite) {
            System.err.println("Operacion rechazada: " + ite.getCause());
            System.exit(1);
            return;
        }
        if (ldap != null)
            operacion.getClass().getMethod("setLdapToAttack", String.class).invoke(operacion, ldap);
        ValueObject salida = (ValueObject) operacion.getClass().getMethod("execute", ValueObject.class).invoke(operacion, entrada);
        ArrayList lineas = new ArrayList();
        for (Enumeration e = salida.getKeys(); e.hasMoreElements();) {
            String clave = (String) e.nextElement();
            Object valor = salida.getByKey(clave);
            if ("NULLPOINTER".equals(valor))
                valor = null;
            else if (valor instanceof Object[])
                valor = String.join(",", (String[]) valor);
            else if (valor instanceof List) {
                ArrayList filas = new ArrayList();
                for (Object fila : (List) valor)
                    filas.add("[" + String.join(",", (String[]) fila) + "]");
                valor = "[" + String.join(",", filas) + "]";
            }
            lineas.add(clave.substring(clave.indexOf("__") + 2) + "=" + valor);
        }
        Collections.sort(lineas);
        for (int i = 0; i < lineas.size(); i++)
            System.out.println(lineas.get(i));
    }
}
