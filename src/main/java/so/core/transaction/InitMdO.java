package so.core.transaction;

import so.core.ValueObject;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class InitMdO extends SOTransaction {
	/**
	 * * Constructor por defecto de la clase. 
	 * @throws	SecurityForbidenOpException Excepcion de seguridad de Funcano prohibido.
	 * @throws	SecurityUnknownApplicationException Excepcion de Aplicacion desconocida. 
	 * @throws	SecurityInitialitationException Excepcion de inicializacion de seguridad.
	 * @throws	SecurityGenericException Excepcion generica de seguridad. 
	 * @throws	SecurityAppIDNotFoundException Excepcion de identificador de aplicacion de seguridad desconocido.
	 * @throws	MaxOperationsLimit Maximo numero de operaciones.
	 */
	public InitMdO() throws SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		super("op7");
	}

	/**
	 * Metodo que recoge los datos de la entrada y realiza la logica de la operacion para el LDAP.
	 * @param	Parametros de Entrada
	 * @return	Resultado
	 * @throws	LDAPLogicException Excepcion de logica de LDAP.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		return VObj_input;
	}

	/**
	* Metodo para hacer validacion sobre los input de la entrada. En este caso no se controla la circulacion dado que es una operacion 
	* que se debe poder lanzar desde una web publica.
	* 
	* @param	InputObject	Datos de entrada
	* @throws	BadInputParametersException	Parametros de entrada equivocados.
	*/
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {}
}
