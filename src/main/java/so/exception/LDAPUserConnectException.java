/*
 * Checked exception extending SOBaseException directly, outside the SecurityBaseException branch.
 */
package so.exception;

/**
 * Unknown LDAP user
 */
public class LDAPUserConnectException extends SOBaseException {
    public LDAPUserConnectException(){
    }


    public LDAPUserConnectException(String msg){
        super(msg);
    }

}
