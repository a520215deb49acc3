package so.core.transaction;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;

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

/**  
 * Descripcion:
 * Funcionalidad encargada de comprobar si el alias pasado previamente
 * existe o no en el sistema.
 *
 */



public class SearchUserAccesoExpress extends SOTransaction {

	/**
	* Constructor del objeto.
	*/

	public SearchUserAccesoExpress() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException , MaxOperationsLimit{
		super("op850");
	}

	/**
	* Metodo para realizar la accion a contra la base de datos ldap.
	* @param VObj_input ValueObject con los datos de entrada
	* @exception LDAPLogicException error en la ejecucion de la logica contra el ldap.
	* @return ValueObject con el resultado en la clave "RESULT".
	*
	*/

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		try {
		 	String alias = VObj_input.getString("alias");
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			sc2.setCountLimit(1);
		 	byte ramasOk = 0;
		 
			resetContext();
			// Creo el nombre del banco (organizacion).
			String bank_completo = new StringBuffer("ou=" ).append(getSecMan().getBankApp()).append(",o=igrupobbva").toString();
		
		 	VObj_input.putString("RESULT", "-8");
		 
		 	try {
				NamingEnumeration ne = getMyContext().search (bank_completo, "cn={0}*", new Object[] { alias }, sc2);
				if(ne.hasMoreElements()) {
					ramasOk++;  
					VObj_input.putString("RESULT", "0");    			
				} 			
		 	}catch (NamingException ne) {
		 		String msg = "";
			    
		 		switch (ramasOk) {
	           		case 0 : msg = new StringBuffer("No existe user cn=" ).append(alias).toString();
	               		break;
	        	}
		        log(71,new StringBuffer(msg).append(": " ).append(ne.toString()).toString(),Constants.LOGP_HIGH);
			}
			
		} catch (Exception e){
			log(72,new StringBuffer("- Error no controlado: " ).append(e.toString()).toString(),Constants.LOGP_HIGH);
			this.logThrowable(e);		
		}
		
		return VObj_input;
		
	}

	/**
	* Metodo para validar los parametros de Entrada.
	* @param InputObject ValueObject con los datos de entrada
	* @exception BadInputParametersException Se produce si falta algun parametro
	*/

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");

		if (alias == null) {
			throw new BadInputParametersException();
		} else if (alias.trim().equals("")) {
			throw new BadInputParametersException();
		}
	}

}
