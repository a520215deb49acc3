/*
 * Finds a certificate entry in the directory and, when an application id is supplied, extracts the
 * user id that the certificate maps to for that application. The entry's DN is built from the
 * escaped certificate DN, the escaped certification-authority DN and the first comma-separated
 * segment of bank. The outcome is written to RESULT and idusuario on the input object, which is
 * then returned. Directory errors give "-12", and any other failure becomes an LDAPLogicException.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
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

public class GetCertificateUser extends SOTransaction {

	public GetCertificateUser() throws SecurityInitialitationException, SecurityForbidenOpException, SecurityAppIDNotFoundException, MaxOperationsLimit, SecurityUnknownApplicationException, SecurityGenericException {
		super("op34"); 
	}
	
	/* (non-Clase-doc)
	 * @see so.core.transaction.SOTransaction#ldapLogic(so.core.ValueObject)
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		try {
			// Escaping keeps commas, plus signs and similar characters in these values inside
			// their own RDN, so they cannot split the DN built below.
			String dnAutoridadCertif=Rdn.escapeValue(VObj_input.getString("dnautoridadcertif"));
			String dnCertifUsuario=Rdn.escapeValue(VObj_input.getString("dncertifusuario"));
			String idAplicacion=VObj_input.getString("idaplicacion");
			String bank=VObj_input.getString("bank");
			StringTokenizer sT= new StringTokenizer(bank);
			// Switching the delimiter to a comma keeps only the first segment, spaces included:
			// "ou=a b,o=c" gives "ou=a b".
			bank=sT.nextToken(",");
			NamingEnumeration enumeration;
			SearchResult sr =  null;
			// Cleared up front so a caller-supplied idusuario is never returned when no mapping is
			// found.
			VObj_input.putString("idusuario",null);
			String idApliIdUsu=null;
			String idUsuario=null;
			boolean encontrado=false;
			SearchControls sc =  new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			// resetContext runs before getMyContext is used for the search.
			resetContext();
			try {
				enumeration = getMyContext().search(new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",").append("bbva-cadn=").append(dnAutoridadCertif).append(",").append(bank).toString(),"objectclass=bbva-cert",sc);
				// Only the first search result is examined.
				sr =	(SearchResult)enumeration.next();
				if (idAplicacion!=null && !idAplicacion.trim().equals("")) {
					// If the entry lacks this attribute, matchAttrs is null, and the
					// NullPointerException that follows reaches the outer catch as an
					// LDAPLogicException.
					Attribute matchAttrs = sr.getAttributes().get("bbva-tuso");
					enumeration =matchAttrs.getAll();
					while (enumeration.hasMoreElements() && !encontrado) {
						idApliIdUsu=(String)enumeration.next();
						// Values have the form "<application>;<user>", and the first one starting
						// with the id followed by ';' wins. For example, "A1" matches "A1;u42" but
						// not "A10;u7".
						if (idApliIdUsu.startsWith(new StringBuffer(String.valueOf(idAplicacion)).append(";").toString())) {
							encontrado=true;
						}
					}
					if (encontrado) {
						// Takes everything after the first ';', so "A1;u42" yields "u42".
						idUsuario=idApliIdUsu.substring(idApliIdUsu.indexOf(";")+1,idApliIdUsu.length());
						VObj_input.putString("idusuario",idUsuario);
						VObj_input.putString("RESULT","0");
					}else {
						VObj_input.putString("RESULT","-11");							
					}											
				}else{
					// Without an application id, finding the entry is enough for "0", and
					// idusuario stays null.
					VObj_input.putString("RESULT","0");
				}
			} catch (NamingException ne) {
				LogMan.log(this.getClass().getName(), "Error: " + ne.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0 );
				VObj_input.putString("RESULT","-12");			
			}								
		}catch(Exception e) {
			LogMan.log(this.getClass().getName(), "Error: " + e.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0 );
			throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());
		}
		return VObj_input;
	}

	/* (non-Clase-doc)
	 * @see so.core.transaction.SOTransaction#validateInput(so.core.ValueObject)
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String dnautoridadcertif=InputObject.getString("dnautoridadcertif");
		String dncertifusuario=InputObject.getString("dncertifusuario");
		String bank=InputObject.getString("bank");
		// idaplicacion is optional; the other three fields must be non-null and non-blank.
		if (dnautoridadcertif==null || dncertifusuario==null || bank==null || dnautoridadcertif.trim().equals("") || 
				dncertifusuario.trim().equals("") || bank.trim().equals(""))	throw new BadInputParametersException();
	}

}
