/*
 * Clears a user's block state on the entry cn=<escaped alias>,bank. It sets AEblockState to
 * "false", AEcounterInc to "0" and AEblockDate to the current date, then writes RESULT "0". A
 * directory error gives "-8", and anything else becomes LDAPLogicException. bank is used as given,
 * with all its components. validateInput rejects a missing or blank alias or bank before ldapLogic
 * runs.
 */
package so.core.transaction;

import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;


public class UnBlockAccesoExpress extends SOTransaction
{

	public UnBlockAccesoExpress() throws SecurityForbidenOpException,SecurityUnknownApplicationException,
									     SecurityInitialitationException,SecurityGenericException,
									     SecurityAppIDNotFoundException,MaxOperationsLimit
	{
		super("op898");
	}


    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{

		try {
				String alias = VObj_input.getString("alias");



				String bank_completo = VObj_input.getString("bank");
				

				ModificationItem[] modificacion = new ModificationItem[1];

			    this.resetContext();
			    // Reading the entry first makes a missing user fail with NamingException, giving
			    // "-8" before any attribute changes.
			    this.getMyContext().getAttributes("cn=" + Rdn.escapeValue(alias) +"," + bank_completo);

			    // The three values go out in three separate modify requests that reuse one array
			    // slot, each after a context reset; if a later one fails, the earlier ones stay
			    // applied and RESULT is "-8".
			    modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("AEblockState","false"));
				this.resetContext();
			    this.getMyContext().modifyAttributes("cn=" + Rdn.escapeValue(alias) +"," + bank_completo, modificacion);

			    modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("AEcounterInc","0"));
				this.resetContext();
			    this.getMyContext().modifyAttributes("cn=" + Rdn.escapeValue(alias) +"," + bank_completo, modificacion);
				
				// AEblockDate uses the JVM's default-locale short date format, so its layout
				// depends on the locale and differs from getDate's yyyyMMdd.
				String fechaactual = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
				modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("AEblockDate",fechaactual));
				this.resetContext();
			    this.getMyContext().modifyAttributes("cn=" + Rdn.escapeValue(alias) +"," + bank_completo, modificacion);
				
				VObj_input.putString("RESULT", "0"); 

		}
		catch (NamingException ne)
		{
			log(71,"- Error controlado: -8 =" + ne.toString(),Constants.LOGP_HIGH);
			VObj_input.putString("RESULT", "-8");
		}
		catch(Exception e)
		{
			log(72,"- Error NO controlado: -4 =" + e.toString(), Constants.LOGP_HIGH);
			throw new LDAPLogicException((e.getMessage() == null ? "Error en l\u00f3gica de operaci\u00f3n" : e.getMessage()));
		}
		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		String alias  = InputObject.getString("alias");
        String bank	  = InputObject.getString("bank");


 		// Both fields must be non-null, and whitespace-only values are rejected the same way as
 		// null.
 		if(alias != null && bank != null)
 		{
 			if ((alias.trim()).equals("") || (bank.trim()).equals(""))
 			{
 				throw new BadInputParametersException();
 			}
 		}
 		else
 		{
 			throw new BadInputParametersException();
 		}
	}

	/**
	 * Returns today's date as yyyyMMdd and also prints it to standard output; Calendar fields 1, 2
	 * and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH.
	 */
	public final String getDate()throws Exception{
		String s = "";
		GregorianCalendar gregoriancalendar = null;
		gregoriancalendar = new GregorianCalendar();

		int anio = gregoriancalendar.get(1);
		int mes  = gregoriancalendar.get(2);
		int dia  = gregoriancalendar.get(5);

		s = String.valueOf(anio);

		// Month indexes below 9 (months below 10) and days below 10 get a leading zero: month
		// index 2 and day 5 give "03" and "05".
		s +=  mes <  9 ?	 "0" + String.valueOf(mes +  1) : String.valueOf(mes +  1) ;
		s +=  dia < 10 ? "0" + String.valueOf(dia) : String.valueOf(dia) ;

		System.out.println(s);

		return s;
	}


}
