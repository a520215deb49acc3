/*
 * Clears a user's formula data by removing employeeNumber and employeeType from the entry named by
 * alias under the first comma-separated part of bank. ldapLogic first runs a subtree search to
 * check that an entry with that cn exists somewhere. It then reads the first employeeType value
 * and removes both attributes only when that value is non-empty. RESULT gets 0 on success, -11
 * when nothing is set, -12 when no user is found, and -13 on directory errors; validateInput
 * requires non-blank alias and bank.
 */
package so.core.transaction;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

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

public class DelFormulaUser extends SOTransaction {
	
	/**
	 * Constructor
	 */
	public DelFormulaUser() throws SecurityForbidenOpException, SecurityUnknownApplicationException,
			SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		super("op65");
	}
	
	/**
	 * Metodo ldapLogic
     *
     * @return ValueObject
     * @param ValueObject con los datos de entrada necesarios para realizar la operacion.
	 * @exception If an error occurs, this method will throw an exception.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		String resultado = null;
		
		ModificationItem[] modificacion = new ModificationItem[2];
		
		
		String alias = VObj_input.getString("alias");
		String bank = VObj_input.getString("bank");
		//Caso de bank complejo
		StringTokenizer sT = new StringTokenizer(bank);
		bank = sT.nextToken(",");
		
		try {
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// El alias se pasa como argumento del filtro para que se escape
			NamingEnumeration enumeration = getMyContext().search("", "cn={0}", new Object[] { alias }, sc);

			// Only whether a first match exists matters; each of the three failures below returns
			// RESULT -12 before the entry is read.
			SearchResult sr = (SearchResult) enumeration.next();
		} catch (NamingException ne) {
			LogMan.log(getClass().getName(), // clase
					new StringBuffer("Error: ").append(ne.getMessage()).toString(), // traza
					3, // nivel
					"CommonLog", // Destino
					0);
			VObj_input.putString("RESULT", "-12");
			return VObj_input;
		} catch (NoSuchElementException nsee) {
			LogMan.log(getClass().getName(), // clase
					new StringBuffer("Error: ").append(nsee.getMessage()).toString(), // traza
					3, // nivel
					"CommonLog", // Destino
					0);
			VObj_input.putString("RESULT", "-12");
			return VObj_input;
		} catch (NullPointerException npe) {
			LogMan.log(getClass().getName(), // clase
					new StringBuffer("Error: ").append(npe.getMessage()).toString(), // traza
					3, // nivel
					"CommonLog", // Destino
					0);
			VObj_input.putString("RESULT", "-12");
			return VObj_input;

		}

		try {

			try {
				// If the entry has no employeeType, get returns null and the chained get(0) raises
				// NullPointerException; RESULT becomes -11 and resultado stays null, so the else
				// branch sets -11 again.
				resultado = (String) getMyContext().getAttributes(
						new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",")
						.append(bank).toString()).get("employeeType").get(0);
			} catch (NullPointerException npe) {
				LogMan.log(getClass().getName(), // clase
						new StringBuffer("Error: ").append(npe.getMessage()).toString(), // traza
						3, // nivel
						"CommonLog", // Destino
						0);
				VObj_input.putString("RESULT", "-11");
			}
			if (resultado != null && !resultado.equals("")) {

				// No values are given, so each attribute is removed whole, and both go in one
				// modify request applied entirely or not at all.
				modificacion[0] = new ModificationItem(
						DirContext.REMOVE_ATTRIBUTE,
						new BasicAttribute("employeeNumber"));
				modificacion[1] = new ModificationItem(
						DirContext.REMOVE_ATTRIBUTE,
						new BasicAttribute("employeeType"));

				resetContext();

				getMyContext().modifyAttributes(
						new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",")
						.append(bank).toString(), modificacion);

				VObj_input.putString("RESULT", "0");
			} else {

				VObj_input.putString("RESULT", "-11");
			}
		} catch (NamingException e) {
			LogMan.log(getClass().getName(), // clase
					new StringBuffer("Error: ").append(e.getMessage()).toString(), // traza
					3, // nivel
					"CommonLog", // Destino
					0);
			// Covers a missing entry at the built DN as well as a refused modify, for example a
			// user found by the root search but under another bank.
			VObj_input.putString("RESULT", "-13");
		} catch (Exception e) {
			LogMan.log(getClass().getName(), // clase
					new StringBuffer("Error: ").append(e.getMessage()).toString(), // traza
					3, // nivel
					"CommonLog", // Destino
					0);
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
		// Blank means empty after trim, so an alias of spaces fails just as null does.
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
