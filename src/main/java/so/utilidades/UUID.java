package so.utilidades;

/**
 * Identificador unico (secuuid) que se escribe en el LDAP.
 */
public class UUID {
    private final java.util.UUID uuid;

    private UUID(java.util.UUID uuid) {
        this.uuid = uuid;
    }

    public static UUID randomUUID() {
        return new UUID(java.util.UUID.randomUUID());
    }

    public String toString() {
        return uuid.toString();
    }
}
