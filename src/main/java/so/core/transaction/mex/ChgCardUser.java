/*
 * Gives a user a new alias: it creates an account under newalias using the passwords stored for
 * oldalias, then retires oldalias. ldapLogic checks both aliases with searchUserAPI, reads the old
 * access and operation passwords from the directory, and creates the account through newUser. It
 * then retires the old alias either by adding it to a group and blocking it (doBajaVirtual) or by
 * deleting it (doBajaFisica). Each helper writes its code under RESULT of the same ValueObject,
 * and ldapLogic writes the final code last.
 */
package so.core.transaction.mex;

import com.grupobbva.ii.sf.seguridad.ClienteOperaciones;

import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.ldap.Rdn;

import so.core.ValueObject;
import so.core.transaction.SOTransaction;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class ChgCardUser extends SOTransaction{

	public ChgCardUser() throws MaxOperationsLimit, SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException
	{
		super("op39");
	}
	

	/**
	 * Deletes oldalias through delUserAPI, passing bank unsplit, and stores the returned code as
	 * RESULT.
	 */
	private ValueObject doBajaFisica(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			String alias = VObj_input.getString("oldalias");
			
            String bank = VObj_input.getString("bank");			
			
			ClienteOperaciones co = new ClienteOperaciones();
			int result = co.delUserAPI(alias,null,bank,null);
			VObj_input.putString("RESULT",Integer.toString(result));
			
			return VObj_input;
		}
		catch(Exception e)
		{	throw new LDAPLogicException((e.getMessage()==null)?"Error en lógica de operación":e.getMessage());	}	
	}

	private ValueObject doBajaVirtual(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			String alias = VObj_input.getString("oldalias");
            String bank = VObj_input.getString("bank");
            String grupoBaja = VObj_input.getString("grupobaja");
			int result = -1;

			ClienteOperaciones co = new ClienteOperaciones();
						
			// oldalias is blocked only if this group add returns 0, and the block code then
			// becomes RESULT. A group code of -8 is reported as "-11"; other nonzero codes pass
			// through.
			result = co.addUserGroupAPI(alias,grupoBaja);
			
			if( result == 0 ){								
				result = co.blockUserAPI(alias,null,bank);
                VObj_input.putString("RESULT",Integer.toString(result));
			}else{
				if( result == -8 )
					VObj_input.putString("RESULT",Integer.toString(-11));
				else
					VObj_input.putString("RESULT",Integer.toString(result));		
            }
            
			return VObj_input;
		}
		catch(Exception e)
		{	throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());	}	
	}
		
	private String getPasswordAcceso(String alias, String bank)
	{
		String pwdAcceso = null;
		byte pwd[] = new byte[28];
		try{

			StringTokenizer sT= new StringTokenizer(bank);
			bank = sT.nextToken(",");
						
			// userpassword is read as bytes and decoded with the platform default charset. Any
			// failure, such as a missing entry or attribute, is swallowed and leaves null, which
			// ldapLogic turns into -14.
			pwd = (byte[])getMyContext().getAttributes("cn="+Rdn.escapeValue(alias)+","+bank).get("userpassword").get(0);
			pwdAcceso = new String(pwd);
		}catch(Exception e)
		{ }
		
		return pwdAcceso;
	}

	private String getPasswordOperacion(String alias, String bank) throws NamingException
	{
		String pwdOperacion = null;
		byte pwd[] = new byte[28];
		try{

			StringTokenizer sT= new StringTokenizer(bank);
			bank = sT.nextToken(",");

			// Only NameNotFoundException is absorbed. Other NamingExceptions, or a
			// NullPointerException when userpassword is missing, propagate and end as
			// LDAPLogicException.
			pwd = (byte[])getMyContext().getAttributes("cn=operation1,cn="+Rdn.escapeValue(alias)+","+bank).get("userpassword").get(0);
			pwdOperacion = new String(pwd);
		}catch(NameNotFoundException e)
		{
			// sin operation1: el usuario no tiene clave de operaciones
		}
		return pwdOperacion;
	}
	
	 
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			String oldAlias = VObj_input.getString("oldalias");
			String newAlias = VObj_input.getString("newalias");
            String bank = VObj_input.getString("bank");
            String grupoBaja = VObj_input.getString("grupobaja");
			String pwdAcceso = null;
			String pwdOperacion = null;
			ValueObject vObj = null;
			int result = 0;
			int resultNewAlias,resultOldAlias;
	
			ClienteOperaciones co = new ClienteOperaciones();
			resultNewAlias = co.searchUserAPI(newAlias);							
			resultOldAlias = co.searchUserAPI(oldAlias);							
					
			// Continues only when searchUserAPI returns nonzero for the new alias and 0 for the
			// old one; e.g. new=-1 with old=0 proceeds, while new=0 yields -10.
			if( resultNewAlias != 0 && resultOldAlias == 0){

				pwdAcceso = getPasswordAcceso(oldAlias,bank);
				// Both reads happen before any account is created, so a missing access password
				// stops with -14 and leaves nothing changed.
				pwdOperacion = getPasswordOperacion(oldAlias,bank);
				if( pwdAcceso != null ){
					VObj_input.putString("password",pwdAcceso);
					VObj_input.putString("passwordoper",pwdOperacion);
					vObj = newUser(VObj_input);
					// RESULT is parsed back to an int. A non-numeric code throws
					// NumberFormatException, which the catch turns into LDAPLogicException.
					result = Integer.valueOf(vObj.getString("RESULT")).intValue();
					if( result == 0 ){
						// A non-empty grupobaja selects the virtual path, otherwise deletion. The
						// new account already exists here, so a failing retirement leaves it in
						// place.
						if( grupoBaja != null && !grupoBaja.equals("") )
							vObj = doBajaVirtual(VObj_input);
						else
							vObj = doBajaFisica(VObj_input);
						result = Integer.valueOf(vObj.getString("RESULT")).intValue();
					}else
						result = -12;
				}else
					result = -14;
			}else
				result = -10;

			VObj_input.putString("RESULT",Integer.toString(result));

			return VObj_input;

		}catch(Exception e)
		{
			throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());
		}
	}
	private ValueObject newUser(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			String alias = VObj_input.getString("newalias");
			String pwd = VObj_input.getString("password");
			String pwdoper = VObj_input.getString("passwordoper");
			String bank = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			
			ClienteOperaciones co = new ClienteOperaciones();
			int result = 0;
			
			// With an operation password, newUserAPI receives both passwords; otherwise
			// newUserSimpleAPI gets only the access password. Both calls receive pdgroup.
			if( pwdoper != null )
				result = co.newUserAPI(alias,pwd,pwdoper,null,bank,pdgroup);
			 else
				result = co.newUserSimpleAPI(alias,pwd,null,bank,pdgroup);
			
			VObj_input.putString("RESULT",Integer.toString(result));
			
			return VObj_input;
		}
		catch(Exception e)
		{	throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());	}	

	}


	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		String oldAlias = InputObject.getString("oldalias");
		String newAlias = InputObject.getString("newalias");
        String bank = InputObject.getString("bank");
        String pdgroup = InputObject.getString("pdgroup");
		
		// pdgroup is mandatory here, while grupobaja is optional; the null checks run before trim.
		if ((oldAlias == null || newAlias == null || bank == null || pdgroup == null ))
			throw new BadInputParametersException();
		if ((oldAlias.trim().equals("") || newAlias.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals("")))
			throw new BadInputParametersException();
	}
}
