package so.core.security;

import java.security.Key;
import java.util.StringTokenizer;

/**
 * Clase para definir lo que es una clave MO
 * 
 */
public class MOKey {

    /**
     * @return Returns the user.
     */
    public String getUser() {
        return user;
    }

    String longAlias = null;

    String alias = null;

    String user = null;

    /** Objeto java encapsulado por el objeto MOKey */
    Key key = null;

    /**
     * Crea el objeto MOKey
     * 
     * @param theKey
     *            Key Objeto java encapsulado por MOKey
     * @param keyAlias
     *            Alias
     */
    public MOKey(Key theKey, String keyAlias) {
        // keyAlias is read as "alias|user", so "k1|u1" gives alias "k1" and user "u1". A non-null
        // alias without '|' makes the second nextToken throw NoSuchElementException. A null alias
        // leaves both fields null.
        key = theKey;
        longAlias = keyAlias;
        if (longAlias != null) {
            StringTokenizer st = new StringTokenizer(longAlias, "|");
            alias = st.nextToken();
            user = st.nextToken();

        }
    }

    /**
     * Retorna el alias
     * 
     * @return String alias
     */
    public String getAlias() {
        return alias;
    }

    /**
     * Retorna el objeto java encapsulado
     * 
     * @return Key Objeto java encapsulado
     */
    public Key getKey() {
        return key;
    }

    /**
     * Retorna el objeto java encapsulado en formato String
     * 
     * @return String Objeto java encapsulado
     */
    public String getStrKey() {
        // The encoded key bytes are decoded with the platform default charset.
        return new String(key.getEncoded());
    }

    /**
     * Retorna la representación del objeto MOKey
     * 
     * @return String Informacion del objeto
     */
    public String toString() {
        return getAlias() + ", " + getKey();
    }

    /**
     * Compara dos claves por su alias
     */
    public int compareTo(Object other) {
        // Orders by short alias only and ignores the user part. A non-MOKey argument throws
        // ClassCastException.
        MOKey otherKey = (MOKey) other;
        return getAlias().compareTo(otherKey.getAlias());
    }

    /**
     * @return Returns the longAlias.
     */
    public String getLongAlias() {
        return longAlias;
    }

}
