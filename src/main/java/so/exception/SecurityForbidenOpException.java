package so.exception;

/**
 * Excepcion que se produce cuando se encuentra operacion pero no tiene el nivel para realizarla
 */
public class SecurityForbidenOpException extends SecurityBaseException {
    public SecurityForbidenOpException(){
    }


    public SecurityForbidenOpException(String msg){
        super(msg);
    }

}
