/*
 * Unlocks a user account in the directory. It marks the account valid on the user's
 * secAuthority=Default child. On the user entry it then resets personalTitle and retriescount to
 * "0" and sets lockdate to today's date as yyyyMMdd. validateInput stores alias and bank in fields
 * that ldapLogic and userExists read, so it must run first on the same instance. RESULT is "0" on
 * success and "-8" when the user is absent or a directory call fails; other errors become
 * LDAPLogicException.
 */
package so.core.transaction;

import java.io.IOException;
import java.util.GregorianCalendar;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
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


public class UnBlock extends SOTransaction
{
   	/**
   	 * Set only by validateInput and null until it runs; bank is used as given, not cut at its
   	 * first comma.
   	 */
   	String alias;
   	String bank;

	public UnBlock() throws SecurityForbidenOpException,SecurityUnknownApplicationException,
							  SecurityInitialitationException,SecurityGenericException,
							  SecurityAppIDNotFoundException,MaxOperationsLimit
	{
		super("op56");
	}


	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		this.alias  = InputObject.getString("alias");
		this.bank	= InputObject.getString("bank");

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

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			if (this.userExists())
			{
				ModificationItem[] modificacion = new ModificationItem[1];
				
				ModificationItem[] modificacion2 = new ModificationItem[3];

				this.resetContext();
				// The result is thrown away; the read makes a missing secAuthority=Default entry
				// fail with NamingException, giving "-8" before any change is written.
				this.getMyContext().getAttributes("secAuthority=Default,cn=" + Rdn.escapeValue(alias) + "," + bank);



				modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("secAcctValid","true"));
				this.resetContext();
				// The two modifies are separate requests, so if the second fails the account is
				// already marked valid while RESULT still reports "-8".
				this.getMyContext().modifyAttributes("secAuthority=Default,cn=" + Rdn.escapeValue(alias) + "," + bank, modificacion);



				modificacion2[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("personalTitle","0"));
				modificacion2[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("retriescount","0"));
				modificacion2[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("lockdate", this.getDate().trim()));
				
            	this.resetContext();
            	this.getMyContext().modifyAttributes("cn=" + Rdn.escapeValue(alias) + "," + bank, modificacion2);
                
            	VObj_input.putString("RESULT","0");
			}
			else
			{
				VObj_input.putString("RESULT", "-8");
			}
		}
		catch(NamingException ne)
		{
			log(71,"- Error controlado: -8 =" + ne.toString(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT", "-8");
		}
		catch(Exception e)
		{
			log(72,"- Error NO controlado: -4 =" + e.toString(), Constants.LOGP_HIGH);
			throw new LDAPLogicException((e.getMessage() != null ? e.getMessage() : "Error en lógica de operación"));
		}

        return VObj_input;
	}

	/**
	 * Checks that cn=<alias>,bank exists with an object-scope search. Every exception from the
	 * search, not only NameNotFoundException, is swallowed and yields false, so ldapLogic reports
	 * "-8" both for a missing user and for a failed search.
	 */
	private boolean userExists() throws NamingException,IOException
	{
		boolean exist = false;

		SearchControls sc2 = new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

		this.resetContext();
		log(0,"- Comprobando existencia de usuario: " + alias, Constants.LOGP_LOW);
		try
		{
			exist = this.getMyContext().search("cn=" + Rdn.escapeValue(alias) + "," + bank, "objectclass=*", sc2).hasMoreElements();
		}
		catch(NameNotFoundException nnfe)
		{
		}
		catch(Exception e)
		{
		}
		log(0,"- Comprobando existencia de usuario: " + alias + " OK! Resultado: " + exist,Constants.LOGP_LOW);

		return exist;
	}

	/**
	 * Builds today's local date as yyyyMMdd from the Calendar fields YEAR (1), zero-based MONTH
	 * (2) and DAY_OF_MONTH (5), and also prints it to standard output.
	 */
	public final String getDate()throws Exception{
		String s = "";
		GregorianCalendar gregoriancalendar = null;
		gregoriancalendar = new GregorianCalendar();

		int anio = gregoriancalendar.get(1);
		int mes  = gregoriancalendar.get(2);
		int dia  = gregoriancalendar.get(5);

		s = String.valueOf(anio);

		// The month index is shifted up by one and padded below 10: index 8 gives "09" and index 9
		// gives "10"; day 7 likewise becomes "07".
		s +=  mes >= 9 ?	String.valueOf(mes +  1) : "0" + String.valueOf(mes +  1);
		s +=  dia >= 10 ? String.valueOf(dia): "0" + String.valueOf(dia) ;

		System.out.println(s);

		return s;
	}
}
