/*
 * Checks a user's password against the hash stored in the directory and reports the outcome as a
 * numeric RESULT string on the ValueObject it returns. validateInput rejects requests missing
 * alias, password, bank or maxerrors. ldapLogic then finds the user entry by cn and recomputes a
 * hash from the supplied password in the stored value's scheme, salted or plain SHA-1, before
 * comparing the two Base64 texts. Around that comparison it reads account-validity, failed-attempt
 * and one-time-password attributes from entries under the bank base, and can also check password
 * age. The static split and concatenate helpers take apart and rebuild the salted digest.
 */
package so.core.transaction;

import java.security.MessageDigest;
import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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
 * <p><b>Title:</b>         CheckPasswordUserReplica Class.</p>
 * <br>
 * <p><b>Description:</b>   Class that extends SOTransaction in order to verify if a user/password
 *                          combination, introduced by a client in order to access the system, is correct.</p>
 * <br>
 * <br>
 */

public class CheckPasswordUserReplica extends SOTransaction {
    /**
     * Method that implements abstract method from SOTransaction. Here is where the main logic of the
     * operation is done.
     * @param VObj_input ValueObject Input ValueObject that contains the input parameters for the operation.
     * @return VObj_output ValueObject Once the logic of the operation has been executedthe method sets
     * the output parameter into the ValueObject and returns it to the parent.
     * @throws LDAPLogicException Thrown in case of any error performing the logic of the operation.
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		// Every outcome is written to RESULT on the input object, which is returned. The codes are
		// 0 accepted, -3 directory unreachable, -8 lookup or data error, -9 account invalid or
		// attempt counter out of range, -11 wrong password, -14 expired and -15 one-time password.
		// Any other exception becomes an LDAPLogicException.
		try {	
			String alias = VObj_input.getString("alias");
			String password = VObj_input.getString("password");
			String max_Errors = VObj_input.getString("maxerrors");
			String bankCompleto = VObj_input.getString("bank");
			StringTokenizer sT = new StringTokenizer(bankCompleto);
			VObj_input.getString("pdgroup");
			// Only the first comma-separated token of bank is the base for the DNs built below,
			// e.g. bank o=b1,c=es gives o=b1; the full value still goes to getPwdMaxAgePwd.
			String bank = sT.nextToken(",");
			byte[] resultado = null;
			int numeroIntentos = 0;
			int numeroIntentosActual = 0;
			// valid_count stays 0, so a stored failure counter equal to it means no failed
			// attempts are recorded.
			int valid_count = 0;
			String personalTitle = null;
			String secAcctValid = null;
			
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			LogMan.log(getClass().getName(),"Buscando el usuario: cn="+alias,0,"",0);
                // The alias is passed as a filter argument, so JNDI escapes it into cn={0}. Only
                // the first match is used, and when nothing matches, next() throws
                // NoSuchElementException, reported as -8.
                NamingEnumeration enumeration =  getMyContext().search("","cn={0}",new Object[]{alias},sc);
				SearchResult sr = (SearchResult)enumeration.next();
				LogMan.log(getClass().getName(),"Recuperando su password.",0,"",0);
				// A missing userpassword attribute makes get() return null and get(0) throw
				// NullPointerException, caught below as -8.
				resultado = (byte[])sr.getAttributes().get("userpassword").get(0);
				// The first six characters decide the scheme, and by default the hash starts at
				// the sixth character, skipping a five-character prefix such as {SHA}. A stored
				// value shorter than six characters throws here and ends as an LDAPLogicException.
				String prefijo =new String(resultado).substring(0,6);
				String userpassword = new String(resultado).substring(5);
				String resPassword = null;
				boolean passwordExpired = false;

				// A prefix containing ssha in any case marks a salted value. The six-character
				// prefix is stripped and the rest Base64-decoded: the first 20 bytes, a SHA-1
				// digest's length, are the digest and the remainder is the salt.
				if(prefijo.toLowerCase().indexOf("ssha")!=-1) {
					userpassword = new String(resultado).substring(6);

					byte[][] hs = split(Base64.decode(userpassword), 20 );
					byte[] salt = hs[1];

					MessageDigest sha = null;
					sha = MessageDigest.getInstance("SHA-1");
					sha.reset();
					// The password bytes, in the platform default charset, are hashed followed by
					// the salt. Digest plus salt are then re-encoded so the text has the stored
					// layout, e.g. a 4-byte salt gives 24 bytes to encode.
					sha.update( password.getBytes() );
					sha.update( salt );
					byte[] pwhash = sha.digest();
					resPassword = new String(Base64.encode(concatenate(pwhash, salt))).trim();
				} else {
					// Unsalted values are compared with the Base64 of a plain SHA-1 over the UTF-8
					// password bytes.
					byte[] hash = calculaSHA1(password);
					resPassword = Base64.encode(hash);
				}
                // Account validity comes from the secAuthority=Default child of the user entry and
                // is checked before the password, so a disabled account gets -9 whether or not the
                // password matches. Any value other than true, ignoring case, counts as disabled.
                secAcctValid =  (String) getMyContext().getAttributes("secAuthority=Default,cn="+alias+","+bank).get("secAcctValid").get(0);
				if(!secAcctValid.equalsIgnoreCase("true")) {
					VObj_input.putString("RESULT","-9");
					return VObj_input;
				}
				// personalTitle holds the failed-attempt count. A missing attribute throws
				// NullPointerException and the count becomes 0, while a non-numeric value makes
				// parseInt throw and ends as an LDAPLogicException.
				try {
					personalTitle = (String)getMyContext().getAttributes("cn="+alias+","+bank).get("personalTitle").get(0);
				} catch(NullPointerException npe) {
					personalTitle = "0";
				}
				numeroIntentos = Integer.parseInt(personalTitle);
				// Nothing here updates the stored counter; the comparison only chooses the RESULT
				// code.
				if(userpassword.equals(resPassword)) {
                    // A matching password whose secpwdvalid flag is exactly false gets -15 before
                    // the counter or expiry are examined.
                    String secPwdValid =  (String) getMyContext().getAttributes("secAuthority=Default,cn="+alias+","+bank).get("secpwdvalid").get(0);
					if((secPwdValid.equals("false"))) {
						log( 0, "Password de un solo uso debe invocar a la operación de cambio de password.",Constants.LOGP_HIGH);
						VObj_input.putString("RESULT","-15");
					}
					else {
					// A counter of 0 and a counter from 1 up to maxerrors minus one take the same
					// path, an expiry check and then 0. A counter at or above maxerrors, or a
					// negative one, gives -9. With maxerrors 3, counter 2 is accepted and counter
					// 3 is rejected.
					if(numeroIntentos==valid_count) {
							// Expiry is checked only when the configuration enables it. A maximum
							// age of 0, or any failure reading it, turns the check off for this
							// call.
							if (XmlConfiguration.isCaducidadPwd ()) {
								boolean continuar=false;
								long pwdMaxAge = 0;
								try {
									pwdMaxAge = getPwdMaxAgePwd(alias, bankCompleto);
								} catch (Exception e) {
									pwdMaxAge = 0;
								}
								if (pwdMaxAge==0) continuar=false; else continuar = true;

								if (continuar) {
									Attributes attrs2 = getMyContext().getAttributes("secAuthority=Default,cn="+alias+","+bank);
									String strPwdLastChg =  (String) attrs2.get("secPwdLastChanged").get();
									// When isPasswordExpired reports expiry for the stored
									// secPwdLastChanged text, the current time and the maximum
									// age, the result is -14. passwordExpired then stops the later
									// step from overwriting that with 0.
									if (isPasswordExpired(new Date(), strPwdLastChg, pwdMaxAge)) {
										VObj_input.putString("RESULT","-14");
										passwordExpired = true;
									}
								}
							}
							if (!passwordExpired) {
								VObj_input.putString("RESULT","0");
							}
					} else {
						if(numeroIntentos>valid_count && numeroIntentos < Integer.parseInt(max_Errors)) {
							if (XmlConfiguration.isCaducidadPwd ()) {
								boolean continuar=false;
								long pwdMaxAge = 0;
								try {
									pwdMaxAge = getPwdMaxAgePwd (alias, bankCompleto);
								} catch (Exception e) {
									pwdMaxAge = 0;
								}
								if (pwdMaxAge==0) continuar=false; else continuar = true;
									if (continuar) {
										Attributes attrs2 = getMyContext().getAttributes(
												"secAuthority=Default,"+
												"cn="+alias+","
												+bank);
										String strPwdLastChg =  (String) attrs2.get("secPwdLastChanged").get();
										if (isPasswordExpired(new Date(), strPwdLastChg, pwdMaxAge)) {
											VObj_input.putString("RESULT","-14");
											passwordExpired = true;
										}
									}
								}
							if (!passwordExpired)
								VObj_input.putString("RESULT","0");
						}
						else {
							VObj_input.putString("RESULT","-9");
						}
					}
				}
				}
				else {
					// On a mismatch the stored counter chooses between -11, when attempts are
					// left, and -9, when the counter is at or above maxerrors. For example,
					// maxerrors 3 with counter 2 gives -11, and counter 3 or 4 gives -9.
					numeroIntentosActual = numeroIntentos;
						if(numeroIntentosActual==Integer.parseInt(max_Errors)) {
							VObj_input.putString("RESULT","-9");
						}
						else if(numeroIntentosActual>Integer.parseInt(max_Errors)) {
							VObj_input.putString("RESULT","-9");
						} else {
							VObj_input.putString("RESULT","-11");
						}
				}
		}catch(NamingException ne) {
			log(0, new StringBuffer("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT","-8");
			// CommunicationException is a NamingException subclass, so it first gets -8 like other
			// directory errors and is then overwritten with -3.
			if(ne instanceof CommunicationException) {
				VObj_input.putString("RESULT","-3");
			}
		}
		catch(java.util.NoSuchElementException nsee) {
            // Reached when the user search finds no entry.
            LogMan.log (getClass().getName (), new StringBuffer ("Error: ").append(nsee.getMessage ()).toString (), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT","-8");
        }
        catch(NullPointerException npe) {
            // Reached when a required attribute such as userpassword, secAcctValid or secpwdvalid
            // is absent.
            LogMan.log (getClass().getName (), new StringBuffer ("Error: ").append(npe.getMessage ()).toString (), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT","-8");
        }
		catch (Exception e) {
            LogMan.log (getClass().getName (), new StringBuffer ("Error: ").append(e.getMessage ()).toString (), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException((e.getMessage() == null)? "Error en logica de operacion" : e.getMessage());
		}

        return VObj_input;
    }


    /**
     * Method that implements abstract method from SOTransaction in order to validate parameters.
     * This method checks if the parameters of ValueObject received are always non null and with
     * a length greater than 0.
     * @param InputObject VObjInput ValueObject that contains the input parameters for the operation.
     * @throws BadInputParametersException if any of the parameters aren't included or is empty.
     */
     protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String pwd = InputObject.getString("password");
		String bank = InputObject.getString("bank");
		String maxerrors = InputObject.getString("maxerrors");

