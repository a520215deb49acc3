package so.exception;

/**
 * Exception when there are no operation in the ldap.
 */
public class CopiaOperation1Exception extends SOBaseException {
    public CopiaOperation1Exception(){
    }


    public CopiaOperation1Exception(String msg){
        super(msg);
    }
}
