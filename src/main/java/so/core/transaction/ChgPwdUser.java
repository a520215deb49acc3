/*
 * Changes a user's directory password as operation "op12". validateInput rejects missing or blank
 * fields and a new password equal to the alias. ldapLogic then checks the old password, applies
 * the optional password rules, and writes the new password and change timestamps to three entries
 * under the user. The outcome is reported only through the RESULT string of the returned
 * ValueObject: 0 on success, a negative code otherwise. The exception is unexpected errors, which
 * become LDAPLogicException.
 */
package so.core.transaction;

import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.naming.AuthenticationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class ChgPwdUser
  extends SOTransaction
{
  public ChgPwdUser()
    throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
  {
    super("op12");
  }
  
  protected ValueObject ldapLogic(ValueObject VObj_input)
    throws LDAPLogicException
  {
    try
    {
      // dn uses the full bank value and is what the old-password and policy checks receive; the
      // writes below use only the first RDN of bank. Rdn.escapeValue stops a comma or similar
      // character in the alias from splitting the DN.
      String dn = new StringBuffer("cn=").append(Rdn.escapeValue(VObj_input.getString("alias"))).append(",").append(VObj_input.getString("bank")).toString();
      

      String alias = VObj_input.getString("alias");
      String oldPwd = VObj_input.getString("oldpassword");
      String newPwd = VObj_input.getString("newpassword");
      String bank_completo = VObj_input.getString("bank");
      // Tokenizing on "," keeps the text before the first comma, e.g. bank "ou=a,o=b" gives
      // "ou=a"; a bank without a comma is used whole.
      StringTokenizer sT = new StringTokenizer(bank_completo);
      String bank = sT.nextToken(",");
      
      ModificationItem[] modificacion = new ModificationItem[1];
      ModificationItem[] modificacionop = new ModificationItem[2];
      
      SearchControls sc = new SearchControls();
      sc.setSearchScope(2);
      
      SearchControls sc2 = new SearchControls();
      // Scope 0 is OBJECT_SCOPE, so every search with sc2 reads only the named entry.
      sc2.setSearchScope(0);
      try
      {
        // A missing user entry makes this search throw NameNotFoundException, which is a
        // NamingException and so ends as -10 before any check runs.
        NamingEnumeration enumeration = getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), "objectclass=*", sc2);
        // A false return skips every write and sets -8. An AuthenticationException from this or
        // any later call is mapped in the first catch below.
        if (validateUserPwdChg(dn, oldPwd))
        {
          // Each rule runs only when its switch is on, and a true return from its check refuses
          // the new password: the code is set and the method returns before any write. The first
          // failing rule wins: -17 for the policy check on dn, -21 for the alias and institution
          // checks, -20 for the character checks.
          if ((isActivatePolicyPwd()) && (validateUser(dn, newPwd)))
          {
            VObj_input.putString("RESULT", "-17");
            
            return VObj_input;
          }
          if (isValidateClaves())
          {
            if ((isValidateUserDifPwd()) && (validateUserDifPwd(newPwd, alias)))
            {
              VObj_input.putString("RESULT", "-21");
              return VObj_input;
            }
            if ((isValidateCaracteresConsecutivos()) && (validateCaracteresConsecutivos(newPwd)))
            {
              VObj_input.putString("RESULT", "-20");
              return VObj_input;
            }
            if ((isValidateCaracteresIgualesConsecutivos()) && (validateCaracteresIgualesConsecutivos(newPwd)))
            {
              VObj_input.putString("RESULT", "-20");
              return VObj_input;
            }
            if ((isValidateCaracteresInstitucion()) && (validateCaracteresInstitucion(newPwd)))
            {
              VObj_input.putString("RESULT", "-21");
              return VObj_input;
            }
            if ((isValidateAlfanumerico()) && (validateAlfanumerico(newPwd)))
            {
              VObj_input.putString("RESULT", "-20");
              return VObj_input;
            }
          }
          // From here to RESULT 0 the writes are separate modifyAttributes calls, so a failure
          // part way leaves the earlier ones in place.
          resetContext();
          // Builds yyyyMMddHHmmss from the default-time-zone calendar, then appends a literal Z.
          // Each field is prefixed with "00" and its last 2 or 4 characters kept, e.g. month index
          // 0 gives "001", trimmed to "01".
          GregorianCalendar calendario = new GregorianCalendar();
          String anyo = new StringBuffer("00").append(calendario.get(1)).toString();
          anyo = anyo.substring(anyo.length() - 4);
          String mes = new StringBuffer("00").append(calendario.get(2) + 1).toString();
          mes = mes.substring(mes.length() - 2);
          String dia = new StringBuffer("00").append(calendario.get(5)).toString();
          dia = dia.substring(dia.length() - 2);
          String hora = new StringBuffer("00").append(calendario.get(11)).toString();
          hora = hora.substring(hora.length() - 2);
          String minuto = new StringBuffer("00").append(calendario.get(12)).toString();
          minuto = minuto.substring(minuto.length() - 2);
          String segundo = new StringBuffer("00").append(calendario.get(13)).toString();
          segundo = segundo.substring(segundo.length() - 2);
          String fecha = new StringBuffer(String.valueOf(anyo)).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
          
          // Code 2 is DirContext.REPLACE_ATTRIBUTE. An InvalidAttributeValueException from this
          // write is reported as -16, logged as a password found in history.
          modificacionop[0] = new ModificationItem(2, new BasicAttribute("userpassword", newPwd));
          modificacionop[1] = new ModificationItem(2, new BasicAttribute("personalTitle", "0"));
          getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacionop);
          
          enumeration = getMyContext().search(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), "objectclass=*", sc2);
          
          modificacionop[0] = new ModificationItem(2, new BasicAttribute("secAcctValid", "true"));
          modificacionop[1] = new ModificationItem(2, new BasicAttribute("secpwdlastchanged", fecha));
          getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacionop);
          

          enumeration = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), "objectclass=*", sc2);
          
          // If secpwdvalid is absent, get returns null and the NullPointerException reaches the
          // outer catch as LDAPLogicException. Only the exact value "false" is switched to "true".
          String secPwdValid = (String)getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("secpwdvalid").get(0);
          if (secPwdValid.equals("false"))
          {
            log(0, "Cambiando OTP a password.", Constants.LOGP_LOW);
            modificacion[0] = new ModificationItem(2, new BasicAttribute("secpwdvalid", "true"));
            getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion);
          }
          // The PolicyData entry gets the same timestamp; only after this last write is RESULT set
          // to 0.
          modificacion[0] = new ModificationItem(2, new BasicAttribute("secpwdlastchanged", fecha));
          
          getMyContext().modifyAttributes(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(), modificacion);
          
          VObj_input.putString("RESULT", "0");
          
          return VObj_input;
        }
        VObj_input.putString("RESULT", "-8");
      }
      catch (AuthenticationException ae)
      {
        // AuthenticationException and InvalidAttributeValueException are both NamingExceptions, so
        // they must come before the generic handler, which maps to -10.
        log(0, new StringBuffer("AuthenticationException - ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
        // Only a message containing "49" leads to the response controls; any other message gives
        // -8, and a null message throws out to the outer catch.
        if (ae.getMessage().indexOf("49") != -1)
        {
          Control[] controlesResp = null;
          try
          {
            controlesResp = getMyContext().getResponseControls();
          }
          catch (NamingException e)
          {
            log(0, "ERROR al recuperar los controles de respuesta", Constants.LOGP_HIGH);
          }
          String controles = null;
          if (controlesResp != null)
          {
            // RESULT is overwritten for each control with a non-null ID, so the last one decides:
            // this ID gives -14, logged as an expired password, any other gives -8. If fetching
            // the controls failed, the null array gives -8.
            for (int i = 0; i < controlesResp.length; i++)
            {
              controles = controlesResp[i].getID();
              if (controles != null)
              {
                if (controles.equals("2.16.840.1.113730.3.4.4"))
                {
                  VObj_input.putString("RESULT", "-14");
                  log(0, new StringBuffer("ERROR : Password caducada: ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
                }
                else
                {
                  VObj_input.putString("RESULT", "-8");
                }
              }
            }
          }
          else
          {
            VObj_input.putString("RESULT", "-8");
          }
        }
        else
        {
          VObj_input.putString("RESULT", "-8");
        }
      }
      catch (InvalidAttributeValueException iae)
      {
        LogMan.log(getClass().getName(), new StringBuffer("Error:").append(iae.getMessage()).append(". Password en historico.").toString(), Constants.LOGP_HIGH, "CommonLog", 0);
        
        VObj_input.putString("RESULT", "-16");
      }
      catch (NamingException ne)
      {
        log(0, new StringBuffer("Error:").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
        VObj_input.putString("RESULT", "-10");
      }
    }
    catch (Exception e)
    {
      log(0, new StringBuffer("Error:").append(e.getMessage()).toString(), Constants.LOGP_HIGH);
      // Anything not handled above, such as a NullPointerException from a missing attribute, is
      // rethrown with its message or a fixed fallback.
      throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
    }
    return VObj_input;
  }
  
  protected void validateInput(ValueObject InputObject)
    throws BadInputParametersException
  {
    String alias = InputObject.getString("alias");
    String oldPwd = InputObject.getString("oldpassword");
    String newPwd = InputObject.getString("newpassword");
    String bank = InputObject.getString("bank");
    // All four fields are required; null, empty or whitespace-only values throw
    // BadInputParametersException.
    if ((alias == null) || (oldPwd == null) || (newPwd == null) || (bank == null)) {
      throw new BadInputParametersException();
    }
    boolean isAlias = alias.trim().equals("");
    boolean isNewPass = newPwd.trim().equals("");
    boolean isBank = bank.trim().equals("");
    boolean isOldPass = oldPwd.trim().equals("");
    if ((isAlias) || (isNewPass) || (isBank) || (isOldPass)) {
      throw new BadInputParametersException();
    }
    // Compares ignoring case and surrounding spaces, e.g. alias "user1" with new password " USER1
    // " throws BadInputParameterPwdException.
    if (alias.trim().equalsIgnoreCase(newPwd.trim())) {
      throw new BadInputParameterPwdException();
    }
  }
}
