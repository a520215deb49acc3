/*
 * Verifies a user's operations password, stored on the cn=operation1 child of the user entry, and
 * keeps a failed-attempt counter for it. ldapLogic fetches the password hash, counter, last-change
 * date and one-time flag with searchAttrUser, then compares the input against the stored SHA or
 * salted SHA hash in chequeaHashClaveOP. On a match it checks the counter against maxerrors,
 * optionally checks expiry, resets the counter to 0 and finishes in checkOTP. On a mismatch it
 * increments the counter; reaching the limit stores it and gives -31 or -8, and going past it
 * gives -10. Each write goes through modificaAtributo or getLastDateClaveOpe, and both call
 * resetContext before modifying.
 */
package so.core.transaction;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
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


public class CheckOperPasswordUser extends SOTransaction {
	/**
	 * These constants map each stored value to the attribute that holds it: the hash in
	 * userpassword, the failure counter in personalTitle, the last change date in title and the
	 * one-time flag in roomNumber.
	 */
	private static final String dn="dn";
	private static final String claveOperaciones ="userpassword";
	private static final String numIntentosFallidos = "personalTitle";
	private static final String ultimaFechaModifClaveOpe = "title";
	private static final String OTP = "roomNumber";
	public CheckOperPasswordUser()throws SecurityForbidenOpException,
						SecurityUnknownApplicationException,
						SecurityInitialitationException,
						SecurityGenericException,
						SecurityAppIDNotFoundException,
						MaxOperationsLimit{
		// Hands the operation code op82 to the SOTransaction constructor, which may throw any of
		// the declared exceptions.
		super("op82");
	} //Constructor
	
	/**
	 * Hashes the UTF-8 bytes of the text with the JCA algorithm "SHA", which names SHA-1. Any
	 * failure is rethrown as SOBaseException.
	 */
	private byte[] calculaSHA1(String mensaje) throws SOBaseException  {
		byte[] result=null;
		
		try{
			MessageDigest md=MessageDigest.getInstance("SHA");
			md.update(mensaje.getBytes("utf-8"));
			result = md.digest();
		}catch(Exception e){			
			throw new SOBaseException(e.getMessage());
		}		
		return result;
	}
	
    /**
     * Returns a new array holding l followed by r; for example, a 20-byte digest and an 8-byte
     * salt give 28 bytes.
     */
    private static byte[] concatenate(byte[] l, byte[] r) 
    {
        byte[] b = new byte[l.length + r.length];
        System.arraycopy(l, 0, b, 0, l.length);
        System.arraycopy(r, 0, b, l.length, r.length);
        return b;
    }

    /**
     * Splits src after n bytes. For example, 28 bytes with n=20 give a 20-byte l and an 8-byte r.
     * When src is null or no longer than n, l is src itself and r is empty.
     */
    private static byte[][] split(byte[] src, int n) 
    {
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
		byte[][] lr = { l, r };
		return lr;
    }		

	private boolean chequeaHashClaveOP(String claveOpe,byte[] hashLDAPclaveOP) 
    throws java.security.NoSuchAlgorithmException,SOBaseException
    {
		// The stored value starts with a scheme prefix, and the first six characters decide the
		// branch. For "{SHA}abc" the prefix test fails and substring(5) leaves "abc" to compare.
		String prefijo = new String(hashLDAPclaveOP).substring(0,6); //{SSHA}
		String ldapClaveOpe = new String(hashLDAPclaveOP).substring(5);  	
		String hashClaveOpe = null;
    	if (prefijo.toLowerCase().indexOf("ssha") != -1)
    	{
        	// atributo almacenado usando SSHA
			ldapClaveOpe = new String(hashLDAPclaveOP).substring(6);
			// For salted values, the decoded bytes are a 20-byte SHA-1 digest followed by the
			// salt. The salt is appended to the password before hashing, and digest plus salt are
			// re-encoded so the result matches the stored text.
			byte[][] hs = split(org.apache.xerces.impl.dv.util.Base64.decode(ldapClaveOpe), 20);
			byte[] salt = hs[1];

	        // SHA crypto
	        MessageDigest sha = null;
			sha = MessageDigest.getInstance("SHA-1");
			sha.reset();
			sha.update(claveOpe.getBytes());
			sha.update(salt);
			byte[] pwhash = sha.digest();
	        hashClaveOpe = new String(org.apache.xerces.impl.dv.util.Base64.encode(concatenate(pwhash, salt))).trim();
		}
		else{
			// atributo almacenado usando SHA
			byte[] hash = calculaSHA1(claveOpe);
			// For the unsalted scheme, the Base64 text of the SHA-1 digest is compared directly.
			hashClaveOpe = Base64.encode(hash);
		}

		// comparar los hashes
		if (hashClaveOpe.equals(ldapClaveOpe))
	        return true;
		else
			return false;
	}
	
