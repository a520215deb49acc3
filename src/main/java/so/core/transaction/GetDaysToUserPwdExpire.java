/*
 * Reports in RESULT the days left before a user's login password expires. It first confirms with a
 * filter search that an entry whose cn equals the alias exists, then gets the maximum age from the
 * inherited getPwdMaxAgePwd. When that age is non-zero, it reads secPwdLastChanged from the
 * secAuthority=Default child of the user entry and passes it with today's date to getDaysToExpire.
 * Unknown users and directory errors yield "-8", a zero maximum age "-30", and other failures an
 * LDAPLogicException.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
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

public class GetDaysToUserPwdExpire extends SOTransaction {

	public GetDaysToUserPwdExpire() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		super("op78"); 
	}

	/* (non-Clase-doc)
	 * @see so.core.transaction.SOTransaction#ldapLogic(so.core.ValueObject)
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		String alias=VObj_input.getString("alias");
		String bankCompleto=VObj_input.getString("bank");
		StringTokenizer sT= new StringTokenizer(bankCompleto);
		// Only the first comma-separated segment of bank is used in the DN; getPwdMaxAgePwd
		// receives the full string.
		String bank=sT.nextToken(",");
		NamingEnumeration enumeration;
		try {
			SearchControls sc =  new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 =  new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			// the alias is passed as a filter argument so that it gets escaped
			enumeration = getMyContext().search("", "cn={0}", new Object[] {alias}, sc);
			// Only whether a match exists is checked; the search results are not read.
			if (!enumeration.hasMoreElements()) {
				LogMan.log(this.getClass().getName(), "Error: Usuario no encontrado" , Constants.LOGP_HIGH, "CommonLog", 0 );
				VObj_input.putString("RESULT","-8");
				return VObj_input;
			}
			long pwdMaxAge = 0;
			try {
				// Any exception here is treated as a maximum age of 0, so it is reported as "-30".
				pwdMaxAge = getPwdMaxAgePwd(alias, bankCompleto);
			} catch (Exception e) {
				pwdMaxAge = 0;
			}
			if (pwdMaxAge != 0) {
				// The DN is secAuthority=Default,cn=<escaped alias>,<first bank segment>; escaping
				// is needed because the alias now goes into a DN rather than a filter argument.
				Attributes attrs=getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString());
				// If secPwdLastChanged is absent, attrs.get returns null, and the
				// NullPointerException surfaces as an LDAPLogicException.
				String strPwdLastChg = (String) attrs.get("secPwdLastChanged").get();
				VObj_input.putString("RESULT",getDaysToExpire(new Date(), strPwdLastChg, pwdMaxAge));
			} else {
				VObj_input.putString("RESULT","-30");
			}
		} catch (NamingException ne) {
			LogMan.log(this.getClass().getName(), "Error: " + ne.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0 );
			VObj_input.putString("RESULT","-8");
		}	catch(Exception e) {
			LogMan.log(this.getClass().getName(), "Error: " + e.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0 );
			throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());
		}
		return VObj_input;
	}
	
	/* (non-Clase-doc)
	 * @see so.core.transaction.SOTransaction#validateInput(so.core.ValueObject)
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias=InputObject.getString("alias");
		String bank=InputObject.getString("bank");
		// Both alias and bank must be non-null and non-blank after trim.
		if (alias==null || bank==null || alias.trim().equals("") || bank.trim().equals(""))	throw new BadInputParametersException();
	}

}