		// Null is checked first so the trim() calls cannot fail; whitespace-only values are
		// rejected like empty ones.
		if (alias == null || pwd == null || bank == null || maxerrors == null) {
	            throw new BadInputParametersException();
		}
		else if (alias.trim().equals("") || pwd.trim().equals("") ||
			bank.trim().equals("") || maxerrors.trim().equals("")) {
			throw new BadInputParametersException();
	    }
    }

	/**
	 * Returns null for null input, otherwise the Base64 text of the string's bytes in the platform
	 * default charset.
	 */
	private String base64EncodeStr(String str) {
		String base64EncodeStr = null;
		if (str == null) return null;

		base64EncodeStr = Base64.encode(str.getBytes());
		return base64EncodeStr;
	}

    /**
     * Returns the 20-byte digest of the UTF-8 bytes of mensaje, since SHA selects SHA-1 in the
     * standard Java providers. Any failure, including a null argument, is rethrown as
     * SOBaseException.
     */
    private byte[] calculaSHA1(String mensaje) throws SOBaseException{
        byte[] result = null;
        try
        {
            MessageDigest md = MessageDigest.getInstance("SHA");                    //Seleccionamos el algoritmo a implementar.
            md.update(mensaje.getBytes("utf-8"));                       //Actualizamos su contenido con el string del mensaje en bytes.
            result = md.digest();                                   //Guardamos la salida en un array de bytes.
        }catch(Exception e)
        {
            throw new SOBaseException(e.getMessage());
        }
        return result;
    }


    public CheckPasswordUserReplica() throws SecurityForbidenOpException,
									SecurityUnknownApplicationException,
									SecurityInitialitationException,
									SecurityGenericException,
									SecurityAppIDNotFoundException,
                                    MaxOperationsLimit
    {
        super("op200701");
    }

	/**
	 * Returns a new array holding l followed by r, e.g. a 20-byte digest and a 4-byte salt give 24
	 * bytes. Neither argument may be null.
	 */
	private static byte[] concatenate (byte[] l, byte[] r) {
		byte[] b = new byte[l.length + r.length];
		System.arraycopy (l, 0, b, 0, l.length);
		System.arraycopy (r, 0, b, l.length, r.length);
		return b;
	}

	/**
	 * Cuts src after its first n bytes and returns {head, tail}. A 24-byte src with n 20 gives 20
	 * and 4 bytes. When src is null or not longer than n, the head is src itself and the tail is
	 * empty.
	 */
	private static byte[][] split (byte[] src, int n) {
		byte[] l, r;
		if (src == null || src.length <= n) {
			l = src;
			r = new byte[0];
		} else {
			l = new byte[n];
			r = new byte[src.length - n];
			System.arraycopy (src, 0, l, 0, n);
			System.arraycopy (src, n, r, 0, r.length);
		}
		byte[][] lr = { l, r };
		return lr;
	}
}
