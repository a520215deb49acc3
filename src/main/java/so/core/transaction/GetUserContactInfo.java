package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import so.core.ValueObject;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class GetUserContactInfo extends EXTTransaction {
	/**
	 * * Constructor por defecto de la clase. 
	 * @throws SecurityForbidenOpException Excepcion de seguridad de Funcano prohibido.
	 * @throws SecurityUnknownApplicationException Excepcion de Aplicacion desconocida. 
	 * @throws SecurityInitialitationException Excepcion de inicializacion de seguridad.
	 * @throws SecurityGenericException Excepcion generica de seguridad. 
	 * @throws SecurityAppIDNotFoundException Excepcion de identificador de aplicacion de seguridad desconocido.
	 * @throws MaxOperationsLimit Maximo numero de operaciones.
	 */
	public GetUserContactInfo() throws
			SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		super("op81");
	}

	/**
	 * Metodo que recoge los datos de la entrada y realiza la logica de la operacion para el LDAP.
	 * @param VObj_input Parametros de Entrada
	 * @return Resultado
	 * @throws LDAPLogicException Excepcion de logica de LDAP.
	 */
	protected so.core.ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		String[] usersResult = null;
		String resultado = "";
		String mail = null;
		String companyName = null;
		try {
			String alias = VObj_input.getString("alias");
			String bank = VObj_input.getString("bank");
			StringTokenizer sT = new StringTokenizer(bank);
			bank = sT.nextToken(",");
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.OBJECT_SCOPE);
			try{
				NamingEnumeration enumeration = this.getMyContext().search("cn=" + Rdn.escapeValue(alias) + "," + bank, "objectclass=*", sc);
				SearchResult sr = (SearchResult) enumeration.next();
				mail = (String) sr.getAttributes().get("Mail").get();
				companyName = (String) sr.getAttributes().get("Companyname").get();
				resultado = "0";
			} catch (javax.naming.NamingException e) {
				resultado = "-8"; //No ha encontrado el CN del usuario
			} catch (NullPointerException npe){
				resultado = "-9";
			} catch (Exception e) { 
				resultado = "-10"; // Error general
			}
			usersResult = new String[3];
			usersResult[0] = mail;
			usersResult[1] = companyName;
			usersResult[2] = resultado;
		} catch(Exception e) {
			mail = null;
			companyName = null;
			resultado = "-10";
		}
		VObj_input.putObject("array_respuesta", usersResult);
		return VObj_input;
	}
    	
	/**
	 * Metodo para hacer validacion sobre los input de la entrada. En este caso no se controla la circulacion dado que es una operacion 
	 * que se debe poder lanzar desde una web publica.
	 * @param InputObject Datos de entrada
	 * @throws BadInputParametersException Parametros de entrada equivocados.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");

		if ((alias == null) || (bank == null)) {
			throw new BadInputParametersException();
		} else {
			if (!(bank.trim().equals(""))) {
			} else {
				throw new so.exception.BadInputParametersException();
			}
		}
	}
}
