/*
 * Reports whether a user's operations password is still usable by comparing a failure counter
 * stored in the directory against a limit the caller supplies. validateInput requires alias, bank
 * and maxerrors to be present and non-blank. ldapLogic first confirms that an entry whose cn
 * equals the alias exists, and only then reads the counter. It writes the outcome as RESULT into
 * the ValueObject it receives: 0 below the limit, -10 at or above it, -8 when the user cannot be
 * found, and -12 when the counter lookup fails.
 */
package so.core.transaction;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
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
 * Consulta además de una existenca de usuario el número de veces que la clave
 * de operaciones a sido bloqueada.
 * 
 */
public class CheckStateOperPwdUser extends SOTransaction {

  public CheckStateOperPwdUser()
      throws SecurityForbidenOpException,
             SecurityUnknownApplicationException,
             SecurityInitialitationException, SecurityGenericException,
             SecurityAppIDNotFoundException, MaxOperationsLimit {
    // Passes this transaction's operation code to the base class; the declared security exceptions
    // can only come from that super call.
    super("op37");
  }

  protected ValueObject ldapLogic(ValueObject VObj_input)
      throws LDAPLogicException {
        
    try {

      String max_Errors = VObj_input.getString("maxerrors");
      String alias = VObj_input.getString("alias");
      String bank = VObj_input.getString("bank");
      StringTokenizer sT = new StringTokenizer(bank);
      // Switching the delimiter to a comma keeps only the text before the first comma, so
      // "ou=bankA,o=root" becomes "ou=bankA". A value made only of commas throws
      // NoSuchElementException, which the outer handler reports as -12.
      bank = sT.nextToken(",");
      int numeroIntentos = 0;
      String resultado = null;
      try
      {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);        
        // The alias is passed as filter argument {0}, so the directory escapes it. An empty result
        // makes next() throw NoSuchElementException, which yields -8 just as a naming error or a
        // null context does.
        NamingEnumeration enumeration = 
          getMyContext().search("",
                                "cn={0}",
                                new Object[] {alias},
                                sc);                            
        //Pruebo el acceso.
        SearchResult sr = (SearchResult) enumeration.next();
      }
      //La identidad no existe.
      catch(NamingException ne)
      {
        LogMan.log(this.getClass().getName(),
                   new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                   Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-8");
        return VObj_input;
      }
      catch(NoSuchElementException nsee) 
      {
        LogMan.log(this.getClass().getName(),
                   new StringBuffer("Error: ").append(nsee.getMessage()).toString(),
                   Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-8");
        return VObj_input;
      }
      catch(NullPointerException npe) 
      {
        LogMan.log(this.getClass().getName(),
                   new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                   Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-8");
        return VObj_input;
      }
      // The counter lives in personalTitle of the cn=operation1 child under the user's entry in
      // the bank. escapeValue stops commas or plus signs in the alias from splitting the name. If
      // the attribute is absent, get returns null and the resulting NullPointerException becomes
      // -12.
      resultado = (String) getMyContext().getAttributes(new StringBuffer("cn=operation1,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString())
                                         .get("personalTitle")
                                         .get(0);
      numeroIntentos = Integer.parseInt(resultado);
      // With maxerrors "3", a count of 2 gives 0 and a count of 3 gives -10. A non-numeric value
      // on either side throws NumberFormatException, which falls through to the final handler.
      if(numeroIntentos < Integer.parseInt(max_Errors)) {
        VObj_input.putString("RESULT", "0");
      }
      else {
        VObj_input.putString("RESULT", "-10");
      }

    }
    catch(NamingException ne)
    {
      // Failures after the existence check end here as -12 rather than -8.
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-12");
    }
    catch(NoSuchElementException nsee)
    {
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(nsee.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-12");
    }
    //A null pointer exception is thrown if there is error on getting the
    //context and the -12 value is returned.
    catch(NullPointerException npe)
    {
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-12");
    }
    catch (Exception e) { //Cualquier otra excepción se lanza dentro de esta
      // Any other exception is logged and rethrown as LDAPLogicException, with a fixed message
      // when the cause has none.
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(e.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0); //excepcion.
      throw new LDAPLogicException(e.getMessage() == null ? 
                                    "Error en logica de operacion" :
                                    e.getMessage());
    }
    return VObj_input;
  }

  protected void validateInput(ValueObject InputObject)
      throws BadInputParametersException {
        
    String alias = InputObject.getString("alias");
    String bank = InputObject.getString("bank");
    String maxerrors = InputObject.getString("maxerrors");

    // maxerrors is not checked to be numeric here.
    if ((alias == null) || (bank == null) || (maxerrors == null)) {
      throw new BadInputParametersException();
    }
    if ( (alias.trim().equals(""))
        || (bank.trim().equals(""))
        || (maxerrors.trim().equals("")) ) {
      throw new BadInputParametersException();
    }

  }
}
