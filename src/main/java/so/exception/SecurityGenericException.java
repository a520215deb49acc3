package so.exception;

/**
 * Excepcion generica del modulo de seguridad.
 */
public class SecurityGenericException extends SecurityBaseException {
    public SecurityGenericException(){
    }


    public SecurityGenericException(String msg){
        super(msg);
    }

}
