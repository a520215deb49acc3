/*
 * Reports whether a user entry is blocked. validateInput checks that alias and bank are present
 * and not blank, and stores them in fields. ldapLogic then calls userExists to confirm that the
 * entry cn=<alias>,<bank> exists, and reads its AEblockState attribute. The outcome goes back into
 * the input object under RESULT: 0 when the attribute is "false", -10 for any other value, and -8
 * when the entry is absent or a naming or enumeration error occurs. validateInput must run first,
 * because userExists reads the alias and bank fields it sets.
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

public class CheckBlockUserAccesoExpress extends SOTransaction {
	public CheckBlockUserAccesoExpress()
	 throws SecurityForbidenOpException, 
	 			SecurityUnknownApplicationException, 
				SecurityInitialitationException, 
				SecurityGenericException, 
				SecurityAppIDNotFoundException, MaxOperationsLimit
	{
		// Hands the operation code op900 to the SOTransaction constructor, which may throw any of
		// the declared exceptions.
		super("op900");
	}
	/**
	 * Filled by validateInput and read later by userExists and ldapLogic, so these fields carry
	 * state between calls on the same instance.
	 */
	String alias;
	String bank;
	/**
	 * Se realiza la lógica de la operación.  
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) 
	 throws LDAPLogicException 
	{ 
		//INICIO LOGICA DE NEGOCIO
		
		try {					
				String resultado = null;
				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
				SearchControls sc2 = new SearchControls();
				sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
				SearchResult sr = null;
				// The lookup below builds its DN from this input value, while userExists uses the
				// bank field taken from the same key, so both address the same entry.
				String bank_completo = VObj_input.getString("bank");
					boolean valido = userExists();
					if(valido){
						// An object-scope search can only return the entry itself; if it yields
						// nothing, next() throws NoSuchElementException, which the handler below
						// maps to -8.
						NamingEnumeration enumeration = getMyContext().search("cn="+Rdn.escapeValue(alias)+","+bank_completo,"objectclass=*",sc2);
						sr = (SearchResult)enumeration.next();
						Attribute matchAttrs = sr.getAttributes().get("AEblockState");
						enumeration = matchAttrs.getAll();
						if (enumeration.hasMoreElements()){
							// Only the first value is read; any further values of a multi-valued
							// attribute are ignored.
							resultado = (String)enumeration.next();
						}
						// The match is exact and case-sensitive, so "FALSE" or "true" both give
						// -10, the blocked result.
						if(resultado.equals("false"))
						{
							VObj_input.putString("RESULT","0");
						}
						else
						{
							VObj_input.putString("RESULT","-10");
						}
					}
					else{//No existe usuario
						VObj_input.putString("RESULT","-8");
					}
	
	  	
	  } //try
      catch(NamingException ne)
	  {
	 	  // Naming errors get the same -8 as a missing user, so callers cannot tell the two apart.
	 	  log(71,"- Error controlado: -8 ="+ne.toString(),Constants.LOGP_HIGH);
	 	  VObj_input.putString("RESULT","-8");
	  }
      catch (NoSuchElementException nsee)
      {
		LogMan.log( getClass().getName(), "Error: " + nsee.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
		VObj_input.putString("RESULT","-8");
      }
	  catch(Exception e)
	  {
	 	  // Any other exception is logged with its stack trace and rethrown as LDAPLogicException,
	 	  // with a fixed message when it has none.
	 	  log(72,"- Error NO controlado: -4 ="+e.toString(),Constants.LOGP_HIGH);
		  logThrowable(e);
		  throw new LDAPLogicException(e.getMessage()== null?"Error en l\u00f3gica de operaci\u00f3n":e.getMessage());
	  } //catch
	//FIN LOGICA DE NEGOCIO
	 return VObj_input;
  }// ldapLogic 
		
	/**
	 * Se valida las parametros del Input. 
	 */
	protected void validateInput(ValueObject InputObject) 
	 throws BadInputParametersException 
	{//INICIO VALIDACIÓN
		alias = InputObject.getString("alias");
		bank = InputObject.getString("bank");
		if (alias == null || bank == null) {
			throw new BadInputParametersException();
		} else {
			// Whitespace-only values are rejected too; for example, a bank of "  " trims to "" and
			// raises BadInputParametersException.
			if (alias.trim().equals("") || bank.trim().equals("")) {
				throw new BadInputParametersException();
			}
		}
	}//FIN VALIDACIÓN	
	
	/**
	 * Comprobacion de existencia de usuario
	 */
	private boolean userExists() 
	 throws NamingException, IOException
	{
		boolean exist = false;
		SearchControls sc2 = new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
	 	
		resetContext();
		
		log(0,"- Comprobando existencia de usuario: "+alias,Constants.LOGP_HIGH);
		try		
		{			
			// Object scope with the filter objectclass=* matches the named entry when it exists.
			// NameNotFoundException or any other exception leaves exist false, so lookup errors
			// read as "user absent".
			exist = getMyContext().search("cn="+Rdn.escapeValue(alias)+","+bank,"objectclass=*",sc2).hasMoreElements();
		}
		catch (NameNotFoundException e)
		{
			//usuario no encontrado
		}
		catch (Exception e)
		{
		}
		log(0,"- Comprobando existencia de usuario: "+alias+" OK! Resultado: "+exist,Constants.LOGP_HIGH);
		return exist;
	} // userExists()
	
}
