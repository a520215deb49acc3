/*
 * Builds and caches the keys of a JCEKS keystore for lookup by alias. When the class loads, it
 * resolves the keystore path and the path of an encoded-password file, from configuration or an
 * environment default. It decodes the password by XOR with a fixed hex key, opens the store and
 * wraps every entry in an MOKey held in keyList. The steps share static state in a fixed order:
 * ksPassword must be set before openKeyStore, and realKeyStore must be open before
 * updateCachedKeys or dumpKeys. getClave then serves lookups from keyList until destroyObjs clears
 * it.
 */
package so.core.security;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

import so.core.Constants;
import so.core.LoadConfiguration;
import so.core.logs.LogMan;
import so.exception.SecurityAppIDNotFoundException;

/**
 * Clase MOKeyManager
 * 
 * Esta clase implementa la gestión de claves para las operaciones MO
 * 
 */
public class MOKeyManager {
    /**
     * Hex text that toByteArray parses into the 8 bytes every password-decoding method XORs with.
     */
    private static final String HARD_KEY = "123456789ABCDEF0";

    /**
     * Assigned by openKeyStore before loading, so it is non-null even when load fails afterwards;
     * it is null only if KeyStore.getInstance itself threw.
     */
    private static KeyStore realKeyStore;

    private boolean initialized = false;

    /**
     * Decoded password, written by getKSPass or either getKSPwd and used both to load the store
     * and to read each key entry; destroyObjs sets it to null.
     */
    private static String ksPassword;

    // Ruta al keystore
    private static String ksPath;

    /**
     * File holding the encoded password; getKSPwd overwrites this with a fixed fallback path when
     * the configured file is missing.
     */
    private static String keyPath;
    // Lista de claves cacheadas desde el keyStore Real.
    private static ArrayList keyList;

    private static Logger log = Logger.getLogger(MOKeyManager.class);

    private static String apId = null;

    private static final String ClassName = MOKeyManager.class.getName();

    static {
        // Paths must be resolved first because initializeKeyList reads both. Exceptions are only
        // logged, so if the password step fails, keyList stays null.
        try {
            loadKeyStorePath();
            loadKeyPath();
            initializeKeyList();
        } catch (Exception e) {
            LogMan.log(ClassName, e.getMessage(), Constants.LOGP_HIGH, apId, 0);
        }
    }

    private static void loadKeyStorePath() {
        // The ENTORNO system property picks the top directory of the default path, with "pr" when
        // absent; for example, ENTORNO=de gives a path starting "/de/".
        String entorno = System.getProperty("ENTORNO");
        if (entorno == null)
            entorno = "pr";

        // A configured keyStorePath wins; a null or blank value falls back to the environment
        // default.
        ksPath = LoadConfiguration.getCfgProperty("keyStorePath");
        if (ksPath == null || ksPath.trim().equals(""))
            ksPath = new StringBuffer("/").append(entorno).append(
                    "/slar/online/multipais/multicanal/cfg/entorno/keyStoreMO.keystore")
                    .toString();
    }

    private static void loadKeyPath() {
        String entorno = System.getProperty("ENTORNO");
        if (entorno == null)
            entorno = "pr";

        // Same rule as loadKeyStorePath, using the keyStoreKeyPath property.
        keyPath = LoadConfiguration.getCfgProperty("keyStoreKeyPath");
        if (keyPath == null || keyPath.trim().equals(""))
            keyPath = new StringBuffer("/").append(entorno).append(
                    "/slar/online/multipais/multicanal/cfg/entorno/KStore.key")
                    .toString();
    }

