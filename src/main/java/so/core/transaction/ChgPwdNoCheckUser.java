/*
 * Sets a new login password for a user without checking the current one, and marks the account
 * valid. ldapLogic confirms that the user entry exists and refuses a new password the entry
 * already accepts when the policy is on. It then applies the enabled password rules and performs
 * four writes in sequence: password plus zeroed personalTitle on the user entry; secAcctValid and
 * a change timestamp on the secAuthority=Default entry; secpwdvalid flipped from "false" to "true"
 * there when needed; and the same timestamp on the PolicyData entry. The writes are not undone if
 * a later one fails, so a failure part-way leaves earlier changes in place. Results go into the
 * input's "RESULT" field.
 */
package so.core.transaction;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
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
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

/**
 * Transaction registered with the superclass under the operation code "op11".
 */
public class ChgPwdNoCheckUser extends SOTransaction {

    public ChgPwdNoCheckUser()
            throws SecurityForbidenOpException, SecurityUnknownApplicationException,
                   SecurityInitialitationException, SecurityGenericException,
                   SecurityAppIDNotFoundException, MaxOperationsLimit {
        super("op11");
    }

    /**
     * Sets "RESULT" to 0 on success, -17 when the new password already validates, -20 or -21 when
     * a password rule rejects it, -16 for a password in history, and -8 for any other directory
     * error, including a missing entry or a failed write. Errors that are not directory errors are
     * rethrown as LDAPLogicException.
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        try {
            // DN used only by the policy check through validateUser; it appends the whole bank
            // value, while later DNs use only its first comma-separated part.
            String dn = new StringBuffer().append("cn=").append(Rdn.escapeValue(VObj_input.getString("alias"))).append(",").append(VObj_input.getString("bank")).toString();
            String aliasUsuario = VObj_input.getString("alias");
            // Escaping keeps the alias a single cn value in every DN; the raw alias is kept for
            // the user-difference rule.
            String alias = Rdn.escapeValue(aliasUsuario);
            String newPwd = VObj_input.getString("newpassword");
            String bank_completo = VObj_input.getString("bank");
            // bank is the text before the first comma of the bank value, or all of it when there
            // is no comma.
            StringTokenizer sT = new StringTokenizer(bank_completo);
            String bank = sT.nextToken(",");
            // Both arrays are reused: each new pair of items overwrites the previous pair before
            // the next modifyAttributes call.
            ModificationItem[] modificacion = new ModificationItem[1];
            ModificationItem[] modificacionop = new ModificationItem[2];
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            SearchControls sc2 = new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
            // resetContext runs before the first search and again before the first write.
            resetContext();
            try {
                // Object-scope search on the user entry acts as an existence check; a failure here
                // answers -8 before anything is written.
                NamingEnumeration enumeration = getMyContext().search(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString(), "objectclass=*", sc2);
                // Because of the short-circuit, validateUser runs only when the password policy is
                // active.
                if (isActivatePolicyPwd() && validateUser(dn, newPwd)) {
                    VObj_input.putString("RESULT", "-17");
                } else {
                    if (isValidateClaves()) {
                        // The first rule whose helper returns true decides the code: -21 for the
                        // user-difference and institution rules, -20 for the consecutive,
                        // repeated-character and alphanumeric rules.
                        if (isValidateUserDifPwd() && validateUserDifPwd(newPwd, aliasUsuario)) {
                            //password invalido para login
                            VObj_input.putString("RESULT", "-21");
                        } else if (isValidateCaracteresConsecutivos() && validateCaracteresConsecutivos(newPwd)) {
                            //password invalido para login
                            VObj_input.putString("RESULT", "-20");
                        } else if (isValidateCaracteresIgualesConsecutivos() && validateCaracteresIgualesConsecutivos(newPwd)) {
                            //password invalido para login
                            VObj_input.putString("RESULT", "-20");
                        } else if (isValidateCaracteresInstitucion() && validateCaracteresInstitucion(newPwd)) {
                            //password invalido para login
                            VObj_input.putString("RESULT", "-21");
                        } else if (isValidateAlfanumerico() && validateAlfanumerico(newPwd)) {
                            //password invalido para login
                            VObj_input.putString("RESULT", "-20");
                        } else {
                            //password correcto para login
                            GregorianCalendar calendario = new GregorianCalendar();
                            // Each field is prefixed with "00" and cut to its last digits, so
                            // month index 2 becomes 3, then "003", then "03". Fields come from the
                            // calendar's default time zone and are followed by a literal "Z".
                            String anyo = new StringBuffer().append("00").append(calendario.get(Calendar.YEAR)).toString();
                            anyo = anyo.substring(anyo.length() - 4);
                            String mes = new StringBuffer().append("00").append((calendario.get(Calendar.MONTH)) + 1).toString();
                            mes = mes.substring(mes.length() - 2);
                            String dia = new StringBuffer().append("00").append(calendario.get(Calendar.DAY_OF_MONTH)).toString();
                            dia = dia.substring(dia.length() - 2);
                            String hora = new StringBuffer().append("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
                            hora = hora.substring(hora.length() - 2);
                            String minuto = new StringBuffer().append("00").append(calendario.get(Calendar.MINUTE)).toString();
                            minuto = minuto.substring(minuto.length() - 2);
                            String segundo = new StringBuffer().append("00").append(calendario.get(Calendar.SECOND)).toString();
                            segundo = segundo.substring(segundo.length() - 2);
                            // fecha has the form yyyyMMddHHmmss followed by "Z", and the same
                            // value is written to both secpwdlastchanged attributes below.
                            String fecha = new StringBuffer().append(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
                            // The user entry gets the new password and personalTitle "0" in one
                            // call.
                            modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userpassword", newPwd));
                            modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("personalTitle", "0"));
                            resetContext();
                            getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString(), modificacionop);
                            //cambiamos el secPwdValid ---> Desbloqueamos la cuenta
                            enumeration = getMyContext().search(new StringBuffer().append("secAuthority=Default,").append("cn=").append(
                                    alias).append(",").append(bank).toString(), "objectclass=*", sc2);
                            // The preceding object-scope search on secAuthority=Default answers -8
                            // if that entry is missing, even though the user entry has already
                            // been changed.
                            modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secAcctValid", "true"));
                            modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdlastchanged", fecha));
                            getMyContext().modifyAttributes(new StringBuffer().append("secAuthority=Default,")
                                    .append("cn=").append(alias)
                                    .append(",").append(bank).toString(), modificacionop);
                            // A missing secpwdvalid attribute throws NullPointerException, which
                            // ends as LDAPLogicException after the earlier writes have been made.
                            String secPwdValid = (String) getMyContext().getAttributes(new StringBuffer().append("secAuthority=Default,")
                                    .append("cn=").append(alias)
                                    .append(",").append(bank).toString()).get("secpwdvalid").get(0);
                            // Only the exact lowercase value "false" triggers the replacement; any
                            // other value is left as it is.
                            if (secPwdValid.equals("false")) {
                                log(0, "Cambiando OTP a password.", 0);
                                modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdvalid", "true"));
                                getMyContext().modifyAttributes(new StringBuffer().append("secAuthority=Default,")
                                        .append("cn=").append(alias)
                                        .append(",").append(bank).toString(), modificacion);
                            }
                            //fin del desbloqueo
                            enumeration = getMyContext().search(new StringBuffer().append("cn=PolicyData,secAuthority=Default,").append("cn=").append(alias).append(",").append(bank).toString(), "objectclass=*", sc2);
                            // The PolicyData entry receives the same fecha, so both timestamps
                            // match.
                            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdlastchanged", fecha));
                            getMyContext().modifyAttributes(new StringBuffer().append("cn=PolicyData,secAuthority=Default,")
                                    .append("cn=").append(alias)
                                    .append(",").append(bank).toString(), modificacion);
                            // 0 is set only after all writes, including the PolicyData one, have
                            // returned.
                            VObj_input.putString("RESULT", "0");
                        }
                    } else {
                        //password correcto para login
                        GregorianCalendar calendario = new GregorianCalendar();
                        // Same timestamp build and write sequence as the rule-checked branch, used
                        // when isValidateClaves is false.
                        String anyo = new StringBuffer().append("00").append(calendario.get(Calendar.YEAR)).toString();
                        anyo = anyo.substring(anyo.length() - 4);
                        String mes = new StringBuffer().append("00").append((calendario.get(Calendar.MONTH)) + 1).toString();
                        mes = mes.substring(mes.length() - 2);
                        String dia = new StringBuffer().append("00").append(calendario.get(Calendar.DAY_OF_MONTH)).toString();
                        dia = dia.substring(dia.length() - 2);
                        String hora = new StringBuffer().append("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
                        hora = hora.substring(hora.length() - 2);
                        String minuto = new StringBuffer().append("00").append(calendario.get(Calendar.MINUTE)).toString();
                        minuto = minuto.substring(minuto.length() - 2);
                        String segundo = new StringBuffer().append("00").append(calendario.get(Calendar.SECOND)).toString();
                        segundo = segundo.substring(segundo.length() - 2);
                        String fecha = new StringBuffer().append(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();

                        modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userpassword", newPwd));
                        modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("personalTitle", "0"));
                        resetContext();
                        // The write order matches the other branch: user entry, then
                        // secAuthority=Default, then PolicyData.
                        getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString(), modificacionop);
                        //cambiamos el secPwdValid ---> Desbloqueamos la cuenta
                        enumeration = getMyContext().search(new StringBuffer().append("secAuthority=Default,").append(
                                "cn=").append(alias).append(",").append(bank).toString(), "objectclass=*", sc2);
                        modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secAcctValid", "true"));
                        modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdlastchanged", fecha));
                        getMyContext().modifyAttributes(new StringBuffer().append("secAuthority=Default,")
                                .append("cn=").append(alias)
                                .append(",").append(bank).toString(), modificacionop);
                        // A missing secpwdvalid attribute leads to LDAPLogicException here too.
                        String secPwdValid = (String) getMyContext().getAttributes(new StringBuffer().append("secAuthority=Default,")
                                .append("cn=").append(alias)
                                .append(",").append(bank).toString()).get("secpwdvalid").get(0);
                        if (secPwdValid.equals("false")) {
                            log(0, "Cambiando OTP a password.", 0);
                            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdvalid", "true"));
                            getMyContext().modifyAttributes(new StringBuffer().append("secAuthority=Default,")
                                    .append("cn=").append(alias)
                                    .append(",").append(bank).toString(), modificacion);
                        }
                        //fin del desbloqueo
                        enumeration = getMyContext().search(new StringBuffer().append("cn=PolicyData,secAuthority=Default,").append("cn=").append(alias).append(",").append(bank).toString(), "objectclass=*", sc2);
                        modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdlastchanged", fecha));
                        getMyContext().modifyAttributes(new StringBuffer().append("cn=PolicyData,secAuthority=Default,")
                                .append("cn=").append(alias)
                                .append(",").append(bank).toString(), modificacion);
                        // Success code, reached only after every write in this branch.
                        VObj_input.putString("RESULT", "0");
                    }
                }
            } catch (InvalidAttributeValueException iae) {
                // Must stay ahead of the NamingException catch because it is a subclass; it is
                // logged as a password in history and answers -16.
                LogMan.log(getClass().getName(), new StringBuffer().append("Error:").append(
                        iae.getMessage()).append(". Password en historico.")
                        .toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                //password incorrecto para login
                VObj_input.putString("RESULT", "-16");
            } catch (NamingException ne) {
                // Any other directory error, from the existence search through the last write,
                // answers -8.
                log(0, new StringBuffer().append("Error:").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
                //usuario o password incorrecto
                VObj_input.putString("RESULT", "-8");
            }
        } catch (Exception e) {
            // Errors that are not NamingExceptions are logged and rethrown, using a default
            // message when the exception has none.
            log(
                    0,
                    new StringBuffer().append("Error:").append(e.getMessage()).toString(),
                    Constants.LOGP_HIGH);
            throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion" : e.getMessage());
        }
        return VObj_input;
    }

    /**
     * Requires non-null, non-blank alias, newpassword and bank, and refuses a new password that
     * equals the alias once both are trimmed and compared ignoring case, for example alias "Ana"
     * with " ana ".
     */
    protected void validateInput(ValueObject InputObject) throws
            BadInputParametersException {

        String alias = InputObject.getString("alias");
        String newPwd = InputObject.getString("newpassword");
        String bank = InputObject.getString("bank");
        if (alias == null || newPwd == null || bank == null) {
            throw new BadInputParametersException();
        }
        if (alias.trim().equals("") || newPwd.trim().equals("")
                || bank.trim().equals("")) {
            throw new BadInputParametersException();
        }
        if (alias.trim().equalsIgnoreCase(newPwd.trim())) {
            throw new BadInputParameterPwdException();
        }

    }
}
