/*
 * Checked exception under SOBaseException, adding no state beyond an optional message.
 */
package so.exception;

/**
 *  Logic Error in LDAP.
 */
public class LDAPLogicException extends SOBaseException {
    public LDAPLogicException(){
    }


    public LDAPLogicException(String msg){
        super(msg);
    }

}
