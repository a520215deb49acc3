/*
 * Replaces the displayName attribute of the user entry cn=<alias>,<bank> with the
 * "passwordagregador" input value. ldapLogic first reads the entry's attributes, so a missing
 * entry fails before any write. It then resets the context and issues a single replace
 * modification. Directory errors give RESULT -10 and success gives 0. Other exceptions are logged
 * and rethrown as LDAPLogicException. validateInput only requires the three fields to be non-null
 * and non-blank.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class AddUserAgregador extends SOTransaction{
	
	public AddUserAgregador() throws SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException, SecurityGenericException,
			SecurityAppIDNotFoundException, MaxOperationsLimit {
		// Registers this transaction with the base class under operation code "op2".
		super("op2");
	}
	
        protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
                Attributes resultado    = null;
                // One slot, because only displayName is changed.
                ModificationItem [] modificacion = new ModificationItem [1];
                try {
                    String   alias      = VObj_input.getString("alias");
                    String   pwd        = VObj_input.getString("passwordagregador");
                    String   bank       = VObj_input.getString("bank");
                    StringTokenizer sT  = new StringTokenizer(bank);
                    // Keeps the text before the first comma, so "o=bank1,c=mx" becomes "o=bank1"
                    // in both DNs below.
                    bank                = sT.nextToken(",");
                    // Reading the entry acts as an existence check: a missing cn=<alias>,<bank>
                    // throws NamingException here, so the modification is never attempted and
                    // RESULT becomes -10.
                    resultado = getMyContext().getAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString());
                    // REPLACE_ATTRIBUTE drops every existing displayName value and stores just
                    // this one, adding the attribute if the entry lacked it.
                    modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, 
                                                new BasicAttribute("displayName", pwd));
                    resetContext();
                    getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion);
                    VObj_input.putString("RESULT", "0");
                }catch (NamingException ne) {
                    LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(ne.getMessage()).toString(), 
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-10");
                }catch (Exception e) {
                    LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), 
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    throw new LDAPLogicException(e.getMessage() == null?"Error en logica de operacion":e.getMessage());
                }
                return VObj_input;
        }
    /**
     * Checks only for null or blank fields. Unlike the operations-password transactions, it does
     * not compare the value against the alias.
     */
    protected void validateInput (ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String pwd = InputObject.getString("passwordagregador");
        String bank = InputObject.getString("bank");
        if (alias == null || pwd == null || bank == null)
            throw new BadInputParametersException();
        if (alias.trim().equals("") || pwd.trim().equals("") || bank.trim().equals(""))
            throw new BadInputParametersException();
    }//end validateInput
}
