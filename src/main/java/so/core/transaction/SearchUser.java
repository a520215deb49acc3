package so.core.transaction;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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
 * Funcionalidad encargada de comprobar si el alias pasado previamente
 * existe o no en el sistema.
 *
 */

public class SearchUser extends SOTransaction {

	/**
	* Constructor del objeto.
	*/

	public SearchUser() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException , MaxOperationsLimit{
		super("op24");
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
			// Iniciar sc para la busqueda en todo el subarbol
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// Iniciar sc2 para la busqueda en modo objeto
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			resetContext();
			NamingEnumeration enumeration = getMyContext().search("", "cn={0}", new Object[] { alias }, sc);
			SearchResult sr = (SearchResult)enumeration.next();
			enumeration = getMyContext().search(new StringBuffer("cn=PolicyData," ).append("secAuthority=Default" ).append( "," ).append( sr.getName() ).toString(), "objectclass=*" ,sc2);

			if (enumeration.hasMoreElements()) {
				VObj_input.putString("RESULT", "0");
			} else {
				VObj_input.putString("RESULT", "-8");
			}
		} catch (NamingException ne ) {
			LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		} catch (NoSuchElementException nsee) {
			LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(nsee.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		} catch (NullPointerException npe) {
			LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(npe.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}
		catch (Exception e) {
				this.logThrowable(e);
				LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
				throw new LDAPLogicException((e.getMessage() == null ? "Error en logica de operacion" : e.getMessage()));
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
