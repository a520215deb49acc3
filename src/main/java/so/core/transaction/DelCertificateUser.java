/*
 * Detaches one application from a certificate entry and deletes the entry once no application uses
 * it. The entry's DN is built from the escaped certificate DN, the escaped authority DN and the
 * first comma-separated part of bank. ldapLogic removes the usage value that starts with the
 * application id and a semicolon, reads the entry again and destroys it if no usage is left.
 * RESULT gets 0 on success, -11 when no usage matches, and -12 or -8 on directory errors;
 * validateInput requires all four keys to be non-blank.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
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

public class DelCertificateUser extends SOTransaction {
	
	/**
	 * Constructor
	 */
	public DelCertificateUser() throws SecurityInitialitationException, SecurityForbidenOpException,
			SecurityAppIDNotFoundException, MaxOperationsLimit, SecurityUnknownApplicationException,
			SecurityGenericException {
		super("op33");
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

			// Each DN is escaped as a single attribute value so its inner commas do not split the
			// entry name; for example cn=CA,o=X becomes cn=CA\,o=X.
			String dnAutoridadCertif = Rdn.escapeValue(VObj_input.getString("dnautoridadcertif"));
			String dnCertifUsuario = Rdn.escapeValue(VObj_input.getString("dncertifusuario"));
			String idAplicacion = VObj_input.getString("idaplicacion");
			String bank = VObj_input.getString("bank");
			//Caso de bank complejo
			StringTokenizer sT = new StringTokenizer(bank);
			bank = sT.nextToken(",");
			
			String idApliIdUsu = null;
			boolean encontrado = false;
			ModificationItem[] modificacion = new ModificationItem[1];

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			
			resetContext();
			
			try {
				//chequeo
				NamingEnumeration enumeration = getMyContext().search(
						new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",")
						.append("bbva-cadn=").append(dnAutoridadCertif)
						.append(",").append(bank).toString(), "objectclass=bbva-cert", sc);

				// Only the first result is used; a missing base entry raises NameNotFoundException
				// and ends in RESULT -12.
				SearchResult sr = (SearchResult) enumeration.next();
				Attribute matchAttrs = sr.getAttributes().get("bbva-tuso");
				enumeration = matchAttrs.getAll();

				// Each usage value begins with an application id and a semicolon; the semicolon
				// keeps id 12 from matching 123;x while 12;x matches, and the loop stops at the
				// first match.
				while (enumeration.hasMoreElements() && !encontrado) {
					idApliIdUsu = (String) enumeration.next();

					if (idApliIdUsu.startsWith(new StringBuffer(String.valueOf(idAplicacion)).append(";").toString()))
						encontrado = true;
				}

				if (encontrado) {
					// Passing the value makes the removal drop only this application's usage,
					// leaving other applications' values in place.
					modificacion[0] = new ModificationItem(
							DirContext.REMOVE_ATTRIBUTE,
							new BasicAttribute("bbva-tuso", idApliIdUsu));
					getMyContext().modifyAttributes(
							new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",")
							.append("bbva-cadn=").append(dnAutoridadCertif)
							.append(",").append(bank).toString(), modificacion);
					enumeration = getMyContext().search(
							new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",")
							.append("bbva-cadn=").append(dnAutoridadCertif)
							.append(",").append(bank).toString(), "objectclass=bbva-cert", sc);
					sr = (SearchResult) enumeration.next();

					matchAttrs = sr.getAttributes().get("bbva-tuso");
					// Once the last value is removed the attribute is absent, get returns null and
					// getAll fails; that failure triggers destroying the whole certificate entry,
					// and if that deletion fails the usage value is already gone while RESULT
					// becomes -12.
					try {
						enumeration = matchAttrs.getAll();
					} catch (Exception etemp) {
						// Sin usos restantes: se elimina la entrada del certificado
						getMyContext().destroySubcontext(
								new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",")
								.append("bbva-cadn=").append(dnAutoridadCertif)
								.append(",").append(bank).toString());
					}

					VObj_input.putString("RESULT", "0");
				} else {
					VObj_input.putString("RESULT", "-11");

				}
			} catch (NamingException ne) {
				LogMan.log(getClass().getName(), // clase
						new StringBuffer("Error: ").append(ne.getMessage()).toString(), // traza
						3, // nivel
						"CommonLog", // Destino
						0);
				VObj_input.putString("RESULT", "-12");
			}
		} catch (NamingException ne) {
			LogMan.log(getClass().getName(), // clase
					new StringBuffer("Error: ").append(ne.getMessage()).toString(), // traza
					3, // nivel
					"CommonLog", // Destino
					0);
			// Reached by naming errors raised outside the inner try.
			VObj_input.putString("RESULT", "-8");
		} catch (Exception e) {
			log(0,  new StringBuffer("Error:").append(e.getMessage()).toString(), Constants.LOGP_HIGH);
			// Other failures, such as an entry without a usage attribute on the first read, become
			// LDAPLogicException with their message or a fixed text when it is null.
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
	
		String dnautoridadcertif = InputObject.getString("dnautoridadcertif");
		String dncertifusuario = InputObject.getString("dncertifusuario");
		String idaplicacion = InputObject.getString("idaplicacion");
		String bank = InputObject.getString("bank");
		
		// Only null and blank values are ruled out here; a bank of commas alone still passes.
		if(dnautoridadcertif==null || dncertifusuario==null || idaplicacion==null || bank==null) 
		{
		    throw new BadInputParametersException();
		}
		else if(dnautoridadcertif.trim().equals("") || dncertifusuario.trim().equals("") ||
			idaplicacion.trim().equals("") || bank.trim().equals(""))
		{
		    throw new BadInputParametersException();
		}
		
	}
}
