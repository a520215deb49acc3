/*
 * Checks a user's operation password and keeps a failed-attempt counter in the personalTitle
 * attribute of the user's cn=operation1 entry. ldapLogic drives the inherited SOTransaction
 * helpers (validateUser, getMyContext, resetContext, the expiry helpers and isInvokedFromGeneric).
 * It reports the outcome as a RESULT string put into the same ValueObject it returns. A matching
 * password resets the counter, and a wrong one raises it up to maxerrors. When expiry checking is
 * enabled, the title attribute holds the timestamp that the expiry check compares with the current
 * time. validateInput rejects a missing or blank alias, passwordoper, bank or maxerrors.
 */
package so.core.transaction;

import java.util.Date;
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
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class CheckOperPwdUser extends SOTransaction {


    /**
     * Constructor.
     *
     * @exception so.exception.SecurityInitialitationException
     * @exception so.exception.SecurityForbidenOpException
     * @exception so.exception.SecurityGenericException
     * @exception so.exception.SecurityAppIDNotFoundException
     * @exception so.exception.SecurityUnknownApplicationException
     * @exception so.exception.MaxOperationsLimit
     */
    public CheckOperPwdUser() throws SecurityForbidenOpException,
            SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException,
            SecurityAppIDNotFoundException, MaxOperationsLimit {
        // This constructor only forwards the operation identifier, so each exception listed above
        // can come only from the superclass constructor.
        super("op5");
    }


    /**
     * Valida la password de operacion del usuario y actualiza sus reintentos.
     *
     * @param VObj_input datos de entrada
     * @return los datos de entrada con el RESULT de la operacion
     * @throws so.exception.LDAPLogicException
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        try {
            // This DN holds the escaped alias and the full bank value, and only validateUser uses
            // it; every read and write below uses the shorter DN built from the first bank
            // component.
            String dn = "cn=operation1,cn=" + Rdn.escapeValue(VObj_input.getString("alias")) + "," + VObj_input.getString("bank");
            String pwdoper = VObj_input.getString("passwordoper");
            String max_Errors = VObj_input.getString("maxerrors");

            int numeroIntentos = 0;
            String resultado = null;
            ModificationItem[] modificacion = new ModificationItem[1];

            String alias = VObj_input.getString("alias");
            String aliasRdn = Rdn.escapeValue(alias);
            String bankCompleto = VObj_input.getString("bank");
            StringTokenizer sT = new StringTokenizer(bankCompleto);
            // nextToken(",") returns the text up to the first comma, so a bank of o=bank1,c=mx
            // becomes o=bank1; a bank with no comma is used whole.
            String bank = sT.nextToken(",");
            long pwdMaxAge = 0;
            boolean continuar = true;

            // The result of validateUser alone chooses between the matching-password path and the
            // failed-attempt path.
            if (validateUser(dn, pwdoper)) {
                //Obteniendo operationPersonalTitle, contiene el número de
                //reintentos

                resultado = (String) getMyContext().getAttributes("cn=operation1,cn=" + aliasRdn + "," + bank).get(
                        "personalTitle").get(0);

                // A missing personalTitle or a non-numeric value throws here and reaches the
                // generic catch, which turns it into LDAPLogicException.
                numeroIntentos = (Integer.parseInt(resultado));

                // maxerrors is parsed untrimmed. With maxerrors 3, stored counts 0 to 2 go on, and
                // 3 or more give -10 even though the password matched.
                if (numeroIntentos < Integer.parseInt(max_Errors)) {
                    //validar caducidad de password
                    if (XmlConfiguration.isCaducidadCop()) {
                        //Verificando atributo title del operador
                        Attribute lastModifoperpwd = getMyContext().getAttributes("cn=operation1,cn=" + aliasRdn + "," +
                                bank).get("title");

                        // With no title yet, title is set to the convierteFecha text plus Z and no
                        // expiry check runs on this call, so that first check passes this step.
                        if (lastModifoperpwd == null) {
                            //Inicializando el title por primera vez
                            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                    new BasicAttribute("title", convierteFecha(new Date()) + "Z"));
                            // The context is reset before writing, the same order used when the
                            // counter is reset below.
                            resetContext();
                            getMyContext().modifyAttributes("cn=operation1,cn=" + aliasRdn + "," + bank,
                                    modificacion);
                        } else {
                            resultado = (String) lastModifoperpwd.get(0);
                        }

                        if (lastModifoperpwd != null) {
                            try {
                                // Any failure reading the maximum age counts as 0, which skips the
                                // expiry check instead of failing the request.
                                pwdMaxAge = getPwdMaxAgeOperPwd(alias, bankCompleto);
                            } catch (Exception ex) {
                                pwdMaxAge = 0;
                            }
                            // Only a nonzero maximum age compares the stored title time with now;
                            // on expiry RESULT becomes -14 and continuar stays false, so the
                            // counter is left as it was.
                            if (pwdMaxAge != 0) {
                                //solo si tiene definida una caducidad es como se
                                //valida caducidad
                                continuar = !isPasswordExpired(new Date(), resultado, pwdMaxAge);
                                if (!continuar) {
                                    VObj_input.putString("RESULT", "-14");
                                }
                            }
                        }
                    }
                    if (continuar) {
                        // A zero count needs no write; a positive count is written back as 0 so
                        // earlier failures stop counting, and both branches answer 0.
                        if (numeroIntentos > 0) {
                            //Reseteando numero de intentos a cero
                            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                    new BasicAttribute("personalTitle", "0"));
                            //Reseado contexto para actualizar.
                            resetContext();
                            getMyContext().modifyAttributes("cn=operation1,cn=" + aliasRdn + "," + bank,
                                    modificacion);
                            VObj_input.putString("RESULT", "0");
                        } else {
                            VObj_input.putString("RESULT", "0");
                        }
                    }
                } else { //El usuario fue deshabilitado por max errors
                    VObj_input.putString("RESULT", "-10");
                }
            } else { //Password incorrecta
                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

                SearchControls sc2 = new SearchControls();
                // OBJECT_SCOPE with the filter objectclass=* returns at most the operation entry
                // itself, so an empty enumeration means the entry does not exist.
                sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

                resetContext();
                NamingEnumeration enumeration = getMyContext().search(
                        "cn=operation1,cn=" + aliasRdn + "," + bank, "objectclass=*", sc2);

                if (enumeration.hasMoreElements()) {
                    SearchResult result = (SearchResult) enumeration.nextElement();
                    numeroIntentos = (Integer.parseInt((String) result.getAttributes().get(
                            "personalTitle").get()));

                    // With maxerrors 3, a count of 2 is written as 3 and answers -31 when
                    // isInvokedFromGeneric is true, else -10. A count of 3 or more is rewritten as
                    // 3 and gives -10, and a count of 1 becomes 2 and gives -8. The stored value
                    // therefore never exceeds the trimmed maxerrors.
                    if (numeroIntentos >= Integer.parseInt(max_Errors) - 1) {
                        //Modificando reintentos
                        modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute("personalTitle", max_Errors.trim()));

                        //modificando atributo
                        getMyContext().modifyAttributes("cn=operation1,cn=" + aliasRdn + "," + bank, modificacion);
                        if (numeroIntentos == Integer.parseInt(max_Errors) - 1) {
                            if (isInvokedFromGeneric())
                                VObj_input.putString("RESULT", "-31");
                            else
                                VObj_input.putString("RESULT", "-10");
                        } else {
                            VObj_input.putString("RESULT", "-10");
                        }
                    } else {
                        //Modificando reintentos
                        modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute("personalTitle", Integer.toString(
                                        numeroIntentos + 1)));

                        //modificando atributo
                        getMyContext().modifyAttributes("cn=operation1,cn=" + aliasRdn + "," + bank, modificacion);
                        VObj_input.putString("RESULT", "-8");
                    }
                } else {
                    // An absent operation entry gives -11 with no write.
                    VObj_input.putString("RESULT", "-11");
                }
            }
        } catch (NamingException ne) {
            LogMan.log(getClass()
                    .getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
            // Any NamingException from the reads, the search or the writes is logged and reported
            // as -3 instead of being thrown.
            VObj_input.putString("RESULT", "-3"); //No se puede conectar con el LDAP.
        } catch (Exception e) {
            LogMan.log(getClass()
                    .getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
            // Other failures, such as number parsing or a missing attribute, are logged and
            // rethrown as LDAPLogicException, with a fixed message when the cause has none.
            throw new LDAPLogicException(e.getMessage() == null? "Error en logica de operacion": e.getMessage());
        }

        return VObj_input;
    }

    /**
     * Verifica que los parametros de entrada existan y no esten vacios.
     *
     * @param InputObject datos de entrada
     * @throws so.exception.BadInputParametersException
     */
    protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String pwdoper = InputObject.getString("passwordoper");
        String bank = InputObject.getString("bank");
        String maxerrors = InputObject.getString("maxerrors");

        // Only presence and non-blank text are checked, not that maxerrors is numeric, so a bad
        // number fails later inside ldapLogic.
        if (alias != null && pwdoper != null && bank != null && maxerrors != null) {
            if (alias.trim().equals("") || pwdoper.trim().equals("") ||
                    bank.trim().equals("") || maxerrors.trim().equals("")) {
                throw new BadInputParametersException();
            }
        } else {
            throw new BadInputParametersException();
        }
    }
}
