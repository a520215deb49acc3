package so.exception;

/**
 * Excepcion que se produce al no reconocer la application id que nos pasan.
 */
public class SecurityUnknownApplicationException extends SecurityBaseException {
    public SecurityUnknownApplicationException(){
    }


    public SecurityUnknownApplicationException(String msg){
        super(msg);
    }

}
