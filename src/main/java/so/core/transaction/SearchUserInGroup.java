/*
 * Checks whether a user, found by alias, belongs to the group named pdgroup, and writes the answer
 * to RESULT. RESULT is "0" for a member and "-10" for a non-member. It is "-8" when the user, its
 * PolicyData entry or the group is not found, or when a lookup fails. validateInput rejects
 * missing or blank fields before ldapLogic runs the searches. ldapLogic reads membership in one of
 * two ways, chosen by getGroupEstructureType: for "DINAMIC" from the user's nsRoleDN roles,
 * otherwise from the group's member list.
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


public class SearchUserInGroup extends SOTransaction
{
	public SearchUserInGroup() throws SecurityForbidenOpException,SecurityUnknownApplicationException,
									  SecurityInitialitationException,SecurityGenericException,
									  SecurityAppIDNotFoundException,MaxOperationsLimit
	{
		super("op26");
	}
	protected ValueObject ldapLogic(ValueObject VObj_input)
													throws LDAPLogicException
	{
		try
		{
			String alias = VObj_input.getString("alias");
			String pdgroup = VObj_input.getString("pdgroup");
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			resetContext();
			// In dynamic mode the user search returns only dn and nsRoleDN; the group search below
			// reuses the same controls, so it is limited the same way.
			if(this.getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
				String[] roleAttrs = {"dn","nsRoleDN"};
				sc.setReturningAttributes(roleAttrs);
			}
			NamingEnumeration enumeration = this.getMyContext().search("","cn={0}",new Object[]{alias},sc);
			// Takes the first match for the alias; when nothing matches, next() throws
			// NoSuchElementException, which becomes "-8" below.
			SearchResult sr = (SearchResult)enumeration.next();
			// The user counts only if a PolicyData entry exists beneath its secAuthority=Default
			// child; because the search base was empty, sr.getName() is the user's name from the
			// context root.
			enumeration = this.getMyContext().search("cn=PolicyData,secAuthority=Default," + sr.getName(), "objectclass=*", sc2);
			if (enumeration.hasMoreElements()){
				if(this.getGroupEstructureType().equalsIgnoreCase("DINAMIC"))
				{
				    Attribute matchAttrs = (sr.getAttributes()).get("nsRoleDN");
				    String user_roles = matchAttrs.toString();
				    enumeration = this.getMyContext().search("","(&(objectclass=groupOfUrls)(cn={0}))",new Object[]{pdgroup},sc);
					if (enumeration.hasMoreElements())
					{
						// The trailing comma makes the test match the group's own RDN: for pdgroup
						// "sales", "cn=sales,ou=roles" matches but "cn=sales2,ou=roles" does not.
						if( user_roles.indexOf("cn=" + pdgroup + ",") != -1)
						      VObj_input.putString("RESULT", "0");
						else  VObj_input.putString("RESULT", "-10");
					}
					else 	  VObj_input.putString("RESULT", "-8");
				}
				else
				{
					enumeration = this.getMyContext().search("","cn={0}",new Object[]{pdgroup},sc);
					sr = (SearchResult)enumeration.next();
					// Looks in the subtree under the group entry for an accessGroup entry; its
					// member values are then tested for "cn=" + alias + "," in the same way as the
					// roles above.
					enumeration = this.getMyContext().search(sr.getName(), "objectclass=accessGroup",sc);
					if(enumeration.hasMoreElements())
					{
						sr = (SearchResult)enumeration.next();
						Attribute matchAttrs = (sr.getAttributes()).get("member");
						String atributos = matchAttrs.toString();
						if( atributos.indexOf("cn=" + alias + ",") != -1)
						      VObj_input.putString("RESULT","0");
						else  VObj_input.putString("RESULT","-10");
					}
					else
						VObj_input.putString("RESULT","-8");
				}
			}
			else
				VObj_input.putString("RESULT", "-8");		
		}
		catch(NamingException ne)
		{
			LogMan.log(getClass().getName(),"Error: " + ne.getMessage(),Constants.LOGP_HIGH,"CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}
		catch(NoSuchElementException nse)
		{
			LogMan.log(getClass().getName(),"Error: " + nse.getMessage(),Constants.LOGP_HIGH,"CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}
		catch(NullPointerException npe)
		{
			// A missing nsRoleDN or member attribute makes get() return null, so toString()
			// throws; that case lands here and gives "-8" instead of an error.
			LogMan.log(getClass().getName(),"Error: " + npe.getMessage(),Constants.LOGP_HIGH,"CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}
		catch(Exception e)
		{
			// Any other failure gets no code; it is logged and rethrown as LDAPLogicException,
			// with a default message when the original has none.
			LogMan.log(getClass().getName(),"Error: " + e.getMessage(),Constants.LOGP_HIGH,"CommonLog", 0);
			throw new LDAPLogicException((e.getMessage() == null ? "Error en logica de operacion" : e.getMessage()));
		}
		return VObj_input;
	}
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		String alias  = InputObject.getString("alias");
		String pdgroup	= InputObject.getString("pdgroup");

 		// Both fields must be non-null, and whitespace-only values are rejected the same way as
 		// null.
 		if(alias != null && pdgroup != null)
 		{
 			if ((alias.trim()).equals("") || (pdgroup.trim()).equals(""))
 			{
 				throw new BadInputParametersException();
 			}
 		}
 		else
 		{
 			throw new BadInputParametersException();
 		}
	}
}
