/*
 * Checked exception extending SOBaseException; it holds nothing beyond the message given to its
 * constructor.
 */
package so.exception;

/**
 * Exception for policy synchronization.
 */
public class CopiaPolicyException extends SOBaseException {
    public CopiaPolicyException(){
    }


    public CopiaPolicyException(String msg){
        super(msg);
    }
}
