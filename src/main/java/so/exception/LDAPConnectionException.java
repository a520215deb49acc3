/*
 * Checked exception under SOBaseException; the no-argument constructor leaves the message null.
 */
package so.exception;

/**
 * Connection error with LDAP
 */
public class LDAPConnectionException extends SOBaseException {
    public LDAPConnectionException(){
    }


    public LDAPConnectionException(String msg){
        super(msg);
    }

}