	/**
	 * Reads only the requested attributes of the cn=operation1 entry, and only when it has
	 * objectclass ePerson. Returns null when the search yields no entry.
	 */
	private Attributes searchAttrUser(String alias, String bank, String[] atributos) throws NamingException
	{
		SearchControls sc=new SearchControls();
    	sc.setSearchScope(SearchControls.OBJECT_SCOPE);  		
		sc.setReturningAttributes(atributos);
		
		LogMan.log(getClass().getName(), "Buscando el usuario: cn="+alias, 0, "", 0 );  
		
		NamingEnumeration search_result = getMyContext().search("cn=operation1,cn="+Rdn.escapeValue(alias)+","+bank,"objectclass=ePerson",sc);
	
		Attributes resultAtributos=null;
		
		if (search_result.hasMore()){
			SearchResult resActual=(SearchResult)search_result.next();
			resultAtributos = resActual.getAttributes();
		}
		return resultAtributos;
	}

	
	/**
	 * If the last-change date is absent, writes the current time and returns it, so the age of a
	 * never-used password starts counting now.
	 */
	private String getLastDateClaveOpe(Attributes resultAtributos, String alias, String bank, String bankCompleto) throws NamingException, IOException
	{
		String lastDateClaveOP = null;
		ModificationItem[] modificacion=new ModificationItem[1];
		
		// Puede que la clave de operaciones no haya sido usada por lo que 
		// habria que generar el atributo ultima fecha de modificacion de clave de operaciones
		if (resultAtributos.get(ultimaFechaModifClaveOpe) == null){
			lastDateClaveOP = convierteFecha(new Date())+"Z";
			modificacion[0] = new ModificationItem(2, new BasicAttribute(ultimaFechaModifClaveOpe, lastDateClaveOP));
			resetContext();
			getMyContext().modifyAttributes("cn=operation1,cn="+Rdn.escapeValue(alias)+","+bank, modificacion);						
		}else{
			lastDateClaveOP = (String)resultAtributos.get(ultimaFechaModifClaveOpe).get(0);
		}
		
		return lastDateClaveOP;	
	}
	
	/**
	 * Any failure gives 0, which ldapLogic treats as "no expiry configured".
	 */
	private long getPwdOpeMaxAge(String alias, String bankCompleto)
	{
		long pwdMaxAge = 0;
		try{
			pwdMaxAge = getPwdMaxAgeOperPwd(alias,bankCompleto);
		}catch(Exception e){
			pwdMaxAge = 0;
		}
		
		return pwdMaxAge;
	}
	
	private void modificaAtributo(String alias, String bank, String atributo, String valor) throws IOException, NamingException
	{
		ModificationItem[] modificacion=new ModificationItem[1];
		
		// Operation code 2 is DirContext.REPLACE_ATTRIBUTE, so the value overwrites the attribute
		// or creates it.
		modificacion[0] = new ModificationItem(2,new BasicAttribute(atributo,valor));
		resetContext();
		getMyContext().modifyAttributes("cn=operation1,cn="+Rdn.escapeValue(alias)+","+bank,modificacion);
	}
	
