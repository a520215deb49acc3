/*
 * Hashes a string with SHA-1 and returns the digest as upper-case hex text, 40 characters for the
 * 20-byte digest; any failure is rethrown as SOBaseException with the original message.
 */
package so.utilidades;

import java.security.MessageDigest;

import so.exception.SOBaseException;

public class CifradoSHA1 {


    public static String calculaSHA1(String mensaje) throws SOBaseException{
        byte[] result = null;
        StringBuffer sb = new StringBuffer();
        try {
            MessageDigest md = MessageDigest.getInstance("SHA");
            // Uses the platform default charset, so non-ASCII text may hash differently across
            // systems.
            md.update(mensaje.getBytes());
            result = md.digest();
            // two upper-case hex digits per digest byte
            for (int t = 0; t < result.length; t++)
                sb.append( Integer.toString((result[t]&0xff) + 0x100, 16).substring(1).toUpperCase());
        } catch (Exception e) {
            throw new SOBaseException(e.getMessage());
        }
        return new String(sb);
    }

}
