/*
 * Issues a new mobile PIN for a user. It generates the PIN, returns the plain value to the caller
 * under "movilpin", and replaces the user's movil_PIN attribute with its SHA-1 hash. The user's
 * entry is cn=alias under the first comma-separated part of bank, and the RESULT key reports the
 * outcome.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SchemaViolationException;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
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
import so.utilidades.CifradoSHA1;
import so.utilidades.PINGenerator;

public class AddUserMovilPin extends SOTransaction 
{
	public AddUserMovilPin() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
	{
		super("op44");
	}

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			ModificationItem[] modificacion = new ModificationItem[1];
			String alias = VObj_input.getString("alias");
			String bank = VObj_input.getString("bank");
			StringTokenizer sT = new StringTokenizer(bank);
			// nextToken(",") keeps only the text before the first comma, so "ou=A,o=B" becomes
			// "ou=A". A bank made only of commas throws NoSuchElementException, which ends in
			// LDAPLogicException.
			bank = sT.nextToken(",");
			String pin = null;
			String pinSHA1 = null;
			
			// Generación de PIN
			pin = PINGenerator.getPIN();
			// The plain PIN is put in the output before the directory is changed, so it is still
			// present when RESULT reports a failure.
			VObj_input.putString("movilpin", pin);
			
			// Hash SHA1 del PIN para guardarlo en LDAP
			pinSHA1 = CifradoSHA1.calculaSHA1(pin);
			
			// Operation code 2 is DirContext.REPLACE_ATTRIBUTE, so any stored hash is overwritten
			// rather than kept beside the new one.
			modificacion[0] = new ModificationItem(2, new BasicAttribute("movil_PIN", pinSHA1));
			this.resetContext();
			this.getMyContext().modifyAttributes("cn="+Rdn.escapeValue(alias)+","+bank, modificacion);
			VObj_input.putString("RESULT", "0");
		}
        catch(SOBaseException be)
        {
			// An SOBaseException raised by any step in the try maps to -10.
			LogMan.log(this.getClass().getName(), "Error: "+be.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-10");        	
        }
		catch (SchemaViolationException ve)
		{
			// SchemaViolationException is a NamingException, so this catch must stay ahead of the
			// general one to keep -11 apart from -12.
			LogMan.log(this.getClass().getName(), "Error: "+ve.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-11");
		}
		catch (NamingException ne)
		{
			LogMan.log(this.getClass().getName(), "Error: "+ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-12");
		}
		catch (Exception e)
		{
			LogMan.log(this.getClass().getName(), "Error: "+e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion":e.getMessage());
		}
		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		if (alias == null || bank == null)
			throw new BadInputParametersException();
		else if (alias.trim().equals("") || bank.trim().equals(""))
			throw new BadInputParametersException();
	}

}
