/*
 * Deletes a user through calls on a ClienteOperaciones instance rather than through direct
 * directory operations. ldapLogic chooses the path from the input: a non-empty "grupobaja" value
 * adds the user to that group and then blocks it, while a missing or empty one calls delUserAPI.
 * The integer codes the calls return are written to RESULT as strings. Any exception becomes
 * LDAPLogicException.
 */
package so.core.transaction;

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

public class DelUserVirtual extends SOTransaction{
	
	public DelUserVirtual() 
		throws SecurityForbidenOpException,
	         SecurityUnknownApplicationException,
		   SecurityInitialitationException,
		   SecurityGenericException, 
		   SecurityAppIDNotFoundException,
		   MaxOperationsLimit {
		// The constructor body only calls super with "op38", so the declared exceptions can only
		// come from the base constructor.
		super("op38");
	}
	
	private ValueObject doBajaFisica(ValueObject VObj_input) throws LDAPLogicException {
		try {
			
		String alias = VObj_input.getString("alias");
		String bank = VObj_input.getString("bank");		
		
		com.grupobbva.ii.sf.seguridad.ClienteOperaciones co = new com.grupobbva.ii.sf.seguridad.ClienteOperaciones(); 
		// Only alias and bank are passed; the other two arguments are null, and the returned code
		// is stored unchanged.
		int result = co.delUserAPI(alias, null, bank, null);
		VObj_input.putString("RESULT",Integer.toString(result));
		
		return  VObj_input;
								
		}catch(Exception e) {
			// Exceptions on this path are rethrown without being logged first.
			throw new LDAPLogicException(e.getMessage() != null ? e.getMessage() : "Error en l\u00f3gica de operaci\u00f3n");
		}
	 	
	}
	
	private ValueObject doBajaVirtual(ValueObject VObj_input) throws LDAPLogicException {
		
		
		try {
			
		String alias = VObj_input.getString("alias");
		String bank = VObj_input.getString("bank");
		String grupoBaja = VObj_input.getString("grupobaja");
		
		com.grupobbva.ii.sf.seguridad.ClienteOperaciones co = new com.grupobbva.ii.sf.seguridad.ClienteOperaciones();		
		// add to group
		int result = co.addUserGroupAPI(alias, grupoBaja);
		// Blocking happens only after a successful group add, and its code becomes RESULT; an add
		// returning "-8" is reported as "-11", and any other add code passes through unchanged,
		// e.g. -10 gives RESULT "-10".
		if (result==0){
			// blocking
			result = co.blockUserAPI(alias, null, bank);
			VObj_input.putString("RESULT",Integer.toString(result));
		}else if(result==-8){
			VObj_input.putString("RESULT",Integer.toString(-11));
		}else
			VObj_input.putString("RESULT",Integer.toString(result));
		
		return  VObj_input;
								
		}catch(Exception e) {
			// Exceptions on this path are logged before being rethrown with a default message if
			// they have none.
			LogMan.log(getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException(e.getMessage() != null ? e.getMessage() : "Error en l\u00f3gica de operaci\u00f3n");
		}
	 	
	}
	
	protected ValueObject ldapLogic(ValueObject VObj_input)
			throws LDAPLogicException {
		String grupoBaja = VObj_input.getString("grupobaja");
		// A null or empty grupobaja selects the physical delete; a whitespace-only value counts as
		// non-empty and takes the virtual path.
		if (grupoBaja != null && !grupoBaja.equals(""))
			return doBajaVirtual(VObj_input);
		else
			return doBajaFisica(VObj_input);
	}

	/**
	 * Alias and bank must be non-null and not blank; grupobaja is optional and is not checked
	 * here.
	 */
	protected void validateInput(ValueObject InputObject) 
			throws BadInputParametersException {
			String alias=(InputObject.getString("alias")),
		   	bank =InputObject.getString("bank");
			if (alias==null || bank==null){
				throw new BadInputParametersException();
			}
			if (alias.trim().equals("") || bank.trim().equals(""))
				throw new BadInputParametersException();
	}
}
