/*
 * Deletes a card entry from the directory for a given user alias and writes an outcome code into
 * the input ValueObject under RESULT. validateInput first rejects a missing or blank alias or
 * tarjeta. ldapLogic then finds the user, checks that its PolicyData child entry exists, looks the
 * card up under a fixed card base and destroys it. Directory and lookup failures become RESULT
 * codes, while other exceptions are rethrown as LDAPLogicException.
 */
package so.core.transaction;

import java.util.NoSuchElementException;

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

public class DeleteCardFromUser extends SOTransaction {

    public DeleteCardFromUser() throws SecurityForbidenOpException,
            SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException,
            SecurityAppIDNotFoundException, MaxOperationsLimit {
        // Passes this transaction's operation identifier to SOTransaction; the declared security
        // and limit exceptions come from that setup.
        super("op13");
    }

    protected ValueObject ldapLogic(ValueObject VObj_input)
            throws LDAPLogicException {
        try {
            String alias = VObj_input.getString("alias");
            String tarjeta = VObj_input.getString("tarjeta");
            // Base under which card entries are searched, and from which the name of the entry to
            // delete is built.
            String dn = "ou=bbvacash-tarjetas,ou=bbvaespana";
            SearchControls sc = new SearchControls();
            // Subtree scope finds the alias anywhere below the context root, while the object
            // scope in sc2 tests only the single named PolicyData entry.
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            SearchControls sc2 = new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
            resetContext();
            // filter arguments are escaped by the directory provider
            NamingEnumeration enumeration = getMyContext().search("",
                    "cn={0}", new Object[] { alias }, sc);
            // Only the first match is used; when there is none, next() throws
            // NoSuchElementException, which ends as RESULT -10.
            SearchResult sr = (SearchResult) enumeration.next();
            // sr.getName() is relative to the empty search base, so this prefix names the
            // PolicyData entry under the found user; a user without that entry gets RESULT -10.
            enumeration = getMyContext().search(
                    new StringBuffer("cn=PolicyData,secAuthority=Default,").append(
                            sr.getName()).toString(), "objectclass=*", sc2);
            if (enumeration.hasMoreElements()) {
                enumeration = getMyContext().search(dn,
                        "cn={0}", new Object[] { tarjeta }, sc);
                if (enumeration.hasMoreElements()) {

                    // The card value is escaped here because it is spliced into a DN rather than
                    // passed as a filter argument; e.g. tarjeta "a,b" becomes cn=a\,b.
                    getMyContext().destroySubcontext(
                            new StringBuffer("cn=").append(Rdn.escapeValue(tarjeta)).append(
                                    ",").append(dn).toString());
                    VObj_input.putString("RESULT", "0");
                } else {
                    // -8 means the user passed the PolicyData check but no entry with that cn
                    // exists under the card base.
                    VObj_input.putString("RESULT", "-8");
                }

            } else {
                VObj_input.putString("RESULT", "-10");
            }
        } catch (NamingException ne) {
            // Naming, missing-result and null failures all report -10 to the caller instead of
            // raising; any other exception is logged and rethrown, with a fixed message when it
            // has none.
            LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(
                                    ne.getMessage()).toString(), Constants.LOGP_HIGH,
                     "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        } catch (NoSuchElementException nsee) {
            LogMan.log(getClass().getName(),
                    new StringBuffer("Error: ").append(nsee.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        } catch (NullPointerException npe) {
            LogMan.log(getClass().getName(),
                    new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        } catch (Exception e) {
            log(0, new StringBuffer("Error:").append(e.getMessage()).toString(),
                    Constants.LOGP_HIGH);
            throw new LDAPLogicException(((e.getMessage() == null) ? "Error en logica de operacion"
                    : e.getMessage()));
        }
        return VObj_input;
    }

    protected void validateInput(ValueObject InputObject)
            throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String tarjeta = InputObject.getString("tarjeta");
        // Both values must be present and non-blank; e.g. an alias of three spaces trims to an
        // empty string and is rejected.
        if (alias != null && tarjeta != null) {
            if (alias.trim().equals("") || tarjeta.trim().equals(""))
                throw new BadInputParametersException();
        } else
            throw new BadInputParametersException();
    }

}
