package so.core.transaction;

import com.grupobbva.ii.sf.seguridad.ClienteOperaciones;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

/* 
 * Esta clase se utiliza para la transaccion op22 que se ocupa
 * de REACTIVAR CLIENTE.
 * 
 */

public class ReactivateUser extends SOTransaction {
  /*
   * Constructor.
   */
  public ReactivateUser() throws
      SecurityForbidenOpException,
      SecurityUnknownApplicationException,
      SecurityInitialitationException,
      SecurityGenericException,
      SecurityAppIDNotFoundException,
      MaxOperationsLimit {
    super("op22");
  }

  /*
   * Logica de LDAP.
   * 
   * Reactivar un usuario consiste en ponerle nuevas claves,
   * y en caso de que tenga operation1, se substituiran las viejas
   * claves si es posible; si no lo tiene, se crea.
   * 
   */
  protected ValueObject ldapLogic(ValueObject VObj_input) throws
      LDAPLogicException {

    try {
      // Objetos JDNI.
      // ==========================================================
      // - dnOper:		dn para las operaciones de autentificacion del operation1
      // - alias:		usuario
      // - newPwd:		nuevo password reseteado
      // - bank_completo:	nodo del arbol donde se crean la entradas (eje.: o=...,...,dc=...,dc=...)
      // - bank:		primer componente de bank_completo
      // - modificacion:	array de un elemento para atributo de la entrada (operation)
      // - modificacionop:	array de dos elementos para atributo de la entrada (operation)
      // - modificacionop1:	array de tres elementos para atributo de la entrada (operation1)
      // - sc:		para busqueda listas de controles utilizadas en cursores
      // - sc2:		controles para buscar solo el propio objeto
      // - calendario:	fecha del sistema
      // - anyo, mes...:	fecha del sistema
      // - newPwdOper:	password reseteado para operation1
      // - attrs:		lista de atributos para crear el operation1
      // - objectclassattr, cnattr, snattr, userpasswordattr, personaltitleattr, titleattr: atributos del operation1
      // - enumeration: enumeracion para buscar el contexto
      // - dn:		dn para las operaciones de autentificacion

      String alias = Rdn.escapeValue(VObj_input.getString("alias"));
      String dn = new StringBuffer().append("cn=").append(alias).append(",").append(VObj_input.getString("bank")).toString();
      String dnOper = new StringBuffer().append("cn=operation1,cn=").append(alias).append(",").append(VObj_input.getString("bank")).toString();
      String newPwd = VObj_input.getString("newpassword");
      String newPwdOper = VObj_input.getString("newpasswordoper");
      String bank_completo = VObj_input.getString("bank");
      StringTokenizer sT = new StringTokenizer(bank_completo);
      String bank = sT.nextToken(",");

      ModificationItem[] modificacion = new ModificationItem[1];
      ModificationItem[] modificacionop = new ModificationItem[2];
      ModificationItem[] modificacionop1 = new ModificationItem[3];

      SearchControls sc = new SearchControls();
      sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

      SearchControls sc2 = new SearchControls();
      sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

      resetContext();

      try {
        // Comprobamos que existe el PolicyData del usuario.
        NamingEnumeration enumeration = getMyContext().search("cn=PolicyData,secAuthority=Default,cn=" + alias + "," + bank,
          "objectclass=*", sc2);

        // Verificamos password no esta en el historico del usuario.
        if (isActivatePolicyPwd() && 
            validateUser(dn, newPwd)) {
          // No cumple la politica de envejecimiento de passwords
          // indicamos que hay que introducir una password que no este en la 
          // ultimas usadas
          VObj_input.putString("RESULT", "-17");
        } else if (isActivatePolicyPwd() && 
            validateUser(dnOper, newPwdOper)) {
          // La clave de operaciones no cumple la politica: no se cambia nada
          VObj_input.putString("RESULT", "-18");
        } else {
          // Obtencion de la fecha actual.
          GregorianCalendar calendario = new GregorianCalendar();

          String anyo = "00" + calendario.get(Calendar.YEAR);
          anyo = anyo.substring(anyo.length() - 4);
          String mes = "00" + (calendario.get(Calendar.MONTH) + 1);
          mes = mes.substring(mes.length() - 2);
          String dia = "00" + calendario.get(Calendar.DAY_OF_MONTH);
          dia = dia.substring(dia.length() - 2);
          String hora = "00" + calendario.get(Calendar.HOUR_OF_DAY);
          hora = hora.substring(hora.length() - 2);
          String minuto = "00" + calendario.get(Calendar.MINUTE);
          minuto = minuto.substring(minuto.length() - 2);
          String segundo = "00" + calendario.get(Calendar.SECOND);
          segundo = segundo.substring(segundo.length() - 2);
          String fecha = new StringBuffer().append(anyo).append(mes).
            append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
  
          // Actualizacion del objeto con el primer conjunto de atributos.
          modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute("userpassword", newPwd));
          modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute("personalTitle", "0"));
          resetContext();
          getMyContext().
            modifyAttributes("cn=" + alias + "," + bank, modificacionop);
          
          // Comprobamos que existe el secAuthority
          enumeration = getMyContext().search("secAuthority=Default,cn=" + alias + "," + bank,
            "objectclass=*", sc2);
  
          // Modificamos los parametros del user en el objeto ldap 
          // secAcctValid, secpwdlastchanged
          // -----------------------------
          modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute("secAcctValid", "true"));
          modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute("secpwdlastchanged", fecha));
  
          getMyContext().
            modifyAttributes("secAuthority=Default,cn=" + alias + "," + bank, modificacionop);
          
