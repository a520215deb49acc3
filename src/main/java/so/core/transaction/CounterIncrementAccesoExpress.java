/*
 * Counts failed attempts for operation "op899" using attributes on the user entry itself.
 * AEcounterInc holds the count, AEblockDate a date in the server's short date format, and
 * AEblockState the lock flag. validateInput stores alias and bank in fields that every helper
 * reads, so it must run first. ldapLogic requires an existing user with an AEblockDate, clears the
 * counter on the first call of a later day, then increments it. It sets AEblockState to true once
 * the count reaches maxIntentos from mops.cfg, or 3 by default.
 */
package so.core.transaction;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Properties;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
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

public class CounterIncrementAccesoExpress
 extends SOTransaction
{
  String alias;
  String bank;

  public CounterIncrementAccesoExpress()
  throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
  {
    super("op899");
  }
  
  protected ValueObject ldapLogic(ValueObject VObj_input)
  throws LDAPLogicException
  {
    try
    {
      // Results: -8 for a missing user or an escaping NamingException, -13 when AEblockDate is
      // absent, -10 when this failure locks the account, 0 otherwise.
      if (userExists())
      {
        // getAEblockDate returns null only for a missing attribute; an "" passes this test, then
        // fails to parse and ends as LDAPLogicException.
        if (getAEblockDate() != null)
        {
          // Compara la fecha actual con la de bloqueo para resetear el contador de bloqueos y poder autenticarse
          String fechaactual = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
          // la fecha se guarda con el formato corto del idioma del servidor: se lee con el mismo
          Date blockdate=DateFormat.getDateInstance(DateFormat.SHORT).parse(getAEblockDate());
          // Formatting and then parsing today drops the time of day, so the two dates compare by
          // calendar day only.
          Date actualdate=DateFormat.getDateInstance(DateFormat.SHORT).parse(fechaactual);
          System.out.print("Compare: "+ actualdate.compareTo(blockdate));

          //Si la fecha actual es posterior a la de bloqueo.
          if (actualdate.compareTo(blockdate)>0){
        	  	// The reset stamps today as AEblockDate, so the counter is cleared at most once
        	  	// per day. Execution then continues and counts this failure on the cleared
        	  	// counter.
        	  	restartValues();
        	  	VObj_input.putString("RESULT", "0");
          }

          // Búsqueda del usuario mediante cn
          SearchControls sc2 = new SearchControls();
          sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
          SearchResult sr = null;

          // The read uses the bank value taken from the input object, while the writes below use
          // the bank field set by validateInput.
          String bank_completo = VObj_input.getString("bank");
          resetContext();

          // Recuperación de atributo actual del contador
          String[] attrRecive=new String[1];
          attrRecive[0] = "AEcounterInc";
          NamingEnumeration enumeration = getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank_completo).toString(), "objectclass=*", sc2);

          // A missing AEcounterInc attribute makes matchAttrs null, and an empty value list leaves
          // resultado as "", which parseInt rejects. Both cases end as LDAPLogicException.
          sr=(SearchResult)enumeration.next();
          Attribute matchAttrs = sr.getAttributes().get("AEcounterInc");

          enumeration = matchAttrs.getAll();
          String resultado="";
          if(enumeration.hasMoreElements()){
        	  resultado=(String)enumeration.next();
          }

          // Incremento del contador de fallos de autenticación
          int resultadoi=Integer.parseInt(resultado);
          resultadoi++;
          ModificationItem[] modificacion2=new ModificationItem[1];
          // REPLACE stores the new count as a decimal string, e.g. a stored "2" becomes "3".
          modificacion2[0]=new ModificationItem(DirContext.REPLACE_ATTRIBUTE,new BasicAttribute("AEcounterInc",new StringBuffer().append(resultadoi).toString()));

          resetContext();

          getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion2);

          // Cargar las propiedades del tope de errores en autenticación
          int maxIntentos = 3;
          Properties serverconfig = new Properties();
          try
          {
        	  // mops.cfg is read from the classpath root. A missing file, a missing maxIntentos
        	  // key or a non-numeric value all fall back to 3.
        	  InputStream fs = NewUser.class.getResourceAsStream("/mops.cfg");
        	  serverconfig.load(fs);
        	  fs.close();
        	  maxIntentos = Integer.parseInt(serverconfig.getProperty("maxIntentos"));
          }
          catch (Exception e)
          {
        	  log(0, new StringBuffer("Error al inicializar la clase ").append(getClass()).toString(), 0);
        	  log(0, "Cargando valores default: maxIntentos=3", 0);
        	  maxIntentos = 3;
          }
          //si no ha llegado al máximo de intentos no se bloquea
          if (resultadoi<maxIntentos){
        	  // With the default of 3, stored counts 0 and 1 become 1 and 2 with result 0; a
        	  // stored 2 becomes 3, which locks the account with result -10.
        	  VObj_input.putString("RESULT", "0");
          } else {
        	  // Bloqueo del usuario en el directorio
        	  modificacion2[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("AEblockState", "true"));
        	  resetContext();
        	  getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion2);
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
      // A NamingException, including a failed read of the entry, maps to -8. ParseException,
      // NumberFormatException and other errors become LDAPLogicException.
      log(71, new StringBuffer("- Error controlado: -8 =").append(ne.toString()).toString(), Constants.LOGP_HIGH);
      
      VObj_input.putString("RESULT", "-8");
    }
    catch (Exception e)
    {
      log(0, new StringBuffer("NamingException:").append(e.getMessage()).toString(), 0);
      throw new LDAPLogicException(e.getMessage() == null ? "Error en lógica de operación" : e.getMessage());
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
    log(0, new StringBuffer("- Comprobando existencia de usuario: ").append(alias).toString(), Constants.LOGP_HIGH);
    try
    {
      // Object-scope search on the user DN; any exception counts as the user not existing.
      exist = getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), "objectclass=*", sc2).hasMoreElements();
    }
    catch (NameNotFoundException e) {
      exist = false;
    } catch (Exception e) {
      exist = false;
    }
    log(0, new StringBuffer("- Comprobando existencia de usuario: ").append(alias).append(" OK! Resultado: ").append(exist).toString(), Constants.LOGP_HIGH);
    
    return exist;
  }
  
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
    // Builds yyyyMMdd from the zero-based month, padding indexes below 9 and days below 10, e.g.
    // index 0 gives "01" and day 3 gives "03".
    s = s.concat(month < 9 ? new StringBuffer("0").append(String.valueOf(month + 1)).toString() : String.valueOf(month + 1));
    s = s.concat(day < 10 ? new StringBuffer("0").append(String.valueOf(day)).toString() : String.valueOf(day));
    System.out.println(s);
    return s;
  }
  
  private String getAEblockDate()
  throws NameNotFoundException, NamingException
  {
	String date = "";
	  
	try
	{
		resetContext();
		// A not-found entry or an IOException leaves "". A missing attribute makes get return
		// null, and the resulting NullPointerException becomes a null return.
		date = (String)getMyContext().getAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("AEblockDate").get(0);
	}
	catch (NameNotFoundException e) {}
    catch (IOException e) {}
	catch (NullPointerException e) { date = null; } // sin fecha de bloqueo
    
    return date;
  }

  private void restartValues()
  throws NameNotFoundException, NamingException, Exception
  {
    // One request replaces all three attributes: the counter becomes 0, AEblockDate becomes today
    // in the short format that ldapLogic parses, and AEblockState becomes false.
    ModificationItem[] modificacion2 = new ModificationItem[3];
    resetContext();
    modificacion2[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("AEcounterInc", "0"));
    
    String fechaactual = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
    modificacion2[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("AEblockDate",fechaactual));
    
    resetContext();
    modificacion2[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("AEblockState","false"));
    
    getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion2);
  }

}
