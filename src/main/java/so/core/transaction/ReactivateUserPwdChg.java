package so.core.transaction;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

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
import javax.naming.directory.SearchResult;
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
 * Esta clase se utiliza para la transaccion op85 que se ocupa
 * de REACTIVAR USUARIOS (usuario normal y clave de operaciones).
 * 
 */

public class ReactivateUserPwdChg extends SOTransaction {
  /*
   * Constructor.
   */
  public ReactivateUserPwdChg() throws
      SecurityForbidenOpException,
      SecurityUnknownApplicationException,
      SecurityInitialitationException,
      SecurityGenericException,
      SecurityAppIDNotFoundException,
      MaxOperationsLimit {
    super("op85");
  }

  /*
   * Validacion del input.
   */
  protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
    // Recupero los parametros del input object necesarios para validar el input
    String alias = InputObject.getString("alias");
    String newpwd = InputObject.getString("newpassword");
    String newClaveOpe = InputObject.getString("newpasswordoper");
    String bank = InputObject.getString("bank");

    // Verificamos que el parametro existe
    if (alias == null || newpwd == null || newClaveOpe == null || bank == null)
      throw new BadInputParametersException();

    // Verificamos que los parametros no son campos vacios.
    if (alias.trim().equals("") || newpwd.trim().equals("") || newClaveOpe.trim().equals("") || bank.trim().equals(""))
      throw new BadInputParametersException();

    // Verificamos que el usuario y password no sean iguales
    if (alias.trim().equalsIgnoreCase(newpwd.trim()))
      throw new BadInputParameterPwdException();

