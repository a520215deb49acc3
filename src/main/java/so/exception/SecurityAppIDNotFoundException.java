package so.exception;

/**
 * Excepcion que se produce cuando no encuentra el di de la aplicacion dada.
 */
public class SecurityAppIDNotFoundException extends SecurityBaseException {
    public SecurityAppIDNotFoundException(){
    }


    public SecurityAppIDNotFoundException(String msg){
        super(msg);
    }

}
