package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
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

/**
 * Valida la clave de un usuario y lleva el conteo de intentos fallidos,
 * bloqueando la cuenta al alcanzar el maximo.
 */
public class CheckUserCommon extends SOTransaction {

  public CheckUserCommon()
    throws SecurityForbidenOpException, SecurityUnknownApplicationException,
           SecurityInitialitationException, SecurityGenericException,
           SecurityAppIDNotFoundException, MaxOperationsLimit {

    super("op8");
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
      // Se valida la misma entrada cuyos intentos se cuentan y bloquean abajo: la del primer
      // componente del banco bajo el sufijo del contexto.
      String dn = new StringBuffer().
          append("cn=").
          append(Rdn.escapeValue(VObj_input.getString("alias"))).
          append(",").
          append(new StringTokenizer(VObj_input.getString("bank")).nextToken(",")).
          append(",").
          append(getMyContext().getNameInNamespace()).
          toString();

      String pwd = VObj_input.getString("password");
      int numeroIntentos = 0;
      int numeroIntentosActual = 0;

      // Esta variable sirve para comparar, si el número de intentos // 
      // alcanza este valor se bloquea al usuario en LDAP.          //
      
      int max_count = 4; 

      // Esta variable sirve para comparar, si en personalTitle esta //
      // este valor, implica que el usuario esta bien y no hubo      //
      // problemas previos.                                          // 
 
      int valid_count = 0; 

      String resultado = null;
      ModificationItem [] modificacion = new ModificationItem[1];
      String alias = Rdn.escapeValue(VObj_input.getString("alias"));
      String bank = VObj_input.getString("bank");
      StringTokenizer sT = new StringTokenizer(bank);

      //Aquí, si posee una , sacara solo el valor de bank
      bank = sT.nextToken(",");


      if(this.validateUser(dn, pwd)) {
        resetContext();
        //Ahora proceso modificar la cuenta.
        resultado = (String)getMyContext().getAttributes(new StringBuffer().append("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString()).get("secAcctValid").get(0);

        if(resultado.equals("true")) {
          try {
            resultado = (String)getMyContext().getAttributes(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString()).get("personalTitle").get(0);
          }
          //Si personalTitle es null, se toma como 0.
          catch(NullPointerException npe) {
            resultado = "0";
          }
          numeroIntentos = Integer.parseInt(resultado);

	  if(numeroIntentos == valid_count) {
            VObj_input.putString("RESULT", "0");
	  }
	  else if((numeroIntentos > valid_count) && (numeroIntentos <= max_count)){
	    modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
	        new BasicAttribute("personalTitle", "0"));
	    resetContext();
	    getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString(), modificacion);
            VObj_input.putString("RESULT", "0");
	  }
     	  else {
            VObj_input.putString("RESULT", "-9");
	  }
        }
        // La cuenta esta bloqueada
        else {
          VObj_input.putString("RESULT", "-9");
        }
      }
      else {
        resetContext();

        resultado = (String)getMyContext().getAttributes(new StringBuffer().append("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString()).get("principalname").get(0);

        if(resultado.equals(VObj_input.getString("alias"))) {
          resultado = (String)getMyContext().getAttributes(new StringBuffer().append("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString()).get("secAcctValid").get(0);

          if(resultado.equals("true")) {
            try { 
              resultado = (String)getMyContext().getAttributes(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString()).get("personalTitle").get(0);
            }
	    //Si en personalTitle no hay nada, es la primera vez que la clave
            //esta mal, es decir, debe ser personalTitle = 0
            catch (NullPointerException npe) {
              resultado = "0";
            }
            numeroIntentos = Integer.parseInt(resultado);
            numeroIntentosActual = numeroIntentos + 1;          
            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute("personalTitle",
                                                   Integer.toString(numeroIntentosActual)));
            getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(alias).append(",").append(bank).toString(),
  					            modificacion);
	    
            if(numeroIntentosActual == max_count) {
              //Debe bloquear al usuario.
              modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                                new BasicAttribute("secacctvalid", "false"));
              getMyContext().modifyAttributes(new StringBuffer().append("secAuthority=Default,cn=").append(alias).append(",").append(bank).toString(), modificacion);
	      VObj_input.putString("RESULT", "-9");
	    }
	    else if (numeroIntentosActual > max_count) {
              //En este caso el usuario debería estar bloqueado en este punto.

	      VObj_input.putString("RESULT", "-9");
	    }
	    else {
              VObj_input.putString("RESULT", "-11");
	    }
          }
          else {
            VObj_input.putString("RESULT", "-9");
	  }
        }
	else {
	  VObj_input.putString("RESULT", "-8");
	}
      }
    }
    catch(NamingException ne) {
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0);
      VObj_input.putString("RESULT", "-8");
    }
    catch(Exception e) { //Cualquier otra excepción se lanza dentro de esta
      LogMan.log(this.getClass().getName(),
                 new StringBuffer("Error: ").append(e.getMessage()).toString(),
                 Constants.LOGP_HIGH, "CommonLog", 0); //excepcion.
      throw new LDAPLogicException(e.getMessage() == null ?
				   "Error en logica de operacion" :
                                   e.getMessage());
    }
    return VObj_input;
  }

  /**
   * Valida los parametros necesarios para ejecutar la operacion.
   * @param InputObject Objeto con los parametros para ejecutar la operacion.
   * @throws  BadInputParametersException Los parametros para la operacion son invalidos.
   */

  protected void validateInput(ValueObject InputObject)
      throws BadInputParametersException {
    String alias = InputObject.getString("alias");
    String pwd = InputObject.getString("password");
    String bank = InputObject.getString("bank");

    if ((alias == null) || (pwd == null) || (bank == null)) {
      throw new BadInputParametersException();
    }
    if ((alias.trim().equals(""))
        || (pwd.trim().equals(""))
        || (bank.trim().equals(""))) {
      throw new BadInputParametersException();
    }

  }
}