    // Verificamos que el usuario y password operation1 no sean iguales
    if (alias.trim().equalsIgnoreCase(newClaveOpe.trim()))
      throw new BadInputParameterOperPwdException();
  }

  /*
   * existeUsuarioLDAP
   * 
   * Comprobar si ya existe el usuario en el gestor LDAP.
   * 
   */
  private boolean existeUsuarioLDAP(String base, String alias) throws IOException, NamingException {

    // Objetos JDNI.
    // ==========================================================
    // - scOC:	Lista de controles utilizados cuando se buscan objetos de tipo
    // object class
    // - scPN:	Lista de controles para objetos basados en principalname
    // - search_result:	Objetos resultantes de la busqueda de entradas
    // ==========================================================

    NamingEnumeration search_result = null;

    SearchControls scOC = new SearchControls();
    scOC.setSearchScope(SearchControls.OBJECT_SCOPE);

    SearchControls scPN = new SearchControls();
    scPN.setSearchScope(SearchControls.SUBTREE_SCOPE);

    resetContext();
    try {
      // Busqueda de un objeto por ldap name para verificar si existe.
      search_result = getMyContext().search(base, "objectclass=*", scOC);

      if (!search_result.hasMoreElements())
        return false;

      return true;
    } catch (NamingException ne) {
      // Si no se encontro el usuario con el ldap name se intenta con el principalname.
      search_result = getMyContext().search("", "principalname={0}", new Object[] { alias }, scPN);

      if (search_result.hasMoreElements())
        return true;

      return false;
    }
  }

  /*
   * existeUsuarioPolicy
   * 
   * Comprobar si existe el usuario en Policy.
   * 
   */
  private boolean existeUsuarioPolicy(String base) throws IOException, NamingException {

    // Objetos JDNI.
    // ==========================================================
    // - scPD: Lista de controles de busqueda cuando se buscan objetos de object class.
    // - search_result: Objetos resultantes de la busqueda de entradas
    // ==========================================================

    NamingEnumeration search_result = null;

    SearchControls scPD = new SearchControls();
    scPD.setSearchScope(SearchControls.OBJECT_SCOPE);

    resetContext();
    try {
      // Busqueda de un objeto por "cn=PolicyData" para verificar si existe.
      search_result = getMyContext().
        search("cn=PolicyData,secAuthority=Default," + base, "objectclass=*", scPD);
      if (!search_result.hasMoreElements())
        return false;

      return true;
    } catch (NamingException ne) {
      // Si da una excepcion es que no existe el Policy del usuario.
      return false;
    }
  }

  /*
   * generaFecha
   * 
   * Obtiene la fecha actual en el formato aaaaMMddHHmmssZ.
   * 
   */
  private String generaFecha() {
    // Objetos globales.
    // ==========================================================
    // - anyo, mes...: fecha del sistema.
    // - fecha: variable donde se almacena la fecha formateada
    // ==========================================================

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
      append(dia).append(hora).append(minuto).
      append(segundo).append("Z").toString();
    
    return fecha;
  }

  /*
   * modificaAtributos
   * 
   * Modifica los atributos recibidos como parametros del objeto recibido en
   * base.
   * 
   */
  private void modificaAtributos(String base, String[] atributos, String[] valores) throws IOException, NamingException {

    // Objetos JDNI.
    // ==========================================================
    // - numAttr:	numero de atributos
    // - modificacion:	array de atributos
    // - valores:	array de valores para los atributos
    // - i:		iterador sobre los arrays
    // ==========================================================

    int numAttr = atributos.length;

    ModificationItem[] modificacion = new ModificationItem[numAttr];

    for (int i = 0; i < numAttr; i++) {
      modificacion[i] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
        new BasicAttribute(atributos[i], valores[i]));
    }

    resetContext();
    getMyContext().modifyAttributes(base, modificacion);
  }

  /*
   * searchAttrUser
   * 
   * Busca los atributos indicados del objeto recibido en base.
   * 
   */
  private Attributes searchAttrUser(String base, String[] atributos) throws NamingException {
    SearchControls sc = new SearchControls();
    sc.setSearchScope(SearchControls.OBJECT_SCOPE);
    sc.setReturningAttributes(atributos);

    LogMan.log(getClass().getName(), new StringBuffer().
      append("Buscando el usuario: ").append(base).toString(),
      0, "", 0);

    NamingEnumeration search_result = getMyContext().search(base, "objectclass=ePerson", sc);

    Attributes resultAtributos = null;
    if (search_result.hasMore()) {
      SearchResult resActual = (SearchResult) search_result.next();
      resultAtributos = resActual.getAttributes();
    }

    return resultAtributos;
  }

  /*
   * tieneClaveOperaciones
   * 
   * Si el usuario tiene definido datos el operation1
   * 
   */
  private boolean tieneClaveOperaciones(String base) {
    // Indicamos los atributos que queremos solicitar
    String[] atributos = new String[] { "dn", "userpassword" };

    // Obtenemos del objeto unicamente lo que queremos
    Attributes resultAtributos = null;
    try {
      resultAtributos = searchAttrUser(base, atributos);

      if (resultAtributos == null)
        return false;

      return true;
    } catch (NamingException e) {
      return false;
    }
  }

  /*
   * generaAtributosOperation1
   * 
   * Genera los atributos del objeto operation1.
   * 
   */
  private Attributes generaAtributosOperation1(String pwdoper) {
    Attributes attrs = new BasicAttributes(true);

    // Creacion del objeto completo.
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
    userpasswordattr.add(pwdoper);

    Attribute personaltitleattr = new BasicAttribute("personaltitle");
    personaltitleattr.add("0");

    Attribute titleattr = new BasicAttribute("title");
    titleattr.add(new StringBuffer().append(convierteFecha(new Date())).append("Z").toString());

    Attribute roomNumber = new BasicAttribute("roomNumber");
    roomNumber.add("false");

    attrs.put(objectclassattr);
    attrs.put(cnattr);
    attrs.put(snattr);
    attrs.put(userpasswordattr);
    attrs.put(personaltitleattr);
    attrs.put(titleattr);
    attrs.put(roomNumber);

    return attrs;
  }

  /*
   * modificaPasswordUsuario
   * 
   * Modifica el atributo password del usuario resetando.
   * 
   */
  private void modificaPasswordUsuario(String base, String newPwd) throws IOException, NamingException {

    // Objetos JDNI.
    // ==========================================================
    // - atributos:	array de atributos
    // - valores:	array de valores para los atributos
    // - fecha:	fecha actual en el formato necesario
    // ==========================================================

    String[] atributos = new String[2];
    String[] valores = new String[2];
    String[] atributo = new String[1];
    String[] valor = new String[1];

    // ================================================================
    // Modificamos la contraseña introducida por el usuario al resetear
    // ================================================================
    atributos[0] = "userpassword";
    valores[0] = newPwd;
    atributos[1] = "personalTitle";
    valores[1] = "0";

    modificaAtributos(base, atributos, valores);

    // Obtencion de la fecha actual.
    String fecha = generaFecha();
    // Modificamos los parametros ldap secpwdlastchanged, secAcctValid
    // -----------------------------
    atributos[0] = "secAcctValid";
    valores[0] = "true";
    atributos[1] = "secpwdlastchanged";
    valores[1] = fecha;

    modificaAtributos("secAuthority=Default," + base, atributos, valores);

    // Modificamos profundo en objeto ldap
    // secpwdlastchanged
    // -----------------------------

    atributo[0] = "secpwdlastchanged";
    valor[0] = fecha;

    modificaAtributos("cn=PolicyData,secAuthority=Default," + base, atributo, valor);
    
    // Modificamos profundo paramentros ldap
    // secpwdvalid
    // -----------------------------

    atributo[0] = "secpwdvalid";
    valor[0] = "false";

    modificaAtributos("secAuthority=Default," + base, atributo, valor);
  }

  /*
   * modificaClaveOpeUsuario
   * 
   * Modifica la clave de operaciones (operation1) del usuario.
   * 
   */
  private void modificaClaveOpeUsuario(String base, String newClaveOpe) throws IOException, NamingException {

    // Objetos JDNI.
    // ==========================================================
    // - atributos:	array de atributos
    // - valores:	array de valores para los atributos
    // ==========================================================

    String[] atributos = new String[4];
    String[] valores = new String[4];

    atributos[0] = "userpassword";
    valores[0] = newClaveOpe;
    atributos[1] = "personalTitle";
    valores[1] = "0";
    atributos[2] = "title";
    valores[2] = new StringBuffer().append(convierteFecha(new Date())).append("Z").toString();
    atributos[3] = "roomNumber";
    valores[3] = "false";

    modificaAtributos(base, atributos, valores);
  }

  /*
   * Logica de LDAP.
   * 
   * Reactivar un usuario consiste en ponerle nuevas claves.
   * 
   */
  protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
    // Objetos JDNI.
    // ==========================================================
    // - basePwd, baseOper:	ruta de la entrada del usuario y de su operation1 (eje.: cn=user,cn=org,...)
    // - dnPwd, dnOper:	dn para las operaciones de autentificacion del usuario y del operation1
    // - alias:		usuario
    // - newPwd:	nuevo password introducido por el usuario
    // - bank_completo:	nodo del arbol donde se crean la entradas (eje.: o=...,...,dc=...,dc=...)
    // - newClaveOpe:	password operation1 introducido por el usuario
    // - bank: nodo del arbol donde se crean la entradas.
    // ==========================================================
    
    try {
      // Obtencion de los datos del objeto de entrada necesarios para la operacion.
      String alias = VObj_input.getString("alias");
      String newPwd = VObj_input.getString("newpassword");
      String newClaveOpe = VObj_input.getString("newpasswordoper");
      String bank_completo = VObj_input.getString("bank");
      StringTokenizer sT = new StringTokenizer(bank_completo);
      String bank = sT.nextToken(",");
      String rdnAlias = Rdn.escapeValue(alias);
  
      String dnPwd = new StringBuffer().
        append("cn=").append(rdnAlias).append(",").append(bank_completo).toString();
      String basePwd = new StringBuffer().
        append("cn=").append(rdnAlias).append(",").append(bank).toString();
  
      String dnOper = new StringBuffer().
        append("cn=operation1,cn=").append(rdnAlias).append(",").append(bank_completo).toString();
      String baseOper = new StringBuffer().
        append("cn=operation1,cn=").append(rdnAlias).append(",").append(bank).toString();

      // Verificacion de la existencia del usuario y del objeto PolicyData
      if (existeUsuarioLDAP(basePwd, alias)) {
        if (existeUsuarioPolicy(basePwd)) {
          // Verificamos password no esta en el historico del usuario.
          if (isActivatePolicyPwd() && 
              validateUser(dnPwd, newPwd)) {
            // No cumple la politica de envejecimiento de passwords
            // indicamos que hay que introducir una password que no este en la ultimas usadas
            VObj_input.putString("RESULT", "-17");
          } else if (isActivatePolicyPwd() && 
              validateUser(dnOper, newClaveOpe)) {
            // La clave de operaciones no cumple la politica: no se cambia nada
            VObj_input.putString("RESULT", "-18");
          } else {
            try {
              // Modificacion de la password del usuario.
              modificaPasswordUsuario(basePwd, newPwd);
  
              // Si el usuario tiene operation1, substituir claves por nuevas
              if (tieneClaveOperaciones(baseOper)) {
                // Verificamos password no esta en el historico del usuario.
                if (isActivatePolicyPwd() && 
                    validateUser(dnOper, newClaveOpe)) {
                  // Cambiamos el codigo de retorno por no cumple la politica de envejecimiento de passwords
                  VObj_input.putString("RESULT", "-18");
                } else {
                  try {
                    // Modificacion del atributo password.
                    modificaClaveOpeUsuario(baseOper, newClaveOpe);
          
                    VObj_input.putString("RESULT", "0");
                  } catch (InvalidAttributeValueException iae) {
                    // La nueva password operation1 ha sido ya utilizada por el usuario.
                    LogMan.log(getClass().getName(), new StringBuffer().
                      append("Error:").append(iae.getMessage()).
                      append(". Password de operaciones en historico.").toString(),
                      Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-19");
                  }
                }
              } else {
                // No tiene el entorno operation1, se crea para el usuario
                Attributes attrs = generaAtributosOperation1(newClaveOpe);
                
                // Creacion del objeto.
                getMyContext().createSubcontext(baseOper, attrs);
      
                VObj_input.putString("RESULT", "0");
              }
            } catch (InvalidAttributeValueException iae) {
              // La password nueva ha sido ya utilizada por el usuario.
              LogMan.log(getClass().getName(), new StringBuffer().
                append("Error:").append(iae.getMessage()).
                append(". Password en historico.").toString(),
                Constants.LOGP_HIGH, "CommonLog", 0);
              VObj_input.putString("RESULT", "-20");
            }
          }
        } else {
          // Aunque tiene entornos el usuario todavia no tiene creado el policy data
          VObj_input.putString("RESULT", "-9");
        }
      } else {
        // Si no se encontro el usuario quiere decir que es de baja
        VObj_input.putString("RESULT", "-8");
      }
    
      return VObj_input;
    } catch (Exception e) {
      // Cualquier error inesperado es tratado
      LogMan.log(getClass().getName(), new StringBuffer().
        append("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
      throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion" : e.getMessage());
    }
  }
}
