/*
 * Checked exception under BadInputParametersException, so handlers for that type or
 * SOBaseException also catch it.
 */
package so.exception;

/**
 * Parameters delivered are wrong.
 */
public class BadInputParameterOperPwdException extends BadInputParametersException {
    public BadInputParameterOperPwdException(){
    }


    public BadInputParameterOperPwdException(String msg){
        super(msg);
    }

}
