/*
 * Adds a user to a group in one of two ways, chosen by getGroupEstructureType(). "DINAMIC" (any
 * case) goes through insertRole with the user's nsRoleDN values; any other value goes through
 * insertMember. ldapLogic finds the user by a subtree search for cn equal to the alias from the
 * context root, takes the first match, and checks that its PolicyData entry exists before
 * delegating. The helper's return string becomes RESULT. No match, directory errors and null
 * values all give -10, while other exceptions are logged in full and rethrown as
 * LDAPLogicException.
 */
package so.core.transaction;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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

public class AddUserGroup extends SOTransaction{
    public AddUserGroup() throws SecurityForbidenOpException, SecurityUnknownApplicationException, 
                                    SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
        // Registers this transaction with the base class under operation code "op3".
        super("op3");
    }
    protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
        try {
            String alias            = VObj_input.getString("alias");
            String pdgroup          = VObj_input.getString("pdgroup");
            SearchControls sc2      =   new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
            NamingEnumeration enumer;
            
            if (getGroupEstructureType().equalsIgnoreCase("DINAMIC")) {
	            // In role mode the search returns only these attributes, so the user's current
	            // nsRoleDN arrives with the search hit.
	            String roleattrs[] = {"dn","nsRoleDN"};
	            SearchControls rolecons     = new SearchControls();
	            rolecons.setSearchScope(SearchControls.SUBTREE_SCOPE);
	            rolecons.setReturningAttributes(roleattrs);
	            resetContext();
	            // The {0} argument is escaped by JNDI, so the alias is matched literally as a cn
	            // value.
	            enumer = getMyContext().search("", "cn={0}", new Object[] {alias}, rolecons);
            } else {
                SearchControls sc     = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                resetContext();
                enumer = getMyContext().search("", "cn={0}", new Object[] {alias}, sc);
            }
            // Only the first match is used, and further entries with the same cn are ignored. With
            // no match, next() throws NoSuchElementException, caught below as -10.
            SearchResult sr = (SearchResult)enumer.next();
            String user_roles = null;
            // getName() is the entry's name relative to the context the search ran in. It is used
            // both for the PolicyData lookup and as the user reference passed on.
            String user_dn = sr.getName();
            if (getGroupEstructureType().equalsIgnoreCase("DINAMIC")) {
            	Attribute matchAttrs = sr.getAttributes().get("nsRoleDN");
            	// user_roles is the text form of the whole attribute, not a single value.
            	user_roles = String.valueOf(matchAttrs); // sin nsRoleDN: aun no tiene ningun rol
            	// Object-scope existence check for cn=PolicyData,secAuthority=Default under the
            	// found entry. A missing entry throws NamingException, which becomes -10.
            	enumer = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,").append(sr.getName()).toString() , "objectclass=*", sc2);
            } else {
            	enumer = getMyContext().search(new StringBuffer().append("cn=PolicyData,secAuthority=Default,").append(user_dn).toString(), "objectclass=*", sc2);
            }
            if(enumer.hasMoreElements()){
                String ret = "0";
                if (getGroupEstructureType().equalsIgnoreCase("DINAMIC")) {
                    ret = insertRole(user_dn, user_roles, pdgroup);
                } else {
                    // The member value handed to insertMember is the found name with a fixed
                    // organization suffix appended.
                    ret = insertMember(alias, new StringBuffer(String.valueOf(user_dn)).append(",o=igrupobbva").toString(), pdgroup);
                }
                VObj_input.putString("RESULT", ret);
            }else{
                // Reached when the PolicyData search succeeds but returns nothing.
                VObj_input.putString("RESULT", "-10");
            }
        }catch (NamingException ne) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(ne.getMessage()).toString(), 
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        }catch (NoSuchElementException nsee) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(nsee.getMessage()).toString(), 
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        }catch (NullPointerException npe) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(npe.getMessage()).toString(), 
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        }catch (Exception e) {
            // Only unexpected exceptions get their full throwable logged before being wrapped.
            logThrowable(e);
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), 
                    Constants.LOGP_HIGH, "CommonLog", 0);
            throw new LDAPLogicException(e.getMessage() == null?"Error en logica de operacion":e.getMessage());
        }
        return VObj_input;
    }
    /**
     * Requires non-null, non-blank alias and pdgroup. No bank field is read by this transaction.
     */
    protected void validateInput (ValueObject InputObject) throws BadInputParametersException {
	   String alias = InputObject.getString("alias");
	   String pdgroup = InputObject.getString("pdgroup");
	   if (alias == null || pdgroup == null)
	        throw new BadInputParametersException();
	    if (alias.trim().equals("") || pdgroup.trim().equals(""))
	        throw new BadInputParametersException();
	}//end validateInput
}
