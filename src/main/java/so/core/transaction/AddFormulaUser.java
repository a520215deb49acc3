/*
 * Stores a user's first formula, encrypted, in the employeeType attribute of the entry
 * cn=<alias>,<first bank component>. ldapLogic first reads secAcctValid from the user's
 * secAuthority=Default child entry and goes on only when it equals "true" ignoring case; otherwise
 * RESULT is -9. An existing employeeType leaves the entry untouched with RESULT -20. When it is
 * absent, the formula is written together with a reset counter and a timestamp, and RESULT is 0. A
 * missing entry gives -12, other naming errors give -13, and anything else is thrown as
 * LDAPLogicException.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Rdn;

import org.apache.xerces.impl.dv.util.Base64;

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

public class AddFormulaUser extends SOTransaction{

	/**
	 * Constructor vacio
	 * @throws MaxOperationsLimit
	 * @throws SecurityAppIDNotFoundException
	 * @throws SecurityInitialitationException
	 * @throws SecurityUnknownApplicationException
	 * @throws SecurityForbidenOpException
	 */
	public AddFormulaUser() throws SecurityForbidenOpException, 
			SecurityUnknownApplicationException, 
			SecurityInitialitationException, 
			SecurityGenericException, 
			SecurityAppIDNotFoundException, 
			MaxOperationsLimit{
		super("op60");
	}

	protected ValueObject ldapLogic(ValueObject VObj_input)throws LDAPLogicException{
		try{
			ModificationItem[] modificacion = new ModificationItem[3];
			String alias = Rdn.escapeValue(VObj_input.getString("alias"));
			String bank = VObj_input.getString("bank");
			String formula = VObj_input.getString("formula");
			// Solo se usa el primer componente del DN del banco
			StringTokenizer sT = new StringTokenizer(bank);
			bank = sT.nextToken(",");
			// If the secAuthority entry lacks secAcctValid, get returns null. The resulting
			// NullPointerException is outside the inner try, so it ends in LDAPLogicException.
			String secAcctValid = (String)getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString()).get("secAcctValid").get(0);
			if (secAcctValid.equalsIgnoreCase("true")){
				try{
					// An absent employeeType attribute makes get return null, so .get(0) throws
					// the NullPointerException that selects the store branch. A present value is
					// Base64-decoded and passed to desencriptarDESede, and RESULT becomes -20
					// without any write.
					formula = new String(desencriptarDESede(Base64.decode((String)getMyContext().getAttributes(new StringBuffer("cn=").append(alias).append(",").append(bank).toString()).get("employeeType").get(0))));
					VObj_input.putString("RESULT","-20");
				}
				catch(NullPointerException npe){
					// Sin formula previa: se guarda la nueva
					modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("employeeType",Base64.encode(encriptarDESede(formula.getBytes()))));
					modificacion[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("employeeNumber","0"));
					modificacion[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("carLicense",new StringBuffer(String.valueOf(convierteFecha(new Date()))).append("Z").toString()));
					// The context is reset right before the write, after the two reads above.
					resetContext();
					getMyContext().modifyAttributes(new StringBuffer("cn=").append(alias).append(",").append(bank).toString(),modificacion);
					VObj_input.putString("RESULT","0");
				}
			}
			else{
				VObj_input.putString("RESULT","-9");
			}
		}
		catch(NameNotFoundException nfe){
			LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(nfe.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT","-12");
		}
		catch(NamingException ne){
			LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT","-13");
		}
		catch(Exception e){
			LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}

		return VObj_input;
	}

	/**
	 * All three fields must be present and non-blank.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException{
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		String formula = InputObject.getString("formula");
		if (alias!=null && bank!=null && formula!=null){
			if (alias.trim().equals("") || bank.trim().equals("") || formula.trim().equals("")) {
				throw new BadInputParametersException();
			}
		}
		else{
			throw new BadInputParametersException();
		}
	}
}