    /**
     * Needs ksPassword already decoded. A missing file triggers one retry from a dat-directory
     * path under the same environment prefix. Every other failure, including a null or wrong
     * password or a missing fallback, is logged and swallowed, not thrown.
     */
    public static void openKeyStore() {

        LogMan.log(ClassName, "Abriendo el keyStore: " + ksPath, Constants.LOGP_LOW, apId, 0);
        java.io.File ks = new File(ksPath);
        try {
            realKeyStore = KeyStore.getInstance("JCEKS");
            try {
                realKeyStore.load(new FileInputStream(ks), getKsPassword()
                        .toCharArray());
            } catch (FileNotFoundException fne) {
                String entorno = System.getProperty("ENTORNO");
                if (entorno == null)
                    entorno = "pr";
                ks = new java.io.File(new StringBuffer("/").append(entorno)
                        .append(
                                "/slar/online/multipais/multicanal/dat/keyStoreMO.keystore")
                        .toString());

                realKeyStore.load(new FileInputStream(ks), getKsPassword()
                        .toCharArray());
            }
            LogMan.log(ClassName, "KeyStore abierto correctamente.", Constants.LOGP_LOW, apId,
                    0);
        } catch (Exception ex) {
            String msg = "No se ha podido instanciar el keyStore JKS. "
                    + "Problema de configuración en la máquina virtual."
                    + ex.getMessage();
            LogMan.log(ClassName, msg + ". " + ex.getMessage(), Constants.LOGP_HIGH, apId, 0);
        }
    }

    /**
     * The store password doubles as the entry password. Any failure, including a null store, is
     * logged and rethrown wrapped, which ends the caller's alias loop.
     */
    private static Key getKeyFromKeyStore(String alias) throws Exception {
        Key ret = null;

        try {
            ret = getRealKeyStore().getKey(alias, getKsPassword().toCharArray());
        } catch (Exception e) {
            String msg = "No se ha podido obtener la clave (" + alias
                    + ") del KeyStore";
            LogMan.log(ClassName, msg + "\r\n" + e.getMessage(), Constants.LOGP_HIGH, apId, 0);
            throw new Exception(msg, e);
        }

        return ret;
    }

    /**
     * Actualiza la cache de Keys desde el KeyStore
     * 
     * 
     */
    private static void updateCachedKeys() {
        // The list is replaced before the store is read, so a failed refresh leaves an empty list,
        // or a partial one if an entry fails midway, never the previous cache.
        keyList = new ArrayList();
        String alias = "";
        KeyStore ks = null;

        try {
            // getRealKeyStore does not throw; a null store fails at ks.aliases() and lands in the
            // second catch.
            ks = getRealKeyStore();
        } catch (Exception e1) {
            return;
        }
        try {

            Enumeration e = ks.aliases();
            while (e.hasMoreElements()) {
                alias = (String) e.nextElement();
                // MOKey splits the alias at '|' into alias and user, so getClave matches only the
                // part before the bar; an alias without a second field makes MOKey throw and stops
                // the loop.
                Key ksKey = getKeyFromKeyStore(alias);
                MOKey key = new MOKey(ksKey, alias);
                keyList.add(key);
            }
            LogMan.log(ClassName, "Caché actualizada desde el KeyStore con "
                    + keyList.size() + " keys.", Constants.LOGP_LOW, apId, 0);

        } catch (Exception e) {
            String msg = "No se ha podido actualizar la cache de claves. "
                    + e.getMessage();
            LogMan.log(ClassName, msg + "\r\n" + e.getMessage(), Constants.LOGP_HIGH, apId, 0);

        }
    }

    /**
     * Obtiene el KeyStore
     * 
     * @return keyStore(KeyStore)
     * 
     */
    private static KeyStore getRealKeyStore() {
        // Only logs; callers receive null and fail on first use inside their own catch blocks.
        if (realKeyStore == null) {
            String msg = "No existe KeyStore.";
            LogMan.log(ClassName, msg, Constants.LOGP_HIGH, apId, 0);
        }
        return realKeyStore;

    }

    /**
     * Obtiene la password del KeyStore
     * 
     * @return password (String)
     * 
     */
    private static String getKsPassword() {
        return ksPassword;
    }

    /**
     * Obtiene la Ruta del KeyStore
     * 
     * @return path (String)
     * 
     */
    public static String getKsPath() {
        return ksPath;
    }

    private static String digits = "0123456789ABCDEF";

