package so.exception;

/**
 * Excepcion que se produce cuando se detecta que el usuario quiere acceder a un ambito no permitido.
 */
public class SecurityForbidenAmbitoException extends SecurityBaseException {
    public SecurityForbidenAmbitoException(){
    }


    public SecurityForbidenAmbitoException(String msg){
        super(msg);
    }

}
