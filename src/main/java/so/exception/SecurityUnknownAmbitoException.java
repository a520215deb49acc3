package so.exception;

/**
 * Excepcion que se produce con el ambito dado no existe.
 */
public class SecurityUnknownAmbitoException extends SecurityBaseException {
    public SecurityUnknownAmbitoException(){
    }


    public SecurityUnknownAmbitoException(String msg){
        super(msg);
    }

}