    /**
     * Dump de claves
     * 
     * 
     */
    public static void dumpKeys() throws Exception {
        // Key Store
        String alias = "";
        // cont is both the 1-based number printed and, minus one, the insertion index, so entries
        // land at 0, 1, 2 in alias order.
        int cont = 1;
        LogMan.log(ClassName, "Mostrando claves ...............", Constants.LOGP_LOW, apId, 0);

        // Rebuilds keyList as a side effect, replacing the cache made by updateCachedKeys.
        keyList = new ArrayList();

        try {
            Enumeration e = getRealKeyStore().aliases();
            while (e.hasMoreElements()) {
                alias = (String) e.nextElement();
                Key theKey = getRealKeyStore().getKey(alias,
                        getKsPassword().toCharArray());
                MOKey clavesKs = new MOKey(theKey, alias);
                keyList.add((cont - 1), clavesKs);
                LogMan
                        .log(ClassName, "Clave [" + (cont++) + "] alias: "
                                + alias
                                + ", Key:"
                                + MOKeyManager.toString(
                                        theKey.getEncoded(),
                                        theKey.getEncoded().length), Constants.LOGP_LOW, apId, 0);
            }

        }

        catch (Exception e) {
            // The message names only the alias part before '|'. If no alias had been read yet,
            // alias is empty and nextToken throws NoSuchElementException instead of the wrapped
            // exception.
            StringTokenizer tok = new StringTokenizer(alias);
            String msg = "No se ha podido leer el alias "
                    + tok.nextToken("|") + " del keyStore";
            LogMan.log(ClassName, msg, Constants.LOGP_HIGH, apId, 0);
            throw new Exception(msg, e);
        }

    }

    /**
     * Convierte un array de bytes en una cadena
     * 
     * @param bytes
     *            byte[]
     * @param length
     *            int
     * @return (String)
     * 
     */
    public static String toString(byte[] bytes, int length) {
        // Maps each byte to the char with its unsigned value 0 to 255, so byte -1 becomes char
        // 255; bytes must hold at least length entries.
        char[] chars = new char[length];

        for (int i = 0; i != chars.length; i++) {
            chars[i] = (char) (bytes[i] & 0xff);
        }

        return new String(chars);
    }

    /**
     * Realiza el XOR byte a byte de los dos arrays.
     */
    private static byte[] doXOR(byte[] first, byte[] second, int length) {

        // The result has length slots but the loop runs over second.length, so first must be at
        // least as long as second; with length 8 and the 8-byte fixed key every slot is filled.
        byte[] result = new byte[length];

        for (int i = 0; i < second.length; ++i) {
            result[i] = (byte) (first[i] ^ second[i]);
        }
        return result;
    }

    /**
     * Obtiene la password descodificada del KeyStore a partir de la recibida
     * y la almacena en el objeto.
     * 
     * @param password(String)
     * @return
     * 
     * 
     * 
     */
    private static String getKSPass(String password) throws Exception {
        String resultado = null;

        // Expects the password as hex text: its bytes are turned back into a string and parsed
        // pairwise by toByteArray, so 16 hex digits give the 8 bytes XORed with the fixed key.
        byte[] btpwdFile = password.getBytes("UTF-8");

        byte[] btpwdHrd = toByteArray(HARD_KEY);

        byte[] rsltXor = doXOR(toByteArray(new String(btpwdFile)), btpwdHrd, 8);

        resultado = new String(rsltXor);

        // The result is stored here because openKeyStore and getKeyFromKeyStore read ksPassword,
        // not the return value.
        ksPassword = resultado;

        return resultado;

    }

