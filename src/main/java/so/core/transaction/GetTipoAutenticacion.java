/*
 * Looks up a user's authentication type in the directory and stores it under RESULT in the same
 * ValueObject that carried the input. ldapLogic builds the user's DN from alias and bank and reads
 * the entry's authenticationtype attribute. It writes "0" when the entry exists but has no such
 * attribute, and "-8" when the entry can't be found or a NamingException occurs. Any other
 * exception is rethrown as LDAPLogicException. validateInput rejects null or blank alias and bank.
 */
package so.core.transaction;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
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

/**
 * Esta transaccion recoge la informacion de si en el nodo correspondiente al
 * usuario en el LDAP existe la informacion de tipo de autenticacion del usuario.
 *
 */
public class GetTipoAutenticacion extends SOTransaction {
	public GetTipoAutenticacion() throws
			SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		// Identifies this transaction to the base class as operation op53.
		super("op53");
	}

	protected so.core.ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		try {
			String alias = VObj_input.getString("alias");
			String bank = VObj_input.getString("bank");
			StringTokenizer sT = new StringTokenizer(bank);
			// Keeps only the text before the first comma, e.g. bank "o=bank,c=es" becomes
			// "o=bank"; a bank made only of commas throws NoSuchElementException here, giving
			// "-8".
			bank = sT.nextToken(",");
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.OBJECT_SCOPE);
			// escapeValue escapes DN special characters such as commas, so the alias stays a
			// single RDN value; OBJECT_SCOPE reads just that entry.
			NamingEnumeration enumeration = this.getMyContext().search("cn=" + Rdn.escapeValue(alias) + "," + bank, "objectclass=*", sc);
			// An empty result makes next() throw NoSuchElementException, which is reported as
			// "-8".
			SearchResult sr = (SearchResult) enumeration.next();
			String resultado = "";
			try {
				resultado = (String) sr.getAttributes().get("authenticationtype").get();
			}
			catch(NullPointerException npe) {
				// A missing attribute makes get() return null, so the NullPointerException means
				// no type stored, reported as "0".
				resultado = "0";
			}
			VObj_input.putString("RESULT", resultado);
		}
		catch(NamingException e) {
			LogMan.log(this.getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// No ha encontrado el CN del usuario
			VObj_input.putString("RESULT", "-8");
		}
		catch(NoSuchElementException nsee) {
			LogMan.log(this.getClass().getName(), "Error: " + nsee.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// No ha encontrado el CN del usuario
			VObj_input.putString("RESULT", "-8");
		}
		catch (NullPointerException npe) {
			LogMan.log(this.getClass().getName(), "Error: " + npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// No ha encontrado el CN del usuario
			VObj_input.putString("RESULT", "-8");
		}
		catch(Exception e) {
			this.logThrowable(e);
			LogMan.log(this.getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// Falls back to a fixed message because some exceptions carry a null message.
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}
		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		if ((alias == null) || (bank == null)) {
			throw new BadInputParametersException();
		}
		else {
			if( ( alias.trim().equals("") ) || ( bank.trim().equals("") ) ) {
				throw new BadInputParametersException();
			}
		}
	}
}
