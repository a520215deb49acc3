package so.exception;

/**
 * Exception to synchronize repository (LDAP) with FT.
 */
public class CopiaCNException extends SOBaseException {
    public CopiaCNException(){
    }


    public CopiaCNException(String msg){
        super(msg);
    }
}