    /**
     * Obtiene la pw descodificada del KeyStore leyéndola del fichero de clave
     * y la almacena en el objeto. Si no existe el fichero con la clave, se
     * utiliza una ruta alternativa.
     * 
     * @return
     * 
     * 
     * 
     */
    private static String getKSPwd() throws Exception {
        String resultado = null;
        FileInputStream myFile;
        try {
            try {
                // The configured path is tried first. A miss replaces keyPath for good with a
                // fixed fallback, and a second miss reaches the FileNotFoundException handler
                // below.
                myFile = new FileInputStream(keyPath);
            } catch (FileNotFoundException fne) {
                keyPath = "/de/slar/online/multipais/multicanal/cfg/entorno/KStore.key";
                myFile = new FileInputStream(keyPath);
            }
            // Reads up to 16 bytes; the file is expected to begin with the 16 hex digits of the
            // 8-byte encoded password.
            byte[] btpwdFile = new byte[16];

            myFile.read(btpwdFile);

            byte[] btpwdHrd = toByteArray(HARD_KEY);

            // Each pair of hex characters becomes one byte XORed with the matching fixed-key byte;
            // for example, the pair "41" against a key byte 0x0F gives 0x4E.
            byte[] rsltXor = doXOR(
                    toByteArray(new String(btpwdFile)), btpwdHrd, 8);

            resultado = new String(rsltXor);
        } catch (FileNotFoundException e) {
            String msg = "Error : No se encontro el fichero de clave: " + e.getMessage();
            LogMan.log(ClassName, msg, Constants.LOGP_HIGH, apId, 0);
            throw new Exception(msg);
        } catch (IOException e) {
            LogMan.log(ClassName, "Error: " + e.getMessage(), Constants.LOGP_HIGH, apId, 0);
            throw new Exception(e);
        }

        ksPassword = resultado;

        return resultado;

    }

    /**
     * Obtiene la pw descodificada del KeyStore a partir de la recibida y la
     * almacena en el objeto.
     * 
     * @return
     * 
     * 
     * 
     */
    public static String getKSPwd(String password) throws Exception {
        String resultado = null;

        try {
            // Same decoding as getKSPass, but getBytes uses the platform charset. Any failure,
            // such as a null password, is logged and rethrown as a plain Exception carrying only
            // the message.
            byte[] btpwdFile = password.getBytes();

            byte[] btpwdHrd = toByteArray(HARD_KEY);

            byte[] rsltXor = doXOR(
                    toByteArray(new String(btpwdFile)), btpwdHrd, 8);

            resultado = new String(rsltXor);
        } catch (Exception e) {
            String msg = "Error : No se encontro el fichero de clave: " + e.getMessage();
            LogMan.log(ClassName, msg, Constants.LOGP_HIGH, apId, 0);
            throw new Exception(msg);
        }

        // Lets a caller supply the encoded password directly before calling openKeyStore,
        // bypassing the key file.
        ksPassword = resultado;

        return resultado;

    }

    /**
     * 
     * Al obtener la pwd binaria le complemento bytes a 0 para tener una
     * longitud de 8 bytes al realizart el xor. Si despues resulta ser una
     * cadena, pueden aparecer caracteres \0 al final del resultado.
     * 
     */
    private byte[] quitaBytes(byte[] input) {
        // Counts zero bytes back from the end and copies the rest; for example, {0x41, 0, 0}
        // becomes {0x41}, and an all-zero input becomes an empty array.
        int contador = input.length - 1;
        int length = 0;
        while (contador >= 0 && input[contador] == 0) {
            length++;
            contador--;
        }
        byte[] tmp = new byte[input.length - length];
        System.arraycopy(input, 0, tmp, 0, input.length - length);
        return tmp;
    }

    private static byte[] completaBytes(byte[] input, int length) {

        // Zero-pads input to length; input longer than length makes arraycopy throw.
        byte[] tmp = new byte[length];
        System.arraycopy(input, 0, tmp, 0, input.length);
        return tmp;
    }

