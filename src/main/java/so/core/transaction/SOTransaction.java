/*
 * Provides the abstract base for directory transactions: the constructor numbers the operation,
 * takes a slot in a static count of concurrent operations and identifies the calling application.
 * execute() then runs validateInput, opens a master or replica LDAP context, validates the subject
 * scope and calls the subclass's ldapLogic, turning each failure into a negative RESULT code.
 * Static settings read once from the properties file are shared by every instance. Helpers for
 * subclasses cover credential rebinds, password-age arithmetic, group and role edits, per-group
 * expiry lookups, formula evaluation and encryption, and mapping positional arguments to
 * ValueObject keys.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.AuthenticationException;
import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ExpirationData;
import so.core.IDGenerator;
import so.core.JNDIManager;
import so.core.LdapAppData;
import so.core.LoadConfiguration;
import so.core.OperationData;
import so.core.ValueObject;
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.core.logs.Pila;
import so.core.security.InvokerDetect;
import so.core.security.MOKeyManager;
import so.core.security.SecurityMan;
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.ConfigurationErrorException;
import so.exception.LDAPConnectionException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenAmbitoException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownAmbitoException;
import so.exception.SecurityUnknownApplicationException;
import so.exception.SecurityUserNotFoundException;
import so.utilidades.UUID;

/**
 * <P><B><I>SOTransaction</I> defines all generic elements for building transactions</B></P>
 * <P>Each transaction will have four stages , where each of them can be specialized for each one of them
 * to comply with a specific transaction.</P>
 * <UL>
 * <LI>Verify input parameters
 * <LI>Build LDAP Context
 * <LI>Validate user/SubjectAmbito
 * <LI>Execute LDAP Logic
 * </UL>
 * <P/>
 */
public abstract class SOTransaction {
    /**
     * Input handed to buildMyContext when resetContext rebuilds the connections; buildMyContext
     * does not read its argument, and this class never assigns the field.
     */
    protected ValueObject VObj;
    /**
     * Primary connection, built by buildMyContext or switchLdap from a template context of the
     * chosen server. validateUser and its variants rebind it with user credentials, and the group
     * and role helpers search and modify through it. execute closes it in its finally block except
     * for op70.
     */
    protected LdapContext MyContext;
    /**
     * Context for secure authentication.
     */
    protected LdapContext ContextSecAuth;
    private String Ldap_USR_DN = null;
    private String Ldap_PWD = null;
    /**
     * Created once per instance in the constructor and used afterwards for application lookup, the
     * master or replica choice, scope validation in execute and password-expiry lookups; it stays
     * null if the constructor failed before creating it.
     */
    private SecurityMan SecMan;
    /**
     * Application code returned by SecurityMan.identifyApplication; the log methods pass it to
     * LogMan with every entry, so it is null in log calls made before identification succeeds.
     */
    private String apcod;
    /**
     * Process-wide sequence behind Operation_number; only marcaOperacion changes it, under the
     * class lock, and it is never reset, so numbers keep growing for the life of the class.
     */
    private static long Operation_counter = 0;
    /**
     * Operation number
     */
    protected long Operation_number;
    private static IDGenerator IDGen = null;
    /**
     * Count of operations currently holding a slot: checkMaxOperations increments it and
     * resetActiveOperations decrements it, both static synchronized, so they share the class lock
     * with marcaOperacion.
     */
    private static int activeOperations = 0;
    /**
     * Limit compared by checkMaxOperations; the static block replaces the default 30 with the
     * trimmed MaxOperations property when it parses as an int, and keeps 30 otherwise.
     */
    private static int maxOperations = 30;
    /**
     * Fallback LDAP identifier used by configLdap2Attack only when neither the DefaultLdapID
     * property nor setLdapToAttack has supplied one.
     */
    private String DefaultLdap = "ldap1";
    /**
     * LDAP to be attacked
     */
    protected String Ldap2Attack = null;
    /**
     * Operation's identifier
     */
    private String opId = null;
    /**
     * Indicates whether the Operation comes from Generic
     */
    protected boolean generic = false;
    /**
     * Sub operation description
     */
    protected String subOpDescription;
    /**
     * True when the constructor detects a nested call, or when setSuboperation sets it; execute
     * then skips choosing the LDAP, pushing and popping the log stack, timing and releasing the
     * slot, which are left to the enclosing top-level operation.
     */
    protected boolean subOperation = false;
    protected String operationClass;
    /**
     * Instance attribute to stop execution of transaction
     * from subclass.
     */
    protected boolean stopExec = false;
    /**
     * Name of the provider in use
     */
    protected String provider = null;
    /**
     * Master - Replica (M/R) definition
     */
    protected String ldapMR = null;
    /**
     * Mode for master servers
     */
    private String modeM;
    /**
     * Mode for replica servers
     */
    private String modeR;
    /**
     * Table containing expiration dates for users
     */
    protected Hashtable caducidades = null;
    /**
     * Schema version returned by getLdapSchema; the static block overwrites it with the trimmed
     * LdapSchemaVersion property when that property is present.
     */
    private static String ldapSchema = "3.8";
    private static boolean activatePolicyPwd = true;
    /**
     * Whether removal is physical; unlike the other flags it becomes true when the BajaFisica
     * property is absent, and any present value other than true, ignoring case, makes it false.
     */
    protected static boolean bajaFisica = false;
    protected static String grupoBaja;
    /**
     * Group layout of the LDAP in use, STATIC or DINAMIC; it is static, so each configLdapGroups
     * call from any instance overwrites the value seen by every other instance, and it stays null
     * until the first call.
     */
    private static String groupEstructureType = null;
    /**
     * Region code set once by configRegion at class load, always ESP_ARG or MEX_OTROS in some
     * letter case.
     */
    private static String region = null;
    /**
     * Password-rule switches read through the static getters; each stays false unless its property
     * is present and equals true ignoring case, and the validate methods of the same names carry
     * out the actual checks.
     */
    private static boolean validateUserDifPwd = false;
    private static boolean validateCaracteresConsecutivos = false;
    private static boolean validateCaracteresIgualesConsecutivos = false;
    private static boolean validateCaracteresInstitucion = false;
    private static boolean validateAlfanumerico = false;
    private static boolean validateClaves = false;
    private static OperationData operacion = null;
    /**
     * Triple-DES key built by getClave on first use and then shared by every instance and thread
     * for the life of the class.
     */
    private static SecretKeySpec key = null;

    // Carga de la configuracion desde el fichero de propiedades
    static {
        // Each flag below is read once when the class loads: an absent property keeps the default,
        // and Boolean.valueOf yields true only for the text true in any letter case, so a misspelt
        // value turns the switch off without any error.
        String valClaves = LoadConfiguration.getCfgProperty("ValidaClaves");
        try {
            if (valClaves != null)
                validateClaves = Boolean.valueOf(valClaves);
        } catch (Exception e) {
        }
        String valUserDifPwd = LoadConfiguration.getCfgProperty("validateUserDifPwd");
        try {
            if (valUserDifPwd != null)
                validateUserDifPwd = Boolean.valueOf(valUserDifPwd);
        } catch (Exception e) {
        }
        String valCaracteresConsecutivos = LoadConfiguration.getCfgProperty("validateCaracteresConsecutivos");
        try {
            if (valCaracteresConsecutivos != null)
                validateCaracteresConsecutivos = Boolean.valueOf(valCaracteresConsecutivos);
        } catch (Exception e) {
        }
        String valCaracteresIgualesConsecutivos = LoadConfiguration.getCfgProperty("validateCaracteresIgualesConsecutivos");
        try {
            if (valCaracteresIgualesConsecutivos != null)
                validateCaracteresIgualesConsecutivos = Boolean.valueOf(valCaracteresIgualesConsecutivos);
        } catch (Exception e) {
        }
        String valCaracteresInstitucion = LoadConfiguration.getCfgProperty("validateCaracteresInstitucion");
        try {
            if (valCaracteresInstitucion != null)
                validateCaracteresInstitucion = Boolean.valueOf(valCaracteresInstitucion);
        } catch (Exception e) {
        }
        String valAlfanumerico = LoadConfiguration.getCfgProperty("validateAlfanumerico");
        try {
            if (valAlfanumerico != null)
                validateAlfanumerico = Boolean.valueOf(valAlfanumerico);
        } catch (Exception e) {
        }
        // MaxOperations is trimmed before parsing, so " 50 " gives 50; a value such as abc throws
        // NumberFormatException, which is swallowed and leaves the default.
        String amaxOps = LoadConfiguration.getCfgProperty("MaxOperations");
        if (amaxOps != null) {
            try {
                maxOperations = Integer.parseInt(amaxOps.trim());
            } catch (NumberFormatException e) {
            }
        }
        // This local name hides the static field of the same name, which is why the value reaches
        // the field through setLdapSchema rather than by direct assignment.
        String ldapSchema = LoadConfiguration.getCfgProperty("LdapSchemaVersion");
        String activePolicyPwd = LoadConfiguration.getCfgProperty("ActivatePolicyPwd");
        if (ldapSchema != null)
            setLdapSchema(ldapSchema.trim());
        try {
            if (activePolicyPwd != null)
                setActivatePolicyPwd(Boolean.valueOf(activePolicyPwd));
        } catch (Exception e) {
        }
        // With BajaFisica absent the flag is forced to true here, overriding the false initializer
        // of the field.
        String bajaFisica = LoadConfiguration.getCfgProperty("BajaFisica");
        if (bajaFisica != null)
            setBajaFisica(Boolean.valueOf(bajaFisica));
        else
            setBajaFisica(true);
        // GrupoBaja stays null when the property is absent, and getGrupoBaja then returns null.
        String grupoBaja = LoadConfiguration.getCfgProperty("GrupoBaja");
        if (grupoBaja != null)
            setGrupoBaja(grupoBaja.trim());
        // Region is fixed here once per class load; a later change to the property has no effect
        // while the class stays loaded.
        configRegion();
    }

    /**
     * @return String
     */
    public static String getGroupEstructureType() {
        // Null until some instance runs configLdapGroups, which execute triggers for every
        // top-level operation before validating input.
        return groupEstructureType;
    }

    /**
     * @return String
     */
    public static String getRegion() {
        return region;
    }

    /**
     * @return booleano
     */
    public static boolean isValidateAlfanumerico() {
        return validateAlfanumerico;
    }

    /**
     * @return boolean
     */
    public static boolean isValidateCaracteresConsecutivos() {
        return validateCaracteresConsecutivos;
    }

    /**
     * @return boolean
     */
    public static boolean isValidateCaracteresIgualesConsecutivos() {
        return validateCaracteresIgualesConsecutivos;
    }

    /**
     * @return boolean
     */
    public static boolean isValidateCaracteresInstitucion() {
        return validateCaracteresInstitucion;
    }

    /**
     * @return booleano
     */
    public static boolean isValidateUserDifPwd() {
        return validateUserDifPwd;
    }


    /**
     * Reports whether a GenericOperation frame appears anywhere on the current call stack. It
     * throws and immediately catches an exception only to obtain a stack trace, prints that trace
     * into an in-memory buffer and searches the text for the fully qualified class name.
     */
    protected boolean isInvokedFromGeneric() {
        boolean resultado = false;
        String genericOp = "so.core.transaction.GenericOperation";
        String ExecStack = "";
        try {
            throw new Exception();
        } catch (Exception e) {
            ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(byteAos);
            e.printStackTrace(pw);
            pw.close();
            ExecStack = new String(byteAos.toByteArray());
            // A plain substring match, so a frame from any class whose name starts with the same
            // text also counts, and every frame is searched, not only the direct caller.
            if (ExecStack.indexOf(genericOp) > -1)
                resultado = true;
        }
        return resultado;
    }