	/**
	 * A roomNumber of "false" (any case) gives -15, meaning the password-change operation must be
	 * called. An absent flag or any other value gives 0.
	 */
	private ValueObject checkOTP(Attributes resultAtributos, ValueObject VObj_input) throws NamingException
	{		
		String roomNumber = null;
		if (resultAtributos.get(OTP) != null){		
	    	roomNumber = (String)resultAtributos.get(OTP).get(0);
		}
		if (roomNumber != null && roomNumber.equalsIgnoreCase("false")){
			log(0, "Clave de operaciones de un solo uso debe invocar a la operaci\u00f3n de cambio de clave de operaciones.", Constants.LOGP_HIGH);
			VObj_input.putString("RESULT","-15");
			return VObj_input;
		}		
		
		VObj_input.putString("RESULT","0");
		
		return VObj_input;	
	}
	
	/**
	 * Performs Check Operation Password User
	 * @return the input object with RESULT 0 if the operation password is correct or a negative number (Error) in other cases
	 */
	
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{ 		
		try{		
				String alias = VObj_input.getString("alias");
				String claveOpe = VObj_input.getString("passwordoper");
				String max_Errors = VObj_input.getString("maxerrors");
				String bankCompleto =VObj_input.getString("bank");
				StringTokenizer sT = new StringTokenizer(bankCompleto);
				// As in the other operations, only the part of bank before its first comma is used
				// in DNs.
				String bank = sT.nextToken(",");
				byte[] hashLDAPclaveOP = null;
				String lastDateClaveOpe = null;
				long pwdMaxAge = 0;
				int numeroIntentos =0;
				String[] atributos={dn,claveOperaciones, numIntentosFallidos, ultimaFechaModifClaveOpe, OTP}; 
				Attributes resultAtributos=null;
				// A naming error during the lookup is answered with -11 rather than the general
				// -3.
				try{
					resultAtributos = searchAttrUser(alias, bank, atributos);
				}catch (NamingException e)
				{
					VObj_input.putString("RESULT","-11");
					return VObj_input;
				}
				
				LogMan.log(getClass().getName(), "Recuperando su clave de operaciones.", 0, "", 0 );
				// contruir un hash desde la password (String) dada como input
				//se supone que el resultAtributos lo tiene de tipo byte[]
				
				if (resultAtributos.get(claveOperaciones) != null){		
					hashLDAPclaveOP = (byte[])resultAtributos.get(claveOperaciones).get(0);
				}				
				
				// With no stored hash, the result is -11 and the counter is not touched.
				if (hashLDAPclaveOP != null){						
				
					if (chequeaHashClaveOP(claveOpe, hashLDAPclaveOP)){
						
						if (resultAtributos.get(numIntentosFallidos) != null){		
							numeroIntentos = Integer.parseInt((String)resultAtributos.get(numIntentosFallidos).get(0));
						}
						// A correct password with the counter already at the limit still gives
						// -10, without resetting it; for example, counter 3 with maxerrors 3.
						if (numeroIntentos < Integer.parseInt(max_Errors))
						{	
							// The expiry test runs only when the configuration flag isCaducidadCop
							// is set.
							if(XmlConfiguration.isCaducidadCop()){
								lastDateClaveOpe = getLastDateClaveOpe(resultAtributos,alias,bank,bankCompleto);
								pwdMaxAge = getPwdOpeMaxAge(alias,bankCompleto);
								
								if(pwdMaxAge != 0)
								{
									if (!isPasswordExpired(new Date(), lastDateClaveOpe, pwdMaxAge)){
										// Only a non-negative counter below the limit reaches the
										// reset; otherwise this branch writes no RESULT.
										if(numeroIntentos >= 0 && numeroIntentos < Integer.parseInt(max_Errors))
										{
											// The counter is reset before checkOTP, so a correct
											// password clears failures even when the one-time flag
											// then returns -15.
											modificaAtributo(alias,bank,numIntentosFallidos,"0");
											VObj_input = checkOTP(resultAtributos, VObj_input); 
										}
									}else{
									// La clave ha caducado
										VObj_input.putString("RESULT","-14");
									}
								}
								else
								{
									// sin caducidad configurada: la clave es valida
									modificaAtributo(alias,bank,numIntentosFallidos,"0");
									VObj_input = checkOTP(resultAtributos, VObj_input); 
								}
							}
							else
							{
								if(numeroIntentos >= 0 && numeroIntentos < Integer.parseInt(max_Errors))
								{
									modificaAtributo(alias,bank,numIntentosFallidos,"0");
									VObj_input = checkOTP(resultAtributos, VObj_input); 
								}
							}	
						}
						else
						{
							// La clave de operaciones está bloqueada
							VObj_input.putString("RESULT","-10");
						}
					}
					else // clave invalida
					{
						// A wrong password re-reads the counter, treating a missing attribute as
						// zero.
						if (resultAtributos.get(numIntentosFallidos) != null){		
							numeroIntentos = Integer.parseInt((String)resultAtributos.get(numIntentosFallidos).get(0));
						}
						// un contador ya bloqueado no se incrementa: sigue bloqueado (-10)
						if (numeroIntentos <= Integer.parseInt(max_Errors))
							numeroIntentos++;
						// With maxerrors 3: stored 0 becomes 1, is written and gives -8. Stored 2
						// becomes 3, is written and gives -31 or -8. Stored 3 becomes 4 and gives
						// -10 without a write. Stored 4 stays 4 and also gives -10.
						if (numeroIntentos == Integer.parseInt(max_Errors)){
							// isInvokedFromGeneric alone decides whether the first lockout reports
							// -31 or -8; the counter is stored either way.
							if (isInvokedFromGeneric()){
								log(0, "Primera vez que bloqueamos la clave de operaciones por numero de intentos fallidos (Error -31).", Constants.LOGP_HIGH);
								modificaAtributo(alias,bank,numIntentosFallidos,Integer.toString(numeroIntentos));
								VObj_input.putString("RESULT","-31");
							}
							else
							{
								modificaAtributo(alias,bank,numIntentosFallidos,Integer.toString(numeroIntentos));
								VObj_input.putString("RESULT","-8");
							}
						}		
						else if (numeroIntentos > Integer.parseInt(max_Errors)){
								log(0, "La clave de operaciones se encuentra bloqueada por numero de intentos fallidos (Error -10).", Constants.LOGP_HIGH);
								VObj_input.putString("RESULT","-10");
						}
								
						else									
						{
							modificaAtributo(alias,bank,numIntentosFallidos,Integer.toString(numeroIntentos));
							VObj_input.putString("RESULT","-8");
						}	
					}
				}else
				{
					// Clave inexistente para este usuario
					VObj_input.putString("RESULT","-11");
				}			
	  }//try
      catch(NamingException ne)
	  {
	 	  LogMan.log( getClass().getName(), "Error: "+ne.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
	 	  // Naming errors outside the initial lookup, such as a failed write, give -3.
	 	  VObj_input.putString("RESULT","-3");
	  }
	  catch(Exception e)
	  {
		  // Other exceptions, including NumberFormatException from a non-numeric maxerrors or
		  // counter, are rethrown as LDAPLogicException.
		  LogMan.log( getClass().getName(), "Error: "+e.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
		  throw new LDAPLogicException(e.getMessage()== null?"Error en logica de operacion":e.getMessage());
	  } //catch
	return VObj_input;
  }// ldapLogic 
	
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException{
		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("passwordoper");
		String bank = InputObject.getString("bank");
		String maxerrors = InputObject.getString("maxerrors");
			
		// All four inputs are required and must be non-blank after trimming; otherwise
		// BadInputParametersException is thrown.
		if ((alias == null)||(pwd == null)||(bank == null)||(maxerrors == null)) {
			throw new BadInputParametersException();
			}
		else {
			if (alias.trim().equals("") || pwd.trim().equals("") || bank.trim().equals("") || maxerrors.trim().equals(""))
				throw new BadInputParametersException();
			}	
	 }
		
	
}
