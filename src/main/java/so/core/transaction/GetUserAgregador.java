package so.core.transaction;

import java.util.StringTokenizer;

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

public class GetUserAgregador extends SOTransaction {
	/**
	* 
	* Constructor por defecto de la clase.
	* 
	* @throws	SecurityForbidenOpException Excepcion de seguridad de Funcano prohibido.
	* @throws 	SecurityUnknownApplicationException Excepcion de Aplicacion desconocida.
	* @throws	SecurityInitialitationException Excepcion de inicializacion de seguridad.
	* @throws	SecurityGenericException Excepcion generica de seguridad.
	* @throws	SecurityAppIDNotFoundException Excepcion de identificador de aplicacion de seguridad desconocido.
	* @throws	MaxOperationsLimit Maximo numero de operaciones.
	* 
	*/
	public GetUserAgregador() throws
			SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		super("op17");
	}

	/**
	 * Metodo que recoge los datos de la entrada y realiza la logica de la operacion para el LDAP.
	 * 
	 * @param	Parametros de Entrada
	 * @return	Resultado
	 * @throws	LDAPLogicException Excepcion de logica de LDAP.
	 */
	protected so.core.ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {

		try {
			String resultado = null;
			String alias = VObj_input.getString("alias");
			String bank = VObj_input.getString("bank");
			StringTokenizer sT = new StringTokenizer(bank);
			bank = sT.nextToken(",");
			resultado = (String)this.getMyContext().getAttributes("cn=" + Rdn.escapeValue(alias) + "," + bank).get("displayName").get(0);

			VObj_input.putString("passwordagregador",resultado);
			VObj_input.putString("RESULT", "0");
		}
		catch(javax.naming.NamingException ne) {
			LogMan.log(this.getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// No ha encontrado el CN del usuario
			VObj_input.putString("passwordagregador",null);
			VObj_input.putString("RESULT", "-10");
		}
		catch (java.lang.NullPointerException npe) {
			LogMan.log(this.getClass().getName(), "Error: " + npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// No ha encontrado el CN del usuario
			VObj_input.putString("passwordagregador",null);
			VObj_input.putString("RESULT", "-8");
		}
		catch (Exception e) {
			LogMan.log(this.getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}

		return VObj_input;
	}

	/**
	 * Metodo para hacer validacion sobre los input de la entrada. En este caso no se controla la circulacion dado que es una operacion
	 * que se debe poder lanzar desde una web publica.
	 * 
	 * @param	InputObject Datos de entrada
	 * @throws	BadInputParametersException Parametros de entrada equivocados.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");

		if ((alias == null) || (bank == null)) {
			throw new BadInputParametersException();
		}
		else {
			if (alias.trim().equals("") || bank.trim().equals("")) {
				throw new so.exception.BadInputParametersException();
			}
		}
	}
}