    /**
     * Creates a SOTransaction object with a given Operation Id.
     * Constructor for SOTransaction checks whether the given Id is a subOperation
     * and sets the corresponding instance field.
     *
     * @param Opid Operation Id.
     * @throws SecurityForbidenOpException if the application does not have permits for requested Operation.
     * @throws SecurityGenericException    if there is some unpredictable error.
     */
    public SOTransaction(String Opid) throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
        // The identifier is kept for execute, which compares it with op70 to decide whether
        // contexts are built and closed.
        opId = Opid;
        try {
            // op70 is always treated as top-level; any other identifier asks InvokerDetect whether
            // this object is being built from inside another operation.
            subOperation = (opId.equalsIgnoreCase("op70")) ? false : InvokerDetect.isSubOperation();
            if (!subOperation) {
                // Only top-level operations draw a number; a suboperation keeps Operation_number
                // at its default 0.
                marcaOperacion();
            }
            // When no log frame is active the number is pushed so the log lines written during
            // construction carry it; the finally block removes the frame again for top-level
            // operations, and execute pushes it anew.
            if (Pila.getDepth() == 0) {
                Pila.push(Long.toString(Operation_number));
            }
            // Provider name later passed to Cipher.getInstance by the DESede helpers; null when
            // the property is absent.
            provider = LoadConfiguration.getCfgProperty("Provider");
            // Takes a slot before any security lookup; every security catch below releases it,
            // while the MaxOperationsLimit catch does not, because checkMaxOperations throws
            // before incrementing.
            checkMaxOperations();
            LogMan.log(this.getClass().getName(), new StringBuffer("opid=").append(Opid).toString(), Constants.LOGP_HIGH, "CommonLog", 1);
            SecMan = new SecurityMan();
            apcod = SecMan.identifyApplication(Opid);
            // A suboperation gives its slot back at once, so a nested operation leaves the counter
            // where the enclosing operation put it.
            if (subOperation) {
                resetActiveOperations();
            }
            LogMan.log(this.getClass().getName(), new StringBuffer("opid=").append(Opid).append(" apcod=").
                    append(apcod).toString(), Constants.LOGP_HIGH, "CommonLog", 2);
        } catch (MaxOperationsLimit mole) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: máximo número de operaciones simultáneas alcanzado->").append(SOTransaction.getMaxOperations()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
            throw mole;
        } catch (SecurityForbidenOpException sfoe) {
            resetActiveOperations();
            LogMan.log(this.getClass().getName(), apcod, Constants.LOGP_HIGH, "CommonLog", 22);
            throw sfoe;
        } catch (SecurityUnknownApplicationException suae) {
            resetActiveOperations();
            LogMan.log(this.getClass().getName(), suae.toString(), Constants.LOGP_HIGH, "CommonLog", 23);
            throw suae;
        } catch (SecurityGenericException sge) {
            resetActiveOperations();
            LogMan.log(this.getClass().getName(), sge.toString(), Constants.LOGP_HIGH, "CommonLog", 24);
            throw sge;
        } catch (SecurityAppIDNotFoundException sanfe) {
            resetActiveOperations();
            LogMan.log(this.getClass().getName(), sanfe.toString(), Constants.LOGP_HIGH, "CommonLog", 25);
            throw sanfe;
        } catch (Throwable thr) {
            // Any other failure releases the slot and logs the stack trace but is not rethrown, so
            // construction completes and the object may be left with SecMan or apcod unset.
            resetActiveOperations();
            ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(byteAos);
            thr.printStackTrace(pw);
            pw.close();
            String ExecStack = new String(byteAos.toByteArray());
            LogMan.log(this.getClass().getName(), ExecStack, Constants.LOGP_HIGH, "CommonLog", 0);
        } finally {
            // Removing the log frame only for top-level operations leaves a suboperation's frames
            // to its enclosing operation.
            if (!subOperation) {
                Pila.remove();
            }
        }
    } // SOTransaction


    /**
     * Opens both contexts for Ldap2Attack, which must already be set; the argument is not read.
     * The host preference from SecurityMan picks replica or master, and on a failure each catch
     * block either converts the error or falls back to switchLdap when failover is enabled.
     */
    private void buildMyContext(ValueObject vob) throws ConfigurationErrorException, LDAPConnectionException {
        try {
            // R, ignoring case, selects the replica; null becomes ninguno and, like any other
            // value, selects the master. The value stays in ldapMR for switchLdap.
            ldapMR = SecMan.getLdapHost();
            // Both modes are read before any context is opened so switchLdap can compare them; a
            // failure here leaves modeM and modeR unset for that comparison.
            modeM = XmlConfiguration.getLdap(Ldap2Attack).getModeM();
            modeR = XmlConfiguration.getLdap(Ldap2Attack).getModeR();
            // The result is discarded here; each catch block asks again and treats Y, ignoring
            // case, as permission to fall back to the complementary server.
            SecMan.getLdapRHost();
            //	Servidor maestro o replica
            if (ldapMR == null)
                ldapMR = "ninguno";

            // Crear servidor maestro o replica segun preferencia
            if (ldapMR.equalsIgnoreCase("R")) {
                LogMan.log(this.getClass().getName(), new StringBuffer("Atacando la Réplica de: ").append(Ldap2Attack).toString(), 0, this.apcod, 0);
                // newInstance(null) creates a separate context object with the template's
                // environment and no request controls; R1 feeds the primary context and R2 the
                // secondary one.
                MyContext = JNDIManager.buildJndiManager().getR1Context(Ldap2Attack).newInstance(null);
                ContextSecAuth = JNDIManager.buildJndiManager().getR2Context(Ldap2Attack).newInstance(null);
            } else {
                LogMan.log(this.getClass().getName(), new StringBuffer("Atacando el Master de: ").append(Ldap2Attack).toString(), 0, this.apcod, 0);
                // M1 and M2 are the master counterparts of the replica templates above.
                MyContext = JNDIManager.buildJndiManager().getM1Context(Ldap2Attack).newInstance(null);
                ContextSecAuth = JNDIManager.buildJndiManager().getM2Context(Ldap2Attack).newInstance(null);
            }
        } catch (IOException ioe) {

            // Without failover an I/O error becomes ConfigurationErrorException, which execute
            // reports as RESULT -6; with failover the complementary server is tried instead.
            if (!"Y".equalsIgnoreCase(SecMan.getLdapRHost())) {
                LogMan.log(this.getClass().getName(), this.apcod, Constants.LOGP_HIGH, "CommonLog", 16);
                throw new ConfigurationErrorException(ioe.getMessage());
            } else
                switchLdap();

        } catch (NullPointerException npe) {
            // The rethrown NullPointerException matches none of execute's specific catches, so it
            // ends there as RESULT -3.
            if (!"Y".equalsIgnoreCase(SecMan.getLdapRHost())) {
                LogMan.log(this.getClass().getName(), new StringBuffer("Excepcion: Por favor asegurese de la existencia del ldap ").append(Ldap2Attack).append(" y de su correcta configuracion para la aplicación ").append(apcod).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                throw new NullPointerException(npe.getMessage());
            } else
                switchLdap();

        } catch (NamingException ne) {
            // A naming failure without failover becomes LDAPConnectionException, reported by
            // execute as RESULT -7.
            if (!"Y".equalsIgnoreCase(SecMan.getLdapRHost())) {
                LogMan.log(this.getClass().getName(), this.apcod, Constants.LOGP_HIGH, "CommonLog", 17);
                throw new LDAPConnectionException(ne.getMessage());
            } else
                switchLdap();
        }
    }

    /**
     * Switches to the complementary LDAP (master or replica) after a failure in the primary one.
     *
     * @throws LDAPConnectionException,ConfigurationErrorException
     */
    private void switchLdap() throws LDAPConnectionException, ConfigurationErrorException {
        LogMan.log(this.getClass().getName(), "Error en Ldap primario, atacando al complementario", 0, this.apcod, 0);
        try {
            // The complementary server is used only when its mode equals the primary's mode or the
            // complementary mode is W. Example: preference M, modeM W and modeR R give differing
            // modes and a replica mode other than W, so the operation fails; with modeR W it moves
            // to the replica. A preference of ninguno matches neither branch and always fails.
            if ("M".equalsIgnoreCase(ldapMR) && (modeM.equalsIgnoreCase(modeR) || "W".equalsIgnoreCase(modeR))) {
                LogMan.log(this.getClass().getName(), new StringBuffer("Atacando la Réplica de: ").append(Ldap2Attack).toString(), 0, this.apcod, 0);
                MyContext = JNDIManager.buildJndiManager().getR1Context(Ldap2Attack).newInstance(null);
                ContextSecAuth = JNDIManager.buildJndiManager().getR2Context(Ldap2Attack).newInstance(null);
            } else if ("R".equalsIgnoreCase(ldapMR) && (modeM.equalsIgnoreCase(modeR) || "W".equalsIgnoreCase(modeM))) {
                LogMan.log(this.getClass().getName(), new StringBuffer("Atacando el Master de: ").append(Ldap2Attack).toString(), 0, this.apcod, 0);
                MyContext = JNDIManager.buildJndiManager().getM1Context(Ldap2Attack).newInstance(null);
                ContextSecAuth = JNDIManager.buildJndiManager().getM2Context(Ldap2Attack).newInstance(null);
            } else {
                // execute reports this as RESULT -7, the same code as a connection failure.
                throw new LDAPConnectionException("LDAP complementario incompatible con la operacion");
            }
        } catch (NullPointerException e) {
            // A null modeM, left when buildMyContext failed before reading it, makes the
            // comparison above throw here when the preference is M or R; execute then reports
            // RESULT -3.
            throw new NullPointerException(e.getMessage());
        } catch (NamingException e) {
            throw new LDAPConnectionException(e.getMessage());
        } catch (IOException e) {
            throw new ConfigurationErrorException(e.getMessage());
        }
    }


    /**
     * Admits an operation only while fewer than maxOperations are active. With the default 30 and
     * 30 active, the next call throws MaxOperationsLimit and leaves the count at 30; otherwise the
     * count rises by one. Check and increment share the class lock, so two threads cannot both
     * take the last slot.
     */
    private static synchronized void checkMaxOperations() throws MaxOperationsLimit {
        if (activeOperations >= SOTransaction.getMaxOperations()) {
            throw new MaxOperationsLimit("Número máximo de operaciones en paralelo alcanzado para la aplicación");
        }
        activeOperations++;
    }


    /**
     * Chooses the LDAP identifier once per top-level execute. An identifier already set with
     * setLdapToAttack is kept whatever the property says; otherwise the trimmed DefaultLdapID
     * property is used, and with neither the built-in ldap1 applies. It then loads the group
     * layout of the chosen LDAP.
     */
    private void configLdap2Attack() {
        String propsDefaultLdap = LoadConfiguration.getCfgProperty("DefaultLdapID");
        if (propsDefaultLdap != null)
            propsDefaultLdap = propsDefaultLdap.trim();
        if ((propsDefaultLdap == null) && (Ldap2Attack == null))
            Ldap2Attack = DefaultLdap;
        else if ((propsDefaultLdap != null) && (Ldap2Attack == null))
            Ldap2Attack = propsDefaultLdap;
        else if ((propsDefaultLdap == null) && (Ldap2Attack != null))
            /* No hago nada */;
        else if (propsDefaultLdap != null) {
            // Se mantiene el LDAP ya establecido
        }

        // The group layout must be set before ldapLogic runs, because the password-age helpers
        // branch on getGroupEstructureType and call a method on its value.
        configLdapGroups(Ldap2Attack);

        log(0, new StringBuffer("MultiLDAP->LDAP a utilizar:").append(Ldap2Attack).toString(), Constants.LOGP_HIGH);
    } // ConfigLdap2Attack


    /**
     * Reads the group layout configured for the given LDAP. Anything other than STATIC or DINAMIC
     * in any letter case, including a missing value, is logged and replaced by DINAMIC. Example:
     * static is stored as is, while Static with a trailing space fails both comparisons and
     * becomes DINAMIC.
     */
    private void configLdapGroups(String ldap) {
        XmlConfiguration.getLdap(ldap);
        groupEstructureType = XmlConfiguration.getLdap(ldap).getGroups();
        if ((groupEstructureType == null) || (!groupEstructureType.equalsIgnoreCase("STATIC") && !groupEstructureType.equalsIgnoreCase("DINAMIC"))) {
            LogMan.log("Estructura de grupos no definida o erronea, se utilizara la estructura por defecto", Constants.LOGP_HIGH, "CommonLog", 0);
            groupEstructureType = "DINAMIC";
        }
        // String.trim returns a new string and the result is not kept; the stored value already
        // equals one of the two keywords ignoring case, so it carries no surrounding spaces
        // anyway.
        groupEstructureType.trim();

    }

    /**
     * Same pattern for the region: a missing or unrecognised Region property becomes ESP_ARG, so
     * getRegion returns a non-null value once the class has loaded.
     */
    private static void configRegion() {
        region = LoadConfiguration.getCfgProperty("Region");
        if ((region == null) || (!region.equalsIgnoreCase("ESP_ARG") && !region.equalsIgnoreCase("MEX_OTROS")))
            region = "ESP_ARG";

        region.trim();
    }


    /**
     * <P><B>EXECUTESO</B> - Operation logic</P>
     * <P>This method defines the main sequence for any transaction, and it consists of four
     * stages (do not mix with Generic Parsing stages)
     * <UL>
     * <LI>validateInput(VObject) --> verifies validity of input parameters</LI>
     * <LI>buildMyContext(VObject) --> builds my LDAPContext for making requests</LI>
     * <LI>validaAmbitoNoDB(...) --> validates my own SubjectAmbito</LI>
     * <LI>ldapLogic(VObject) --> executes operation's LDAP logic</LI>
     * </UL>
     * </P>
     *
     * @param VObject <I>ValueObject</I> object taken from input parse phase
     * @return {@link so.core.ValueObject ValueObject}
     */
    public final ValueObject execute(ValueObject VObject) {
        // Starts empty so that a failure before ldapLogic returns an object holding only RESULT.
        ValueObject voret = new ValueObject();
        // Pushing the operation number tags every log line of this run; the finally block pops it
        // for top-level operations.
        if (!subOperation)
            Pila.push(Long.toString(Operation_number));
        log(3, Constants.LOGP_MEDIUM);
        long init_time = System.currentTimeMillis();
        try {
            // Only top-level operations choose the LDAP; a suboperation relies on Ldap2Attack
            // having been set through setLdapToAttack by its caller.
            if (!subOperation)
                configLdap2Attack();
            //	 Verify input parameters
            log(4, Constants.LOGP_MEDIUM);
            // Input is logged before validation so rejected requests still appear in the log, with
            // secret-looking keys filtered out by logVObject.
            logVObject(VObject);
            validateInput(VObject);
            log(4, "- Los datos son validos", Constants.LOGP_MEDIUM);
        } catch (BadInputParametersException bipe) {
            // Validation failures map to RESULT -15 for a rejected password, -16 for a rejected
            // operation password and -5 for any other bad input; the instanceof tests pick out the
            // two subclasses caught through their common parent.
            if (bipe instanceof BadInputParameterPwdException) {
                voret.putString("RESULT", "-15");
                this.log(40, bipe.toString(), Constants.LOGP_HIGH);
            } else if (bipe instanceof BadInputParameterOperPwdException) {
                voret.putString("RESULT", "-16");
                this.log(41, bipe.toString(), Constants.LOGP_HIGH);
            } else {
                voret.putString("RESULT", "-5");
                this.log(8, bipe.toString(), Constants.LOGP_HIGH);
            }
            // This early return bypasses the finally block of the second try, so the counter is
            // decremented here and no context is opened or closed.
            resetActiveOperations();
            this.log(15, voret.getString("RESULT"), Constants.LOGP_HIGH);
            return voret;
        }
        try {
            // op70 skips context building and scope validation, so its ldapLogic runs with
            // MyContext and ContextSecAuth unset, and the finally block does not close them.
            if (!opId.equalsIgnoreCase("op70")) {
                log(5, Constants.LOGP_MEDIUM);
                buildMyContext(VObject);
                log(5, "- Contexto construido", Constants.LOGP_MEDIUM);

                //	 Validate SubjectAmbito
                log(6, Constants.LOGP_MEDIUM);
                // Scope is validated on the freshly opened primary context using the SUBJECTAMBITO
                // and bank keys, which construirVObj fills per operation code; a rejection raises
                // one of the security exceptions mapped below.
                SecMan.validaAmbitoNoDB(VObject.getString("SUBJECTAMBITO"), getMyContext(), Ldap2Attack, VObject.getString("bank"));
                log(6, "- Ambito validado", Constants.LOGP_MEDIUM);


                //	 Execute LDAP logic
                log(7, Constants.LOGP_MEDIUM);
            }
            // ldapLogic's object replaces voret, so its RESULT and data are returned as produced;
            // when it throws, the catches below write RESULT into the empty object instead.
            voret = ldapLogic(VObject);
            if (!subOperation) {
                log(7, "- Logica completada", Constants.LOGP_MEDIUM);
                // Contar milisegundos para calculo de tiempo de ejecucion
                long end_time = System.currentTimeMillis();
                log(0, "- TIEMPO TOTAL DE EJECUCION: " + (end_time - init_time) + " ms.", Constants.LOGP_HIGH);
            }
        } catch (SecurityForbidenAmbitoException fldap) {
            // Failure codes: -1 for forbidden or unknown scope and generic security errors, -7 for
            // connection, -6 for configuration, -4 for ldapLogic's own exception, -8 for an
            // unknown user and -3 for anything else, runtime exceptions included.
            voret.putString("RESULT", "-1");
            this.log(0, fldap.toString(), Constants.LOGP_HIGH);
        } catch (LDAPConnectionException le) {
            voret.putString("RESULT", "-7");
            this.log(9, le.toString(), Constants.LOGP_HIGH);
        } catch (ConfigurationErrorException ce) {
            voret.putString("RESULT", "-6");
            this.log(10, ce.toString(), Constants.LOGP_HIGH);
        } catch (LDAPLogicException ldle) {
            voret.putString("RESULT", "-4");
            this.log(11, ldle.toString(), Constants.LOGP_HIGH);
        } catch (SecurityUnknownAmbitoException uae) {
            voret.putString("RESULT", "-1");
            this.log(12, uae.toString(), Constants.LOGP_HIGH);
        } catch (SecurityGenericException ge) {
            voret.putString("RESULT", "-1");
            LogMan.log(this.getClass().getName(), ge.toString(), Constants.LOGP_HIGH, "CommonLog", 14);
        } catch (SecurityUserNotFoundException su) {
            voret.putString("RESULT", "-8");
            this.log(0, new StringBuffer("Error: ").append(su.toString()).append(" ").append(Ldap2Attack).
                    toString(), Constants.LOGP_HIGH);
        } catch (Throwable thr) {
            voret.putString("RESULT", "-3");
            ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
            PrintWriter pw = new PrintWriter(byteAos);
            thr.printStackTrace(pw);
            pw.close();
            String ExecStack = new String(byteAos.toByteArray());
            this.log(0, new StringBuffer("Excepción durante la ejecución: ").append(ExecStack).toString(), Constants.LOGP_HIGH);
        } finally {
            try {
                if (!opId.equalsIgnoreCase("op70")) {
                    // MyContext is null if buildMyContext failed before assigning it; the
                    // resulting NullPointerException is caught and only logged, so closing never
                    // changes RESULT.
                    MyContext.close();
                }
            } catch (Exception e) {
                this.log(0, "Error al cerrar el contexto primario", Constants.LOGP_HIGH);
            }
            try {
                if (!opId.equalsIgnoreCase("op70")) {
                    ContextSecAuth.close();
                }
            } catch (Exception e) {
                this.log(0, "Error al cerrar el contexto secundario", Constants.LOGP_HIGH);
            }
            if (!subOperation) {
                // Top-level operations release their slot and log the final RESULT here;
                // suboperations released theirs in the constructor.
                log(0, new StringBuffer("Reseteando el numero de operaciones activas ->").append(SOTransaction.activeOperations).toString(), Constants.LOGP_MEDIUM);
                resetActiveOperations();
                log(15, voret.getString("RESULT"), Constants.LOGP_HIGH);
            }
            if (!subOperation) {
                // Pop and then remove end the log frame pushed at the top of execute.
                Pila.pop();
                Pila.remove();
            }
        }
        return voret;
    } // execute


    public LdapContext getContextSecAuth() {
        return this.ContextSecAuth;
    }

    public static int getMaxOperations() {
        return SOTransaction.maxOperations;

    }


    public LdapContext getMyContext() {
        return this.MyContext;
    }

    /**
     * <P><B>getUUID</B> - generates a unique identifier</P>
     *
     * @return  String with a unique ID
     * @throws IOException if some kind of exception occurs
     */
    protected synchronized String getUUID() throws IOException {
        // Synchronized on this instance; each generated identifier is logged at high priority, so
        // the log shows which identifier belongs to which operation.
        String uuid = UUID.randomUUID().toString();
        log(0, new StringBuffer("- Java ID generado para el hilo: ").append(uuid).toString(), Constants.LOGP_HIGH);

        return uuid;
    } // get_UUID


    protected int graspCaducidadPwd(String PolicyDGroup) {
        // Delegates to SecurityMan for the expiry configured for the given group.
        return SecMan.getCaducidad4PwdNoDB(PolicyDGroup);
    } // graspCaducidadPwd


    /**
     * Subclass hook run after input and scope checks; its returned object becomes execute's
     * result, and an LDAPLogicException it throws is reported as RESULT -4.
     */
    protected abstract ValueObject ldapLogic(ValueObject VObject) throws LDAPLogicException;

    /**
     * <P><B>log</B>: logs the given log code with the given level.<P/>
     *
     * @param indice int with the log code
     * @param level  int with the log level
     */
    public void log(int indice, int level) {
        try {
            // Passes the class name, level, application code and log code to LogMan; any exception
            // from LogMan is printed and swallowed here, whereas the overload below lets it
            // propagate.
            LogMan.log(this.getClass().getName(), level, apcod, indice);
        } catch (Exception ioe) {
            ioe.printStackTrace();
        }
    } // log


    public void log(int indice, String msg, int level) {
        // Same arguments plus free text; exceptions from LogMan are not caught here.
        LogMan.log(this.getClass().getName(), msg, level, apcod, indice);
    } // log


    /**
     * Renders the full stack trace into a string and logs it under code 0 at level 0.
     */
    public void logThrowable(Throwable thr) {
        ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
        PrintWriter pw = new PrintWriter(byteAos);
        thr.printStackTrace(pw);
        pw.close();
        String aExecStack = new String(byteAos.toByteArray());
        this.log(0, aExecStack, 0);
    } // logThrowable


    /**
     * Logs every key and value of the request except those whose key contains password, formula,
     * desafio, resultado or pin. The test is a case-sensitive substring, so newpasswordoper,
     * passwordmemo and movilpin are hidden while usuariomemo is logged, and a key spelt Password
     * with a capital would be logged.
     */
    private void logVObject(ValueObject Vobject) {
        Enumeration en = Vobject.getKeys();
        String key;
        while (en.hasMoreElements()) {
            key = (String) en.nextElement();
            if ((key.indexOf("password") == -1) && (key.indexOf("formula") == -1) && (key.indexOf("desafio") == -1) && (key.indexOf("resultado") == -1) && (key.indexOf("pin") == -1))
                log(26, new StringBuffer(String.valueOf(key)).append("-").append(Vobject.getByKey(key)).toString(), Constants.LOGP_MEDIUM);
        }
    } // logVObject


    private void marcaOperacion() {
        synchronized (SOTransaction.class) {
            // Increment and copy happen under the same class lock used by the static synchronized
            // methods, so two threads can never copy the same number.
            SOTransaction.Operation_counter++;
            Operation_number = Operation_counter;
        }
    } // marcaOperacion


    protected static synchronized void resetActiveOperations() {
        // Decrements unconditionally; no lower bound is enforced here.
        activeOperations--;
    } // resetActiveOperations


    /**
     * Closes both contexts, ignoring close errors, and opens new ones through buildMyContext.
     * Connection and configuration failures of the rebuild are printed rather than thrown, so
     * after a failed rebuild the fields may still hold the closed contexts.
     */
    protected void resetContext() throws IOException, NamingException {

        log(18, Constants.LOGP_HIGH);
        String ldapToAttack = SecMan.getLdapHost();
        if (ldapToAttack == null)
            ldapToAttack = "ninguno";
        try {
            if (MyContext != null)
                MyContext.close();
        } catch (NamingException e) {
        }
        try {
            if (ContextSecAuth != null)
                ContextSecAuth.close();
        } catch (NamingException e) {
        }
        try {
            buildMyContext(VObj);
        } catch (ConfigurationErrorException e) {
            e.printStackTrace();
        } catch (LDAPConnectionException e) {
            e.printStackTrace();
        }
        log(18, " OK", Constants.LOGP_HIGH);

    } // resetContext


    /**
     * Must be called before execute to take effect, because configLdap2Attack keeps an identifier
     * that is already set.
     */
    public void setLdapToAttack(String LdapID) {
        this.Ldap2Attack = LdapID;
    }

    /**
     * Subclass hook for input checks; throwing BadInputParameterPwdException,
     * BadInputParameterOperPwdException or any other BadInputParametersException selects RESULT
     * -15, -16 or -5 in execute.
     */
    protected abstract void validateInput(ValueObject VObject) throws BadInputParametersException;

    /**
     * <P><B>validateOperPwd</B> - Method specific to operations that demand
     * clave electrónica to change the user password.<br/>
     * The password provided is tested against the rules.</P>
     *
     * @param aOperPwd  String with the clave electrónica password
     * @param aUserAlias String with the user alias
     * @exception BadInputParameterOperPwdException if the clave electrónica password does not comply with the
     * rules
     */
    protected void validateOperPwd(String aOperPwd, String aUserAlias, String aBank) throws BadInputParameterOperPwdException {
        // Empty, no action.

    } // validateOperPwd

    /**
     * <P><B>validateUser</B> - Validates the user credentials by reconnecting the context with them</P>
     *
     * @param dname String with the user DN
     * @param password String with the user password
     * @return true if the credentials are accepted by the LDAP
     */
    protected final boolean validateUser(String dname, String password) {
        // con la clave vacia el bind seria anonimo y el directorio lo aceptaria
        if (password == null || password.length() == 0) return false;
        // Rebinding MyContext with the user's DN and password makes the directory verify them. On
        // success the context stays bound as that user for the rest of the operation; on failure
        // the environment still holds the rejected credentials. Any naming error, not only a wrong
        // password, yields false.
        try {
            this.log(19, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
            MyContext.addToEnvironment(Context.SECURITY_PRINCIPAL, dname);
            MyContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
            MyContext.reconnect(null);
        } catch (NamingException nee) {
            this.log(42, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
            return false;
        }
        this.log(21, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
        return true;
    } // validateUser

    /**
     * <P><B>validateUserPwd</B> - Validates the user credentials by reconnecting the context with them</P>
     *
     * @param dname String with the user DN
     * @param password String with the user password
     * @return true if the credentials are accepted by the LDAP
     */
    protected final boolean validateUserPwd(String dname, String password) throws AuthenticationException, NamingException {
        // con la clave vacia el bind seria anonimo y el directorio lo aceptaria
        if (password == null || password.length() == 0) return false;
        // Unlike validateUser, failures propagate, so the caller can tell a wrong password
        // (AuthenticationException) from other naming errors; false only comes from the
        // empty-password guard.
        this.log(19, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
        MyContext.addToEnvironment(Context.SECURITY_PRINCIPAL, dname);
        MyContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        MyContext.reconnect(null);

        this.log(21, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
        return true;
    } // validateUserPwd


    /**
     * Like validateUserPwd, but also returns true for a bind that fails only because the password
     * has expired, so a password change can go ahead.
     */
    protected final boolean validateUserPwdChg(String dname, String password) throws AuthenticationException, NamingException {
        // con la clave vacia el bind seria anonimo y el directorio lo aceptaria
        if (password == null || password.length() == 0) return false;
        this.log(19, new StringBuffer("validateUserPwdChg - DN=").append(dname).toString(), Constants.LOGP_HIGH);
        MyContext.addToEnvironment(Context.SECURITY_PRINCIPAL, dname);
        MyContext.addToEnvironment(Context.SECURITY_CREDENTIALS, password);
        try {
            // Naming errors other than AuthenticationException propagate to the caller.
            MyContext.reconnect(null);
        } catch (AuthenticationException ae) {
            log(0, new StringBuffer("AuthenticationException - ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
            // The message is searched for the text 49 anywhere, which covers the LDAP
            // invalidCredentials result code; any other authentication failure returns false.
            if (ae.getMessage().indexOf("49") != -1) {
                Control[] controlesResp = null;
                try {
                    // Controls come from the last response received on the context; if they cannot
                    // be read the array stays null and the method returns false.
                    controlesResp = getMyContext().getResponseControls();
                } catch (NamingException e) {
                }
                String controles = null;
                if (controlesResp == null) {
                    return false;
                }
                // Solo se examina el primer control de respuesta
                for (int i = 0; i < controlesResp.length; i++) {
                    controles = controlesResp[i].getID();
                    if (controles != null) {
                        if (controles.equals("2.16.840.1.113730.3.4.4")) {
                            log(0, new StringBuffer("ERROR : Password caducada: ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
                            return true;
                        }
                        return false;
                    } else {
                        return false;
                    }
                }
                return false;

            } else {
                return false;
            }

        }

        this.log(21, new StringBuffer("DN=").append(dname).toString(), Constants.LOGP_HIGH);
        return true;
    } // validateUserPwdChg


    /**
     * Formats a date as fourteen digits yyyyMMddHHmmss in the default time zone, padding each
     * field below 10 with a zero. Example: month 3, day 5 at 9:07:03 appends 0305090703 after the
     * year.
     */
    protected String convierteFecha(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String result = String.valueOf(cal.get(Calendar.YEAR));

        // Calendar.MONTH counts from 0, hence the +1 before padding.
        if ((cal.get(Calendar.MONTH) + 1) < 10)
            result = new StringBuffer(String.valueOf(result)).append("0").append(String.valueOf(cal.get(Calendar.MONTH) + 1)).toString();
        else
            result = new StringBuffer(String.valueOf(result)).append(String.valueOf(cal.get(Calendar.MONTH) + 1)).toString();

        if (cal.get(Calendar.DAY_OF_MONTH) < 10)
            result = new StringBuffer(String.valueOf(result)).append("0").append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).toString();
        else
            result = new StringBuffer(String.valueOf(result)).append(String.valueOf(cal.get(Calendar.DAY_OF_MONTH))).toString();

        if (cal.get(Calendar.HOUR_OF_DAY) < 10)
            result = new StringBuffer(String.valueOf(result)).append("0").append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))).toString();
        else
            result = new StringBuffer(String.valueOf(result)).append(String.valueOf(cal.get(Calendar.HOUR_OF_DAY))).toString();

        if (cal.get(Calendar.MINUTE) < 10)
            result = new StringBuffer(String.valueOf(result)).append("0").append(String.valueOf(cal.get(Calendar.MINUTE))).toString();
        else
            result = new StringBuffer(String.valueOf(result)).append(String.valueOf(cal.get(Calendar.MINUTE))).toString();

        if (cal.get(Calendar.SECOND) < 10)
            result = new StringBuffer(String.valueOf(result)).append("0").append(String.valueOf(cal.get(Calendar.SECOND))).toString();
        else
            result = new StringBuffer(String.valueOf(result)).append(String.valueOf(cal.get(Calendar.SECOND))).toString();

        return result;
    } // convierteFecha


    /**
     * Returns true when the last change precedes now minus pwdMaxAge seconds; both moments are
     * compared as fourteen-digit numbers, which keep chronological order. Example: with pwdMaxAge
     * 86400 the cutoff is one day before fechaActual, any stored change older than that is
     * expired, and a change exactly at the cutoff is not.
     */
    protected boolean isPasswordExpired(Date fechaActual, String PwdLastChg, long pwdMaxAge) {
        boolean expired = false;

        long fecha = fechaActual.getTime() - pwdMaxAge * 1000;

        String fechaCad = this.convierteFecha(new Date(fecha));

        // Drops the last character of the stored value, such as the trailing Z of an LDAP
        // generalized time, so it has the same fourteen digits as fechaCad; a null value throws
        // NullPointerException to the caller.
        PwdLastChg = PwdLastChg.substring(0, PwdLastChg.length() - 1);

        if (Long.parseLong(fechaCad) > Long.parseLong(PwdLastChg)) {
            expired = true;
        }

        return expired;
    } // isPasswordExpired


    /**
     * Returns the days left before the password expires as a whole-number string, counting any
     * partial day as a full one, or -14 when it has already expired.
     */
    protected String getDaysToExpire(Date fechaActual, String PwdLastChg, long pwdMaxAge) {
        String resultado = "";
        Calendar cal = Calendar.getInstance();

        //Extrae las partes del campo PwdLastChg para hacer una fecha desde la que contar
        int year = Integer.parseInt(PwdLastChg.substring(0, 4));
        // PwdLastChg must start with fourteen digits in the order yyyyMMddHHmmss; shorter or
        // non-numeric input throws to the caller.
        int month = Integer.parseInt(PwdLastChg.substring(4, 6));
        month--; //el mes comienza en 0
        int day = Integer.parseInt(PwdLastChg.substring(6, 8));
        int hours = Integer.parseInt(PwdLastChg.substring(8, 10));
        int minutes = Integer.parseInt(PwdLastChg.substring(10, 12));
        int seconds = Integer.parseInt(PwdLastChg.substring(12, 14));

        cal.set(year, month, day, hours, minutes, seconds);
        cal.set(Calendar.MILLISECOND, 0); // la fecha guardada no lleva milisegundos

        //Añade a PwdLastChg el valor de PwdMaxAge para establecer cuando caduca
        long pwdLastms = cal.getTime().getTime() + pwdMaxAge * 1000;
        //Fecha actual en milisegundos
        long currentDatems = fechaActual.getTime();
        //Diferencia en milisegundos entre las 2 fechas
        long ms = pwdLastms - currentDatems;


        if (ms > 0L) {
            // ms / 3600000 is long division, so horas holds whole hours, and dias then divides as
            // a double. Example: 36 hours left gives dias 1.5, not a whole day, so 2.5 is
            // formatted and cut at the point to 2; exactly 48 hours gives 2.0 and so 2; thirty
            // minutes gives 0.0 plus 1, so 1.
            double horas = ms / 3600000;
            double dias = horas / 24;
            if (ms % 86400000 != 0)
                resultado = String.valueOf(dias + 1);
            else
                resultado = String.valueOf(dias);
            // Cuts the formatted double at its decimal point, keeping only the integer part.
            resultado = resultado.substring(0, resultado.indexOf("."));
        } else
            resultado = "-14";


        return resultado;
    } // getDaysToExpire

    /* Validacion de combinacion de caracteres en la clave teorica.  */

    /**
     * <P><B>validateCaracteresConsecutivos</B> - Valida si la clave contiene tres caracteres consecutivos
     * ascendentes o descendentes</P>
     *
     * @param clave Clave a validar
     * @return true si la clave contiene caracteres consecutivos
     */
    protected final boolean validateCaracteresConsecutivos(String clave) {
        // Returns true, meaning the password is rejected, when the lowercased password contains
        // three consecutive ascending or descending digits 0 to 9 or letters a to z. Runs do not
        // wrap around, so 890 or yza pass. Example: Ab123x contains 123 and is rejected. A null
        // password throws inside the try, is swallowed and yields false.
        int error = 0;
        try {
            //Comprobar caracteres consecutivos
            this.log(0, "Validando caracteres consecutivos", Constants.LOGP_HIGH);
            // Lowercasing lets one set of patterns catch mixed-case runs such as aBc.
            String claveMinusculas = clave.toLowerCase();
            //012
            if (claveMinusculas.indexOf("012")!=-1)
                error = 1;
            //123
            if (claveMinusculas.indexOf("123")!=-1)
                error = 1;
            //234
            if (claveMinusculas.indexOf("234")!=-1)
                error = 1;
            //345
            if (claveMinusculas.indexOf("345")!=-1)
                error = 1;
            //456
            if (claveMinusculas.indexOf("456")!=-1)
                error = 1;
            //567
            if (claveMinusculas.indexOf("567")!=-1)
                error = 1;
            //678
            if (claveMinusculas.indexOf("678")!=-1)
                error = 1;
            //789
            if (claveMinusculas.indexOf("789")!=-1)
                error = 1;
            //987
            if (claveMinusculas.indexOf("987")!=-1)
                error = 1;
            //876
            if (claveMinusculas.indexOf("876")!=-1)
                error = 1;
            //765
            if (claveMinusculas.indexOf("765")!=-1)
                error = 1;
            //654
            if (claveMinusculas.indexOf("654")!=-1)
                error = 1;
            //543
            if (claveMinusculas.indexOf("543")!=-1)
                error = 1;
            //432
            if (claveMinusculas.indexOf("432")!=-1)
                error = 1;
            //321
            if (claveMinusculas.indexOf("321")!=-1)
                error = 1;
            //210
            if (claveMinusculas.indexOf("210")!=-1)
                error = 1;
            //abc
            if (claveMinusculas.indexOf("abc")!=-1)
                error = 1;
            //bcd
            if (claveMinusculas.indexOf("bcd")!=-1)
                error = 1;
            //cde
            if (claveMinusculas.indexOf("cde")!=-1)
                error = 1;
            //def
            if (claveMinusculas.indexOf("def")!=-1)
                error = 1;
            //efg
            if (claveMinusculas.indexOf("efg")!=-1)
                error = 1;
            //fgh
            if (claveMinusculas.indexOf("fgh")!=-1)
                error = 1;
            //ghi
            if (claveMinusculas.indexOf("ghi")!=-1)
                error = 1;
            //hij
            if (claveMinusculas.indexOf("hij")!=-1)
                error = 1;
            //ijk
            if (claveMinusculas.indexOf("ijk")!=-1)
                error = 1;
            //jkl
            if (claveMinusculas.indexOf("jkl")!=-1)
                error = 1;
            //klm
            if (claveMinusculas.indexOf("klm")!=-1)
                error = 1;
            //lmn
            if (claveMinusculas.indexOf("lmn")!=-1)
                error = 1;
            //mno
            if (claveMinusculas.indexOf("mno")!=-1)
                error = 1;
            //nop
            if (claveMinusculas.indexOf("nop")!=-1)
                error = 1;
            //opq
            if (claveMinusculas.indexOf("opq")!=-1)
                error = 1;
            //pqr
            if (claveMinusculas.indexOf("pqr")!=-1)
                error = 1;
            //qrs
            if (claveMinusculas.indexOf("qrs")!=-1)
                error = 1;
            //rst
            if (claveMinusculas.indexOf("rst")!=-1)
                error = 1;
            //stu
            if (claveMinusculas.indexOf("stu")!=-1)
                error = 1;
            //tuv
            if (claveMinusculas.indexOf("tuv")!=-1)
                error = 1;
            //uvw
            if (claveMinusculas.indexOf("uvw")!=-1)
                error = 1;
            //vwx
            if (claveMinusculas.indexOf("vwx")!=-1)
                error = 1;
            //wxy
            if (claveMinusculas.indexOf("wxy")!=-1)
                error = 1;
            //xyz
            if (claveMinusculas.indexOf("xyz")!=-1)
                error = 1;
            //zyx
            if (claveMinusculas.indexOf("zyx")!=-1)
                error = 1;
            //yxw
            if (claveMinusculas.indexOf("yxw")!=-1)
                error = 1;
            //xwv
            if (claveMinusculas.indexOf("xwv")!=-1)
                error = 1;
            //wvu
            if (claveMinusculas.indexOf("wvu")!=-1)
                error = 1;
            //vut
            if (claveMinusculas.indexOf("vut")!=-1)
                error = 1;
            //uts
            if (claveMinusculas.indexOf("uts")!=-1)
                error = 1;
            //tsr
            if (claveMinusculas.indexOf("tsr")!=-1)
                error = 1;
            //srq
            if (claveMinusculas.indexOf("srq")!=-1)
                error = 1;
            //rqp
            if (claveMinusculas.indexOf("rqp")!=-1)
                error = 1;
            //qpo
            if (claveMinusculas.indexOf("qpo")!=-1)
                error = 1;
            //pon
            if (claveMinusculas.indexOf("pon")!=-1)
                error = 1;
            //onm
            if (claveMinusculas.indexOf("onm")!=-1)
                error = 1;
            //nml
            if (claveMinusculas.indexOf("nml")!=-1)
                error = 1;
            //mlk
            if (claveMinusculas.indexOf("mlk")!=-1)
                error = 1;
            //lkj
            if (claveMinusculas.indexOf("lkj")!=-1)
                error = 1;
            //kji
            if (claveMinusculas.indexOf("kji")!=-1)
                error = 1;
            //jih
            if (claveMinusculas.indexOf("jih")!=-1)
                error = 1;
            //ihg
            if (claveMinusculas.indexOf("ihg")!=-1)
                error = 1;
            //hgf
            if (claveMinusculas.indexOf("hgf")!=-1)
                error = 1;
            //gfe
            if (claveMinusculas.indexOf("gfe")!=-1)
                error = 1;
            //fed
            if (claveMinusculas.indexOf("fed")!=-1)
                error = 1;
            //edc
            if (claveMinusculas.indexOf("edc")!=-1)
                error = 1;
            //dcb
            if (claveMinusculas.indexOf("dcb")!=-1)
                error = 1;
            //cba
            if (claveMinusculas.indexOf("cba")!=-1)
                error = 1;

        } catch (Exception e) {
        }
        // Rejections are logged under code 71, shared with the other password-rule checks.
        if (error == 1) {
            this.log(71, "- Error validando caracteres consecutivos ascendente o descendente", Constants.LOGP_HIGH);
            return true;
        } else
            return false;
    } // validateCaracteresConsecutivos


    /**
     * Returns true when the lowercased password repeats the same digit or ASCII letter three times
     * in a row, as in xAAAy or 9000; other characters, such as ###, are not checked. A null
     * password is swallowed and gives false.
     */
    protected final boolean validateCaracteresIgualesConsecutivos(String clave) {
        int error = 0;
        try {
            //Comprobar que no se repite un mismo digito.
            this.log(0, "Validando caracteres iguales consecutivos", Constants.LOGP_HIGH);
            String claveMinusculas = clave.toLowerCase();
            //111
            if (claveMinusculas.indexOf("111")!=-1)
                error = 1;
            //222
            if (claveMinusculas.indexOf("222")!=-1)
                error = 1;
            //333
            if (claveMinusculas.indexOf("333")!=-1)
                error = 1;
            //444
            if (claveMinusculas.indexOf("444")!=-1)
                error = 1;
            //555
            if (claveMinusculas.indexOf("555")!=-1)
                error = 1;
            //666
            if (claveMinusculas.indexOf("666")!=-1)
                error = 1;
            //777
            if (claveMinusculas.indexOf("777")!=-1)
                error = 1;
            //888
            if (claveMinusculas.indexOf("888")!=-1)
                error = 1;
            //999
            if (claveMinusculas.indexOf("999")!=-1)
                error = 1;
            //000
            if (claveMinusculas.indexOf("000")!=-1)
                error = 1;
            //aaa
            if (claveMinusculas.indexOf("aaa")!=-1)
                error = 1;
            //bbb
            if (claveMinusculas.indexOf("bbb")!=-1)
                error = 1;
            //ccc
            if (claveMinusculas.indexOf("ccc")!=-1)
                error = 1;
            //ddd
            if (claveMinusculas.indexOf("ddd")!=-1)
                error = 1;
            //eee
            if (claveMinusculas.indexOf("eee")!=-1)
                error = 1;
            //fff
            if (claveMinusculas.indexOf("fff")!=-1)
                error = 1;
            //ggg
            if (claveMinusculas.indexOf("ggg")!=-1)
                error = 1;
            //hhh
            if (claveMinusculas.indexOf("hhh")!=-1)
                error = 1;
            //iii
            if (claveMinusculas.indexOf("iii")!=-1)
                error = 1;
            //jjj
            if (claveMinusculas.indexOf("jjj")!=-1)
                error = 1;
            //kkk
            if (claveMinusculas.indexOf("kkk")!=-1)
                error = 1;
            //lll
            if (claveMinusculas.indexOf("lll")!=-1)
                error = 1;
            //mmm
            if (claveMinusculas.indexOf("mmm")!=-1)
                error = 1;
            //nnn
            if (claveMinusculas.indexOf("nnn")!=-1)
                error = 1;
            //ooo
            if (claveMinusculas.indexOf("ooo")!=-1)
                error = 1;
            //ppp
            if (claveMinusculas.indexOf("ppp")!=-1)
                error = 1;
            //qqq
            if (claveMinusculas.indexOf("qqq")!=-1)
                error = 1;
            //rrr
            if (claveMinusculas.indexOf("rrr")!=-1)
                error = 1;
            //sss
            if (claveMinusculas.indexOf("sss")!=-1)
                error = 1;
            //ttt
            if (claveMinusculas.indexOf("ttt")!=-1)
                error = 1;
            //uuu
            if (claveMinusculas.indexOf("uuu")!=-1)
                error = 1;
            //vvv
            if (claveMinusculas.indexOf("vvv")!=-1)
                error = 1;
            //www
            if (claveMinusculas.indexOf("www")!=-1)
                error = 1;
            //xxx
            if (claveMinusculas.indexOf("xxx")!=-1)
                error = 1;
            //yyy
            if (claveMinusculas.indexOf("yyy")!=-1)
                error = 1;
            //zzz
            if (claveMinusculas.indexOf("zzz")!=-1)
                error = 1;


        } catch (Exception e) {
        }
        if (error == 1) {
            this.log(71, "- Error validando caracteres iguales consecutivos", Constants.LOGP_HIGH);
            return true;
        } else
            return false;
    } // validateCaracteresIgualesConsecutivos


    /**
     * Returns true when the lowercased password contains any of a fixed list of substrings,
     * matched case-insensitively anywhere in the password; a null password is swallowed and gives
     * false.
     */
    protected final boolean validateCaracteresInstitucion(String clave) {
        int error = 0;
        try {
            //	Comprobar la familia de claves derivadas o relacionadas con el nombre de la institucion.
            this.log(0, "Validando caracteres de la institucion", Constants.LOGP_HIGH);
            String claveMinusculas = clave.toLowerCase();
            if (claveMinusculas.indexOf("xyb")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("xyba")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("finexa")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("xybafinexa")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("xybfinexa")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("finexaxyba")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("finexaxyb")!=-1)
                error = 1;
            if (claveMinusculas.indexOf("finexasa")!=-1)
                error = 1;
        } catch (Exception e) {
        }
        if (error == 1) {
            this.log(71, "- Error validando caracteres de la institucion", Constants.LOGP_HIGH);
            return true;
        } else
            return false;
    } // validateCaracteresInstitucion


    /**
     * Returns false, meaning accepted, only when the password holds at least one ASCII letter and
     * one digit; letters outside a to z, such as accented ones, do not count. Example: abc or 123
     * returns true and logs code 71, a1 returns false. A null password leaves both flags false and
     * returns true.
     */
    protected final boolean validateAlfanumerico(String clave) {
        boolean letras = false;
        boolean numeros = false;
        try {
            //	Comprobar si la clave es alfanumerica. Letras y numeros mezclados.
            this.log(0, "Validando caracteres alfanumericos", Constants.LOGP_HIGH);
            String claveMinusculas = clave.toLowerCase();
            /* validacion de letras */
            //a
            if (claveMinusculas.indexOf("a")>-1)
                letras = true;
            //b
            if (claveMinusculas.indexOf("b")>-1)
                letras = true;
            //c
            if (claveMinusculas.indexOf("c")>-1)
                letras = true;
            //d
            if (claveMinusculas.indexOf("d")>-1)
                letras = true;
            //e
            if (claveMinusculas.indexOf("e")>-1)
                letras = true;
            //f
            if (claveMinusculas.indexOf("f")>-1)
                letras = true;
            //g
            if (claveMinusculas.indexOf("g")>-1)
                letras = true;
            //h
            if (claveMinusculas.indexOf("h")>-1)
                letras = true;
            //i
            if (claveMinusculas.indexOf("i")>-1)
                letras = true;
            //j
            if (claveMinusculas.indexOf("j")>-1)
                letras = true;
            //k
            if (claveMinusculas.indexOf("k")>-1)
                letras = true;
            //l
            if (claveMinusculas.indexOf("l")>-1)
                letras = true;
            //m
            if (claveMinusculas.indexOf("m")>-1)
                letras = true;
            //n
            if (claveMinusculas.indexOf("n")>-1)
                letras = true;
            //o
            if (claveMinusculas.indexOf("o")>-1)
                letras = true;
            //p
            if (claveMinusculas.indexOf("p")>-1)
                letras = true;
            //q
            if (claveMinusculas.indexOf("q")>-1)
                letras = true;
            //r
            if (claveMinusculas.indexOf("r")>-1)
                letras = true;
            //s
            if (claveMinusculas.indexOf("s")>-1)
                letras = true;
            //t
            if (claveMinusculas.indexOf("t")>-1)
                letras = true;
            //u
            if (claveMinusculas.indexOf("u")>-1)
                letras = true;
            //v
            if (claveMinusculas.indexOf("v")>-1)
                letras = true;
            //w
            if (claveMinusculas.indexOf("w")>-1)
                letras = true;
            //x
            if (claveMinusculas.indexOf("x")>-1)
                letras = true;
            //y
            if (claveMinusculas.indexOf("y")>-1)
                letras = true;
            //z
            if (claveMinusculas.indexOf("z")>-1)
                letras = true;
            /* validacion de numeros*/
            //1
            if (claveMinusculas.indexOf("1")>-1)
                numeros = true;
            //2
            if (claveMinusculas.indexOf("2")>-1)
                numeros = true;
            //3
            if (claveMinusculas.indexOf("3")>-1)
                numeros = true;
            //4
            if (claveMinusculas.indexOf("4")>-1)
                numeros = true;
            //5
            if (claveMinusculas.indexOf("5")>-1)
                numeros = true;
            //6
            if (claveMinusculas.indexOf("6")>-1)
                numeros = true;
            //7
            if (claveMinusculas.indexOf("7")>-1)
                numeros = true;
            //8
            if (claveMinusculas.indexOf("8")>-1)
                numeros = true;
            //9
            if (claveMinusculas.indexOf("9")>-1)
                numeros = true;
            //0
            if (claveMinusculas.indexOf("0")>-1)
                numeros = true;
        } catch (Exception e) {
        }
        if (letras && numeros)
            return false;
        else {
            this.log(71, "- Error validando caracteres alfanumericos", Constants.LOGP_HIGH);
            return true;
        }
    } // validateAlfanumerico

    /**
     * <P><B>validateUserDifPwd</B> - Valida si la clave contiene la parte final del usuario
     * (desde la posicion 11 y/o desde la posicion 16).</P>
     *
     * @param clave Clave a validar
     * @param user Usuario con el que se compara la clave
     */
    protected final boolean validateUserDifPwd(String clave, String user) {
        // Returns true when the lowercased password contains the lowercased tail of the user name
        // from index 11 and/or 16, chosen by the name's length. Example: an 18-character name uses
        // both its last 7 characters and its last 2, so any password containing those 2 characters
        // is rejected. Names longer than 19 use only the index-16 tail, names shorter than 17 only
        // the index-11 tail, and names under 11 characters throw inside the try and give false.
        int error = 0;
//	Comprobar que la clave es diferente al usuario.
        try {
            this.log(0, new StringBuffer("Validando con usuario: ").append(user).toString(), Constants.LOGP_HIGH);
            String claveMinusculas = clave.toLowerCase();
            String u11 = "";
            String u16 = "";
            if (user.length() > 19) {
                u16 = user.substring(16).toLowerCase();
                log(0, new StringBuffer("user16: ").append(u16).toString(), Constants.LOGP_HIGH);
                if (claveMinusculas.indexOf(u16) != -1)
                    error = 1;
            } else if ((user.length() >= 17) && (user.length() < 19)) {
                u11 = user.substring(11).toLowerCase();
                u16 = user.substring(16).toLowerCase();
                log(0, new StringBuffer("user11: ").append(u11).toString(), Constants.LOGP_HIGH);
                log(0, new StringBuffer("user16: ").append(u16).toString(), Constants.LOGP_HIGH);
                if ((claveMinusculas.indexOf(u16) != -1) || (claveMinusculas.indexOf(u11) != -1))
                    error = 1;
            } else if (user.length() < 17) {
                u11 = user.substring(11).toLowerCase();
                log(0, new StringBuffer("user11: ").append(u11).toString(), Constants.LOGP_HIGH);
                if (claveMinusculas.indexOf(u11) != -1)
                    error = 1;
            }

        } catch (Exception e) {
        }
        if (error == 1)
            return true;
        else
            return false;
    } // validateUserDifPwd

    /**
     * <P><B>insertMember</B> - Inserta el usuario, si ya existe el usuario del grupo genera error.</P>
     *
     * @param alias Alias del usuario
     * @param user_dn Distinguish name del usuario
     * @param pdgroup Grupo del usuario

     */
    protected final String insertMember(String alias, String user_dn, String pdgroup) throws NamingException {
        // Adds user_dn to the member values of the first group found with cn equal to pdgroup
        // anywhere under the context root, returning 0 on success, -8 when the group already lists
        // the alias and -10 when no group matches. The group name travels as a filter argument,
        // which JNDI escapes.
        String ret = "0";
        ModificationItem[] modificacion = new ModificationItem[1];
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        SearchControls sc2 = new SearchControls();
        sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

        NamingEnumeration enumeration = getMyContext().search("", "cn={0}", new Object[]{pdgroup}, sc);
        // Only the first match is used, so further groups with the same cn elsewhere in the tree
        // are ignored.
        if (enumeration.hasMoreElements()) {
            SearchResult sr = (SearchResult) enumeration.next();
            Attribute matchAttrs = sr.getAttributes().get("member");
            // String.valueOf renders a missing member attribute as the text null, in which no
            // alias is found, so the user is added to a group that had no members.
            String atributos = String.valueOf(matchAttrs); // un grupo sin member no tiene miembros
            // Membership is detected by the text cn=alias followed by a comma anywhere in the
            // rendered values. Example: alias u1 matches cn=u1,o=b but not cn=xu1,o=b.
            if (atributos.indexOf(new StringBuffer("cn=").append(alias).append(",").toString()) == -1) {
                // sr.getName() is relative to the search base, here the context root, so it can be
                // passed straight to modifyAttributes.
                String dngroup = sr.getName(); //aqui, hay que añadir al grupo el usuario (pie de arbol)
                modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", user_dn));
                getMyContext().modifyAttributes(dngroup, modificacion);
            } else
                ret = "-8";
        } else
            ret = "-10";

        return ret;
    } // insertMember

    /**
     * <P><B>deshazAlta</B> - Deshace un alta de usuario que ha fallado a medias: borra las entradas ya
     * creadas bajo dnUsuario (operation1, Policy, PolicyData, secAuthority) y la del usuario, para que
     * el alta pueda repetirse. El secMap es el ultimo paso del alta y no llega a crearse. Si lo que
     * fallo fue crear la entrada del usuario porque ya existia, no se borra nada.</P>
     *
     * @param dnUsuario DN del usuario relativo al contexto
     * @param causa error del alta
     */
    protected final void deshazAlta(String dnUsuario, Exception causa) {
        if (causa instanceof NameAlreadyBoundException)
            return;
        // Children are listed before the user entry because LDAP refuses to delete an entry that
        // still has subordinates. Example: for cn=u1,o=b it destroys cn=operation1,cn=u1,o=b first
        // and cn=u1,o=b last, with secAuthority=Default,cn=u1,o=b removed only after its two
        // Policy children.
        String[] entradas = {"cn=operation1,", "cn=Policy,secAuthority=Default,", "cn=PolicyData,secAuthority=Default,", "secAuthority=Default,", ""};
        for (int i = 0; i < entradas.length; i++) {
            try {
                getMyContext().destroySubcontext(entradas[i] + dnUsuario);
            } catch (NamingException ne) {
                // A failed delete, such as an entry that was never created, is logged and the loop
                // goes on with the remaining entries.
                log(0, new StringBuffer("Deshaciendo el alta: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
            }
        }
    }

    /**
     * <P><B>deleteMember</B> - Elimina al usuario, si no existe devuelve un error.</P>
     *
     * @param alias Alias del usuario
     * @param pdgroup Grupo del usuario
     * @param bank_completo Banco completo

     */
    protected final String deleteMember(String alias, String pdgroup, String bank_completo) throws NamingException {
        // Deletes the user entry itself, not only the membership, once the alias is found among
        // the group's members. Returns -8 when the group is not found and -10 when the alias is
        // not a member, the reverse of insertMember's use of those codes.
        String ret = "0";
        String dnuser = null;
        String dnuser_completo = null;

        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        log(0, "Petición al LDAP: Búsqueda...", Constants.LOGP_LOW);
        // The search base is cn=<escaped group>, followed by the first comma-separated token of
        // bank_completo. Example: group G and bank o=b,o=root give base cn=G,o=b. Rdn.escapeValue
        // escapes DN special characters in the group name.
        NamingEnumeration enumeration = getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(pdgroup)).append(",").append(new StringTokenizer(bank_completo).nextToken(",")).toString(), "objectclass=*", sc);
        log(0, "Petición al LDAP: Búsqueda...completada", Constants.LOGP_LOW);
        if (enumeration.hasMoreElements()) {
            SearchResult sr = (SearchResult) enumeration.next();
            Attribute matchAttrs = sr.getAttributes().get("member");
            boolean encontrado = false;
            // ningun miembro si el grupo no tiene member
            enumeration = (matchAttrs == null) ? new BasicAttribute("member").getAll() : matchAttrs.getAll();
            while (enumeration.hasMoreElements() && !encontrado) {
                dnuser_completo = (String) enumeration.next();
                // A member counts when its value contains ,cn=alias, so the alias must sit below
                // some other component in the DN; the kept DN is the part before ,o=, which must
                // be present or substring throws. Example: uid=x,cn=u1,o=b gives uid=x,cn=u1.
                if (dnuser_completo.indexOf(new StringBuffer(",cn=").append(alias).append(",").toString()) != -1) {
                    encontrado = true;
                    dnuser = dnuser_completo.substring(0, dnuser_completo.indexOf(",o="));
                }
            }
            if (encontrado) {
                log(0, "Petición al LDAP: Delete...", Constants.LOGP_LOW);
                // destroySubcontext removes that entry from the directory and fails if the entry
                // still has children.
                this.getMyContext().destroySubcontext(dnuser);
                log(0, "Petición al LDAP: Delete...completada", Constants.LOGP_LOW);
            } else
                ret = "-10";
        } else
            ret = "-8";

        return ret;
    } // deleteMember


    /**
     * <P><B>deleteMemberFromGroup</B> - Elimina al usuario del perfil, si no existe devuelve un error.</P>
     *
     * @param alias Alias del usuario
     * @param user_dn Distinguish name del usuario
     * @param pdgroup Grupo del usuario
     */
    protected final String deleteMemberFromGroup(String alias, String user_dn, String pdgroup) throws NamingException {
        // Reverse of insertMember: removes user_dn from the member values of the first group named
        // pdgroup, returning -10 when the alias is not listed and -8 when no group matches.
        String ret = "0";
        ModificationItem[] modificacion = new ModificationItem[1];
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        NamingEnumeration enumeration = getMyContext().search("", "cn={0}", new Object[]{pdgroup}, sc);
        if (enumeration.hasMoreElements()) {
            SearchResult sr = (SearchResult) enumeration.next();
            Attribute matchAttrs = sr.getAttributes().get("member");
            String atributos = String.valueOf(matchAttrs); // un grupo sin member no tiene miembros
            // Presence is detected through the cn=alias text, but the removal uses user_dn, so
            // both must denote the same member value for the directory to find it.
            if (atributos.indexOf(new StringBuffer("cn=").append(alias).append(",").toString()) != -1) {
                String dngroup = sr.getName();
                //Borra al usuario (pie de árbol) del grupo
                modificacion[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("member", user_dn));
                getMyContext().modifyAttributes(dngroup, modificacion);
                ret = "0";
            } else {
                ret = "-10";
            }
        } else
            ret = "-8";
        return ret;
    } // deleteMemberFromGroup

    /**
     * <P><B>insertRole</B> - Inserta el rol con el grupo, si no existe devuelve un error</P>
     *
     * @param user_dn Distinguish name del usuario
     * @param user_roles Lista de roles del usuario
     * @param pdgroup Grupo del usuario

     */
    protected final String insertRole(String user_dn, String user_roles, String pdgroup) throws NamingException {
        // Gives the user the role of the groupOfUrls entry named pdgroup by adding its DN to the
        // user's nsRoleDN. Returns -8 when user_roles already mentions cn=pdgroup, and -10 when no
        // such group exists.
        String ret = "0";
        ModificationItem[] modificacion = new ModificationItem[1];
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
        SearchControls sc2 = new SearchControls();
        sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

        NamingEnumeration enumeration = getMyContext().search("", "(&(objectclass=groupOfUrls)(cn={0}))", new Object[]{pdgroup}, sc);
        if (enumeration.hasMoreElements()) {
            SearchResult sr = (SearchResult) enumeration.next();
            // The role DN is the search result's name, relative to the context root, with a fixed
            // organization suffix appended.
            String role_dn = new StringBuffer(String.valueOf(sr.getName())).append(",o=igrupobbva").toString();
            // user_roles is the caller's rendering of the user's current roles; the check is a
            // plain substring test on cn=pdgroup followed by a comma.
            if (user_roles.indexOf(new StringBuffer("cn=").append(pdgroup).append(",").toString()) == -1) {
                modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("nsRoleDN", role_dn));
                getMyContext().modifyAttributes(user_dn, modificacion);
                ret = "0";
            } else
                ret = "-8";
        } else
            ret = "-10";
        return ret;
    } // insertRole

    /**
     * <P><B>deleteRole</B> - Borra el rol del grupo, si no existe devuelve un error.</P>
     *
     * @param user_dn Distinguish name del usuario
     * @param user_roles Lista de roles del usuario
     * @param pdgroup Grupo del usuario

     */
    protected final String deleteRole(String user_dn, String user_roles, String pdgroup) throws NamingException {
        // Reverse of insertRole: removes the role DN when user_roles mentions the group, returning
        // -10 when it does not and -8 when the group is missing.
        String ret = "0";
        ModificationItem[] modificacion = new ModificationItem[1];
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration enumeration = getMyContext().search("", "(&(objectclass=groupOfUrls)(cn={0}))", new Object[]{pdgroup}, sc);
        if (enumeration.hasMoreElements()) {
            SearchResult sr = (SearchResult) enumeration.next();
            String role_dn = new StringBuffer(String.valueOf(sr.getName())).append(",o=igrupobbva").toString();
            if (user_roles.indexOf(new StringBuffer("cn=").append(pdgroup).append(",").toString()) != -1) {
                modificacion[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("nsRoleDN", role_dn));
                getMyContext().modifyAttributes(user_dn, modificacion);
                ret = "0";
            } else
                ret = "-10";
        } else
            ret = "-8";
        return ret;
    } // deleteRole

    /**
     * <P><B>getRoleGroups</B> - Obtiene los nombres de grupo (valores cn=) de una cadena de DN devuelta por LDAP.</P>
     *
     * @param grupos Cadena con los DN de los grupos
     *
     */
    public ArrayList getRoleGroups(String grupos) {
        // Extracts each value that follows cn= up to the next comma. Example:
        // cn=A,ou=g,o=xcn=B,ou=g yields A, then B, because after each name the remaining text
        // restarts at that comma. Every cn= must be followed by a comma, otherwise the end index
        // falls before the start and substring throws.
        int positionIni = 0;
        int positionFin = 0;
        String tmp = grupos;
        ArrayList groups = new ArrayList();
        while ((positionIni = tmp.indexOf("cn=")) != -1) { // obtenemos los grupos
            positionFin = tmp.substring(positionIni).indexOf(","); // calculamos hasta la siguiente coma
            groups.add(tmp.substring(positionIni + 3, positionIni + positionFin)); // recuperamos el nombre del grupo desde cn= hasta la coma
            // Cutting at the comma rather than after it still moves past the found cn=, so the
            // loop always advances.
            tmp = tmp.substring(positionIni + positionFin);
            positionIni = 0;
        }
        return groups;
    } // getRoleGroups


    /**
     * Finds every group of the three group object classes whose member equals cn=usuario,banco,
     * joins their names into one string and parses the cn values from it. Names are joined without
     * a separator, which getRoleGroups tolerates because it searches for cn=. Any error, including
     * a name with no comma, is logged and yields an empty list.
     */
    public ArrayList retrieveGroupsMember(String usuario, String banco) {
        ArrayList result = new ArrayList();
        try {
            String resultado = "";
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration enume = getMyContext().search("", "(&(member={0})(|(objectclass=groupOfNames)(objectclass=groupOfUniqueNames)(objectclass=groupOfURLs)))",
                    new Object[]{new StringBuffer("cn=").append(usuario).append(",").append(banco).toString()}, sc);
            while (enume.hasMoreElements()) {
                SearchResult sr = (SearchResult) enume.next();
                resultado += sr.getName();
            } //while
            result = getRoleGroups(resultado);
        } catch (NamingException e) {
            this.log(0, new StringBuffer("Error recuperando los grupos para comprobar la caducidad de password. ").append(e.getMessage()).
                    toString(), Constants.LOGP_HIGH);
        } catch (Exception io) {
            this.log(0, new StringBuffer("Error recuperando los grupos para comprobar la caducidad de password. ").append(io.getMessage()).
                    toString(), Constants.LOGP_HIGH);
        }
        return result;
    } //fin retrieveGroupsMember


    /**
     * Reads the nsRoleDN values of the first entry named usuario and parses their cn parts into
     * group names. A user without nsRoleDN makes the attribute lookup return null, and the
     * resulting exception is logged and yields an empty list.
     */
    public ArrayList retrieveGroupsRole(String usuario, String banco) {
        ArrayList result = new ArrayList();
        try {
            String resultado = "";
            String[] roleAttrs = {"dn", "nsRoleDN"};
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            sc.setReturningAttributes(roleAttrs);

            // Rebuilds both contexts before searching, so the search does not run on a MyContext
            // that validateUser rebound with user credentials.
            this.resetContext();
            NamingEnumeration enumeration = getMyContext().search("", "cn={0}", new Object[]{usuario}, sc);
            if (enumeration.hasMoreElements()) {
                SearchResult sr = (SearchResult) enumeration.next();
                NamingEnumeration enumerat = sr.getAttributes().get("nsRoleDN").getAll();
                while (enumerat.hasMoreElements()) {
                    resultado += (String) enumerat.nextElement();
                }
                result = getRoleGroups(resultado);
            } //if
        } catch (NamingException e) {
            this.log(0, new StringBuffer("Error recuperando los grupos para comprobar la caducidad de password. ").append(e.getMessage()).
                    toString(), Constants.LOGP_HIGH);
        } catch (Exception io) {
            this.log(0, new StringBuffer("Error recuperando los grupos para comprobar la caducidad de password. ").append(io.getMessage()).
                    toString(), Constants.LOGP_HIGH);
        }
        return result;
    } // retrieveGroupsRole

    /**
     * <P><B>getPwdMaxAgePwd</B> - Obtiene la caducidad del atributo passwordMaxAge del usuario dependiendo de sus grupos </P>
     *
     * @param usuario Usuario
     * @param banco Banco del usuario
     *
     */
    protected long getPwdMaxAgePwd(String usuario, String banco) throws Exception {
        // Returns the password maximum age that applies to the user: the smallest non-zero value
        // among the user's groups that this application is configured for, read from the expiry
        // table. Throws when no such group exists or the first retained group has no table entry.
        long pwdMaxAge = 0;
        ArrayList data = null;
        // Static layouts look up groups listing the user as member with the full bank DN; dynamic
        // layouts read the user's roles, passing only the first comma token of banco.
        if (getGroupEstructureType().equalsIgnoreCase("STATIC")) {
            data = retrieveGroupsMember(usuario, banco); //METODO PARA RECUPERAR LOS GRUPOS DE LOS QUE EL USUARIO ES member
        } else // groupEstructureType == DINAMIC
        {
            StringTokenizer sT = new StringTokenizer(banco);
            String bank = sT.nextToken(",");
            data = retrieveGroupsRole(usuario, bank); //METODO PARA RECUPERAR LOS GRUPOS ASOCIADOS A LOS ROLES DEL USUARIO
        }
        ArrayList tmp = new ArrayList();
        ArrayList arrGrupos = getGruposApp();
        boolean isL = false;
        for ( int i = 0; i < data.size() && !isL; i++ ) {
            // If the application's group list contains the entry L, every group of the user is
            // kept; otherwise only groups also configured for the application. With an empty user
            // list the loop never runs and the method throws below.
            if (arrGrupos.contains("L")) {
                tmp = data;
                isL = true;
            } else {
                if (arrGrupos.contains(data.get(i))) {
                    tmp.add(data.get(i));
                }
            }
        }

        Hashtable caducidades = XmlConfiguration.getTablaCaducidades();

        // The first retained group seeds the value and must have a table entry. Later groups
        // replace it when their value is non-zero and either smaller or the current value is 0.
        // Example: ages 0, 90 and 30 give 0, then 90, then 30, so 30 is returned; a non-numeric
        // entry throws NumberFormatException.
        if (tmp.size() > 0 && (caducidades.get(tmp.get(0)) != null)) {
            pwdMaxAge = Long.parseLong((((ExpirationData) caducidades.get(tmp.get(0))).getCaducidadPwd()));
            for ( int j = 1; j < tmp.size(); j++ ) {
                if (caducidades.get(tmp.get(j)) != null && Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadPwd())) != 0 &&
                (((Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadPwd()))) < pwdMaxAge) || (pwdMaxAge == 0))) {
                    pwdMaxAge = Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadPwd()));
                }
            }
            return pwdMaxAge;
        } else {
            this.log(0, "No se han recuperado grupos para el usuario. ", Constants.LOGP_HIGH);
            throw new Exception("No se han recuperado grupos para el usuario. ");
        } //if
    } //fin getPwdMaxAgePwd


    /**
     * Collects the GRUPOS arrays of every application LDAP entry whose id equals Ldap2Attack
     * ignoring case; duplicates are kept, and an LDAP with no entry gives an empty list.
     */
    private ArrayList getGruposApp() {
        //grupos configurados para la aplicacion en el ldap atacado
        ArrayList tmp = XmlConfiguration.getDatosAPP().getLdaps();
        LdapAppData ldapApp = null;
        ArrayList grupos = new ArrayList();
        for ( int i = 0; i < tmp.size(); i++ ) {
            ldapApp = (LdapAppData) tmp.get(i);
            if (ldapApp.getId().equalsIgnoreCase(this.Ldap2Attack)) {
                grupos.addAll(Arrays.asList(ldapApp.getGRUPOS()));
            }
        }
        return grupos;
    } // getGruposApp


    /**
     * <P><B>getPwdMaxAgeOperPwd</B> - Obtiene la caducidad del atributo passwordOperMaxAge del usuario dependiendo de sus grupos </P>
     *
     * @param usuario Usuario
     * @param banco Banco del usuario
     *
     */
    protected long getPwdMaxAgeOperPwd(String usuario, String banco) throws Exception {
        // Same selection as getPwdMaxAgePwd, but it reads the operation-password age from
        // getCaducidadCop and rebuilds the contexts first for both layouts.
        this.resetContext();
        ArrayList data = null;
        long pwdMaxAge = 0;

        if (getGroupEstructureType().equalsIgnoreCase("STATIC")) {
            data = retrieveGroupsMember(usuario, banco); //METODO PARA RECUPERAR LOS GRUPOS DE LOS QUE EL USUARIO ES member
        } else // groupEstructureType == DINAMIC
        {
            StringTokenizer sT = new StringTokenizer(banco);
            String bank = sT.nextToken(",");
            data = retrieveGroupsRole(usuario, bank); //METODO PARA RECUPERAR LOS GRUPOS ASOCIADOS A LOS ROLES DEL USUARIO
        }

        ArrayList tmp = new ArrayList();
        ArrayList arrGrupos = this.getGruposApp();
        boolean isL = false;
        for ( int i = 0; i < data.size() && !isL; i++ ) {
            if (arrGrupos.contains("L")) {
                tmp = data;
                isL = true;
            } else {
                if (arrGrupos.contains(data.get(i))) {
                    tmp.add(data.get(i));
                }
            }
        }

        Hashtable caducidades = XmlConfiguration.getTablaCaducidades();

        if (tmp.size() > 0 && caducidades.get(tmp.get(0)) != null) {
            pwdMaxAge = Long.parseLong((((ExpirationData) caducidades.get(tmp.get(0))).getCaducidadCop()));
            for ( int j = 1; j < tmp.size(); j++ ) {
                if (caducidades.get(tmp.get(j)) != null && Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadCop())) != 0 &&
                (((Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadCop()))) < pwdMaxAge) || (pwdMaxAge == 0))) {
                    pwdMaxAge = Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadCop()));
                }
            }
            return pwdMaxAge;
        } else {
            this.log(0, "No se han recuperado grupos para el usuario. ", Constants.LOGP_HIGH);
            throw new Exception("No se han recuperado grupos para el usuario. ");
        } //if
    } //fin getPwdMaxAgeOperPwd


    /**
     * <P><B>getPwdMaxAgeFormula</B> - Obtiene la caducidad del atributo passwordFormMaxAge del usuario dependiendo de sus grupos </P>
     *
     * @param usuario Usuario
     * @param banco Banco del usuario
     *
     */
    protected long getPwdMaxAgeFormula(String usuario, String banco) throws Exception {
        // Same selection again for the formula age, read from getCaducidadForm.
        this.resetContext();
        ArrayList data = null;
        long formMaxAge = 0;

        if (getGroupEstructureType().equalsIgnoreCase("STATIC")) {
            data = retrieveGroupsMember(usuario, banco); //METODO PARA RECUPERAR LOS GRUPOS DE LOS QUE EL USUARIO ES member
        } else // groupEstructureType == DINAMIC
        {
            StringTokenizer sT = new StringTokenizer(banco);
            String bank = sT.nextToken(",");
            data = retrieveGroupsRole(usuario, bank); //METODO PARA RECUPERAR LOS GRUPOS ASOCIADOS A LOS ROLES DEL USUARIO
        }

        ArrayList tmp = new ArrayList();
        ArrayList arrGrupos = this.getGruposApp();
        boolean isL = false;
        for ( int i = 0; i < data.size() && !isL; i++ ) {
            if (arrGrupos.contains("L")) {
                tmp = data;
                isL = true;
            } else {
                if (arrGrupos.contains(data.get(i))) {
                    tmp.add(data.get(i));
                }
            }
        }

        Hashtable caducidades = XmlConfiguration.getTablaCaducidades();

        // A result of 0 comes back when every retained group has 0 in the table.
        if (tmp.size() > 0 && caducidades.get(tmp.get(0)) != null) {
            formMaxAge = Long.parseLong((((ExpirationData) caducidades.get(tmp.get(0))).getCaducidadForm()));
            for ( int j = 1; j < tmp.size(); j++ ) {
                if (caducidades.get(tmp.get(j)) != null && Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadForm())) != 0 &&
                (((Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadForm()))) < formMaxAge) || (formMaxAge == 0))) {
                    formMaxAge = Long.parseLong((((ExpirationData) caducidades.get(tmp.get(j))).getCaducidadForm()));
                }
            }
            return formMaxAge;
        } else {
            this.log(0, "No se han recuperado grupos para el usuario. ", Constants.LOGP_HIGH);
            throw new Exception("No se han recuperado grupos para el usuario. ");
        } //if
    } //fin getPwdMaxAgeFormula


    /**
     * <P><B>setLdapSchema</B> - Establece la version del esquema ldap </P>
     *
     * @param newLdapSchema cadena extraida del archivo properties
     */
    private static void setLdapSchema(String newLdapSchema) {
        ldapSchema = newLdapSchema;
    } // setLdapSchema

    /**
     * <P><B>setActivatePolicyPwd</B> - Activa las politicas de password </P>
     *
     * @param newActivatePolicyPwd valor extraido del archivo properties
     */
    private static void setActivatePolicyPwd(boolean newActivatePolicyPwd) {
        activatePolicyPwd = newActivatePolicyPwd;
    } // setActivatePolicyPwd

    protected String getLdapSchema() {
        return ldapSchema;
    } // getLdapSchema

    public boolean isActivatePolicyPwd() {
        return activatePolicyPwd;
    } // isActivatePolicyPwd


