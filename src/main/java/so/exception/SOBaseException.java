package so.exception;

/**
 * Base exception for the SO modules.
 */
public class SOBaseException extends Exception {
    public SOBaseException(){
    }


    public SOBaseException(String msg){
        super(msg);
    }

}
