package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class DelOperPwdUser extends SOTransaction {
	
	/**
	 * Constructor
	 */
	public DelOperPwdUser() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, 
								SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		super("op77");
	}
	
	/**
	 * Metodo ldapLogic
     *
     * @return ValueObject
     * @param ValueObject con los datos de entrada necesarios para realizar la operacion.
	 * @exception If an error occurs, this method will throw an exception.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		
		try {
			String alias = Rdn.escapeValue(VObj_input.getString("alias"));
			String bank_completo = VObj_input.getString("bank");
					
			//caso termisnal con bank complejo
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(","); 
			
			

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			SearchControls sc3 = new SearchControls();
			sc3.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			resetContext();
	
			log(0, "Peticion al LDAP: Busqueda...", Constants.LOGP_LOW);

			try {

				// chekeo si existe el usuario y si tiene operationPwd
				NamingEnumeration enumeration = getMyContext().search(
						new StringBuffer("cn=").append(alias).append(",").append(bank).toString(), 
						"objectclass=*", sc2);
			
				log(0, "Peticion al LDAP: Busqueda...completada", Constants.LOGP_LOW);
				//	borro el dn operation1
				enumeration = getMyContext()
						.search(new StringBuffer("cn=operation1,cn=").append(alias).append(",").append(bank).toString(),
								"objectclass=*", sc2);
				getMyContext().destroySubcontext(new StringBuffer("cn=operation1,cn=").append(alias).append(",").append(bank).toString());
				
				//put es sucess
				VObj_input.putString("RESULT", "0");

			} catch (NameNotFoundException nfe) {
				//put result error usuario no existe
				log(0, new StringBuffer("Error: El usuario no tiene clave de operaciones. ")
					.append(nfe.getMessage()).toString(), Constants.LOGP_HIGH);

				VObj_input.putString("RESULT", "-10");
				return VObj_input;
			}
		} catch (Exception e) {
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion"
					: e.getMessage());
		}
		return VObj_input;
	}
	
	/**
	 * Metodo validateInput
     *
     * @param InputObject -> ValueObject con los datos de entrada.
	 * @exception If the input is not corret, this method will throw an BadInputParametersException.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {

		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		if(alias==null || bank==null) 
		{
		    throw new BadInputParametersException();
		}
		else if(alias.trim().equals("") || bank.trim().equals(""))
		{
		    throw new BadInputParametersException();
		}
	}
}
