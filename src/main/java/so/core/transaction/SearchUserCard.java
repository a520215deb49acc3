package so.core.transaction;

import javax.naming.NamingException;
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

/**  
 * Descripcion:
 * Funcionalidad encargada de buscar el alias asociado al
 * numero de tarjeta pasado. Si no lo encuentra no se controla
 * y sera el front el que controle la situacion.
 *
 */

public class SearchUserCard extends SOTransaction {

	/**
	* Constructor del objeto.
	*/

	public SearchUserCard() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException , MaxOperationsLimit{
		super("op25");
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
			String tarjeta = VObj_input.getString("tarjeta");
			String resultado = null;
			String dn = "ou=bbvacash-tarjetas,ou=bbvaespana";
			try {
				resultado = (String) getMyContext().getAttributes(new StringBuffer("cn=" ).append(Rdn.escapeValue(tarjeta)).append(",").append(dn ).toString()).get("description" ).get(0);
				resultado = resultado.substring(resultado.indexOf("=")+1);
				resultado = resultado.substring(0,resultado.indexOf(","));
				VObj_input.putString("alias", resultado);
				VObj_input.putString("RESULT", "0");
			} catch (NamingException ne) {
				LogMan.log(this.getClass().getName() ,new StringBuffer("Error:" ).append(ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("alias", null);
				VObj_input.putString("RESULT", "-8");
			}

		return VObj_input;
		} catch (Exception e) {
				LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
				throw new LDAPLogicException((e.getMessage() == null ? "Error en logica de operaci\u00F3n" : e.getMessage()));
		}
	}

	/**
	* Metodo para validar los parametros de Entrada.
	* @param InputObject ValueObject con los datos de entrada
	* @exception BadInputParametersException Se produce si falta algun parametro
	*/

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String tarjeta = InputObject.getString("tarjeta");

		if (tarjeta == null) {
			throw new BadInputParametersException();
		} else if (tarjeta.trim().equals("")) {
			throw new BadInputParametersException();
		}
	}

}
