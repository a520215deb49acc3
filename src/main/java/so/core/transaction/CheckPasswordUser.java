/*
 * Authenticates a user's main password against the userpassword attribute of the cn=alias entry.
 * The candidate is hashed with salted SHA-1 when the stored value carries an ssha tag, and with
 * plain SHA-1 otherwise. Account state spans two entries: personalTitle on the user entry counts
 * failed attempts, while secAcctValid, secpwdvalid and secPwdLastChanged sit on the
 * secAuthority=Default child. ldapLogic reads these values, resets or raises the counter, can
 * disable the account, and reports the outcome as a RESULT string in the returned ValueObject.
 * split and concatenate separate and rejoin the digest and salt bytes.
 */
package so.core.transaction;

import java.security.MessageDigest;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.xerces.impl.dv.util.Base64;

import so.core.Constants;
import so.core.ValueObject;
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SOBaseException;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;


/**
 * Valida que el usuario y su password sean correctos en el LDAP.
 *
 */
public class CheckPasswordUser
        extends SOTransaction {

    /**
     * Constructor.
     * @exception so.exception.SecurityInitialitationException
     * @exception so.exception.SecurityForbidenOpException
     * @exception so.exception.SecurityGenericException
     * @exception so.exception.SecurityAppIDNotFoundException
     * @exception so.exception.SecurityUnknownApplicationException
     * @exception so.exception.MaxOperationsLimit
     */
    public CheckPasswordUser() throws SecurityForbidenOpException,
            SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException,
            SecurityAppIDNotFoundException, MaxOperationsLimit {
        // This constructor only forwards the operation identifier, so the listed exceptions can
        // come only from the superclass constructor.
        super("op57");
    }

    /**
     *
     * Funcion que codifica una cadena en Base64
     * @param str Cadena que se codifica en Base64
     * @return La cadena codificada, o null si la cadena es null
     */
    private String base64EncodeStr(String str) {
        // getBytes() uses the platform default charset, so how non-ASCII text is encoded depends
        // on the running JVM.
        if (str == null) {
            return null;
        }

        return Base64.encode(str.getBytes());
    }

    /**
     *
     * Funcion que calcula el hash SHA1 de una cadena de texto
     * @param mensaje Cadena que se le calculara el hash
     * @return Apuntador al array de bytes que contiene el hash calculado
     *         del mensaje
     * @throws so.exception.SOBaseException
     *         Si no se puede calcular el hash.
     */
    private byte[] calculaSHA1(String mensaje) throws SOBaseException {
        byte[] result = null;
        try {
            // The algorithm name SHA resolves to SHA-1, giving a 20-byte digest of the UTF-8 text.
            // Any failure, including a null mensaje, is wrapped in SOBaseException with the
            // original message.
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("SHA");
            md.update(mensaje.getBytes("utf-8"));
            result = md.digest();
        } catch (java.lang.Exception e) {
            throw new SOBaseException(e.getMessage());
        }
        return result;
    }

    /**
     * Valida la password del usuario y actualiza sus reintentos.
     *
     * @param VObj_input datos de entrada
     * @return los datos de entrada con el RESULT de la operacion
     * @throws so.exception.LDAPLogicException
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        try {
            String userpassword;
            String alias = VObj_input.getString("alias");
            String aliasRdn = Rdn.escapeValue(alias);
            String password = VObj_input.getString("password");
            String max_Errors = VObj_input.getString("maxerrors");
            String bankCompleto = VObj_input.getString("bank");

            StringTokenizer sT = new StringTokenizer(bankCompleto);
            // Only the first comma-separated component of bank goes into the DNs below, so
            // o=bank1,c=mx becomes o=bank1.
            String bank = sT.nextToken(",");
            byte[] resultado = null;
            int numeroIntentos = 0;
            int numeroIntentosActual = 0;
            int valid_count = 0;
            String personalTitle = null;
            String secAcctValid = null;

            ModificationItem[] modificacion = new ModificationItem[1];

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.OBJECT_SCOPE);

            // With OBJECT_SCOPE the search reads only the user entry itself, and only if it has
            // objectclass ePerson; just these three attributes come back.
            String[] roleattrs = new String[] {"dn", "userpassword",
                                 "personaltitle"};
            sc.setReturningAttributes(roleattrs);

            LogMan.log(getClass().getName(),
                                    "Buscando el usuario: cn=" + alias, 0, "",
                                    0);

            NamingEnumeration enumeration = getMyContext().search("cn=" + aliasRdn +
                                                   "," + bank, "objectclass=ePerson", sc); //Obtenemos el password
            // When no entry matches, next() fails, and the handlers below answer -8, or -3 for a
            // CommunicationException.
            SearchResult sr = (SearchResult) enumeration.next();
            LogMan.log(getClass().getName(),
                                    "Recuperando su password.", 0, "", 0);
            // The stored value is read as bytes; a missing userpassword attribute raises
            // NullPointerException, which the handler below turns into -8.
            resultado = (byte[]) sr.getAttributes().get("userpassword").get(0);
            // For example, a stored value {SHA}abc gives prefijo {SHA}a and userpassword abc. A
            // stored value shorter than six characters makes substring throw, ending in
            // LDAPLogicException.
            String prefijo = new String(resultado).substring(0, 6);
            userpassword = new String(resultado).substring(5);

            String resPassword = null;
            boolean passwordExpired = false;

            // The test looks for ssha anywhere in the six lowercased characters; on a match the
            // stored text is cut again after six characters before decoding.
            if (prefijo.toLowerCase().indexOf("ssha") != -1) {
                // Process password as hash
                userpassword = new String(resultado).substring(6);
                byte[] salt;
                // Decode stored value
                byte[][] hs = split(Base64.decode(userpassword), 20);

                salt = hs[1];
                java.security.MessageDigest sha = null;
                sha = MessageDigest.getInstance("SHA-1");
                sha.reset();
                // The candidate is hashed as its default-charset bytes followed by the stored
                // salt.
                sha.update(password.getBytes());
                sha.update(salt);
                byte[] pwhash = sha.digest();

                // Appending the same salt and Base64-encoding gives text that equals the stored
                // text when the password matches, so the later check compares strings directly.
                resPassword = new String(Base64.encode(concatenate(pwhash, salt))).trim();

            } else {
                // Unsalted values are compared as the Base64 form of the plain SHA-1 of the UTF-8
                // password.
                byte[] hash = calculaSHA1(password);
                resPassword = Base64.encode(hash);
            }

            // An account whose secAcctValid is anything but true, ignoring case, gets -9 without
            // any password check; a missing attribute raises NullPointerException and gives -8.
            secAcctValid = (String) getMyContext().getAttributes("secAuthority=Default,cn=" + aliasRdn + "," +
                                                  bank).get("secAcctValid").get(0);

            if (secAcctValid.equalsIgnoreCase("true")) {
                try {
                    // A missing personalTitle counts as zero failed attempts; a non-numeric value
                    // fails parseInt and ends as LDAPLogicException.
                    personalTitle = (String) getMyContext().getAttributes("cn=" + aliasRdn + "," + bank).get(
                            "personalTitle").get(0);
                } catch (NullPointerException npe) {
                    personalTitle = "0";
                }

                numeroIntentos = (Integer.parseInt(personalTitle));

                //checar password
                if (userpassword.equals(resPassword)) {
                    // secpwdvalid is compared with false case-sensitively; that value answers -15
                    // before any counter or expiry handling.
                    String secPwdValid = (String) getMyContext().getAttributes("secAuthority=Default,cn=" +
                            aliasRdn + "," + bank).get("secpwdvalid").get(0);

                    if (secPwdValid.equals("false")) {
                        log(0, "Password de un solo uso debe invocar a la operación de cambio de password.", Constants.LOGP_HIGH);
                        VObj_input.putString("RESULT", "-15");
                    } else {
                        // valid_count stays 0 throughout, so this branch covers an untouched
                        // counter, which needs no write.
                        if (numeroIntentos == valid_count) {
                            if (XmlConfiguration.isCaducidadPwd()) {
                                boolean continuar = false;
                                long pwdMaxAge = 0;
                                try {
                                    pwdMaxAge = getPwdMaxAgePwd(alias, bankCompleto);
                                } catch (Exception ex1) {
                                    pwdMaxAge = 0;
                                }
                                // Expiry runs only when checking is enabled and the maximum age is
                                // nonzero, and a failure reading that age counts as 0;
                                // secPwdLastChanged then decides between -14 and 0.
                                if (pwdMaxAge != 0) {
                                    continuar = true;
                                }
                                if (continuar) {
                                    Attributes attrs = getMyContext().getAttributes("secAuthority=Default,cn=" +
                                            aliasRdn + "," + bank);
                                    String strPwdLastChg = (String) attrs.get("secPwdLastChanged").get();
                                    if (isPasswordExpired(new Date(), strPwdLastChg,
                                                          pwdMaxAge)) {
                                        VObj_input.putString("RESULT", "-14");
                                        passwordExpired = true;
                                    }
                                }
                            }
                            if (!passwordExpired) {
                                VObj_input.putString("RESULT", "0");
                            }
                        } else {
                            // With maxerrors 3, counts 1 and 2 are reset to 0 before the expiry
                            // check, so the reset stays even when the answer is -14. Counts of 3
                            // or more, and negative counts, give -9 with no write.
                            if ((numeroIntentos > valid_count) &&
                                (numeroIntentos < Integer.parseInt(max_Errors))) {
                                //Reseteando numero de intentos a cero
                                modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                        new BasicAttribute("personalTitle",
                                                           "0"));
                                //Reseado contexto para actualizar.
                                resetContext();
                                getMyContext().modifyAttributes("cn=" + aliasRdn + "," + bank,
                                                 modificacion);
                                if (XmlConfiguration.isCaducidadPwd()) {
                                    boolean continuar = false;
                                    long pwdMaxAge = 0;
                                    try {
                                        pwdMaxAge = getPwdMaxAgePwd(alias,
                                                bankCompleto);
                                    } catch (Exception ex) {
                                        pwdMaxAge = 0;
                                    }
                                    if (pwdMaxAge != 0) {
                                        continuar = true;
                                    }
                                    if (continuar) {
                                        Attributes attrs = getMyContext().getAttributes("secAuthority=Default,cn=" + aliasRdn + "," + bank);
                                        String strPwdLastChg = (String) attrs.get("secPwdLastChanged").get();
                                        if (isPasswordExpired(new Date(), strPwdLastChg,
                                                              pwdMaxAge)) {
                                            VObj_input.putString("RESULT", "-14");
                                            passwordExpired = true;
                                        }
                                    }
                                }
                                if (!passwordExpired) {
                                    VObj_input.putString("RESULT", "0");
                                }
                            } else {
                                VObj_input.putString("RESULT", "-9");
                            }
                        }
                    }
                } else {
                    //Password incorrecta
                    resetContext();
                    // The incremented count is written even past maxerrors. With maxerrors 3,
                    // count 1 becomes 2 and gives -11. Count 2 becomes 3, sets secacctvalid to
                    // false and gives -31 when isInvokedFromGeneric is true, else -9. Count 3
                    // becomes 4 and gives -9.
                    numeroIntentosActual = numeroIntentos + 1;
                    //Modificando reintentos
                    modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                            new BasicAttribute("personalTitle",
                                               Integer.toString(
                            numeroIntentosActual)));
                    getMyContext().modifyAttributes("cn=" + aliasRdn + "," + bank, modificacion);

                    if (numeroIntentosActual == Integer.parseInt(max_Errors)) {
                        //secacctvalid=false
                        modificacion[0] = new ModificationItem(DirContext.
                                REPLACE_ATTRIBUTE,
                                new BasicAttribute("secacctvalid", "false"));
                        getMyContext().modifyAttributes("secAuthority=Default,cn=" + aliasRdn +
                                         "," +
                                         bank, modificacion);
                        if (isInvokedFromGeneric()) {
                            VObj_input.putString("RESULT", "-31");
                        } else {
                            VObj_input.putString("RESULT", "-9");
                        }
                    } else if (numeroIntentosActual > Integer.parseInt(
                            max_Errors)) {
                        VObj_input.putString("RESULT", "-9");
                    } else {
                        VObj_input.putString("RESULT", "-11");
                    }
                }
            } else {
                VObj_input.putString("RESULT", "-9");
            }

        } catch (NamingException ne) {
            log(0,
                    "Error: " + ne.getMessage(),
                    Constants.LOGP_HIGH);
            // Every NamingException first sets -8; a CommunicationException then sets -3 instead.
            VObj_input.putString("RESULT", "-8");
            if (ne instanceof CommunicationException)  {
                VObj_input.putString("RESULT", "-3"); //No se puede conectar con el LDAP.
            }
        } catch (NoSuchElementException nsee) {
            // A search that finds no entry and attributes that are missing both end in these two
            // handlers and answer -8.
            LogMan.log(getClass()
                                    .getName(), "Error: " + nsee.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-8");
        } catch (NullPointerException npe) {
            LogMan.log(getClass()
                                   .getName(), "Error: " + npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-8");
        } catch (Exception e) {
            LogMan.log(getClass()
                                    .getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
            // Any other failure, such as a malformed number or a stored value that is too short,
            // is logged and rethrown as LDAPLogicException.
            throw new LDAPLogicException(e.getMessage()==null?"Error en logica de operacion":e.getMessage());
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
        String alias, pwd, bank, maxerrors;

        alias = InputObject.getString("alias");
        pwd = InputObject.getString("password");
        bank = InputObject.getString("bank");
        maxerrors = InputObject.getString("maxerrors");
        // Null or whitespace-only values are rejected; this method does not check that maxerrors
        // is numeric.
        if (alias != null && pwd != null && bank != null && maxerrors != null) {
            if (alias.trim().equals("") || pwd.trim().equals("") ||
                bank.trim().equals("") || maxerrors.trim().equals("")) {
                throw new BadInputParametersException();
            }
        } else {
            throw new BadInputParametersException();
        }
    }

    /**
     * Formats bytes as uppercase two-digit hex, each followed by a space. Adding 0x100 forces
     * three hex digits and substring(1) drops the leading 1, so {0x0A, 0xFF} gives "0A FF " with a
     * trailing space.
     */
    private String printBArray(byte[] cA) {
        StringBuffer s2 = new StringBuffer();
        for (int t = 0; t < cA.length; t++) {
            s2.append( Integer.toString((cA[t] & 0xFF) + 0x100, 16).substring(1).toUpperCase() + " " );
        }
        return new String(s2);
    }

    /**
     * Returns a new array holding all of l followed by all of r; for example, a 20-byte digest and
     * a 4-byte salt give 24 bytes.
     */
    private static byte[] concatenate(byte[] l, byte[] r) {
        byte[] b = new byte[l.length + r.length];
        System.arraycopy(l, 0, b, 0, l.length);
        System.arraycopy(r, 0, b, l.length, r.length);
        return b;
    }

    /**
     * Splits src after n bytes into {left, right}. A null src, or one of at most n bytes, comes
     * back unchanged as left with an empty right, so the right part is never null.
     */
    private static byte[][] split(byte[] src, int n) {
        byte[] l, r;
        if (src == null || src.length <= n) {
           l = src;
           r = new byte[0];
        } else {
           l = new byte[n];
           r = new byte[src.length - n];
           System.arraycopy(src, 0, l, 0, n);
           System.arraycopy(src, n, r, 0, r.length);
        }

        byte[][] lr = {l, r};
        return lr;
    }
}
