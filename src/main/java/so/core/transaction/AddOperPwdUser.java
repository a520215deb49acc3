/*
 * Creates an operations-password child entry, cn=operation1, under a user's directory entry
 * cn=<alias>,<bank>, after checking the proposed password against a set of optional policy checks.
 * validateInput first rejects missing or blank fields and a password equal to the alias. ldapLogic
 * then runs each enabled check, confirms that the user's PolicyData entry exists, and creates the
 * child only when it is absent. The outcome goes back in the "RESULT" key of the input
 * ValueObject: 0 created, -9 already present, -8 directory failure, -20 or -21 for a policy
 * rejection.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class AddOperPwdUser extends SOTransaction{
    public AddOperPwdUser () throws SecurityForbidenOpException, SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException,
            MaxOperationsLimit {
        // Registers this transaction with the base class under operation code "op1". The checked
        // exceptions listed above are the ones that base constructor can raise.
        super("op1");
    }
    protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
        try {

            String alias = VObj_input.getString("alias");
            // Escaping keeps the alias a single RDN value. For example, "a,b" becomes "a\,b", so
            // the comma cannot split the DN built from it below.
            String aliasRdn = Rdn.escapeValue(alias);
            String newPwdOper = VObj_input.getString("newpasswordoper");
            String fullBank = VObj_input.getString("bank");
            StringTokenizer tokenizer = new StringTokenizer(fullBank);
            // nextToken(",") switches the delimiter to comma and returns the first non-empty
            // piece, so "o=bank1,c=mx" gives "o=bank1". A value made only of commas throws
            // NoSuchElementException, which the outer catch turns into LDAPLogicException.
            String bank = tokenizer.nextToken(",");
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            SearchControls sc2 = new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
            resetContext();
            // A check runs only when its flag is on, and a validator returning true means the
            // password failed. The first failing check returns at once, before any directory call.
            // The checks that also receive the alias or concern the institution give -21, and the
            // character-pattern checks give -20.
            if (isValidateUserDifPwd() && validateUserDifPwd(newPwdOper, alias)) {
                VObj_input.putString("RESULT", "-21");
                return VObj_input;
            }
            if (isValidateCaracteresConsecutivos() && validateCaracteresConsecutivos(newPwdOper)) {
                VObj_input.putString("RESULT", "-20");
                return VObj_input;
            }
            if (isValidateCaracteresIgualesConsecutivos() && validateCaracteresIgualesConsecutivos(newPwdOper)) {
                VObj_input.putString("RESULT", "-20");
                return VObj_input;
            }
            if (isValidateCaracteresInstitucion() && validateCaracteresInstitucion(newPwdOper)) {
                VObj_input.putString("RESULT", "-21");
                return VObj_input;
            }
            if (isValidateAlfanumerico() && validateAlfanumerico(newPwdOper)) {
                VObj_input.putString("RESULT", "-20");
                return VObj_input;
            }
            try {
                // An object-scope search used as an existence test for
                // cn=PolicyData,secAuthority=Default,cn=<alias>,<bank>. A missing entry throws
                // NamingException and ends in the outer catch with -8. The enumeration itself is
                // overwritten unread.
                NamingEnumeration enumer = getMyContext().search(
                        new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(),
                        "objectclass=*", sc2);
                try {
                    // Success here means the operation1 entry already exists, giving -9. Any
                    // NamingException from this search, not only a not-found one, is treated as
                    // absence and leads to creation.
                    enumer = getMyContext().search(
                            new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(), "objectclass=*", sc2);
                    LogMan.log(this.getClass().getName(), "Password de operaciones existente.", Constants.LOGP_HIGH, "CommonLog",
                            0);
                    VObj_input.putString("RESULT", "-9");
                } catch (NamingException ne) {
                    // No operations password entry yet: create it
                    Attributes attrs = new BasicAttributes(true); // case-ignore
                    // Specify the attributes
                    Attribute objectclassattr = new BasicAttribute("objectclass");
                    objectclassattr.add("inetOrgPerson");
                    objectclassattr.add("ePerson");
                    objectclassattr.add("organizationalPerson");
                    objectclassattr.add("person");
                    objectclassattr.add("top");
                    Attribute cnattr = new BasicAttribute("cn");
                    cnattr.add("operation1");
                    Attribute snattr = new BasicAttribute("sn");
                    snattr.add("operation1");
                    Attribute userpasswordattr = new BasicAttribute("userpassword");
                    userpasswordattr.add(newPwdOper);
                    Attribute personaltitleattr = new BasicAttribute("personaltitle");
                    // New entries start with personaltitle "0". title holds the text of
                    // convierteFecha for the current time with "Z" appended.
                    personaltitleattr.add("0");
                    Attribute titleattr = new BasicAttribute("title");
                    titleattr.add(new StringBuffer(String.valueOf(convierteFecha(new Date()))).append("Z").toString());
                    // Add attributes
                    attrs.put(objectclassattr);
                    attrs.put(cnattr);
                    attrs.put(snattr);
                    attrs.put(userpasswordattr);
                    attrs.put(personaltitleattr);
                    attrs.put(titleattr);
                    // Create the subcontext
                    getMyContext().createSubcontext(
                            new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
                    // Reached only when createSubcontext succeeded. A NamingException thrown by
                    // createSubcontext inside this catch block escapes to the outer handler and
                    // yields -8.
                    VObj_input.putString("RESULT", "0");
                }

            } catch (NamingException ne) {
                // Covers both a missing PolicyData entry and a failed creation. Both are reported
                // as -8 rather than thrown.
                LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH,
                        "CommonLog", 0);
                VObj_input.putString("RESULT", "-8");
            }
        } catch (Exception e) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH,
                    "CommonLog", 0);
            // Other failures, such as a null bank reaching StringTokenizer, become
            // LDAPLogicException. A fixed text is used when the cause carries no message.
            throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
        }

        return VObj_input;
    }
    /**
     * The null checks come first so that trim() never sees null. Comparison trims and ignores
     * case, so alias "User1" with password " user1 " is rejected with the more specific
     * BadInputParameterOperPwdException.
     */
    protected void validateInput (ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String newpwdoper = InputObject.getString("newpasswordoper");
        String bank = InputObject.getString("bank");
        if (alias == null || newpwdoper == null || bank == null)
            throw new BadInputParametersException();
        if (alias.trim().equals("") || newpwdoper.trim().equals("") || bank.trim().equals(""))
            throw new BadInputParametersException();
        if (alias.trim().equalsIgnoreCase(newpwdoper.trim()))
            throw new BadInputParameterOperPwdException();
    }
}
