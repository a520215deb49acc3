/*
 * Removes the displayName attribute from a user entry, named by an alias under a bank base DN, and
 * writes an outcome code into RESULT. validateInput first requires a non-blank alias and bank.
 * ldapLogic builds the entry name, reads displayName to confirm it exists, then removes it. Naming
 * failures give -10, a missing displayName gives -8, and other exceptions are rethrown as
 * LDAPLogicException.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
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

public class DeleteUserAgregador extends SOTransaction {

    public DeleteUserAgregador() throws SecurityForbidenOpException,
            SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException,
            SecurityAppIDNotFoundException, MaxOperationsLimit {
        // Passes this transaction's operation identifier to SOTransaction, whose setup may raise
        // the declared exceptions.
        super("op14");
    }

    protected ValueObject ldapLogic(ValueObject VObj_input)
            throws LDAPLogicException {
        try {
            String resultado = null;
            ModificationItem[] modificacion = new ModificationItem[1];

            // Escaped because alias becomes the cn value inside a DN.
            String alias = Rdn.escapeValue(VObj_input.getString("alias"));
            String bank = VObj_input.getString("bank");
            StringTokenizer sT = new StringTokenizer(bank);
            // Only the text before the first comma is kept as the base, so "ou=x,ou=y" yields
            // "ou=x"; a value made only of commas makes nextToken throw NoSuchElementException,
            // which is rethrown as LDAPLogicException.
            bank = sT.nextToken(",");
            // If the entry lacks displayName, get returns null and the chained get(0) throws
            // NullPointerException, which maps to RESULT -8; a missing entry raises
            // NamingException instead, giving -10.
            resultado = (String) getMyContext().getAttributes(new StringBuffer(
                    "cn=").append(alias).append(",").append(bank).toString()).get(
                    "displayName").get(0);
            // A BasicAttribute with no values under REMOVE_ATTRIBUTE removes every value of
            // displayName, not just one.
            modificacion[0] = new ModificationItem(
                    DirContext.REMOVE_ATTRIBUTE, new BasicAttribute(
                            "displayName"));
            // The context is reset after the read and before the modification.
            resetContext();
            getMyContext().modifyAttributes(new StringBuffer("cn=").append(
                    alias).append(",").append(bank).toString(), modificacion);
            VObj_input.putString("RESULT", "0");
        } catch (NamingException ne) {
            LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(
                    ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        } catch (NullPointerException npe) {
            LogMan.log(getClass().getName(),
                    new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            // -8 here comes from the absent-displayName case in the read above.
            VObj_input.putString("RESULT", "-8");
        } catch (Exception e) {
            LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH,
                    "CommonLog", 0);
            throw new LDAPLogicException(((e.getMessage() == null) ? "Error en logica de operacion"
                    : e.getMessage()));
        }
        return VObj_input;
    }

    protected void validateInput(ValueObject InputObject)
            throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String bank = InputObject.getString("bank");
        // Both values must be present and non-blank; e.g. a bank of only spaces trims to an empty
        // string and is rejected.
        if (alias != null && bank != null) {
            if (alias.trim().equals("") || bank.trim().equals(""))
                throw new BadInputParametersException();
        } else
            throw new BadInputParametersException();
    }

}