// Metodos para agregar criterio de baja fisica

    /**
     * <P><B>isBajaFisica</B> - Devuelve si se realiza baja fisica en operBajaUsuario.</P>
     */
    protected boolean isBajaFisica() {
        // Fixed at class load from BajaFisica, true when the property is absent.
        return bajaFisica;
    } // isBajaFisica


    /**
     * <P><B>setGrupoBaja</B> - Establece el grupo que se asigna al usuario en caso de baja en operBajaUsuario.</P>
     *
     * @param newGrupoBaja Valor recuperado del properties
     */
    protected static void setGrupoBaja(String newGrupoBaja) {
        // Static, so a subclass calling it changes the removal group seen by every instance.
        grupoBaja = newGrupoBaja;
    } // setGrupoBaja


    /**
     * <P><B>setBajaFisica</B> - Establece los valores para determinar si se realiza baja fisica en operBajaUsuario.</P>
     *
     * @param newBajaFisica Valor recuperado del properties
     */
    protected static void setBajaFisica(boolean newBajaFisica) {
        // Static as well; a call from any subclass changes the flag for every instance.
        bajaFisica = newBajaFisica;
    } // setBajaFisica


    /**
     * <P><B>getGrupoBaja</B> - Devuelve el grupo que se debe asignar al usuario en caso de baja fisica en operBajaUsuario.</P>
     */
    protected String getGrupoBaja() {
        return grupoBaja;
    } // getGrupoBaja

    public static boolean isValidateClaves() {
        return validateClaves;
    }

    /**
     * Changes the switch for every instance, overriding the ValidaClaves property read at class
     * load.
     */
    public static void setValidateClaves(boolean validateClaves) {
        SOTransaction.validateClaves = validateClaves;
    } // setValidateClaves


    public SecurityMan getSecMan() {
        return SecMan;
    } // getSecMan

    /* Metodos para calculo de formulas de clave electrónica.
       resuelve aplica la operacion op (+, - o *) sobre param1 y param2. */
    protected int resuelve(int param1, String op, int param2) {
        // Applies +, - or * to two ints; any other operator yields 0, and results overflow
        // silently as int arithmetic. Example: resuelve(7, "-", 9) is -2.
        int resultado = 0;
        if (op.equals("+"))
            resultado = param1 + param2;
        else if (op.equals("-"))
            resultado = param1 - param2;
        else if (op.equals("*"))
            resultado = param1 * param2;
        return resultado;
    } // resuelve

    /**
     * Evaluates a formula over the digits of a challenge from left to right, with no operator
     * precedence. The formula alternates 1-based positions in desafio with operators and ends with
     * an operator and a final operand, which is a digit or d for today's day of month.
     */
    protected int calculaResultado(String desafio, String formula) {
        int resultado = 0;
        int param1 = 0;
        int param2 = 0;
        // Example: desafio 5274 and formula 1+3*2 run the loop for i=0 only, giving 5+7=12, and
        // the final *2 gives 24. For 1+3-4*2 the second pass subtracts the digit at position 4,
        // which is 4, from 12, and the final *2 gives 16.
        for ( int i = 0; i < formula.length() - 3; i += 2 ) {
            param1 = Integer.parseInt(String.valueOf(desafio.charAt(Integer.parseInt(formula.substring(i, i + 1)) - 1)));
            param2 = 0;
            // Position digits must be 1 to 9 and the referenced characters must be digits;
            // position 0 or a letter throws.
            param2 = Integer.parseInt(String.valueOf(desafio.charAt(Integer.parseInt(formula.substring(i + 2, i + 3)) - 1)));
            if (i == 0) {
                resultado = resuelve(param1, formula.substring(i + 1, i + 2), param2);
            } else { // calculamos las siguientes operaciones sobre el resultado acumulado
                resultado = resuelve(resultado, formula.substring(i + 1, i + 2), param2);
            }
        }// fin recorrido formula
        // A final d takes the day of month from a Calendar in the default time zone at the moment
        // of evaluation; any other final character must be a digit.
        if (!formula.substring(formula.length() - 1, formula.length()).equalsIgnoreCase("d"))
            param2 = Integer.parseInt(formula.substring(formula.length() - 1, formula.length()));
        else
            param2 = java.util.Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // A three-character formula such as 2*d skips the loop, so its single position is read
        // here: with desafio 5274 on day 15 it gives 2*15 = 30.
        if (formula.length() == 3) {
            resultado = Integer.parseInt(String.valueOf(desafio.charAt(Integer.parseInt(formula.substring(0, 1)) - 1)));
        }
        // The operator is the second-to-last character and is applied to the accumulated value.
        resultado = resuelve(resultado, formula.substring(formula.length() - 2, formula.length() - 1), param2);

        return resultado;
    } // calculaResultado

    /*Obtener la clave de cifrado.*/
    private SecretKeySpec getClave() throws Exception {
        // Builds the DESede key on first use from the key registered under the application's
        // formula alias, then frees the key manager's objects; later calls return the cached key.
        // Without a configured alias it only logs, and the caller's cipher initialisation receives
        // no key.
        if (key != null)
            return key;
        MOKeyManager.initializeKeyList();
        // String.getBytes uses the platform default charset to turn the converted key text into
        // key bytes.
        if (XmlConfiguration.datosAPP.getAliasFormula() != null)
            key = new SecretKeySpec(MOKeyManager.hexToString(MOKeyManager.getClave(XmlConfiguration.datosAPP.getAliasFormula()).getStrKey()).getBytes(), "DESede");
        else
            LogMan.log(this.getClass().getName(), "Por favor revise la configuracion, se necesita clave de cifrado de formulas.", Constants.LOGP_HIGH, apcod, 0);

        MOKeyManager.destroyObjs();
        return key;
    } // getClave

    /*Encriptar la formula para guardar en Ldap.*/
    protected byte[] encriptarDESede(byte[] mensaje) throws Exception {

        byte[] resultado = null;

        try {
            // A new Cipher per call, obtained through the configured provider with that provider's
            // default mode and padding for DESede; a null provider makes getInstance throw
            // IllegalArgumentException, which is handled below.
            Cipher _cipher = Cipher.getInstance("DESede", this.provider); // uno por llamada: no se comparte entre hilos
            KeyGenerator.getInstance("DESede", this.provider);
            _cipher.init(Cipher.ENCRYPT_MODE, getClave());
            resultado = _cipher.doFinal(mensaje);
        } catch (Exception e) {
            this.log(0, "Error encriptando la formula. " + e.getMessage(), Constants.LOGP_HIGH);
            throw new Exception(e);
        }
        return resultado;
    } // encriptarDESede

    /*Desencriptar la formula para utilizarla en la operacion.
      Se recibe la formula encriptada de ldap y se devuelve desencriptada.  */
    protected byte[] desencriptarDESede(byte[] mensaje) throws Exception {
        byte[] resultado = null;

        try {
            Cipher _cipher = Cipher.getInstance("DESede", this.provider); // uno por llamada: no se comparte entre hilos
            _cipher.init(Cipher.DECRYPT_MODE, getClave());
            resultado = _cipher.doFinal(mensaje);
        } catch (Exception e) {
            this.log(0, "Error desencriptando la formula. " + e.getMessage(), Constants.LOGP_HIGH);
            // A null input is reported as NullPointerException with its own message, while other
            // failures such as a wrong key or corrupt data are wrapped in a plain Exception.
            if (mensaje != null)
                throw new Exception(e);
            else
                throw new NullPointerException("mensaje a desencriptar vacio");
        }
        return resultado;
    } // desencriptarDESede


    /*Indica si la operacion se ejecuta como suboperacion.*/
    public final boolean getSubOperation() {
        return subOperation;
    } // getSubOperation


    /**
     * Splits an array into consecutive chunks of 50, preserving order. Example: 120 elements give
     * chunks of 50, 50 and 20, and exactly 50 give a single chunk. The trailing chunk with the
     * remainder is added unless there is exactly one full chunk and no remainder.
     */
    public final ArrayList divideArrays(String[] arr) {

        int max = 50;
        int numArr = arr.length / max;
        String[] tmp = null;
        ArrayList listaArrays = new ArrayList();
        for ( int i = 0; i < numArr; i++ ) {
            tmp = new String[max];
            System.arraycopy(arr, 0 + i * max, tmp, 0, max);
            listaArrays.add(i, tmp);
        }
        if (numArr != 1 || (arr.length % max) != 0) {
            tmp = new String[arr.length % max];
            System.arraycopy(arr, 0 + numArr * max, tmp, 0, (arr.length % max));
            listaArrays.add(numArr, tmp);
        }
        // Counts are printed to standard output, not through LogMan.
        System.out.println(new StringBuffer("Hay ").append(numArr + 1).append(" arrays").toString());
        System.out.println(new StringBuffer("Longitud ultimo array: ").append((arr.length % max)).toString());
        return listaArrays;
    } // divideArrays


    /**
     * Builds an LDAP filter matching Person and inetOrgPerson entries whose cn is one of the given
     * names, each escaped first. One name gives
     * (&(&(objectClass=Person)(objectClass=inetOrgPerson)(cn=a))); two give
     * (&(objectClass=Person)(objectClass=inetOrgPerson)(|(cn=b)(cn=a))), with the first name last
     * because it is held in the right-hand part.
     */
    public final String construirFiltroUsuarios(String[] usuarios) {
        String filtroIzquierda = "&(objectClass=Person)(objectClass=inetOrgPerson)";
        String filtroDerecha = "";
        String filtro = "";

        for ( int i = 0; i < usuarios.length; i++ )

            if (i == 0 && usuarios.length == 1) {
                filtroIzquierda = new StringBuffer("(&(").append(filtroIzquierda).toString();
                filtroDerecha = new StringBuffer(String.valueOf(filtroDerecha)).append("(cn=").append(escapeFilterValue(usuarios[i])).append(")))").toString();
            } else if (i == 0) {
                // varios usuarios: (&(objectClass=...)(objectClass=...)(|(cn=a)(cn=b)...))
                filtroIzquierda = new StringBuffer("(").append(filtroIzquierda).append("(|").toString();
                filtroDerecha = new StringBuffer(String.valueOf(filtroDerecha)).append("(cn=").append(escapeFilterValue(usuarios[i])).append(")))").toString();
            } else if (usuarios.length > 1 && i == 0) {
                filtroIzquierda = new StringBuffer("(|").append(filtroIzquierda).toString();
                filtroDerecha = new StringBuffer(String.valueOf(filtroDerecha)).append("(cn=").append(escapeFilterValue(usuarios[i])).append(")))").toString();
            } else {
                // Names after the first are appended to the left part, inside the open (| group.
                filtroIzquierda = new StringBuffer(String.valueOf(filtroIzquierda)).append("(cn=").append(escapeFilterValue(usuarios[i])).append(")").toString();
            }
        filtro = new StringBuffer(String.valueOf(filtroIzquierda)).append(filtroDerecha).toString();
        return filtro;
    } // construirFiltroUsuarios

    /**
     * Escapes the characters RFC 4515 reserves in filter values, backslash, asterisk, parentheses
     * and NUL, as a backslash and two hex digits. Example: a*b becomes a\2ab, so an asterisk in a
     * name cannot act as a wildcard.
     */
    private static String escapeFilterValue(String value) {
        if (value == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for ( int i = 0; i < value.length(); i++ ) {
            char c = value.charAt(i);
            switch (c) {
                // The backslash is escaped too, so an escape sequence inside a name is kept as
                // literal text.
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    } // escapeFilterValue


    /**
     * <P><B>setSuboperation</B> - Establece la operacion como suboperation o no.</P>
     *
     * @param value
     */
    public void setSuboperation(boolean value) {
        // Overrides what the constructor detected; set before execute, it changes whether execute
        // chooses the LDAP, manages the log stack and releases the slot.
        this.subOperation = value;
    } // setSuboperation


    /**
     * Maps a positional argument array to the ValueObject keys one operation expects. The code is
     * parsed from op after its first two characters, so op12 selects case 12; each case checks a
     * minimum length, casts the elements it needs to String and ignores any extra ones.
     */
    public ValueObject construirVObj(Object[] data, String op) throws BadInputParametersException {
        ValueObject datavObj = new ValueObject();
        try {

            // An unparseable code is logged below and the empty ValueObject is returned instead of
            // an exception; an op shorter than two characters throws
            // StringIndexOutOfBoundsException to the caller.
            int opCode = Integer.parseInt(op.substring(2, op.length()));
            switch (opCode) {
                // Most cases take the alias as first element and also use it as SUBJECTAMBITO, the
                // scope execute validates.
                case 1:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    // A non-String element throws ClassCastException, which is not caught here.
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpasswordoper", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 2:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("passwordagregador", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                // Here the scope is the group, not the alias: data[1] fills both SUBJECTAMBITO and
                // pdgroup, and no bank is set.
                case 3:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[1]);
                    datavObj.putString("pdgroup", (String) data[1]);
                    break;
                case 4:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 5:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("passwordoper", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("maxerrors", (String) data[3]);
                    break;
                case 6:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 7:
                    if (data.length < 1)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    break;
                case 8:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 9:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpasswordoper", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 10:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("oldpasswordoper", (String) data[1]);
                    datavObj.putString("newpasswordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("maxerrors", (String) data[4]);
                    break;
                case 11:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpassword", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 12:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("oldpassword", (String) data[1]);
                    datavObj.putString("newpassword", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    break;
                case 13:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("tarjeta", (String) data[1]);
                    break;
                case 14:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 15:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 16:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("pdgroup", (String) data[1]);
                    break;
                case 17:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 18:
                    if (data.length < 1)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);

                    break;
                case 19:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("tarjeta", (String) data[1]);
                    break;
                // Group-scoped cases such as this one take SUBJECTAMBITO from the pdgroup element,
                // here data[4], so scope validation runs against the target group.
                case 20:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[4]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("passwordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("pdgroup", (String) data[4]);
                    break;
                case 21:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[3]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("pdgroup", (String) data[3]);
                    break;
                case 22:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpassword", (String) data[1]);
                    datavObj.putString("newpasswordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    break;
                case 23:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpassword", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 24:
                    if (data.length < 1)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    break;
                case 25:
                    if (data.length < 1)
                        throw new BadInputParametersException("Faltan parametros");
                    // This case has no alias; the card number is both tarjeta and SUBJECTAMBITO.
                    datavObj.putString("tarjeta", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    break;
                case 26:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("pdgroup", (String) data[1]);
                    break;
                case 27:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 28:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 29:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("usuariomemo", (String) data[1]);
                    datavObj.putString("passwordmemo", (String) data[2]);
                    break;
                case 30:
                    // orden: alias, bank
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 31:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    break;
                case 32:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    // Cases 32 to 34 set no SUBJECTAMBITO, so execute's scope check reads that key
                    // without it having been set.
                    datavObj.putString("dnautoridadcertif", (String) data[0]);
                    datavObj.putString("dncertifusuario", (String) data[1]);
                    datavObj.putString("idaplicacion", (String) data[2]);
                    datavObj.putString("idusuario", (String) data[3]);
                    datavObj.putString("bank", (String) data[4]);
                    break;
                case 33:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("dnautoridadcertif", (String) data[0]);
                    datavObj.putString("dncertifusuario", (String) data[1]);
                    datavObj.putString("idaplicacion", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    break;
                case 34:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("dnautoridadcertif", (String) data[0]);
                    datavObj.putString("dncertifusuario", (String) data[1]);
                    datavObj.putString("idaplicacion", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    break;
                case 35:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 36:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[4]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("passwordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("pdgroup", (String) data[4]);
                    break;
                case 37:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    datavObj.putString("maxerrors", (String) data[2]);
                    break;
                case 38:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    datavObj.putString("grupobaja", (String) data[2]);
                    break;
                case 39:
                    // orden: oldalias, newalias, bank, pdgroup, grupobaja
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    // The old alias defines the scope, so validation runs against the user as
                    // currently named.
                    datavObj.putString("oldalias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newalias", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("pdgroup", (String) data[3]);
                    datavObj.putString("grupobaja", (String) data[4]);
                    break;
                case 40:
                    if (data.length < 6)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[4]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("passwordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("pdgroup", (String) data[4]);
                    // pwdmaxage arrives as a string in the last position for cases 40 to 42.
                    datavObj.putString("pwdmaxage", (String) data[5]);
                    break;
                case 41:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[3]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("pdgroup", (String) data[3]);
                    datavObj.putString("pwdmaxage", (String) data[4]);
                    break;
                case 42:
                    if (data.length < 6)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[4]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("passwordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("pdgroup", (String) data[4]);
                    datavObj.putString("pwdmaxage", (String) data[5]);
                    break;
                case 43:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("passwordoper", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("maxerrors", (String) data[3]);
                    break;
                case 44:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 45:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    datavObj.putString("movilpin", (String) data[2]);
                    break;
                case 51:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[3]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("pdgroup", (String) data[3]);
                    break;
                case 52:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpassword", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 53:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 54:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    // The third element is stored under the key AuthenticationType, with its
                    // capitals, unlike the lowercase keys elsewhere.
                    datavObj.putString("AuthenticationType", (String) data[2]);
                    break;
                case 56:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    // The old cn is the scope, mirroring case 39's use of the old alias.
                    datavObj.putString("cnantiguo", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("cnnuevo", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 57:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("maxerrors", (String) data[3]);
                    break;
                case 60:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("formula", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 61:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    // desafio and resultado are among the keys logVObject hides, so these values
                    // stay out of the request log.
                    datavObj.putString("desafio", (String) data[1]);
                    datavObj.putString("resultado", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("maxint", (String) data[4]);
                    break;
                case 62:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 63:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 64:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    datavObj.putString("maxint", (String) data[2]);
                    break;
                case 65:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 66:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("formula", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 67:
                    if (data.length < 6)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("desafio", (String) data[1]);
                    datavObj.putString("resultado", (String) data[2]);
                    datavObj.putString("formula", (String) data[3]);
                    datavObj.putString("bank", (String) data[4]);
                    datavObj.putString("maxint", (String) data[5]);
                    break;
                case 73:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 75:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("formula", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("desafio", (String) data[3]);
                    datavObj.putString("resultado", (String) data[4]);
                    break;
                case 76:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("oldpassword", (String) data[1]);
                    datavObj.putString("newpassword", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    break;
                case 77:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 78:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 79:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 80:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 82:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("passwordoper", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    datavObj.putString("maxerrors", (String) data[3]);
                    break;
                case 83:
                    if (data.length < 5)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[4]);
                    datavObj.putString("password", (String) data[1]);
                    datavObj.putString("passwordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    datavObj.putString("pdgroup", (String) data[4]);
                    break;
                case 84:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;
                case 85:
                    if (data.length < 4)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("newpassword", (String) data[1]);
                    datavObj.putString("newpasswordoper", (String) data[2]);
                    datavObj.putString("bank", (String) data[3]);
                    break;
                case 86:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("passwordoper", (String) data[1]);
                    datavObj.putString("bank", (String) data[2]);
                    break;
                case 87:
                    if (data.length < 3)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    datavObj.putString("maxerrors", (String) data[2]);
                    break;
                case 897:
                    if (data.length < 2)
                        throw new BadInputParametersException("Faltan parametros");
                    datavObj.putString("alias", (String) data[0]);
                    datavObj.putString("SUBJECTAMBITO", (String) data[0]);
                    datavObj.putString("bank", (String) data[1]);
                    break;

		        // Six-digit codes share the same switch; this one takes alias, password, bank and
		        // maxerrors in the same order as case 57.
		        case 200701:
		            if ( data.length < 4 )
		                throw new BadInputParametersException("Faltan parametros");
		            datavObj.putString("alias", (String) data[0]);
		            datavObj.putString("SUBJECTAMBITO", (String) data[0]);
		            datavObj.putString("password", (String) data[1]);
		            datavObj.putString("bank", (String) data[2]);
		            datavObj.putString("maxerrors", (String) data[3]);
		            break;

                // Any code without a case, such as 46 or 55, is rejected with
                // BadInputParametersException naming op.
                default:
                    datavObj = null;
                    throw new BadInputParametersException(new StringBuffer("Operacion ").append(op).append(" no encontrada.").toString());
            }
        } catch (NumberFormatException ne) {
            // Only NumberFormatException is caught; BadInputParametersException from the cases
            // propagates to the caller.
            log(0, new StringBuffer("Error al parsear el codigo de operacion. ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
        }
        return datavObj;
    } // construirVObj

} // SOTransaction
