/*
 * Checked exception under SOBaseException, parent of BadInputParameterPwdException and
 * BadInputParameterOperPwdException.
 */
package so.exception;

/**
 * Parameters delivered are wrong.
 */
public class BadInputParametersException extends SOBaseException {
    public BadInputParametersException(){
    }


    public BadInputParametersException(String msg){
        super(msg);
    }

}
