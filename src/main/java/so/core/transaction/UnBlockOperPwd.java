/*
 * Resets personalTitle to "0" on the operation1 child entry of a user. Once validateInput has
 * accepted a non-blank alias and bank, ldapLogic builds the DN from the escaped alias and the
 * first comma-separated part of bank. It then stores 0 or -8 under RESULT in the input ValueObject
 * and returns that object.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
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
 * Esta clase 'UnBlockOperPwd' es ejecutada por el back end de Security One cuando una password de operación es desbloqueada
 */

public class UnBlockOperPwd extends SOTransaction{
	
	public UnBlockOperPwd() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
	{
		super("op27");
	}

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			Attributes resultado=null;
		   	ModificationItem[] modificacion = new ModificationItem[1];
			String alias = Rdn.escapeValue(VObj_input.getString("alias"));
			String bank = VObj_input.getString("bank");
			
			StringTokenizer sT= new StringTokenizer(bank);
			// Only the first comma-separated component is kept, e.g. "o=b1,c=mx" becomes "o=b1".
			bank = sT.nextToken(",");
			
			/*********************************************************************
			Verificación del usuario 
			*********************************************************************/

			resultado=getMyContext().getAttributes("cn=operation1,cn="+alias+","+bank);
			// The read just above throws a NamingException when operation1 is absent, so such a
			// user gets -8 and nothing is written.
			modificacion[0] = new ModificationItem( DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("personalTitle","0"));
			resetContext();
			getMyContext().modifyAttributes("cn=operation1,cn="+alias+","+bank,modificacion);
			VObj_input.putString("RESULT", "0");

		}catch(NamingException ne){
			// Every directory error, whether from the read or from the modify, maps to the single
			// code -8.
			LogMan.log(getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}catch(Exception e)
		{
			LogMan.log(getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// Non-directory exceptions are rethrown, with a fallback text when they carry no
			// message.
			throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());
		}		

		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject)	throws BadInputParametersException
	{
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		// Null is tested before trim so the blank check cannot throw.
		if ((alias == null || bank== null))
		{
			throw new BadInputParametersException();
		}
		if ((alias.trim().equals("") || bank.trim().equals("")))
		{
			throw new BadInputParametersException();
		}
	}


}
