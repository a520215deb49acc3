package so.utilidades;

import java.security.SecureRandom;

/**
 * Genera el PIN de movil que AddUserMovilPin entrega al usuario.
 */
public class PINGenerator {
    private static final SecureRandom random = new SecureRandom();

    /**
     * @return PIN numerico aleatorio de 6 digitos
     */
    public static String getPIN() {
        StringBuffer pin = new StringBuffer();
        for (int i = 0; i < 6; i++)
            pin.append(random.nextInt(10));
        return pin.toString();
    }
}
