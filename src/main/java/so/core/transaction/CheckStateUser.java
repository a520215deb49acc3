/*
 * Checks whether a user's account is enabled. It finds the entry whose cn equals the alias
 * anywhere under the context, then reads secAcctValid from that entry's secAuthority=Default
 * child. ldapLogic writes RESULT into the given ValueObject: 0 when the flag is exactly "true", -9
 * for any other value, and -8 when the user or the flag cannot be read. validateInput requires a
 * non-blank alias.
 */
package so.core.transaction;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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
 * Chequea si el usuario es válido.
 */
public class CheckStateUser extends SOTransaction {

  public CheckStateUser()
      throws SecurityForbidenOpException,
             SecurityUnknownApplicationException,
             SecurityInitialitationException, SecurityGenericException,
             SecurityAppIDNotFoundException, MaxOperationsLimit {
    super("op7");
  }

  protected ValueObject ldapLogic(ValueObject VObj_input)
      throws LDAPLogicException {
   try {

      String alias = VObj_input.getString("alias");
      String resultado = null;

      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
      SearchControls sc2 = new SearchControls();
      sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

      // The alias goes in as filter argument {0}, so the directory escapes it. Only the first
      // match is used, and an empty result makes next() throw NoSuchElementException, which is
      // reported as -8.
      NamingEnumeration enumeration =
          getMyContext().search("",
                                "cn={0}",
                                new Object[] {alias},
                                sc);

      SearchResult sr = (SearchResult) enumeration.next();
        // The hit's name is relative to the empty search base, so prefixing secAuthority=Default
        // names its child entry, which the object-scope search then returns.
        enumeration = getMyContext().search(new StringBuffer("secAuthority=Default,")
                                          .append(sr.getName())
                                          .toString(), "objectclass=*", sc2);
      sr = (SearchResult) enumeration.next();

      // A missing secAcctValid makes get return null, so getAll throws. A flag with no values
      // leaves resultado null, so equals throws. Both cases end as -8.
      Attribute matchAttrs = sr.getAttributes().get("secAcctValid");
      enumeration = matchAttrs.getAll();
      if(enumeration.hasMoreElements()) {
        resultado = (String) enumeration.next();
      }

      // The comparison is case-sensitive, so "TRUE" also gives -9.
      if(resultado.equals("true")) {
        VObj_input.putString("RESULT", "0");
      }
      else {
        VObj_input.putString("RESULT", "-9");
      }

    }
    catch(NamingException ne)
    {
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-8");
    }
    catch(NoSuchElementException nsee)
    {
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(nsee.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-8");
    }
    catch(NullPointerException npe)
    {
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-8");
    }
    catch (Exception e) { //Cualquier otra excepción se lanza dentro de esta
      // Any other exception is recorded through logThrowable and rethrown as LDAPLogicException.
      logThrowable(e); //excepcion.
      throw new LDAPLogicException(e.getMessage() == null ?
                                    "Error en logica de operacion" :
                                    e.getMessage());
    }
    return VObj_input;
  }

  protected void validateInput(ValueObject InputObject)
      throws BadInputParametersException {
    String alias = InputObject.getString("alias");

    // Whitespace-only aliases are rejected as well as missing ones.
    if (alias == null) {
      throw new BadInputParametersException();
    }
    if (alias.trim().equals((""))) {
      throw new BadInputParametersException();
    }

  }
}
