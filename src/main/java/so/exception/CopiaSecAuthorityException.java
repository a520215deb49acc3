package so.exception;

/**
 * Exception occuring in copy from Security Server -> Security Aux Module
 */
public class CopiaSecAuthorityException extends SOBaseException {

    public CopiaSecAuthorityException(){
    }


    public CopiaSecAuthorityException(String msg){
        super(msg);
    }
}
