/*
 * Removes a user from a named group, through a member entry for STATIC group structures or through
 * the user's nsRoleDN roles for any other structure type. ldapLogic finds the user by cn from the
 * context root, takes the first hit, and makes sure it has a PolicyData subentry before calling
 * deleteMemberFromGroup or deleteRole, whose return value becomes RESULT. A missing user, a
 * missing subentry or attribute, and directory errors all end as RESULT "-8", while any other
 * exception is rethrown as LDAPLogicException.
 */
package so.core.transaction;

import javax.naming.NamingEnumeration;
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

public class DelUserFromGroup extends SOTransaction {

		public DelUserFromGroup () 
			throws SecurityForbidenOpException,
			       SecurityUnknownApplicationException,
				   SecurityInitialitationException,
				   SecurityGenericException,
				   SecurityAppIDNotFoundException,
				   MaxOperationsLimit {
			// The constructor body only calls super with "op16", so the declared exceptions can
			// only come from the base constructor.
			super("op16");
		}

		/**
		 * Both alias and group name must be non-null and not blank.
		 */
		protected void validateInput(ValueObject InputObject)
			throws BadInputParametersException{
			String alias=(InputObject.getString("alias")),
				   pdgroup =InputObject.getString("pdgroup");
			if (alias==null || pdgroup==null){
				throw new BadInputParametersException();
			}
			if (alias.trim().equals("") || pdgroup.trim().equals("")){
				throw new BadInputParametersException();
			}			
		}

		protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
			try{ 
				String alias = VObj_input.getString("alias");
				String pdgroup = VObj_input.getString("pdgroup");
				SearchControls sc= new SearchControls();
				sc.setSearchScope(sc.SUBTREE_SCOPE);
				SearchControls sc2= new SearchControls();
				sc2.setSearchScope(sc2.OBJECT_SCOPE);
				NamingEnumeration enumeration = null;
				// In DINAMIC mode the search asks for nsRoleDN to be returned so that the roles
				// can be read from the result.
				if(getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
					String retAttrs[] = {"dn","nsRoleDN"};
					SearchControls rolecons = new SearchControls();
					rolecons.setSearchScope(sc.SUBTREE_SCOPE);
					rolecons.setReturningAttributes(retAttrs);
					this.resetContext();
					enumeration = this.getMyContext().search("","cn={0}",new Object[]{alias},rolecons);
				}else{
					sc.setSearchScope(sc.SUBTREE_SCOPE);
					this.resetContext();
					enumeration = this.getMyContext().search("","cn={0}",new Object[]{alias},sc);
				}
				// Only the first match is used, so an alias found in more than one place always
				// resolves to the earliest result.
				SearchResult sr = (SearchResult)enumeration.next();
				String user_roles=null;
				String user_dn = sr.getName();
				if(getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
					javax.naming.directory.Attribute matchAttrs = sr.getAttributes().get("nsRoleDN");
					// If the user has no nsRoleDN, get returns null and toString throws a
					// NullPointerException, which ends as "-8".
					user_roles = matchAttrs.toString();
				}
				// The PolicyData subentry acts as the test that the user is a managed account;
				// without it RESULT is "-8" and nothing is changed.
				enumeration = this.getMyContext().search("cn=PolicyData,secAuthority=Default,"+sr.getName(),"objectclass=*",sc2);
				if(enumeration.hasMoreElements()){
					String ret="0";
					// The check is against STATIC, so every other structure type, not only
					// DINAMIC, takes the role path.
					if(getGroupEstructureType().equalsIgnoreCase("STATIC"))
						ret = deleteMemberFromGroup(alias ,user_dn + ",o=igrupobbva",pdgroup);
					else{
						javax.naming.directory.Attribute matchAttrs = sr.getAttributes().get("nsRoleDN");
						user_roles = matchAttrs.toString();
						// The whole attribute's string form, not a single role value, is passed to
						// deleteRole.
						ret = deleteRole(user_dn,user_roles,pdgroup);
					}
					VObj_input.putString("RESULT", ret);
				}else{
					VObj_input.putString("RESULT","-8");
				}
			}catch(javax.naming.NamingException ne){	
				LogMan.log(getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("RESULT","-8");
			} catch (java.util.NoSuchElementException nSe){
				LogMan.log(getClass().getName(), "Error: " + nSe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("RESULT","-8");
			} catch (java.lang.NullPointerException npe){
				LogMan.log(getClass().getName(), "Error: " + npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("RESULT","-8");
			} catch(Exception e) {
				LogMan.log(getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
			}
			return VObj_input;
		}
}
