package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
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

/**
 * La clase <code>CheckUserMovilPin</code> valida el PIN movil de un usuario
 * y lo borra tras la comprobacion.
 */
public class CheckUserMovilPin extends SOTransaction  {

  public CheckUserMovilPin()
    throws SecurityForbidenOpException, SecurityUnknownApplicationException,
           SecurityInitialitationException, SecurityGenericException,
           SecurityAppIDNotFoundException, MaxOperationsLimit {

    super("op45");
  }

  /**
   * Realiza la lógica LDAP.
   * @param VObj_input Objeto con datos necesarios para ejecutar la lógica LDAP.
   * @return VObj_input Objeto que contendra los datos retornados por la lógica LDAP.
   * @throws LDAPLogicException Error al ejecutar la lógica LDAP.
   */
protected ValueObject ldapLogic(ValueObject VObj_input)
      throws LDAPLogicException {
    try {
      String alias = Rdn.escapeValue(VObj_input.getString("alias"));
      String bank_completo = VObj_input.getString("bank");
      String pin = VObj_input.getString("movilpin");
      StringTokenizer sT = new StringTokenizer(bank_completo);
      String bank = sT.nextToken(",");
      String resultado = null;
      String pinSHA1 = null;
      ModificationItem[] modificacion = new ModificationItem[1];

      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.OBJECT_SCOPE);

      resetContext();
      try {
        getMyContext().search(new StringBuffer("cn=").
          append("PolicyData").append(",").append("secAuthority=").
          append("Default").append(",").append("cn=").append(alias).
          append(",").append(bank).toString(), "objectclass=*",
          sc);
        //Obtengo el PIN registrado.
        resultado = (String) getMyContext().getAttributes(new StringBuffer().
          append("cn=").append(alias).append(",").append(bank).toString()).
          get("movil_PIN").get(0);
        //Se le calcula el SHA1 al pin que se especifica.
        pinSHA1 = CifradoSHA1.calculaSHA1(pin);

        //El PIN actual debe ser borrado.

        modificacion[0] =
          new ModificationItem(DirContext.REMOVE_ATTRIBUTE,
                               new BasicAttribute("movil_PIN"));
        getMyContext().modifyAttributes(new StringBuffer().append("cn=").
                                        append(alias).append(",").
                                        append(bank).toString(),
                                        modificacion);

        //Se comparan los pines.

        if(pinSHA1.equals(resultado)) {
          //El pin ingresado es correcto.
          VObj_input.putString("RESULT", "0");
        }
        else {
          //El pin es incorrecto.

          VObj_input.putString("RESULT", "-8");
        }
      }
      catch(SOBaseException be)
      {
          LogMan.log(this.getClass().getName(),
                     new StringBuffer("Error: ").append(be.getMessage()).toString(),
                     Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-10");
      }
      //A null pointer exception is thrown if there is error on getting the
      //context and the -11 value is returned.
      catch(NullPointerException npe)
      {
        LogMan.log(this.getClass().getName(),
                   new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                   Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-11");
      }
      catch(NamingException ne)
      {
        LogMan.log(this.getClass().getName(),
                   new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                   Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-12");
      }
      return (VObj_input);
    }
    catch (Exception e) { //Cualquier otra excepción se lanza dentro de esta excepcion.
      throw new LDAPLogicException(e.getMessage() == null ?
                                   "Error en logica de operacion" :
                                   e.getMessage());
    }

  }

  /**
   * Valida los parametros necesarios para ejecutar la operacion.
   * @param InputObject Objeto con los parametros para ejecutar la operacion.
   * @throws  BadInputParametersException Los parametros para la operacion son invalidos.
   */

  protected void validateInput(ValueObject InputObject) throws
      BadInputParametersException {
    String alias = InputObject.getString("alias");
    String bank = InputObject.getString("bank");
    String pin = InputObject.getString("movilpin");

    if ( (alias == null) || (bank == null) || (pin == null)) {
      throw new BadInputParametersException();
    }
    if ( (alias.trim().equals(""))
        || (bank.trim().equals(""))
        || (pin.trim().equals(""))) {
      throw new BadInputParametersException();
    }

  }

}
