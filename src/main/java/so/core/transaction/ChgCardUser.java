package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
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

/**
 * Implementación de lógica de negocio para Transacción TX = op35
 * Cambio de Alias de Usuario
 */
public class ChgCardUser extends SOTransaction {
    private String grupoBaja = null;
    private boolean bajaFisica = false;
    /**
     * This Runnable carries out the physical deletion off the caller's thread. It builds its own
     * ChgCardUser on the caller's LDAP id, and with it its own directory context, instead of sharing
     * the caller's, and gives that operation's slot back when the delete ends.
     * Failures are only logged and never reach RESULT.
     */
    private static class ldapThreadRemove implements Runnable {
        private String alias = null;
        private String bank = null;
        private String group = null;
        /**
         * The caller's ValueObject, held by reference rather than copied, so run reads whatever
         * alias, bank and pdgroup it holds when removeUser executes.
         */
        private ValueObject vObj = null;
        /**
         * Directory id taken from the caller's Ldap2Attack and passed to setLdapToAttack, so the
         * thread's own instance works against the same directory as the caller.
         */
        private String ldap = null;

        /**
         * A fresh ChgCardUser is built here, and its constructor reads /mops.cfg again, so the
         * thread does not depend on the caller's instance staying alive. removeUser takes alias,
         * bank and pdgroup from the shared ValueObject, so those keys must already hold the old
         * user's values when the thread starts.
         */
        public void run() {
            ChgCardUser op = null;

            try {
                op = new ChgCardUser();
                op.setLdapToAttack(ldap);
                op.log(0, "Petición al LDAP: Thread Delete...", 0);
                op.removeUser(vObj);
                op.log(0, "Petición al LDAP: Thread Delete...completada", 0);
            } catch (NamingException ne) {
                // Only NamingException is logged. The bare catch below drops every other
                // exception, including IOException from removeUser, and the boolean returned by
                // removeUser is not looked at.
                op.log(0, new StringBuffer("Error en lógica de operación: ").append(ne.getMessage()).toString(), 0);
            } catch (Exception e) {
            } finally {
                // op stays null when the constructor threw, so resetActiveOperations runs only on
                // an instance that was actually built.
                if (op != null) {
                    op.resetActiveOperations();
                }
            }
        }

        /**
         * Only the reference is stored, so writes the caller makes to the ValueObject after
         * starting the thread, such as ldapLogic's final RESULT, are visible to run.
         */
        ldapThreadRemove(ValueObject vObj_input, String ldapId) {
            vObj = vObj_input;
            ldap = ldapId;
        }
    }

    /**
     * @throws SecurityInitialitationException
     * @throws SecurityForbidenOpException
     * @throws SecurityAppIDNotFoundException
     * @throws MaxOperationsLimit
     * @throws SecurityUnknownApplicationException
     * @throws SecurityGenericException
     */
    public ChgCardUser() throws SecurityInitialitationException, SecurityForbidenOpException, SecurityAppIDNotFoundException, MaxOperationsLimit, SecurityUnknownApplicationException, SecurityGenericException {
        // op35 is the transaction code handed to SOTransaction. initialization runs right after
        // it, so every instance, including the one built inside the delete thread, loads
        // BajaFisica and GrupoBaja before ldapLogic can use them.
        super("op35");
        initialization();
    }