    /**
     * Two uppercase hex digits per byte, high nibble first; for example, 0x3A gives "3A" and -1
     * gives "FF". length must not exceed data.length.
     */
    public static String toHex(byte[] data, int length) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i != length; i++) {
            int v = data[i] & 0xff;

            buf.append(digits.charAt(v >> 4));
            buf.append(digits.charAt(v & 0xf));
        }

        return buf.toString();
    }

    /**
     * Obtiene un String desde un String Hexadecimal.
     * 
     */
    public static final String hexToString(String hex) {
        // Two characters per byte, so an odd trailing character is ignored; for example, "414"
        // gives "A" (0x41).
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (Integer.parseInt(
                    hex.substring(2 * i, 2 * i + 2), 16));
        }
        return new String(bytes);
    }

    /**
     * Obtiene un Array de bytes desde un String Hexadecimal.
     * 
     */
    public static byte[] toByteArray(String hex) {
        // Lowercased, then parsed pairwise; for example, "0aFF" gives {10, -1}. A non-hex
        // character makes Character.digit return -1, which yields a wrong byte rather than an
        // exception.
        hex = hex.toLowerCase();

        byte[] buf = new byte[hex.length() / 2];

        int j = 0;

        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) ((Character.digit(hex.charAt(j++), 16) << 4) | Character.digit(
                    hex.charAt(j++), 16));
        }

        return buf;
    }

    /**
     * Incializa el keyStore y lo cachea.
     * 
     * 
     */
    public static void initializeKeyList() throws Exception {
        // Order matters: the password must be in ksPassword before the store loads, and the cache
        // reads the store just opened. A missing key file stops here with an exception, while open
        // failures are only logged.
        getKSPwd();
        openKeyStore();
        updateCachedKeys();

    }

    /**
     * Método el cual permite la recuperación de las claves del KeyStore.
     * 
     * @param alias (String)
     * 
     * @return moK MOKey
     * 
     * 
     */
    public static MOKey getClave(String alias) throws Exception {
        boolean encontrado = false;
        int contador = 0;
        MOKey moK = null;

        // Linear scan on the alias part before '|', where the first match wins if two entries
        // share it. keyList must not be null, as it is after destroyObjs or a failed password
        // step.
        while (!encontrado && contador < keyList.size()) {
            if (((MOKey) keyList.get(contador)).getAlias().equals(alias)) {
                moK = (MOKey) keyList.get(contador);
                encontrado = true;
            }
            contador++;
        }
        if (!encontrado) {
            LogMan.log(ClassName, "No se encontro clave asociada al alias: ",
                    Constants.LOGP_HIGH, apId, 0);
            throw new Exception("No se encontro clave asociada al alias: "
                    + alias);
        }
        return moK;
    }

    /**
     * Clears only the cache and password; realKeyStore stays open, so a reload goes through
     * initializeKeyList, which re-reads the key file.
     */
    public static void destroyObjs() {
        keyList = null;
        ksPassword = null;
    }

    /**
     * Método getKeyList.
     * 
     * @return ArrayList
     */
    public static ArrayList getKeyList() {
        return keyList;
    }

    /**
     * Recupera el APID de la aplicación
     * 
     * @return (String)
     * @exception (SecurityAppIDNotFoundException)
     */
    private static String graspAPID() throws SecurityAppIDNotFoundException {
        // Exceptions from the lookup are ignored, so only a null result raises
        // SecurityAppIDNotFoundException.
        String Apid = null;
        LogMan.log(ClassName, Constants.LOGP_LOW, "CommonLog", 28);
        try {
            Apid = getNonCbtfAppId();

            LogMan
                    .log(ClassName, "Recuperado Apid NOCBTF: " + Apid,
                            Constants.LOGP_LOW, "CommonLog", 29);
        } catch (Exception e) {
            // Si se produce una excepción, continuamos
        }
        if (Apid == null) {
            LogMan.log(ClassName, Constants.LOGP_HIGH, "CommonLog", 31);
            throw new SecurityAppIDNotFoundException(
                    "No se puede recuperar el identificador de la aplicación");
        }

        return Apid;
    }

    private static String getNonCbtfAppId() throws Exception {
        // A non-null BATCH system property takes precedence; otherwise the id comes from MOTrace,
        // which is null until that servlet's init has run.
        if (System.getProperty("BATCH") != null)
            return System.getProperty("BATCH");
        return MOTrace.get_apid();
    }

    public static String getApid() {
        return apId;
    }

}
