/*
 * Checked exception extending SOBaseException directly, not SecurityBaseException, with no state
 * beyond its message.
 */
package so.exception;

/**
 * Exception for policy synchronization.
 */
public class CopiaPolicyDataException extends SOBaseException {
    public CopiaPolicyDataException(){
    }


    public CopiaPolicyDataException(String msg){
        super(msg);
    }
}
