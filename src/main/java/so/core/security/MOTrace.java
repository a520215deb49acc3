/*
 * On servlet init, stores the application id from the context attribute atr_id, else the
 * same-named init parameter, for static reads through get_apid; destroy calls
 * JNDIManager.terminate.
 */
package so.core.security;

import javax.servlet.http.HttpServlet;

import so.core.JNDIManager;

/**
 * Servlet que obtiene el identificador de la aplicación al iniciarse.
 */
public class MOTrace extends HttpServlet {

    private static String apid = null;

    public static String get_apid() {
        return apid;
    }

    public void destroy() {
        JNDIManager.terminate();
    }

    public void init() {

        apid = (String) getServletContext().getAttribute("atr_id");
        if (apid == null)
            apid = getServletContext().getInitParameter("atr_id");
    }

}
