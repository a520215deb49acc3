/*
 * Links a card number to an existing user in an LDAP directory as transaction op19. ldapLogic
 * finds the user by cn anywhere under the context root and checks for a
 * cn=PolicyData,secAuthority=Default entry beneath that user. It then looks for the card under a
 * fixed card branch and, when the card is absent, creates a person entry named after it whose
 * description points at the user's DN. RESULT in the input ValueObject becomes 0 on creation, -8
 * for an existing card, and -10 for a missing policy entry or a naming, lookup or null failure;
 * other exceptions are rethrown as LDAPLogicException.
 */
package so.core.transaction;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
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

public class NewCardToUser extends SOTransaction 
{
	public NewCardToUser() throws SecurityForbidenOpException,
								 SecurityUnknownApplicationException,
								 SecurityInitialitationException,
								 SecurityGenericException,
								 SecurityAppIDNotFoundException,
								 MaxOperationsLimit 
	{
		super ("op19");
	}
	
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException 
	{
		try 
		{
			String alias = VObj_input.getString("alias");
			String tarjeta = VObj_input.getString("tarjeta");
			

			// dn is relative to the context root; dnuser adds the organization component and is
			// used only to build the description value.
			String dn =			"ou=bbvacash-tarjetas,ou=bbvaespana";
			String dnuser =		"ou=bbvaespana,o=igrupobbva";

			NamingEnumeration enumeration = null;

			/*-------------------------------------------------------------------------------------------*/
			// config
			/*-------------------------------------------------------------------------------------------*/
			
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			/*-------------------------------------------------------------------------------------------*/
			resetContext();
			// Filter arguments are escaped by the provider
			enumeration = getMyContext().search("", "cn={0}", new Object[] {alias}, sc);
			// Takes the first match without calling hasMore: when no user has that cn, next()
			// throws NoSuchElementException, which ends as -10, and when several match only the
			// first is used.
			SearchResult sr = (SearchResult) enumeration.next();
			/*-------------------------------------------------------------------------------------------*/

			enumeration = getMyContext().search("cn=PolicyData,secAuthority=Default,"+sr.getName(), "objectclass=*", sc2);

			// sr.getName() is the found entry's name relative to the empty search base, so
			// prefixing it gives the policy entry's DN; an absent policy entry ends as -10 either
			// here or through the NamingException handler.
			if (enumeration.hasMoreElements()) 
			{	
				// A subtree search under the card branch, so a card with that cn anywhere below it
				// counts as a duplicate and yields -8.
				enumeration = getMyContext().search(dn, "cn={0}", new Object[] {tarjeta}, sc);
				
				if(enumeration.hasMoreElements())
				{
					VObj_input.putString("RESULT", "-8");
				}
				else
				{
					Attributes attrs = new BasicAttributes(true);

					Attribute objectclassattr = new BasicAttribute("objectclass");
					objectclassattr.add("person");
					objectclassattr.add("top");

					Attribute cnattr = new BasicAttribute("cn");
					cnattr.add(tarjeta);

					Attribute snattr = new BasicAttribute("sn");
					snattr.add(tarjeta);
					
					Attribute descriptionattr = new BasicAttribute("description");
					// The description is rebuilt from the escaped alias and dnuser rather than
					// from sr.getName(), so it names the entry directly under that branch even
					// when the search found the user elsewhere.
					descriptionattr.add("cn="+Rdn.escapeValue(alias)+","+dnuser);

					attrs.put(objectclassattr);
					attrs.put(cnattr);
					attrs.put(snattr);
					attrs.put(descriptionattr);

					getMyContext().createSubcontext("cn="+Rdn.escapeValue(tarjeta)+","+dn, attrs);
						
					VObj_input.putString("RESULT", "0");
				}
			}
			else 
			{	VObj_input.putString("RESULT", "-10");	   }
		} 
		catch (NamingException ne) 
		{
			LogMan.log(getClass().getName(), "Error: " + ne.getMessage(),
					Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-10");
		} 
		catch (NoSuchElementException nsee) 
		{
			LogMan.log(getClass().getName(), "Error: " + nsee.getMessage(), 
					   Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-10");
		} 
		catch (NullPointerException npe) 
		{
			LogMan.log(getClass().getName(), "Error: " + npe.getMessage(),
					Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-10");
		} 
		catch (Exception e) 
		{
			LogMan.log(getClass().getName(), "Error: " + e.getMessage(), 
					   Constants.LOGP_HIGH, "CommonLog", 0);
			
			// Falls back to a fixed message when the exception carries none, so the
			// LDAPLogicException always has text.
			throw new LDAPLogicException(e.getMessage() == null
					? "Error en logica de operacion"
					: e.getMessage());
		}
				
		return VObj_input;
	}

	/**
	 * This method implements the transaction input format validation.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException 
	{
		// Both parameters must be present and contain a non-whitespace character; otherwise the
		// request is rejected before ldapLogic runs.
		String alias = InputObject.getString("alias");
		String tarjeta = InputObject.getString("tarjeta");
		if (alias == null  || tarjeta == null)
		{
			throw new BadInputParametersException();
		}
		else if((alias.trim().equals("")) || (tarjeta.trim().equals("")))
		{
			throw new BadInputParametersException();
		}
	} 
}
