package so.exception;

/**
 * Excepcion que se produce cuando se encuentra un error en la inicializacion del modulo de seguridad.
 */
public class SecurityInitialitationException extends SecurityBaseException {
    public SecurityInitialitationException(){
    }


    public SecurityInitialitationException(String msg){
        super(msg);
    }

}
