/*
 * Records a failed attempt for a user as operation "op55". It keeps a daily retry counter on the
 * user entry and deactivates the account on the third failure of one day. validateInput stores
 * alias and bank in fields that every helper reads, so it must run on the same instance before
 * ldapLogic. ldapLogic checks that the user exists and is active, compares the stored lockdate
 * with today's yyyyMMdd date, and then resets, increments, or increments and blocks.
 */
package so.core.transaction;

import java.io.IOException;
import java.util.GregorianCalendar;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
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

public class CounterIncrement
  extends SOTransaction
{
  String alias;
  String bank;
  
  public CounterIncrement()
    throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
  {
    super("op55");
  }
  
  protected ValueObject ldapLogic(ValueObject VObj_input)
    throws LDAPLogicException
  {
    try
    {
      int count;
      // Results: -8 for a missing user or any escaping NamingException, -13 when secAcctValid is
      // not "true", 0 for a counted failure, -10 when this failure blocks the account.
      if (userExists())
      {
        if (getLDAPBlock())
        {
          count = getLDAPCounter();
          // A lockdate other than today, including the "" returned for a not-found entry, starts a
          // new day: the counter is reset with today's date and then written as 1.
          if (!getLDAPDate().equals(getDate()))
          {
            restartValues();
            increment(1);
            VObj_input.putString("RESULT", "0");
          }
          else if (count + 1 < 3)
          {
            increment(count + 1);
            VObj_input.putString("RESULT", "0");
          }
          else
          {
            increment(count + 1);
            blockUser();
            VObj_input.putString("RESULT", "-10");
          }
        }
        else
        {
          VObj_input.putString("RESULT", "-13");
        }
      }
      else {
        VObj_input.putString("RESULT", "-8");
      }
    }
    catch (NamingException ne)
    {
      log(71, new StringBuffer("- Error controlado: -8 =").append(ne.toString()).toString(), Constants.LOGP_HIGH);
      VObj_input.putString("RESULT", "-8");
    }
    catch (Exception e)
    {
      log(72, new StringBuffer("- Error NO controlado: -4 =").append(e.toString()).toString(), Constants.LOGP_HIGH);
      // NumberFormatException from an empty or non-numeric retriescount, and other non-naming
      // errors, end here.
      throw new LDAPLogicException(e.getMessage() != null ? e.getMessage() : "Error en lógica de operación");
    }
    return VObj_input;
  }
  
  protected void validateInput(ValueObject InputObject)
    throws BadInputParametersException
  {
    alias = InputObject.getString("alias");
    bank = InputObject.getString("bank");
    if ((alias == null) || (bank == null)) {
      throw new BadInputParametersException();
    }
    boolean isAlias = alias.trim().equals("");
    boolean isBank = bank.trim().equals("");
    if ((isAlias) || (isBank)) {
      throw new BadInputParametersException();
    }
  }
  
  private boolean userExists()
    throws NamingException, IOException
  {
    boolean exist = false;
    
    SearchControls sc2 = new SearchControls();
    sc2.setSearchScope(0);
    
    resetContext();
    log(0, new StringBuffer("- Comprobando existencia de usuario: ").append(alias).toString(), Constants.LOGP_LOW);
    try
    {
      // Object-scope search on the user DN; any exception, not only NameNotFoundException, counts
      // as the user not existing.
      exist = getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), "objectclass=*", sc2).hasMoreElements();
    }
    catch (NameNotFoundException e) {
      exist = false;
    } catch (Exception e) {
      exist = false;
    }
    log(0, new StringBuffer("- Comprobando existencia de usuario: ").append(alias).append(" OK! Resultado: ").append(exist).toString(), Constants.LOGP_LOW);
    
    return exist;
  }
  
  /**
   * Returns today as yyyyMMdd and prints it to standard output. Calendar months are zero-based, so
   * an index of 9 or more already has two digits: index 8 gives "09", index 9 gives "10", and day
   * 7 gives "07".
   */
  public final String getDate()
    throws Exception
  {
    String s = "";
    GregorianCalendar calendar = null;
    
    calendar = new GregorianCalendar();
    int year = calendar.get(1);
    int month = calendar.get(2);
    int day = calendar.get(5);
    
    s = String.valueOf(year);
    s = s.concat(month >= 9 ? String.valueOf(month + 1) : new StringBuffer("0").append(String.valueOf(month + 1)).toString());
    s = s.concat(day >= 10 ? String.valueOf(day) : new StringBuffer("0").append(String.valueOf(day)).toString());
    System.out.println(s);
    return s;
  }
  
  private String getLDAPDate()
    throws NameNotFoundException, NamingException
  {
    String date = "";
    try
    {
      resetContext();
      // Returns "" when the entry is not found. A missing lockdate makes get return null, which
      // throws NullPointerException.
      date = (String)getMyContext().getAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("lockdate").get(0);
    }
    catch (NameNotFoundException e) {}catch (IOException e) {}
    return date;
  }
  
  private int getLDAPCounter()
    throws NameNotFoundException, NamingException
  {
    String counter = "";
    try
    {
      resetContext();
      counter = (String)getMyContext().getAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("retriescount").get(0);
    }
    catch (NameNotFoundException e) {}catch (IOException e) {}
    // When the entry is not found, counter stays "" and parseInt throws NumberFormatException.
    return Integer.parseInt(counter);
  }
  

  private boolean getLDAPBlock()
    throws NameNotFoundException, NamingException
  {
    String block = "";
    try
    {
      resetContext();
      block = (String)getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("secAcctValid").get(0);
    }
    catch (NameNotFoundException e) {}catch (IOException e) {}
    // Boolean.valueOf is true only for "true" ignoring case, so an empty or any other value reads
    // as false.
    return Boolean.valueOf(block).booleanValue();
  }
  


  private void restartValues()
    throws NameNotFoundException, NamingException, Exception
  {
    ModificationItem[] modificacion2 = new ModificationItem[2];
    resetContext();
    // Both replacements go in one modifyAttributes request, so the counter reset and today's
    // lockdate are sent together.
    modificacion2[0] = new ModificationItem(2, new BasicAttribute("retriescount", "0"));
    modificacion2[1] = new ModificationItem(2, new BasicAttribute("lockdate", getDate().trim()));
    
    resetContext();
    getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion2);
  }
  


  private void increment(int value)
    throws NameNotFoundException, NamingException, Exception
  {
    ModificationItem[] modificacion2 = new ModificationItem[1];
    resetContext();
    modificacion2[0] = new ModificationItem(2, new BasicAttribute("retriescount", String.valueOf(value)));
    resetContext();
    

    getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion2);
  }
  


  private void blockUser()
    throws NameNotFoundException, NamingException, Exception
  {
    ModificationItem[] modificacion = new ModificationItem[1];
    resetContext();
    modificacion[0] = new ModificationItem(2, new BasicAttribute("secAcctValid", "false"));
    resetContext();
    // Sets secAcctValid to false on the secAuthority=Default child, the same attribute
    // getLDAPBlock reads.
    getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion);
  }
}
