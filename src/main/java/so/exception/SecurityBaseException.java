package so.exception;

/**
 * Excepcion base para el modulo de seguridad
 */
public class SecurityBaseException extends SOBaseException {
    public SecurityBaseException(){
    }


    public SecurityBaseException(String msg){
        super(msg);
    }

}
