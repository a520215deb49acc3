/*
 * Reports whether a user account is active by reading secAcctValid from the secAuthority=Default
 * entry beneath cn=alias,bank. RESULT is 0 when the value is "true", -10 otherwise, and -8 when
 * the user cannot be found. validateInput stores alias and bank in fields that ldapLogic and
 * userExists read, so it must run first on the same instance. Unlike the other operations here,
 * bank is used whole and is not cut at its first comma.
 */
package so.core.transaction;

import java.io.IOException;
import java.util.NoSuchElementException;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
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

public class CheckBlockUser extends SOTransaction {
	/**
	 * Set by validateInput and null until then.
	 */
	String alias;
	String bank;

	public CheckBlockUser() throws SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException, SecurityGenericException,
			SecurityAppIDNotFoundException, MaxOperationsLimit {
		super("op54");
	}
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			String resultado = null;
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			
			NamingEnumeration enumeration = null;
			SearchResult sr=null;
			// userExists calls resetContext before its own search, and this method does not call
			// it again.
			if(userExists ()){
				enumeration = this.getMyContext().search("secAuthority=Default,cn="+Rdn.escapeValue(alias)+","+bank, "objectclass=*", sc2);
					// An object-scope search returns at most the base entry itself, so the first
					// result is that entry. If the secAuthority=Default entry is missing, the
					// search raises a NamingException and RESULT is -8.
					sr = (SearchResult) enumeration.next();
					// If secAcctValid is absent, get returns null, and the NullPointerException is
					// rethrown as LDAPLogicException rather than mapped to a code.
					Attribute matchAttrs = sr.getAttributes().get("secAcctValid");
					enumeration = matchAttrs.getAll();
					if (enumeration.hasMoreElements()){
						resultado = (String)enumeration.next();} 
					// Only the first value is checked, and the comparison is case-sensitive, so
					// "TRUE", "false" or no value at all each give -10.
					if ("true".equals(resultado)){
						VObj_input.putString("RESULT", "0");}
					else{
						VObj_input.putString("RESULT", "-10");}
			}
			else{
				VObj_input.putString("RESULT", "-8");}
		}
		
		catch(NamingException ne){
			log(71, "- Error controlado: -8 ="+ne.toString(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT", "-8"); // Error: el usuario buscado no existe
		}
		catch(NoSuchElementException nse){
			LogMan.log(this.getClass().getName(), "Error: "+nse.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}catch(Exception e){
			log(72, "- Error NO controlado: -4 ="+e.toString(), Constants.LOGP_HIGH);
			logThrowable(e);
			throw new LDAPLogicException((e.getMessage() != null ? e.getMessage() :"Error en l\u00f3gica de operaci\u00f3n"));
		}
		
		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		alias = InputObject.getString("alias");
		bank = InputObject.getString("bank");
		if (alias == null || bank == null){
			throw new BadInputParametersException();}
		else if (alias.trim().equals("") || bank.trim().equals("")){
			throw new BadInputParametersException();}
	}
	
	/**
	 * The user's own entry is looked up with an object-scope search. Any exception from that
	 * lookup, not only NameNotFoundException, yields false, which ldapLogic maps to -8.
	 */
	private boolean userExists() throws NamingException,IOException{
		boolean exist = false;
        SearchControls sc2 = new SearchControls();
        sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
        this.resetContext();
        log(0, "- Comprobando existencia de usuario: " + alias, Constants.LOGP_HIGH);
        try{
            NamingEnumeration <SearchResult> e = this.getMyContext().search("cn="+Rdn.escapeValue(alias)+","+bank, "objectclass=*", sc2);
            exist = e.hasMoreElements();           
        }catch(NameNotFoundException nnf){
            exist=false;            
        }catch(Exception ex){
        	// Cualquier otro fallo se trata como usuario inexistente
            exist=false;
        }
        log(0, "- Comprobando existencia de usuario: " + alias + " OK! Resultado: " + exist, Constants.LOGP_HIGH);
        return exist;
    }
	

}
