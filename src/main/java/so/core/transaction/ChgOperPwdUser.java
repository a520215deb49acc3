/*
 * Changes a user's operations password, which lives on the "cn=operation1" child of the user's
 * directory entry, and guards it with a failed-attempt counter kept in that child's personalTitle
 * attribute. validateInput checks the request fields, and ldapLogic relies on them being present.
 * ldapLogic then confirms the user's PolicyData entry exists, reads the counter, verifies the old
 * password, applies whichever password rules the superclass has enabled, and writes the new
 * password in a single modification. Expected outcomes are reported as a numeric string in the
 * input's "RESULT" field, and that same object is returned; only errors that are not directory
 * errors surface as LDAPLogicException.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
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

/**
 * Transaction registered with the superclass under the operation code "op10".
 */
public class ChgOperPwdUser extends SOTransaction {

    /**
     * The only statement is the superclass call, so each declared security or limit exception
     * comes from there and prevents construction.
     */
    public ChgOperPwdUser()
            throws SecurityForbidenOpException, SecurityUnknownApplicationException,
                   SecurityInitialitationException, SecurityGenericException,
                   SecurityAppIDNotFoundException, MaxOperationsLimit {
        super("op10");
    }

    /**
     * Sets "RESULT" to 0 on success, -8 for a wrong old password, -10 or -31 when blocked, -18
     * when the new password already validates, -19, -20 or -21 when the new password is rejected,
     * and -11 or -12 for other directory errors. Anything else, such as a non-numeric maxerrors or
     * counter or a missing personalTitle, is logged and rethrown as LDAPLogicException.
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        try {
            // DN used only for the old- and new-password checks; unlike the DNs built below, it
            // appends the whole bank value rather than its first comma-separated part.
            String dn = new StringBuffer().append("cn=")
                    .append("operation1")
                    .append(",").append("cn=")
                    .append(Rdn.escapeValue(VObj_input.getString("alias")))
                    .append(",")
                    .append(VObj_input.getString("bank")).toString();
            String aliasUsuario = VObj_input.getString("alias");
            // Rdn.escapeValue escapes DN special characters, so an alias "a,b" becomes "a\,b" and
            // stays a single cn value; the unescaped alias is kept for the password-similarity
            // rule.
            String alias = Rdn.escapeValue(aliasUsuario);
            String oldPwdOper = VObj_input.getString("oldpasswordoper");
            String newPwdOper = VObj_input.getString("newpasswordoper");
            String bank_completo = VObj_input.getString("bank");
            String max_Errors = VObj_input.getString("maxerrors");
            // nextToken(",") switches the delimiter before scanning, so bank is everything before
            // the first comma: "ou=x,o=y" gives "ou=x", and a value with no comma is used whole.
            StringTokenizer sT = new StringTokenizer(bank_completo);
            String bank = sT.nextToken(",");
            String resultado = null;
            int numeroIntentos = 0;
            // Four slots for the replacements written on success, one slot for a counter
            // increment.
            ModificationItem[] modificacionpwd = new ModificationItem[4];
            ModificationItem[] modificacionnopwd = new ModificationItem[1];
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            // Object scope reads only the named entry, so the search below works as an existence
            // check.
            SearchControls sc2 = new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
            try {
                // Result is discarded; if the PolicyData entry under secAuthority=Default cannot
                // be found or read, the NamingException skips all later steps and the answer is
                // -12.
                getMyContext().search(new StringBuffer()
                        .append("cn=PolicyData,")
                        .append("secAuthority=Default,")
                        .append("cn=")
                        .append(alias).append(",").append(bank).toString(), "objectclass=*", sc2);
                try {
                    // personalTitle on the operation1 entry holds the failed-attempt count as a
                    // decimal string. A missing attribute throws NullPointerException and a
                    // non-numeric one NumberFormatException; both end as LDAPLogicException.
                    resultado = (String) getMyContext().getAttributes(
                            new StringBuffer().append("cn=").append("operation1").append(",")
                                    .append("cn=").append(alias).append(",")
                                    .append(bank).toString()).get("personalTitle").get(0);
                    numeroIntentos = Integer.parseInt(resultado);
                    // With maxerrors "3", counts 0 and 1 allow a password check. Count 2 is raised
                    // to 3 and blocked without any check. A count of 3 or more returns -10
                    // directly.
                    if (numeroIntentos < (Integer.parseInt(max_Errors) - 1)) {
                        // On a wrong old password the counter goes up and -8 is returned; the
                        // counter goes back to zero only when the new password is written.
                        if (validateUser(dn, oldPwdOper)) {
                            // With the policy on, a new password that validateUser also accepts
                            // for the entry is refused with -18; with the policy off, validateUser
                            // is not called for the new password.
                            if (!(isActivatePolicyPwd()) || !(validateUser(dn, newPwdOper))) {
                                // When isValidateClaves is false, the rule checks are skipped and
                                // the else branch performs the same four-attribute write.
                                if (isValidateClaves()) {
                                    // Each validate* helper returns true when the password breaks
                                    // its rule, so a rule passes when it is disabled or its helper
                                    // returns false. The first failing rule decides the code: -21
                                    // for the user-difference and institution rules, -20 for the
                                    // consecutive, repeated-character and alphanumeric rules.
                                    if (!(isValidateUserDifPwd()) || !(validateUserDifPwd(newPwdOper, aliasUsuario))) {
                                        if (!(isValidateCaracteresConsecutivos()) || !(validateCaracteresConsecutivos(newPwdOper))) {
                                            if (!(isValidateCaracteresIgualesConsecutivos()) || !(validateCaracteresIgualesConsecutivos(newPwdOper))) {
                                                if (!(isValidateCaracteresInstitucion()) || !(validateCaracteresInstitucion(newPwdOper))) {
                                                    if (!(isValidateAlfanumerico()) || !(validateAlfanumerico(newPwdOper))) {
                                                        //password correcto para operaciones
                                                        modificacionpwd[0] = new ModificationItem(
                                                                DirContext.REPLACE_ATTRIBUTE,
                                                                new BasicAttribute("userpassword",
                                                                newPwdOper));
                                                        // Success resets the failed-attempt counter to 0 in
                                                        // the same write as the new password.
                                                        modificacionpwd[1] = new ModificationItem(
                                                                DirContext.REPLACE_ATTRIBUTE,
                                                                new BasicAttribute("personalTitle", "0"));
                                                        // title receives the current time as formatted by
                                                        // convierteFecha, followed by a literal "Z".
                                                        modificacionpwd[2] = new ModificationItem(
                                                                DirContext.REPLACE_ATTRIBUTE,
                                                                new BasicAttribute("title",
                                                                new StringBuffer().append(convierteFecha(
                                                                new Date())).append("Z").toString()));
                                                        // roomNumber is set to "true" on each successful
                                                        // change.
                                                        modificacionpwd[3] = new ModificationItem(
                                                                DirContext.REPLACE_ATTRIBUTE,
                                                                new BasicAttribute("roomNumber",
                                                                "true"));
                                                        // resetContext is called before each
                                                        // modifyAttributes in this method, and all four
                                                        // replacements go to the operation1 entry in one
                                                        // call.
                                                        resetContext();
                                                        getMyContext().modifyAttributes(
                                                                new StringBuffer().append(
                                                                "cn=").append("operation1").append(",")
                                                                .append("cn=").append(alias).append(",").append(bank).toString(), modificacionpwd);
                                                        VObj_input.putString("RESULT", "0");
                                                    } else {
                                                        VObj_input.putString("RESULT", "-20");
                                                    }
                                                } else {
                                                    VObj_input.putString("RESULT", "-21");
                                                }
                                            } else {
                                                VObj_input.putString("RESULT", "-20");
                                            }
                                        } else {
                                            VObj_input.putString("RESULT", "-20");
                                        }
                                    } else {
                                        VObj_input.putString("RESULT", "-21");
                                    }
                                } else {
                                    //password correcto para operaciones
                                    modificacionpwd[0] = new ModificationItem(
                                            DirContext.REPLACE_ATTRIBUTE,
                                            new BasicAttribute("userpassword",
                                            newPwdOper));
                                    // Same write as the rule-checked path: new password, counter
                                    // 0, timestamp in title, roomNumber "true".
                                    modificacionpwd[1] = new ModificationItem(
                                            DirContext.REPLACE_ATTRIBUTE,
                                            new BasicAttribute("personalTitle",
                                            "0"));
                                    modificacionpwd[2] = new ModificationItem(
                                            DirContext.REPLACE_ATTRIBUTE,
                                            new BasicAttribute("title",
                                            new StringBuffer().append(convierteFecha(new Date()))
                                                    .append("Z").toString()));
                                    modificacionpwd[3] = new ModificationItem(
                                            DirContext.REPLACE_ATTRIBUTE,
                                            new BasicAttribute("roomNumber",
                                            "true"));
                                    resetContext();
                                    getMyContext().modifyAttributes(
                                            new StringBuffer().append("cn=")
                                            .append("operation1")
                                            .append(",")
                                            .append("cn=")
                                            .append(alias)
                                            .append(",")
                                            .append(bank).toString(),
                                            modificacionpwd);
                                    VObj_input.putString("RESULT", "0");
                                }
                            } else {
                                // Reached only when the policy is active and the new password
                                // already validates against the entry.
                                VObj_input.putString("RESULT", "-18");
                            }
                        } else {
                            //incrementamos en uno el numero de errores.
                            modificacionnopwd[0] = new ModificationItem(
                                    DirContext.REPLACE_ATTRIBUTE,
                                    new BasicAttribute("personalTitle",
                                    Integer.toString(numeroIntentos + 1)));
                            // The counter rises by one; with maxerrors "3", a count of 1 becomes
                            // 2, so the next call takes the blocking branch.
                            resetContext();
                            getMyContext().modifyAttributes(
                                    new StringBuffer().append("cn=").append(
                                    "operation1")
                                    .append(",")
                                    .append("cn=")
                                    .append(alias)
                                    .append(",")
                                    .append(bank).toString(),
                                    modificacionnopwd);
                            //login incorrecto
                            VObj_input.putString("RESULT", "-8");
                        }
                    } else if (numeroIntentos == (Integer.parseInt(max_Errors) - 1)) {
                        //incrementamos en uno el numero de errores.
                        modificacionnopwd[0] = new ModificationItem(
                                DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute("personalTitle",
                                Integer.toString(numeroIntentos + 1)));
                        // The counter is raised even here, so any later call finds it at or above
                        // maxerrors and gets -10 without a password check.
                        resetContext();
                        getMyContext().modifyAttributes(
                                new StringBuffer().append("cn=").append(
                                "operation1")
                                .append(",")
                                .append("cn=")
                                .append(alias)
                                .append(",")
                                .append(bank).toString(),
                                modificacionnopwd);
                        // Callers flagged by isInvokedFromGeneric get -31 instead of -10 for this
                        // same blocking step.
                        if (isInvokedFromGeneric()) {
                            //bloqueamos sesion
                            VObj_input.putString("RESULT", "-31");
                        } else {
                            //password bloqueado
                            VObj_input.putString("RESULT", "-10");
                        }
                    } else {
                        //password bloqueado
                        VObj_input.putString("RESULT", "-10");
                    }
                } catch (InvalidAttributeValueException iae) {
                    // InvalidAttributeValueException is a subclass of NamingException, so this
                    // catch has to stay ahead of the general one; it is logged as a password in
                    // history and answers -19.
                    LogMan.log(getClass().getName(), new StringBuffer().append("Error:").append(
                            iae.getMessage()).append(". Password de operaciones en historico.")
                            .toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                    //password incorrecto para operaciones
                    VObj_input.putString("RESULT", "-19");
                } catch (NamingException ne) {
                    // Any other directory error after the PolicyData lookup, including a failed
                    // counter or password write, answers -11.
                    LogMan.log(
                            getClass().getName(),
                            new StringBuffer().append("Error: ").append(
                            ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                    //usuario o password incorrecto
                    VObj_input.putString("RESULT", "-11");
                }
            } catch (NamingException ne) {
                // Only reached when the PolicyData lookup itself fails, because later directory
                // errors are caught by the inner handlers.
                LogMan.log(
                        getClass().getName(),
                        new StringBuffer().append("Error: ").append(
                        ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                //usuario o password incorrecto
                VObj_input.putString("RESULT", "-12");
            }
        } catch (Exception e) {
            // Errors that are not NamingExceptions are logged and rethrown, with a default message
            // when the exception carries none.
            LogMan.log(getClass().getName(),
                    new StringBuffer().append("Error: ")
                    .append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion" : e.getMessage());
        }
        return VObj_input;
    }

    /**
     * Rejects a null or blank alias, old password, new password, bank or maxerrors; maxerrors is
     * not checked for being numeric here, so a bad value fails later inside ldapLogic.
     */
    protected void validateInput(ValueObject InputObject) throws
            BadInputParametersException {

        String alias = InputObject.getString("alias");
        String oldPwdOper = InputObject.getString("oldpasswordoper");
        String newPwdOper = InputObject.getString("newpasswordoper");
        String bank = InputObject.getString("bank");
        String maxerrors = InputObject.getString("maxerrors");
        if (alias == null || oldPwdOper == null || newPwdOper == null
                || bank == null || maxerrors == null) {
            throw new BadInputParametersException();
        }
        if (alias.trim().equals("") || newPwdOper.trim().equals("")
                || bank.trim().equals("") || oldPwdOper.trim().equals("")
                || maxerrors.trim().equals("")) {
            throw new BadInputParametersException();
        }
        // Both values are trimmed and compared ignoring case, so alias "Ana" with new password "
        // ana " is refused.
        if (alias.trim().equalsIgnoreCase(newPwdOper.trim())) {
            throw new BadInputParameterOperPwdException();
        }
        // Further checks on the new password go to the inherited validateOperPwd, which receives
        // the unescaped alias and the full bank value.
        validateOperPwd(newPwdOper, alias, bank);
    }
}
