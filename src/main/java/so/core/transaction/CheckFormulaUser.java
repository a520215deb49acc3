/*
 * Checks a user's answer to a challenge against a per-user formula kept encrypted in the
 * directory, and counts wrong answers. ldapLogic first requires secAcctValid on the
 * secAuthority=Default child entry to be "true" in any case; otherwise it returns -9. It decrypts
 * the formula from employeeType and reads the failure count from employeeNumber. It refuses with
 * -10 once the count reaches maxint, and optionally checks the formula's age through carLicense.
 * Finally it compares calculaResultado(desafio, formula) with resultado. A wrong answer increments
 * and stores the count, while a right one resets it to "0" and returns 0.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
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

public class CheckFormulaUser extends SOTransaction {

	public CheckFormulaUser()throws SecurityInitialitationException, SecurityForbidenOpException, 
						   SecurityAppIDNotFoundException, MaxOperationsLimit, 
						   SecurityUnknownApplicationException, SecurityGenericException{
		// Hands the operation code op61 to the SOTransaction constructor, which may throw any of
		// the declared exceptions.
		super("op61");
	} //Constructor
	
	/**
	 * Performs Check Formula User
	 * @return the input object with RESULT 0 if the formula result is correct or a negative number (Error) in other cases
	 */	
	protected ValueObject ldapLogic(ValueObject VObj_input)throws LDAPLogicException	{ 
		
		try {
			ModificationItem[] modificacion=new ModificationItem[1];
				// The alias is escaped once here; every DN below concatenates the escaped value
				// directly.
				String alias = Rdn.escapeValue(VObj_input.getString("alias"));
				String desafio = VObj_input.getString("desafio");
				String resultad = VObj_input.getString("resultado");
				String bank_completo = VObj_input.getString("bank");
				String formula = null;
				String maxint = VObj_input.getString("maxint");
				StringTokenizer sT = new StringTokenizer(bank_completo);
				// Only the part of bank before its first comma is used in DNs; for example,
				// "ou=b1,o=org" gives "ou=b1". The full value is kept in bank_completo for the
				// max-age lookup.
				String bank = sT.nextToken(",");
				String contador = "0";
				long formulaMaxAge = 0;
			
			
				// A missing entry raises NameNotFoundException here, which maps to -12. Any value
				// of secAcctValid other than "true" falls through to -9.
				String secAcctValid =((String)getMyContext().getAttributes("secAuthority=Default,cn="+alias+","+bank).get("secAcctValid").get(0)); 
				if(secAcctValid.equalsIgnoreCase("true"))
				{	

					try{					
						// A missing employeeType attribute surfaces as NullPointerException, which
						// is answered with -11.
						formula = new String(desencriptarDESede(org.apache.xerces.impl.dv.util.Base64.decode((String)(getMyContext().getAttributes("cn="+alias+","+bank).get("employeeType").get(0)))));
					}catch(NullPointerException npe)
					{
						LogMan.log( getClass().getName(), "Error: "+npe.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
						VObj_input.putString("RESULT","-11");
						return VObj_input;
					}	
						
					try{
						// A missing employeeNumber counts as zero failures.
						contador = (String) (getMyContext().getAttributes("cn="+alias+","+bank).get("employeeNumber").get(0));
					}catch(NullPointerException npe)
					{
						contador = "0";
					}				
					
					// The limit is checked before the answer. For example, counter 3 with maxint 3
					// returns -10 without checking the answer. A non-numeric counter or maxint
					// raises NumberFormatException, which ends in LDAPLogicException.
					if( Integer.parseInt(contador) >= Integer.parseInt(maxint))
					{
						VObj_input.putString("RESULT","-10");
						return VObj_input;
					}
					
					//Chequeo de la caducidad de la formula
					
					// Puede que la formula no haya sido usada por lo que habría que generar el atributo
					
					boolean continuar = true;
					// The age check runs only when the configuration flag isCaducidadForm is set.
					if ( so.core.XmlConfiguration.isCaducidadForm() ){
						Attribute lastModifFormula = getMyContext().getAttributes("cn="+alias+","+bank).get("carLicense");
						if (lastModifFormula == null){
							// On first use, the current time plus a "Z" suffix is stored as the
							// start of the formula's age, and the check goes on without testing
							// expiry. Operation code 2 is DirContext.REPLACE_ATTRIBUTE.
							modificacion[0] = new ModificationItem(2, new BasicAttribute("carLicense", convierteFecha(new Date())+"Z"));
							resetContext();
							getMyContext().modifyAttributes("cn="+alias+","+bank, modificacion);
						}
						else {
							String res = (String)(lastModifFormula.get(0));
							try{
								// Any failure to get the maximum age yields 0, and 0 disables the
								// expiry test.
								formulaMaxAge = getPwdMaxAgeFormula(alias,bank_completo);
							}catch(Exception e)
							{
								formulaMaxAge = 0;
							}
							if(formulaMaxAge != 0)
							{
								// An expired formula stops the check with -14 before the answer is
								// compared and before the counter changes.
								continuar = !isPasswordExpired(new java.util.Date(),res,formulaMaxAge);
								if(!continuar){
									VObj_input.putString("RESULT","-14");
									return VObj_input;	
								}						
							}			
						}					
					}					
					
					try{					
						formula = new String(desencriptarDESede(org.apache.xerces.impl.dv.util.Base64.decode((String)(getMyContext().getAttributes("cn="+alias+","+bank).get("employeeType").get(0)))));
					}catch(NullPointerException npe)
					{
						LogMan.log( getClass().getName(), "Error: "+npe.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
						VObj_input.putString("RESULT","-11");
						return VObj_input;
					}	
					
					// A non-numeric resultado makes parseInt throw, which ends in
					// LDAPLogicException rather than a RESULT code.
					if(calculaResultado(desafio,formula) != Integer.parseInt(resultad))
					{
						// For example, counter "2" with maxint "3" stores "3" and returns -31. The
						// next call then sees 3 >= 3 and gets -10 at the limit check.
						contador = String.valueOf(Integer.parseInt(contador)+1);
						modificacion[0]=new ModificationItem(2,new BasicAttribute("employeeNumber",contador));
						resetContext();			
						getMyContext().modifyAttributes("cn="+alias+","+bank,modificacion);
						if(Integer.parseInt(contador) == Integer.parseInt(maxint)){
							VObj_input.putString("RESULT","-31");
							return VObj_input;	
						}
						VObj_input.putString("RESULT","-8");
						return VObj_input;
					}
					// The reset is written only when the counter is not already "0", which avoids
					// a directory write on the usual success path.
					if(!contador.equals("0"))
					{
						modificacion[0]=new ModificationItem(2,new BasicAttribute("employeeNumber","0"));
						resetContext();
						getMyContext().modifyAttributes("cn="+alias+","+bank,modificacion);
					}
					VObj_input.putString("RESULT","0");
					return VObj_input;
				}					
				VObj_input.putString("RESULT","-9");
				return VObj_input;			
		}
		catch(javax.naming.NameNotFoundException nfe)
		{
			LogMan.log( getClass().getName(), "Error: "+nfe.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
			VObj_input.putString("RESULT","-12");
			return VObj_input;
		}
		catch(NamingException ne)
		{
			LogMan.log( getClass().getName(), "Error: "+ne.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
			VObj_input.putString("RESULT","-13");
			return VObj_input;
		}
		catch (Exception e){
			LogMan.log( getClass().getName(), "Error: "+e.getMessage() , Constants.LOGP_HIGH, "CommonLog", 0);			
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		} 					
	}
	
	/**
	 * All five inputs are required and must be non-blank after trimming; otherwise
	 * BadInputParametersException is thrown.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException{
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		String desafio = InputObject.getString("desafio");
		String resultad = InputObject.getString("resultado");
		String maxint = InputObject.getString("maxint");
			
		if ((alias == null)||(bank == null)||(desafio == null)||(resultad == null)||(maxint == null)){
			throw new BadInputParametersException();
			}
		else {
			if (alias.trim().equals("") || bank.trim().equals("") || desafio.trim().equals("") || resultad.trim().equals("") || maxint.trim().equals(""))
				throw new BadInputParametersException();
			}	
	 }
}