          // Obtener el PolicyData
          enumeration = getMyContext().search("cn=PolicyData,secAuthority=Default,cn=" + alias + "," + bank,
            "objectclass=*", sc2);
  
          // Modificamos profundo atributos ldap 
          // secpwdlastchanged
          // -----------------------------
          modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
            new BasicAttribute("secpwdlastchanged", fecha));
  
          getMyContext().
            modifyAttributes("cn=PolicyData,secAuthority=Default,cn=" + alias + "," + bank, modificacion);
  
          // Actualizacion del objeto con el segundo conjunto de atributos.
          // Modificamos la contraseña.
          try {
            // Recuperacion del cursor de atributos del operation1.
            enumeration = getMyContext().search("cn=operation1,cn=" + alias + "," + bank,
              "objectclass=*", sc2);
  
            // Verificamos password no esta en el historico del usuario.
            if (isActivatePolicyPwd() && 
                validateUser(dnOper, newPwdOper)) {
              // Cambiamos el codigo de retorno por no cumple la politica de envejecimiento de passwords
              VObj_input.putString("RESULT", "-18");
            } else {
              // Definicion de los atributos a modificar del operation1.
              modificacionop1[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("userpassword", newPwdOper));
              modificacionop1[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("personalTitle", "0"));
              modificacionop1[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
                new BasicAttribute("title", new StringBuffer().
                append(convierteFecha(new Date())).append("Z").toString()));
  
              // Actualizacion del atributo password.
              resetContext();
              getMyContext().
                modifyAttributes("cn=operation1,cn=" + alias + "," + bank, modificacionop1);

              VObj_input.putString("RESULT", "0");
            }
          } catch (InvalidAttributeValueException iae) {
            LogMan.log(getClass().getName(), new StringBuffer().
              append("Error:").append(iae.getMessage()).
              append(". Password de operaciones en historico.").toString(),
              Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-19");
          } catch (NameNotFoundException ne) {
            // El usuario no tiene operation1: se crea con la nueva clave de operaciones.
            Attributes attrs = new BasicAttributes(true);

            Attribute objectclassattr = new BasicAttribute("objectclass");
            objectclassattr.add("inetOrgPerson");
            objectclassattr.add("ePerson");
            objectclassattr.add("organizationalPerson");
            objectclassattr.add("person");
            objectclassattr.add("top");

            Attribute cnattr = new BasicAttribute("cn");
            cnattr.add("operation1");

            Attribute snattr = new BasicAttribute("sn");
            snattr.add("operation1");

            Attribute userpasswordattr = new BasicAttribute("userpassword");
            userpasswordattr.add(newPwdOper);

            Attribute personaltitleattr = new BasicAttribute("personaltitle");
            personaltitleattr.add("0");

            Attribute titleattr = new BasicAttribute("title");
            titleattr.add(new StringBuffer().append(convierteFecha(new Date())).append("Z").toString());

            attrs.put(objectclassattr);
            attrs.put(cnattr);
            attrs.put(snattr);
            attrs.put(userpasswordattr);
            attrs.put(personaltitleattr);
            attrs.put(titleattr);

            getMyContext().createSubcontext("cn=operation1,cn=" + alias + "," + bank, attrs);

            VObj_input.putString("RESULT", "0");
          }
  
        }
      } catch (InvalidAttributeValueException iae) {
        LogMan.log(getClass().getName(), new StringBuffer().
          append("Error:").append(iae.getMessage()).
          append(". Password en historico.").toString(),
          Constants.LOGP_HIGH, "CommonLog", 0);
        VObj_input.putString("RESULT", "-16");
      } catch (NameNotFoundException ne) {
        // Aunque tiene entornos el usuario todavia no tiene creado el PolicyData
        try {
          // Si existe la entrada del usuario sin PolicyData, se borra el usuario
          getMyContext().search("cn=" + alias + "," + bank,
            "objectclass=*", sc2);

          LogMan.log(getClass().getName(), new StringBuffer().
            append("Error(-9):").append(ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);

          ClienteOperaciones co = new ClienteOperaciones();
          co.delUserAPI(VObj_input.getString("alias"), null, bank_completo, null);

          VObj_input.putString("RESULT", "-9");
        } catch (NamingException nex) {
          // No existe la entrada del usuario: es de baja
          LogMan.log(getClass().getName(), new StringBuffer().
            append("Error: ").append(nex.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
          VObj_input.putString("RESULT", "-8");
        }
      }
      return VObj_input;
    } catch (Exception e) {
      // Cualquier error inesperado es tratado
      LogMan.log(getClass().getName(), new StringBuffer().
        append("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
      throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion" : e.getMessage());
    }
  }

  /*
   * Validacion del input.
   */
  protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
    // Recupero los parametros del input object necesarios para validar el input
    String alias = InputObject.getString("alias");
    String newpwd = InputObject.getString("newpassword");
    String newpwdoper = InputObject.getString("newpasswordoper");
    String bank = InputObject.getString("bank");

    // Verificamos que el parametro existe
    if (alias == null || newpwd == null || newpwdoper == null || bank == null)
      throw new BadInputParametersException();

    // Verificamos que los parametros no son campos vacios.
    if (alias.trim().equals("") || newpwd.trim().equals("") || newpwdoper.trim().equals("") || bank.trim().equals(""))
      throw new BadInputParametersException();

    // Verificamos que el usuario y password no sean iguales
    if (alias.trim().equalsIgnoreCase(newpwd.trim()))
      throw new BadInputParameterPwdException();

    // Verificamos que el usuario y password operation1 no sean iguales
    if (alias.trim().equalsIgnoreCase(newpwdoper.trim()))
      throw new BadInputParameterOperPwdException();

    validateOperPwd(newpwdoper, alias, bank);
  }
}
