/*
 * Takes a user out of the fixed group "Grupo-MEMO" through deleteMember. ldapLogic looks the user
 * up by cn from the context root, takes the first match, and acts only if that match has a
 * secAuthority=Default subentry. The helper's return becomes RESULT. Lookup and directory failures
 * give "-8", and other exceptions are rethrown as LDAPLogicException.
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

public class DelUserMEMO extends SOTransaction {

		public DelUserMEMO () 
			throws SecurityForbidenOpException,
			       SecurityUnknownApplicationException,
				   SecurityInitialitationException,
				   SecurityGenericException,
				   SecurityAppIDNotFoundException,
				   MaxOperationsLimit {
			// The constructor body only calls super with "op30", so the declared exceptions can
			// only come from the base constructor.
			super("op30");
		}
		protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
			try{				
				String alias = VObj_input.getString("alias");
				String pdgroup = "Grupo-MEMO";
				String bank_completo = VObj_input.getString("bank");
				SearchControls sc= new SearchControls();
				sc.setSearchScope(sc.SUBTREE_SCOPE);
				SearchControls sc2= new SearchControls();
				sc2.setSearchScope(sc2.OBJECT_SCOPE);
				NamingEnumeration enumeration = null;
				this.resetContext();
				// The alias is passed as a filter argument and the search covers the whole tree
				// below the context root; only the first result is used.
				enumeration = this.getMyContext().search("","cn={0}",new Object[]{alias},sc);
				SearchResult sr = (SearchResult)enumeration.next();
				// An object-scope read of the secAuthority=Default subentry decides whether the
				// user is processed; without one RESULT is "-8".
				enumeration = this.getMyContext().search("secAuthority=Default,"+sr.getName(),"objectclass=*",sc2);
				if(enumeration.hasMoreElements()){
					String ret="0";
					// The bank value is passed in full, exactly as given, and may be null because
					// validateInput does not check it.
					ret = deleteMember(alias ,pdgroup,bank_completo);
					VObj_input.putString("RESULT", ret);
				}else{
					VObj_input.putString("RESULT","-8");
				}
			}catch(javax.naming.NamingException ne){
				VObj_input.putString("RESULT","-8");
				LogMan.log(getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			} catch (java.util.NoSuchElementException nsee) {
				LogMan.log(getClass().getName(), "Error: " + nsee.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("RESULT","-8");
			} catch (java.lang.NullPointerException npe) {
				LogMan.log(getClass().getName(), "Error: " + npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("RESULT","-8");
			} catch(Exception e) {
				LogMan.log(getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
			}
			return VObj_input;
		}

		/**
		 * Only alias is required and must not be blank; bank is not checked here.
		 */
		protected void validateInput(ValueObject InputObject)
			throws BadInputParametersException{
			String alias=(InputObject.getString("alias"));
			if (alias==null)
				{
				throw new BadInputParametersException();
				}
			if (alias.trim().equals(""))
				{
				throw new BadInputParametersException();
				}			
		}
		
}