    /**
     * Escapa los caracteres especiales de un valor usado dentro de un filtro LDAP.
     */
    private static String escapeFilterValue(String value) {
        // Each of the five characters that have meaning in an LDAP search filter is replaced by a
        // backslash and its two-digit hex code, and every other character is copied unchanged. For
        // example, a*b(c) becomes a\2ab\28c\29. The backslash itself must be escaped, otherwise an
        // input backslash would be read as the start of an escape sequence. A null value passes
        // through as null.
        if (value == null) {
            return null;
        }

        StringBuffer escaped = new StringBuffer();

        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);

            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;
                case '*':
                    escaped.append("\\2a");
                    break;
                case '(':
                    escaped.append("\\28");
                    break;
                case ')':
                    escaped.append("\\29");
                    break;
                case '\0':
                    escaped.append("\\00");
                    break;
                default:
                    escaped.append(c);
            }
        }

        return escaped.toString();
    }

    /**
     * Escapa los caracteres especiales de un valor usado dentro de un DN LDAP.
     */
    private static String escapeDnValue(String value) {
        if (value == null) {
            return null;
        }

        // Rdn.escapeValue escapes the characters that are special inside a DN value, such as
        // comma, plus, quotes, and a leading space or #. For example, an alias a,b becomes a\,b
        // and cannot split the built DN into an extra RDN.
        return Rdn.escapeValue(value);
    }

    /**
     *
     * Método privado que lleva acabo el proceso de dar de  alta al usuario al nuevo grupo.
     *
     * @param VObj_input input de valueObject
     * @return Una instancia de <code>ValueObject</code>
     **/
    private ValueObject addUserGroup(ValueObject VObj_input) throws LDAPLogicException {
        String alias = null;
        String bank = null;
        String pdgroup = null;

        try {
            // pdgroup falls back to the configured removal group when the input lacks it.
            // doBajaVirtual sets it just before calling, so on that path the fallback is not used.
            alias = VObj_input.getString("alias");
            pdgroup = VObj_input.getString("pdgroup");

            if (pdgroup == null) {
                pdgroup = getGrupoBaja();
            }

            // The bank DN is rebuilt from getSecMan here rather than read from the bank key stored
            // by ldapLogic; both are built the same way, as ou= plus the bank application followed
            // by the fixed organisation RDN.
            bank = new StringBuffer("ou=").append(getSecMan().getBankApp()).append(",o=igrupobbva").toString();

            ModificationItem[] modificacion = new ModificationItem[1];
            SearchControls sc = new SearchControls();
            // sc searches the whole bank subtree to find the user wherever it sits, while sc2
            // reads only the single entry named as the base.
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            SearchControls sc2 = new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

            resetContext();
            // Only the first match is taken, and its name relative to the bank base is kept in sr
            // for the member DN built later.
            NamingEnumeration enumeration = getMyContext().search(bank, new StringBuffer("cn=").append(escapeFilterValue(alias)).toString(), sc);
            SearchResult sr = (SearchResult) enumeration.next();

            String[] attrList = { "dn" };
            sc2.setReturningAttributes(attrList);
            // An object-scope read of cn=PolicyData below the user's secAuthority entry serves as
            // a completeness check. If that entry is missing, the search throws NamingException,
            // which the catch below turns into -10, the same code as an empty result.
            enumeration = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=default,cn=").append(escapeDnValue(alias)).append(",").append(bank).toString(), "objectclass=top", sc2);

            if (enumeration.hasMoreElements()) {
                // dnuser joins the relative name from the subtree search with the bank DN. For
                // example, a result named cn=alias1 under base B gives cn=alias1,B, so a user
                // nested deeper keeps its full path.
                String dnuser = new StringBuffer(String.valueOf(sr.getName())).append(",").append(bank).toString();
                SearchControls constraints = new SearchControls();
                constraints.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String[] attrList2 = { "dn" };
                constraints.setReturningAttributes(attrList2);

                // The member filter applies filter escaping on top of DN escaping because the
                // member value is itself a DN. For example, alias a,b becomes a\,b and then a\5c,b
                // inside the filter. A non-empty result means the user is already in the group.
                enumeration = getMyContext().search(new StringBuffer("cn=").append(escapeDnValue(pdgroup)).append(",").append(bank).toString(), new StringBuffer("member=cn=").append(escapeFilterValue(escapeDnValue(alias))).append(",").append(bank).toString(), constraints);

                if (!enumeration.hasMoreElements()) {
                    try {
                        // ADD_ATTRIBUTE appends this one member value and leaves the group's other
                        // members untouched. If the server reports the value as already present,
                        // it raises AttributeInUseException, which is handled below as success.
                        modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", dnuser));
                        resetContext();
                        getMyContext().modifyAttributes(new StringBuffer("cn=").append(escapeDnValue(pdgroup)).append(",").append(bank).toString(), modificacion);
                        VObj_input.putString("RESULT", "0");
                    } catch (AttributeInUseException aiue) {
                        log(0, new StringBuffer("Usuario previamente registrado en grupo: ").append(pdgroup).toString(), Constants.LOGP_HIGH);
                        VObj_input.putString("RESULT", "0");
                    }
                } else {
                    log(0, new StringBuffer("Usuario previamente registrado en grupo: ").append(pdgroup).toString(), Constants.LOGP_HIGH);
                    VObj_input.putString("RESULT", "0");
                }
            } else {
                // -10 here stands for a user without cn=PolicyData. doBajaVirtual replaces any
                // non-zero code with -11 before it reaches ldapLogic.
                log(0, "Usuario incompleto", Constants.LOGP_HIGH);
                VObj_input.putString("RESULT", "-10");
            }
        } catch (NamingException ldapEx) {
            // Directory errors are reported as RESULT -10. Any other exception is wrapped in
            // LDAPLogicException and leaves the method.
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(ldapEx.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-10");
        } catch (Exception e) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            throw new LDAPLogicException((e.getMessage() != null) ? e.getMessage() : "Error en lógica de operación");
        }

        return VObj_input;
    }

    /**
     *
     * Método privado que lleva acabo el proceso de bloquear  al usuario.
     *
     * @param VObj_input datos del usuario a bloquear
     * @return Una instancia de <code>ValueObject</code>
     **/
    private ValueObject blockUser(ValueObject VObj_input) throws LDAPLogicException {
        Attributes attributes = null;

        try {

            ModificationItem[] modificacion = new ModificationItem[1];
            // alias is DN-escaped, but bank is used exactly as ldapLogic stored it, so blockUser
            // relies on the bank key having been set before it is called.
            String alias = escapeDnValue(VObj_input.getString("alias"));
            String bank = VObj_input.getString("bank");
            // Reading the secAuthority entry first makes a missing entry fail with
            // NamingException, which ends in -8 before any change is attempted.
            attributes = getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString());
            // REPLACE_ATTRIBUTE leaves secAcctValid with the single value false, whatever it held
            // before. This is how the old account is blocked without deleting it, and newUser sets
            // it back to true if the same name is later rebuilt.
            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secAcctValid", "false"));
            resetContext();
            getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString(), modificacion);
            VObj_input.putString("RESULT", "0");
        } catch (NamingException ldapEx) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(ldapEx.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            // Any directory error gives -8, which doBajaVirtual passes on unchanged to ldapLogic.
            VObj_input.putString("RESULT", "-8");
        } catch (Exception e) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            throw new LDAPLogicException((e.getMessage() != null) ? e.getMessage() : "Error en lógica de operación");
        }

        return VObj_input;
    }

    /**
     *
     * Método privado que lleva acabo el proceso de dar de  baja al usuario en forma física, es decir
     * lo borra del LDAP en un hilo aparte
     * @param vObj_input valor de valueObject
     *
     **/
    private void doBajaFisica(ValueObject vObj_input) throws LDAPLogicException {
        // The thread is started without waiting for it, so the method returns before any entry is
        // deleted. ldapLogic's result then stays at the 0 that newUser produced.
        Thread t = new Thread(new ldapThreadRemove(vObj_input, Ldap2Attack));
        t.start();
    }

    /**
     *
     * Método privado que lleva acabo el proceso de dar de  baja al usuario en forma virtual,
     * es decir lo agrega al grupo de bajas y lo bloquea
     *
     * @param VObj_input valor de valueObject
     * @return Una instancia de <code>ValueObject</code>
     **/
    private ValueObject doBajaVirtual(ValueObject VObj_input) throws LDAPLogicException {
        ValueObject vObj = null;

        try {
            // This overwrites the caller's pdgroup with the removal group. It runs after newUser
            // has already joined the new alias to the requested group, so the input group only
            // ever applies to the new alias.
            VObj_input.putString("pdgroup", getGrupoBaja());
            log(0, new StringBuffer("- a) Agregando usuario: ").append(VObj_input.getString("alias")).append(" a grupo: ").append(VObj_input.getString("pdgroup")).toString(), Constants.LOGP_LOW);
            // addUserGroup and blockUser write RESULT into the ValueObject they receive and return
            // that same object, so from here on vObj and VObj_input refer to one object.
            vObj = addUserGroup(VObj_input);
            log(0, "- a) Usuario agregado: OK!", Constants.LOGP_LOW);

            // Blocking only follows a successful group join. Any non-zero code from addUserGroup
            // is replaced by -11: for example, an old user lacking cn=PolicyData comes back as -10
            // and leaves as -11. The blockUser code, 0 or -8, is returned as it is.
            if (Integer.valueOf(vObj.getString("RESULT")).intValue() == 0) {
                log(0, new StringBuffer("- b) Bloqueando usuario: ").append(VObj_input.getString("alias")).toString(), Constants.LOGP_LOW);
                vObj = blockUser(VObj_input);
                log(0, "- b) Usuario bloqueado: OK!", Constants.LOGP_LOW);
            } else {
                vObj.putString("RESULT", "-11");
            }
        } catch (Exception e) {
            // Every exception, including LDAPLogicException from the two steps, is wrapped again
            // with only its message kept.
            throw new LDAPLogicException((e.getMessage() != null) ? e.getMessage() : "Error en lógica de operación");
        }

        return vObj;
    }

    /**
     *
     * Método privado que obtiene el password de acceso del usuario desde el LDAP.
     *
     * @param alias el nick del usuario a recuperar el valor
     * @param bank el complemento dn para el banco
     * @return el valor recuperado del LDAP, o null si no se encontró el usuario
     * @throws NamingException en caso de que se encuentre un error haciendo la búsqueda en el LDAP
     **/
    private String getPasswordAcceso(String alias, String bank) throws NameNotFoundException, NamingException {
        Attributes attributes = null;
        String pwdAcceso = null;

        byte[] pwd = new byte[28];

        try {
            resetContext();
            // The user entry itself holds the access password. The JNDI LDAP provider returns
            // userpassword as byte[], and new String decodes it with the platform default charset
            // before newUser writes it back as a String value.
            attributes = getMyContext().getAttributes(new StringBuffer("cn=").append(escapeDnValue(alias)).append(",").append(bank).toString());
            pwd = (byte[]) attributes.get("userpassword").get(0);
            pwdAcceso = new String(pwd);
        } catch (NameNotFoundException nnfe) {
        } catch (IOException ioe) {
        }

        // null means either that no entry exists for the alias or that resetContext threw
        // IOException. In both cases ldapLogic sets -8 and skips creating the new user.
        return pwdAcceso;
    }

    /**
     *
     * Método privado que obtiene el password de operación del usuario desde el LDAP.
     *
     * @param alias el nick del usuario a recuperar el valor
     * @param bank el complemento dn para el banco
     * @return el valor recuperado del LDAP, o null si no se encontró
     * @throws NamingException en caso de que se encuentre un error haciendo la búsqueda en el LDAP
     * @throws IOException si no se puede reiniciar el contexto
     **/
    private String getPasswordOperacion(String alias, String bank) throws NamingException, IOException {
        Attributes attributes = null;
        String pwdOperacion = null;

        byte[] pwd = new byte[28];

        try {
            resetContext();
            // The operation password lives in a child entry cn=operation1 below the user. A user
            // who never set one has no such entry, and NameNotFoundException then leaves the
            // result null.
            attributes = getMyContext().getAttributes(new StringBuffer("cn=operation1,cn=").append(escapeDnValue(alias)).append(",").append(bank).toString());
            pwd = (byte[]) attributes.get("userpassword").get(0);
            pwdOperacion = new String(pwd);
        } catch (NameNotFoundException nnfe) {
        }

        // A null result is not an error. ldapLogic passes it on as passwordoper, and newUser then
        // skips the cn=operation1 entry for the new alias.
        return pwdOperacion;
    }

    /**
     * Inicializa variables locales a partir de archivo de configuración
     */
    private void initialization() {
        Properties serverconfig = new Properties();

        try {
            // The file is looked up at the root of the classpath. If it is absent,
            // getResourceAsStream returns null, load throws, and the catch installs the defaults.
            InputStream fs = ChgCardUser.class.getResourceAsStream("/mops.cfg");
            serverconfig.load(fs);
            fs.close();
            // Boolean.valueOf gives true only for the text true in any letter case, so a missing
            // or misspelled BajaFisica selects virtual removal.
            setBajaFisica(Boolean.valueOf(serverconfig.getProperty("BajaFisica")).booleanValue());
            // A missing GrupoBaja makes trim throw NullPointerException. The catch then resets
            // both settings, so BajaFisica=true with no GrupoBaja still ends as false.
            setGrupoBaja(serverconfig.getProperty("GrupoBaja").trim());
        } catch (Exception ioe) {
            log(0, new StringBuffer("Error al inicializar clase ").append(this.getClass()).toString(), Constants.LOGP_HIGH);
            log(0, "Cargando valores default: BajaFisica= false, GrupoBaja = BBVANET_BAJAS", Constants.LOGP_HIGH);
            setBajaFisica(false);
            setGrupoBaja("BBVANET_BAJAS");
        }
    }

    /**
     *
     * Método que lleva acabo el proceso de comprobación de existencia de usuario en el LDAP anterior,
     * recuperación del password de acceso y de operación y alta en el nuevo LDAP y de dar al usuario de
     * baja en forma virtual (agregarlo a un grupo sin derechos para bloquearlo) o forma física (borrado
     * en el LDAP anterior)
     *
     * @param vObj_input con los datos necesarios para llevar acabo el proceso
     * @return Una instancia de <code>ValueObject</code>
     * @throws LDAPLogicException en caso de que suceda cualquier imprevisto en la lógica de negocio
     **/
    protected ValueObject ldapLogic(ValueObject vObj_input) throws LDAPLogicException {
        try {
            String oldAlias = vObj_input.getString("oldAlias");
            String newAlias = vObj_input.getString("newAlias");
            String country = "MX";
            // bank is the base DN every later step appends to. Storing it under the bank key lets
            // blockUser, newUser and removeUser read the same value that was built here.
            String bank = new StringBuffer("ou=").append(getSecMan().getBankApp()).append(",o=igrupobbva").toString();
            vObj_input.putString("country", country);
            vObj_input.putString("bank", bank);

            ValueObject vObj = null;
            String pwdAcceso = null;
            String pwdOperacion = null;
            int result = 0;
            resetContext();

            // No entry is written until the old alias has been confirmed. If it is not found, the
            // else branch sets -10 and nothing else runs.
            log(0, new StringBuffer("- Revisando existencia de usuarios: nuevo=").append(newAlias).append(", anterior=").append(oldAlias).toString(), Constants.LOGP_HIGH);

            if (userExists(oldAlias, bank)) {
                log(0, "- Existencia validada: OK!", Constants.LOGP_HIGH);
                log(0, "- Obteniendo password de acceso...", Constants.LOGP_HIGH);
                pwdAcceso = getPasswordAcceso(oldAlias, bank);
                log(0, "- Password de acceso... recuperado: OK!", Constants.LOGP_HIGH);
                // result starts as -8 when no access password could be read, and it stays -8
                // because the new user is only created when pwdAcceso is non-null.
                result = (pwdAcceso != null) ? 0 : -8;
                log(0, "- Obteniendo password de operacion...", Constants.LOGP_HIGH);
                // The operation password is read even when the access password was missing. A null
                // value here is only logged, and it is not an error.
                pwdOperacion = getPasswordOperacion(oldAlias, bank);

                if (pwdOperacion == null) {
                    log(0, "- Password de operacion... el usuario no lo ha registrado", Constants.LOGP_HIGH);
                } else {
                    log(0, "- Password de operacion... recuperado OK", Constants.LOGP_HIGH);
                }

                if (pwdAcceso != null) {
                    // alias is switched to the new name only for newUser, which reads alias,
                    // password, passwordoper, bank and pdgroup from this object. At this point
                    // pdgroup still holds the group the caller supplied.
                    vObj_input.putString("alias", newAlias);
                    vObj_input.putString("password", pwdAcceso);
                    vObj_input.putString("passwordoper", pwdOperacion);
                    log(0, "- Alta de nuevo usuario...", Constants.LOGP_HIGH);
                    vObj = newUser(vObj_input);
                    // newUser returns 0, -10 or -11. Any non-zero value skips the removal of the
                    // old alias, so a partly built new user leaves the old one untouched.
                    result = Integer.valueOf(vObj.getString("RESULT")).intValue();
                    if (result == 0) {
                        log(0, "- Alta de nuevo usuario... OK!", Constants.LOGP_MEDIUM);
                        // alias goes back to the old name before removal, because both removal
                        // paths find the entries to retire through the alias key.
                        vObj_input.putString("alias", oldAlias);
                        if (isBajaFisica()) {
                            log(0, new StringBuffer("- Baja Fisica de usuario:").append(oldAlias).append("...").toString(), Constants.LOGP_LOW);
                            // The delete runs in the background and reports nothing back, so
                            // result keeps the 0 from newUser.
                            doBajaFisica(vObj_input);
                            log(0, new StringBuffer("- Baja Fisica de usuario:").append(oldAlias).append("... OK!").toString(), Constants.LOGP_MEDIUM);
                        } else {
                            log(0, new StringBuffer("- Baja Virtual de usuario:").append(oldAlias).append("...").toString(), Constants.LOGP_LOW);
                            // Virtual removal replaces result with 0, -8 or -11 from
                            // doBajaVirtual. On success the old alias is in the removal group with
                            // secAcctValid false.
                            vObj = doBajaVirtual(vObj_input);
                            result = Integer.valueOf(vObj.getString("RESULT")).intValue();
                            log(0, new StringBuffer("- Baja Virtual de usuario:").append(oldAlias).append("... OK!").toString(), Constants.LOGP_MEDIUM);
                        }
                    }
                }
            } else {
                result = -10;
            }

            // RESULT is rewritten from the local result, which overrides whatever value the
            // individual steps left in the object.
            vObj_input.putString("RESULT", Integer.toString(result));

            return vObj_input;
        } catch (Exception e) {
            // Exceptions from any step, including LDAPLogicException, go to logThrowable and are
            // wrapped again with only the message kept.
            logThrowable(e);
            throw new LDAPLogicException((e.getMessage() != null) ? e.getMessage() : "Error en lógica de operación");
        }
    }

    /**
     *
     * Método privado que da de alta al usuario y sus entradas asociadas en el LDAP, reemplazando
     * los datos de las entradas que ya existan.
     *
     * @param VObj_input input de valueObject con todos los parámetros para validación
     * @return Una instancia de <code>ValueObject</code>
     **/
    private ValueObject newUser(ValueObject VObj_input) throws LDAPLogicException {
        Attributes attributes = null;
        try {
            String alias = VObj_input.getString("alias");
            String pwd = VObj_input.getString("password");
            String pwdoper = VObj_input.getString("passwordoper");
            String bank_completo = VObj_input.getString("bank");
            String pdgroup = VObj_input.getString("pdgroup");
            String aliasDn = escapeDnValue(alias);
            String pdgroupDn = escapeDnValue(pdgroup);
            // RESULT starts at 0 and each successful block sets 0 again. Failures only raise
            // userIncompleto, and the final check turns that into -10 unless the group step has
            // set -11.
            VObj_input.putString("RESULT", "0");
            StringTokenizer sT = new StringTokenizer(bank_completo);
            String bank = sT.nextToken(",");

            String secuuid = null;
            boolean bolExisteUsuario = false;
            boolean bolExistePwdOperacion = false;
            boolean bolExisteInfoPD2 = false;
            boolean bolExisteInfoPD3 = false;
            boolean userIncompleto = false;

            ModificationItem[] modificacion = new ModificationItem[1];
            ModificationItem[] modificacionUsr = new ModificationItem[5];
            ModificationItem[] modificacionOper = new ModificationItem[5];
            ModificationItem[] modificacionPolicyData = new ModificationItem[3];
            ModificationItem[] modificacionPolicy = new ModificationItem[3];
            ModificationItem[] modificacionsecuuid = new ModificationItem[3];
            ModificationItem[] modificacionsecAuthority = null;

            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

            SearchControls sc2 = new SearchControls();
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

            // sc3 asks only for cn, since the group searches below only test whether something is
            // there and never read the entries.
            SearchControls sc3 = new SearchControls();
            sc3.setSearchScope(SearchControls.OBJECT_SCOPE);
            String[] strAttrs = { "cn" };
            sc3.setReturningAttributes(strAttrs);

            NamingEnumeration enumeration = null;
            resetContext();
            /****************************************
             * Verificando existencia de usuario
             ***************************************/
            try {
                // An object-scope search on a DN that does not exist throws, so simply reaching
                // the next line marks the user as existing. Any NamingException, not only a
                // missing name, is treated as a missing user.
                enumeration = getMyContext().search(new StringBuffer("cn=").append(aliasDn).append(",").append(bank_completo).toString(), "objectclass=*", sc2);
                bolExisteUsuario = true;
                log(0, "- Comprobando existencia de usuario: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_LOW);
            } catch (NamingException ne) {
                log(0, new StringBuffer("- Comprobando existencia de usuario: False - Se generara el nuevo usuario: ").append(ne.toString()).toString(), Constants.LOGP_HIGH);
            }

            /****************************************
             * INETORGPERSON
             ***************************************/
            attributes = new BasicAttributes(true);
            // cn, sn and uid take the unescaped alias, because DN escaping is only needed where
            // the alias becomes part of an entry name.
            Attribute objectclassattr = new BasicAttribute("objectclass");
            objectclassattr.add("inetOrgPerson");
            objectclassattr.add("ePerson");
            objectclassattr.add("organizationalPerson");
            objectclassattr.add("person");
            objectclassattr.add("top");
            Attribute cnattr = new BasicAttribute("cn");
            cnattr.add(alias);
            Attribute snattr = new BasicAttribute("sn");
            snattr.add(alias);
            Attribute userpasswordattr = new BasicAttribute("userpassword");
            userpasswordattr.add(pwd);
            Attribute uidattr = new BasicAttribute("uid");
            uidattr.add(alias);

            attributes.put(objectclassattr);
            attributes.put(cnattr);
            attributes.put(snattr);
            attributes.put(userpasswordattr);
            attributes.put(uidattr);

            // The same attributes are also kept as REPLACE items, so an existing entry ends up
            // with exactly these values. For example, an older userpassword is overwritten by the
            // one copied from the old alias.
            modificacionUsr[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
            modificacionUsr[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
            modificacionUsr[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
            modificacionUsr[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, userpasswordattr);
            modificacionUsr[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, uidattr);

            try {
                resetContext();

                // An existing entry is modified in place; a missing one is added with
                // createSubcontext. The context that createSubcontext returns is closed at once
                // because only the write is needed.
                if (bolExisteUsuario) {
                    getMyContext().modifyAttributes(new StringBuffer("cn=").append(aliasDn).append(",").append(bank_completo).toString(), modificacionUsr);
                } else {
                    DirContext dir = getMyContext().createSubcontext(new StringBuffer("cn=").append(aliasDn).append(",").append(bank_completo).toString(), attributes);

                    try {
                        dir.close();
                    } catch (Exception e) {
                    }
                }

                VObj_input.putString("RESULT", "0");
            } catch (NamingException e) {
                // A failure here does not stop the method. The remaining entries are still
                // attempted, and the gap is reported at the end as -10.
                log(71, new StringBuffer("- Error al ").append(bolExisteUsuario ? "modificar" : "crear").append(" usuario: ").append(e.toString()).toString(), Constants.LOGP_HIGH);
                userIncompleto = true;
            }

            // fecha is an LDAP generalized-time string, yyyyMMddHHmmss followed by Z, built from
            // the calendar fields in the local time zone. Each field is left-padded by prefixing
            // 00 and keeping the last digits: March gives MONTH 2, plus 1 is 3, then 003, then 03.
            GregorianCalendar calendario = new GregorianCalendar();
            String anyo = new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
            anyo = anyo.substring(anyo.length() - 4);
            String mes = new StringBuffer("00").append(calendario.get(Calendar.MONTH) + 1).toString();
            mes = mes.substring(mes.length() - 2);
            String dia = new StringBuffer("00").append(calendario.get(Calendar.DAY_OF_MONTH)).toString();
            dia = dia.substring(dia.length() - 2);
            String hora = new StringBuffer("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
            hora = hora.substring(hora.length() - 2);
            String minuto = new StringBuffer("00").append(calendario.get(Calendar.MINUTE)).toString();
            minuto = minuto.substring(minuto.length() - 2);
            String segundo = new StringBuffer("00").append(calendario.get(Calendar.SECOND)).toString();
            segundo = segundo.substring(segundo.length() - 2);
            String fecha = new StringBuffer(String.valueOf(anyo)).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();

            /****************************************
             * SECUSER
             ***************************************/
            attributes = new BasicAttributes(true);
            // The secAuthority=Default child holds the security record. secacctvalid is written as
            // true, which undoes a block left by blockUser on an entry of the same name when that
            // entry is replaced.
            objectclassattr = new BasicAttribute("objectclass");
            objectclassattr.add("secUser");
            objectclassattr.add("eUser");
            objectclassattr.add("cimManagedElement");
            objectclassattr.add("top");
            Attribute secauthorityattr = new BasicAttribute("secauthority");
            secauthorityattr.add("Default");
            Attribute seclogintypeattr = new BasicAttribute("seclogintype");
            seclogintypeattr.add("Default:LDAP");
            Attribute principalnameattr = new BasicAttribute("principalname");
            principalnameattr.add(alias);
            Attribute secpwdvalidattr = new BasicAttribute("secpwdvalid");
            secpwdvalidattr.add("true");
            Attribute secacctvalidattr = new BasicAttribute("secacctvalid");
            secacctvalidattr.add("true");

            Attributes attrSecUuid = null;

            try {
                // An existing secuuid is reused so that the secMap entry under cn=Users, which is
                // named by it, stays linked to this user. If the entry cannot be read, secuuid
                // stays null and getUUID supplies a new value.
                attrSecUuid = getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString());
                secuuid = (String) attrSecUuid.get("secuuid").get(0);
            } catch (NamingException ne) {
                log(0, new StringBuffer("- secuuid no encontrado:").append(ne.toString()).toString(), Constants.LOGP_HIGH);
            }

            if (secuuid == null) {
                secuuid = getUUID();
            }

            Attribute secuuidattr = new BasicAttribute("secuuid");
            secuuidattr.add(secuuid);
            Attribute sechaspolicyattr = new BasicAttribute("sechaspolicy");
            sechaspolicyattr.add("false");
            Attribute secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
            secpwdlastchangedattr.add(fecha);

            attributes.put(objectclassattr);
            attributes.put(secauthorityattr);
            attributes.put(seclogintypeattr);
            attributes.put(principalnameattr);
            attributes.put(secpwdvalidattr);
            attributes.put(secacctvalidattr);
            attributes.put(secuuidattr);
            attributes.put(sechaspolicyattr);
            attributes.put(secpwdlastchangedattr);

            //Si el versión del LDAP es el 5.1 se le agrega el atributo secDomainId
            if (getLdapSchema().compareToIgnoreCase("5.1") == 0) {
                Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
                secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
                attributes.put(secDomainIdAttr);
                modificacionsecAuthority = new ModificationItem[10];
                modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
                modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secauthorityattr);
                modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, seclogintypeattr);
                modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, principalnameattr);
                modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr);
                modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secacctvalidattr);
                modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);
                modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr);
                modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);
                modificacionsecAuthority[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secDomainIdAttr);
            } else {
                modificacionsecAuthority = new ModificationItem[9];
                modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
                modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secauthorityattr);
                modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, seclogintypeattr);
                modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, principalnameattr);
                modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr);
                modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secacctvalidattr);
                modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);
                modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr);
                modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);
            }

            // The log line shows the unescaped alias, while the DN actually used below is built
            // from aliasDn.
            resetContext();
            log(0, new StringBuffer("Intentando crear secAuthority=Default,cn=").append(alias).append(",").append(bank_completo).toString(), Constants.LOGP_HIGH);

            // Unlike the user entry, this entry is created first and modified only when creation
            // fails with a NamingException, such as an entry that already exists. If the modify
            // fails too, the user is marked incomplete.
            try {
                DirContext dir = getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), attributes);

                try {
                    dir.close();
                } catch (Exception e) {
                }

                log(0, "Creacion OK ", Constants.LOGP_HIGH);
            } catch (NamingException nameEx) {
                log(71, new StringBuffer("- Error controlado: ").append(nameEx.toString()).toString(), Constants.LOGP_HIGH);
                log(0, new StringBuffer("- Intentando modificar secAuthority=Default,cn=").append(alias).append(",").append(bank_completo).toString(), Constants.LOGP_HIGH);

                try {
                    resetContext();
                    getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), modificacionsecAuthority);
                    VObj_input.putString("RESULT", "0");
                    log(0, "- Modificacion OK ", Constants.LOGP_HIGH);
                } catch (NamingException e) {
                    log(71, new StringBuffer("- Error al modificar: ").append(e.toString()).toString(), Constants.LOGP_HIGH);
                    userIncompleto = true;
                }
            }

            /****************************************
             * SECPOLICYDATA
             ***************************************/
            attributes = new BasicAttributes(true);
            // cn=PolicyData sits below secAuthority=Default, so its creation fails whenever the
            // step above left no parent entry, and that failure also sets userIncompleto.
            objectclassattr = new BasicAttribute("objectclass");
            objectclassattr.add("secPolicyData");
            objectclassattr.add("top");
            cnattr = new BasicAttribute("cn");
            cnattr.add("PolicyData");
            secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
            // It receives the same fecha as secpwdlastchanged on the secAuthority entry, so both
            // entries carry one timestamp.
            secpwdlastchangedattr.add(fecha);

            attributes.put(objectclassattr);
            attributes.put(cnattr);
            attributes.put(secpwdlastchangedattr);

            modificacionPolicyData[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
            modificacionPolicyData[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
            modificacionPolicyData[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);

            try {
                // As with the user entry, the search only proves that PolicyData exists. An
                // existing PolicyData is replaced with the three items, and a missing one is
                // created.
                enumeration = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), "objectclass=*", sc2);
                bolExisteInfoPD2 = true;
                log(0, "- Comprobando existencia de PolicyData: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_HIGH);
            } catch (NamingException ne) {
                log(0, "- Comprobando existencia de PolicyData: False - Se generara el nuevo PolicyData.", Constants.LOGP_HIGH);
            }

            try {
                resetContext();

                if (bolExisteInfoPD2) {
                    getMyContext().modifyAttributes(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), modificacionPolicyData);
                } else {
                    DirContext dir = getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), attributes);

                    try {
                        dir.close();
                    } catch (Exception e) {
                    }
                }

                VObj_input.putString("RESULT", "0");
            } catch (NamingException ne) {
                log(71, new StringBuffer("- Error al ").append(bolExisteInfoPD2 ? "modificar" : "crear").append(" cn=PolicyData,secAuthority=Default: ").append(ne.toString()).toString(), Constants.LOGP_HIGH);
                userIncompleto = true;
            }

            /****************************************
             * Caducidad de password policy
             ***************************************/
            int passwordmaxage = graspCaducidadPwd(pdgroup);

            if (passwordmaxage != 0) {
                /****************************************
                 * Enterprise Password Policy
                 ***************************************/
                attributes = new BasicAttributes(true);
                objectclassattr = new BasicAttribute("objectclass");
                objectclassattr.add("secPolicy");
                objectclassattr.add("ePasswordPolicy");
                objectclassattr.add("top");
                cnattr = new BasicAttribute("cn");
                cnattr.add("Policy");

                Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
                // The maximum age is written as decimal text: for example, 90 is stored as the
                // string 90.
                passwordmaxageattr.add(Integer.toString(passwordmaxage));

                attributes.put(objectclassattr);
                attributes.put(cnattr);
                attributes.put(passwordmaxageattr);

                modificacionPolicy[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
                modificacionPolicy[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);

                modificacionPolicy[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordmaxageattr);

                try {
                    // The existence test and the create-or-replace choice follow the PolicyData
                    // pattern, using modificacionPolicy for an entry that already exists.
                    enumeration = getMyContext().search(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), "objectclass=*", sc2);
                    bolExisteInfoPD3 = true;
                    log(0, "- Comprobando existencia de Policy: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_MEDIUM);
                } catch (NamingException ne) {
                    log(0, "- Comprobando existencia de Policy: False - Se generara el nuevo Policy.", Constants.LOGP_HIGH);
                }

                try {
                    resetContext();

                    if (bolExisteInfoPD3) {
                        getMyContext().modifyAttributes(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), modificacionPolicy);
                    } else {
                        DirContext dir = getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasDn).append(",").append(bank_completo).toString(), attributes);

                        try {
                            dir.close();
                        } catch (Exception e) {
                        }
                    }

                    VObj_input.putString("RESULT", "0");
                } catch (NamingException ne) {
                    log(71, new StringBuffer("- Error al ").append(bolExisteInfoPD3 ? "modificar" : "crear").append(" cn=Policy,secAuthority=Default: ").append(ne.toString()).toString(), Constants.LOGP_HIGH);
                    userIncompleto = true;
                }
            }

            /****************************************
             * INETORGPERSON
             ***************************************/
            if (pwdoper != null) {
                // cn=operation1 is written only when the old alias had an operation password.
                // personaltitle is set to 0 both when the entry is created and when it is
                // replaced.
                attributes = new BasicAttributes(true);
                objectclassattr = new BasicAttribute("objectclass");
                objectclassattr.add("inetOrgPerson");
                objectclassattr.add("ePerson");
                objectclassattr.add("organizationalPerson");
                objectclassattr.add("person");
                objectclassattr.add("top");
                cnattr = new BasicAttribute("cn");
                cnattr.add("operation1");
                snattr = new BasicAttribute("sn");
                snattr.add("operation1");
                userpasswordattr = new BasicAttribute("userpassword");
                userpasswordattr.add(pwdoper);

                Attribute personaltitleattr = new BasicAttribute("personaltitle");
                personaltitleattr.add("0");

                attributes.put(objectclassattr);
                attributes.put(cnattr);
                attributes.put(snattr);
                attributes.put(userpasswordattr);
                attributes.put(personaltitleattr);

                modificacionOper[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
                modificacionOper[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
                modificacionOper[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
                modificacionOper[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, userpasswordattr);
                modificacionOper[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, personaltitleattr);

                try {
                    // A failure of this child entry also raises userIncompleto, so a new alias
                    // without its operation password is reported as -10.
                    enumeration = getMyContext().search(new StringBuffer("cn=operation1,cn=").append(aliasDn).append(",").append(bank_completo).toString(), "objectclass=*", sc2);
                    bolExistePwdOperacion = true;
                    log(0, "- Comprobando existencia de Password Op: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_HIGH);
                } catch (NamingException ne) {
                    log(0, "- Comprobando existencia de Password Op: False - Se generara el nuevo Password.", Constants.LOGP_HIGH);
                }

                try {
                    resetContext();

                    if (bolExistePwdOperacion) {
                        getMyContext().modifyAttributes(new StringBuffer("cn=operation1,cn=").append(aliasDn).append(",").append(bank_completo).toString(), modificacionOper);
                    } else {
                        DirContext dir = getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasDn).append(",").append(bank_completo).toString(), attributes);

                        try {
                            dir.close();
                        } catch (Exception e) {
                        }
                    }

                    VObj_input.putString("RESULT", "0");
                } catch (NamingException ne) {
                    log(71, new StringBuffer("- Error al ").append(bolExistePwdOperacion ? "modificar" : "crear").append(" cn=operation1 : ").append(ne.toString()).toString(), Constants.LOGP_HIGH);
                    userIncompleto = true;
                }
            }

            attributes = new BasicAttributes(true);
            // The secMap entry links secuuid to the user's DN through secdn. It is stored under
            // cn=Users in the getContextSecAuth context, not below the bank, and removeUser finds
            // it again with a secdn filter.
            objectclassattr = new BasicAttribute("objectclass");
            objectclassattr.add("secMap");
            objectclassattr.add("top");

            Attribute secdnattr = new BasicAttribute("secdn");
            secdnattr.add(new StringBuffer("cn=").append(aliasDn).append(",").append(bank_completo).toString());
            secuuidattr = new BasicAttribute("secuuid");
            secuuidattr.add(secuuid);

            attributes.put(objectclassattr);
            attributes.put(secdnattr);
            attributes.put(secuuidattr);

            modificacionsecuuid[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
            modificacionsecuuid[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secdnattr);
            modificacionsecuuid[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);

            resetContext();
            log(0, new StringBuffer("Intentando crear secAuthority=default, cn=Users, secuuid=").append(secuuid).toString(), Constants.LOGP_HIGH);

            try {
                // Creation comes first, and the entry is replaced only when creation fails, as
                // with secAuthority. Because the RDN is the reused or new secuuid, re-running for
                // the same user lands on the same entry.
                DirContext dir = getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attributes);

                try {
                    dir.close();
                } catch (Exception e) {
                }

                log(0, "Creacion OK ", Constants.LOGP_MEDIUM);
            } catch (NamingException nameEx) {
                log(71, new StringBuffer("Error controlado: ").append(nameEx.toString()).toString(), Constants.LOGP_MEDIUM);
                log(0, new StringBuffer("- Intentando modificar secAuthority=default, cn=Users, secuuid=").append(secuuid).toString(), Constants.LOGP_MEDIUM);

                try {
                    resetContext();
                    getContextSecAuth().modifyAttributes(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), modificacionsecuuid);
                    VObj_input.putString("RESULT", "0");
                    log(0, "Modificacion OK ", Constants.LOGP_MEDIUM);
                } catch (NamingException ne) {
                    log(71, new StringBuffer("- Error al modificar secAuthority=default,cn=Users,secuuid : ").append(ne.toString()).toString(), Constants.LOGP_HIGH);
                    userIncompleto = true;
                }
            }

            try {
                log(0, new StringBuffer("search(cn=").append(pdgroup).append(", cn=").append(bank_completo).append(")").toString(), Constants.LOGP_LOW);
                // The group is first read on its own. If it does not exist, NamingException
                // reaches the outer catch and RESULT becomes -11, which takes precedence over
                // userIncompleto in the final check.
                enumeration = getMyContext().search(new StringBuffer("cn=").append(pdgroupDn).append(",").append(bank_completo).toString(), "objectclass=*", sc3);
                log(0, "OK! search", Constants.LOGP_HIGH);

                try {
                    log(0, new StringBuffer("- Buscando al usuario cn=").append(alias).append(" dentro del grupo cn=").append(pdgroup).toString(), Constants.LOGP_LOW);
                    // Filter escaping is applied to the already DN-escaped alias, so backslashes
                    // added by DN escaping are not taken as filter escapes.
                    enumeration = getMyContext().search(new StringBuffer("cn=").append(pdgroupDn).append(",").append(bank_completo).toString(), new StringBuffer("member=cn=").append(escapeFilterValue(aliasDn)).append(",").append(bank_completo).toString(), sc3);
                    log(0, "- Busqueda OK!", Constants.LOGP_HIGH);

                    // A match means the user is already a member and nothing is written.
                    if (enumeration.hasMoreElements()) {
                        log(0, new StringBuffer("- El user cn=").append(alias).append(" ya existe en el grupo cn=").append(pdgroup).toString(), Constants.LOGP_MEDIUM);
                        VObj_input.putString("RESULT", "0");
                    } else {
                        log(0, new StringBuffer("- El user no existe en el grupo cn=").append(pdgroup).toString(), Constants.LOGP_MEDIUM);
                        // ADD_ATTRIBUTE appends this single member value and leaves the rest of
                        // the group intact.
                        modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasDn).append(",").append(bank_completo).toString()));

                        try {
                            resetContext();
                            log(0, new StringBuffer("- Modificando cn=").append(pdgroup).append(",").append(bank_completo).append(" ADD:").append(modificacion[0].toString()).toString(), Constants.LOGP_LOW);
                            getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupDn).append(",").append(bank_completo).toString(), modificacion);
                            log(0, "- Modificacion OK", Constants.LOGP_LOW);

                            VObj_input.putString("RESULT", "0");
                        } catch (Exception e) {
                            log(71, new StringBuffer("- Error al modificar grupo: ").append(e.toString()).toString(), Constants.LOGP_HIGH);
                            userIncompleto = true;
                        }
                    }
                } catch (NamingException nameEx) {
                    // If the membership search itself fails, the member is still added, on the
                    // same terms as the branch above.
                    log(71, new StringBuffer("- El user cn=").append(alias).append(" no esta registrado en el grupo: cn=").append(pdgroup).toString(), Constants.LOGP_MEDIUM);
                    log(0, "- Procediendo a registrar al usuario en el grupo.", Constants.LOGP_MEDIUM);
                    modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasDn).append(",").append(bank_completo).toString()));

                    try {
                        resetContext();
                        log(0, new StringBuffer("- Modificando cn=").append(pdgroup).append(",").append(bank_completo).append(" ADD:").append(modificacion[0].toString()).toString(), Constants.LOGP_LOW);
                        getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupDn).append(",").append(bank_completo).toString(), modificacion);
                        VObj_input.putString("RESULT", "0");
                    } catch (Exception e) {
                        log(71, new StringBuffer("- Error al modificar grupo: ").append(nameEx.toString()).toString(), Constants.LOGP_HIGH);
                        userIncompleto = true;
                    }
                }
            } catch (NamingException ne) {
                // -11 is set here without undoing any entry created earlier in this method.
                VObj_input.putString("RESULT", "-11");
            }

            // Final mapping: -11 stands; otherwise any failed step gives -10. For example, if
            // PolicyData fails while every later step succeeds, RESULT is 0 from the later steps
            // and this check turns it into -10.
            if (!VObj_input.getString("RESULT").equals("-11") && userIncompleto) {
                VObj_input.putString("RESULT", "-10");
            }

            return VObj_input;
        } catch (Exception e) {
            // Any exception not handled above abandons the steps still pending. A
            // CommunicationException gets an extra log line.
            log(72, new StringBuffer("- Error no controlado: ").append(e.toString()).append(" ").append(e.getMessage()).toString(), Constants.LOGP_HIGH);

            if (e instanceof CommunicationException) {
                log(72, "- Se ha detectado fallo en la comunicacion con LDAP", Constants.LOGP_HIGH);
            }

            logThrowable(e);
            // The full stack trace is printed into a byte buffer and becomes the
            // LDAPLogicException message, so callers receive the trace text rather than the short
            // message.
            ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(byteAos);
            e.printStackTrace(pw);
            pw.close();

            String ExecStack = new String(byteAos.toByteArray());
            throw new LDAPLogicException(ExecStack);
        }
    }

    /**
     * <p>
     * Elimina el usuario por su alias de la base LDAP extendida.
     * </p>
     *
     * @param vObj_input datos del usuario (alias, bank y pdgroup)
     * @return false si no se pudo eliminar la entrada del usuario
     * @throws NamingException si el usuario no existe o falla el acceso al LDAP
     * @throws IOException si falla el acceso al LDAP
     */
    public boolean removeUser(ValueObject vObj_input) throws NamingException, IOException {
        // alias and group are DN-escaped once and reused both in DNs and, with filter escaping on
        // top, in filters. bank is used as stored.
        String alias = escapeDnValue(vObj_input.getString("alias"));
        String bank = vObj_input.getString("bank");
        String group = escapeDnValue(vObj_input.getString("pdgroup"));

        boolean status = true;
        String dnuser = null;
        ModificationItem[] modificacion = new ModificationItem[1];
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        SearchControls sc2 = new SearchControls();
        sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
        SearchControls sc3 = new SearchControls();
        sc3.setSearchScope(SearchControls.ONELEVEL_SCOPE);

        NamingEnumeration enumeration;
        // resetContext and the object-scope search that follows it sit outside any try, so a
        // missing user entry throws NamingException to the caller before anything is deleted.
        resetContext();
        /****************************************
         * Verificando existencia de usuario
         ***************************************/
        enumeration = getMyContext().search(new StringBuffer("cn=").append(alias).append(",").append(bank).toString(), "objectclass=*", sc2);

        try {
            log(0, "Petición al LDAP: Búsqueda...", Constants.LOGP_LOW);
            // The subtree search here only establishes whether the group exists. If it does, the
            // member value equal to the user DN is removed.
            enumeration = getMyContext().search(new StringBuffer("cn=").append(group).append(",").append(bank).toString(), "objectclass=*", sc);
            log(0, "Petición al LDAP: Búsqueda...completada", Constants.LOGP_LOW);

            if (enumeration.hasMoreElements()) {
                dnuser = new StringBuffer("cn=").append(alias).append(",").append(bank).toString();
                enumeration = getMyContext().search(new StringBuffer("cn=").append(group).append(",").append(bank).toString(), new StringBuffer("member=").append(escapeFilterValue(dnuser)).toString(), sc3);
                enumeration.hasMoreElements();
                // REMOVE_ATTRIBUTE with a value removes only that member. The enclosing catch
                // discards every exception, so a user who was not a member, or a missing group,
                // does not stop the deletion.
                modificacion[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member", dnuser));
                log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);
                resetContext();
                getMyContext().modifyAttributes(new StringBuffer("cn=").append(group).append(",").append(bank).toString(), modificacion);
                log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);
            }
        } catch (Exception e) {
        }

        try {
            log(0, "Petición al LDAP: Búsqueda...", Constants.LOGP_LOW);
            // secMap entries under cn=Users are matched by secdn, and each match is destroyed
            // through its secuuid RDN. Errors in this block are discarded as well, so the removal
            // continues.
            enumeration = getContextSecAuth().search("cn=Users", new StringBuffer("secdn=cn=").append(escapeFilterValue(alias)).append(",").append(bank).toString(), sc3);
            log(0, "Petición al LDAP: Búsqueda...completada", Constants.LOGP_LOW);

            while (enumeration.hasMoreElements()) {
                SearchResult resultado = (SearchResult) enumeration.nextElement();
                String secuuid = (String) resultado.getAttributes().get("secuuid").get();
                log(0, "Petición al LDAP: Búsqueda...", Constants.LOGP_LOW);
                resetContext();
                getContextSecAuth().destroySubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString());
                log(0, "Petición al LDAP: Búsqueda...completada", 0);
            }
        } catch (Exception e) {
        }

        log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);

        // Entries are deleted leaf first: PolicyData and Policy before secAuthority=Default, and
        // operation1 before the user entry, because a directory entry that still has children
        // cannot be deleted. A missing child is skipped through NameNotFoundException, while any
        // other NamingException propagates to the caller.
        try {
            resetContext();
            getMyContext().destroySubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(alias).append(",").append(bank).toString());
        } catch (NameNotFoundException nnfe) {
        }

        log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);
        log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);

        try {
            resetContext();
            getMyContext().destroySubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(alias).append(",").append(bank).toString());
        } catch (NameNotFoundException nnfe) {
        }

        log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);
        log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);

        try {
            resetContext();
            getMyContext().destroySubcontext(new StringBuffer("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString());
        } catch (NameNotFoundException nnfe) {
        }

        log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);
        log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);

        try {
            resetContext();
            getMyContext().destroySubcontext(new StringBuffer("cn=operation1,cn=").append(alias).append(",").append(bank).toString());
        } catch (NameNotFoundException nnfe) {
        }

        log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);
        log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);

        try {
            resetContext();
            // Only this last delete decides the return value. Any NamingException here, for
            // example a child entry that is still present, makes status false.
            getMyContext().destroySubcontext(new StringBuffer("cn=").append(alias).append(",").append(bank).toString());
        } catch (NamingException namingEx) {
            log(0, "No se encontró un usuario correcto para eliminar", Constants.LOGP_HIGH);
            status = false;
        }

        log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);

        // true means the user entry itself was deleted. Failures in the group and secMap steps are
        // not reflected here.
        return status;
    }

    /**
     *
     * Método privado que comprueba si el usuario con el alias indicado existe en el LDAP.
     *
     * @param alias alias del usuario
     * @param bank complemento para el dn del LDAP.
     * @return un <code>boolean</code> con el resultado de la comprobación de existencia de
     * usuario.
     * @throws NamingException en caso de error al acceder al LDAP
     **/
    private boolean userExists(String alias, String bank) throws NamingException, IOException {
        SearchControls sc2;
        NamingEnumeration enumeration;
        boolean exist = false;
        sc2 = new SearchControls();
        sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
        // resetContext is outside the try, so its failures reach the caller, while any failure of
        // the search itself counts as the user not existing.
        resetContext();
        log(0, new StringBuffer("- Comprobando existencia de usuario: ").append(alias).toString(), Constants.LOGP_LOW);

        try {
            enumeration = getMyContext().search(new StringBuffer("cn=").append(escapeDnValue(alias)).append(",").append(bank).toString(), "objectclass=*", sc2);
            // An object-scope search returns at most the base entry, so hasMoreElements is true
            // exactly when cn=<alias>,bank exists and can be read.
            exist = enumeration.hasMoreElements();
        } catch (javax.naming.NameNotFoundException nnfe) {
        } catch (Exception e) {
        }

        log(0, new StringBuffer("- Comprobando existencia de usuario: ").append(alias).append(" OK! Resultado: ").append(exist).toString(), Constants.LOGP_LOW);

        return exist;
    }

    /**
     *
     * Método para validar que la información requerida para llevar acabo el proceso de
     * ldapLogic exista y sea correcta.
     *
     * @param inputObject parametros de entrada
     * @throws BadInputParametersException en caso de encontrar cualquier imprevisto con los parámetros de entrada
     **/
    protected void validateInput(ValueObject inputObject) throws BadInputParametersException {
        String oldAlias = inputObject.getString("oldAlias");
        String newAlias = inputObject.getString("newAlias");
        String group = inputObject.getString("pdgroup");

        // The null checks run first so the trim calls below cannot throw. pdgroup is required
        // because newUser adds the new alias to that group.
        if ((oldAlias == null) || (newAlias == null) || (group == null)) {
            throw new BadInputParametersException();
        }

        // Blank values count as missing: an oldAlias of three spaces trims to an empty string and
        // is rejected. The stored values are not trimmed, so ldapLogic still receives any
        // surrounding spaces.
        if (oldAlias.trim().equals("") || newAlias.trim().equals("") || group.trim().equals("")) {
            throw new BadInputParametersException();
        }

        return;
    }
}
