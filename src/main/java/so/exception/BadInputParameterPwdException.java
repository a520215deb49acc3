/*
 * Checked exception under BadInputParametersException; it adds no fields and only forwards an
 * optional message.
 */
package so.exception;

/**
 * Parameters delivered are wrong.
 */
public class BadInputParameterPwdException extends BadInputParametersException {
    public BadInputParameterPwdException(){
    }


    public BadInputParameterPwdException(String msg){
        super(msg);
    }

}
