/*
 * Clears a flag on a user's operations entry, the cn=operation1 child of class ePerson under the
 * user. When the user and that entry exist, roomNumber is replaced with "false" and RESULT is "0".
 * RESULT is "-11" when the operations entry is missing and "-8" when the user is not found. Any
 * other failure, including a failed modify, becomes LDAPLogicException. ldapLogic cuts bank to its
 * first comma-separated component, then calls existeUsuario and tieneClaveOperaciones in that
 * order, on the context that existeUsuario resets.
 */
package so.core.transaction;

import java.io.IOException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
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




public class SetOperPwdChg extends SOTransaction
{
	public SetOperPwdChg() throws SecurityForbidenOpException,SecurityUnknownApplicationException,
								  SecurityInitialitationException,SecurityGenericException,
								  SecurityAppIDNotFoundException,MaxOperationsLimit
	{
		super("op84");
	}


	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{

		String alias  = InputObject.getString("alias");
		String bank	  = InputObject.getString("bank");

		if(alias != null && bank != null)
 		{
 			if ((alias.trim()).equals("") || (bank.trim()).equals(""))
 			{
 				throw new BadInputParametersException();
 			}
 		}
 		else
 		{
 			throw new BadInputParametersException();
 		}
	}




	/**
	 * Returns true when cn=<alias>,bank exists; Rdn.escapeValue keeps special characters from
	 * changing the DN, so alias "a,b" becomes "a\,b".
	 */
	private boolean existeUsuario(String alias, String bank) throws IOException, NamingException {

		NamingEnumeration search_result = null;


		SearchControls scOC = new SearchControls();
		scOC.setSearchScope(SearchControls.OBJECT_SCOPE);
		SearchControls scPN = new SearchControls();
		scPN.setSearchScope(SearchControls.SUBTREE_SCOPE);


		resetContext();

		try {

			search_result = this.getMyContext().search("cn=" + Rdn.escapeValue(alias) + "," + bank, "objectclass=*", scOC);

		    if (search_result.hasMoreElements())
				return true;
			else
				return false;
		}
		catch (NamingException ne)
		{
			// Fall back to a search by principal name
			search_result = this.getMyContext().search("", "principalname={0}", new Object[]{alias}, scPN);
			// This whole-tree search answers any NamingException from the direct lookup, such as a
			// missing entry, so a user outside the bank can still count as existing; a
			// NamingException from this search goes to the caller.
			if(search_result.hasMoreElements())
				return true;
			else
				return false;}
   	}




	/**
	 * Reads the requested attributes of the user's cn=operation1 child. It returns null when that
	 * entry exists but is not an ePerson, and lets NamingException through, for example when the
	 * entry is absent.
	 */
	private Attributes searchAttrUser(String alias, String bank, String atributos[]) throws NamingException
	{

		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.OBJECT_SCOPE);
		sc.setReturningAttributes(atributos);

		SearchResult resActual;

		LogMan.log(getClass().getName(),"Buscando el usuario: cn=" + alias, 0, "", 0);

		NamingEnumeration search_result = this.getMyContext().search("cn=operation1,cn=" + Rdn.escapeValue(alias) + "," + bank, "objectclass=ePerson",  sc);

		Attributes resultAtributos = null;

		if (search_result.hasMore())
		{
		   resActual = (SearchResult)search_result.next();
		   resultAtributos = resActual.getAttributes();
		}

		return (resultAtributos);
	}



/**
 * Treats any NamingException, including a missing entry, as having no operations entry, so the
 * caller reports "-11" rather than "-8".
 */
private boolean tieneClaveOperaciones(String alias, String bank)
{
	String[] atributos = new String[] {"dn", "userpassword"};
	Attributes resultAtributos = null;

	try
	{
		resultAtributos = searchAttrUser(alias,bank,atributos);

		if (resultAtributos == null)
			return false;
		else
			return true;
	}
	catch(NamingException e)
	{ return false; }
}


	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{


			String alias = VObj_input.getString("alias");
			String bank_completo = VObj_input.getString("bank");
			// Switching the delimiter to "," keeps only the first component: "ou=bank1,o=org"
			// gives "ou=bank1", and a value without commas is kept whole.
			StringTokenizer sT = new StringTokenizer(bank_completo);
	    		String bank = sT.nextToken(",");

			if (existeUsuario(alias, bank))
			{

                // When existeUsuario succeeded only through the principal-name fallback, the
                // operations entry under this bank may be absent as well, which gives "-11".
                if(tieneClaveOperaciones(alias,bank))
                {


              				ModificationItem[] modificacion = new ModificationItem[1];
					modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("roomNumber","false"));
					// REPLACE_ATTRIBUTE leaves roomNumber with the single value "false", whether
					// or not the attribute existed before.
					this.getMyContext().modifyAttributes("cn=operation1,cn=" + Rdn.escapeValue(alias) + "," + bank, modificacion);

					VObj_input.putString("RESULT","0");

					return VObj_input;
                }
		 		else
	    	   			{
	    	   				VObj_input.putString("RESULT","-11");
		   				return VObj_input;
		   			}
			}
			else
	    		{
	    			VObj_input.putString("RESULT","-8");
		    		return VObj_input;
	    		}
	    		
		}
		catch(Exception e)
		{
			LogMan.log(getClass().getName(),"Error: " + e.getMessage(),Constants.LOGP_HIGH,"CommonLog", 0);
			throw new LDAPLogicException((e.getMessage() == null ? "Error en logica de operacion" : e.getMessage()));
		}
	}
}
