package so.exception;

/**
 * Excepcion que se produce al no encontrar el usuario en el repositorio.
 */
public class SecurityUserNotFoundException extends SecurityBaseException {
    public SecurityUserNotFoundException(){
    }


    public SecurityUserNotFoundException(String msg){
        super(msg);
    }

}
