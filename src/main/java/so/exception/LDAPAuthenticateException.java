/*
 * Checked exception extending SOBaseException directly, so catching SecurityBaseException will not
 * catch it.
 */
package so.exception;

/**
 * Authentication error with LDAP.
 */
public class LDAPAuthenticateException extends SOBaseException {
    public LDAPAuthenticateException(){
    }


    public LDAPAuthenticateException(String msg){
        super(msg);
    }
}
