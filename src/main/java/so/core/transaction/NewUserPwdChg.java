/*
 * Registers a new user in an LDAP directory under the given bank, with a login password, an
 * operations password and a group. validateInput rejects missing or blank parameters and passwords
 * equal to the alias, then hands the operations password to validateOperPwd. ldapLogic checks the
 * alias is not already present. Otherwise it creates the user entry, its secAuthority, PolicyData,
 * optional Policy and operation1 sub-entries, and a secMap entry in the security-authority
 * context. Results travel back in the same ValueObject as a RESULT string: "0" on success, "-8"
 * when the user already exists, "-10" when a creation step fails.
 */
package so.core.transaction;

import java.util.StringTokenizer;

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

public class NewUserPwdChg extends SOTransaction {

   /**
	 *
	 * @throws SecurityForbidenOpException
	 * @throws SecurityUnknownApplicationException
	 * @throws SecurityInitialitationException
	 * @throws SecurityGenericException
	 * @throws SecurityAppIDNotFoundException
	 * @throws MaxOperationsLimit
	 */
  public  NewUserPwdChg()throws SecurityForbidenOpException,
         SecurityUnknownApplicationException,
         SecurityInitialitationException,
         SecurityGenericException,
         SecurityAppIDNotFoundException,
         MaxOperationsLimit {
    // The base constructor receives this operation code and may throw any of the declared security
    // or limit exceptions.
    super("op36");
  }


  /**
   * Checks run in a fixed order. Null or blank parameters throw the generic
   * BadInputParametersException before the password-specific exceptions are considered.
   * validateOperPwd is therefore only reached with five non-blank values.
   */
  protected void validateInput (ValueObject InputObject)
    throws BadInputParametersException {

    // Se comprueban los parámetros de entrada

    String alias      = InputObject.getString("alias");
    String pwd        = InputObject.getString("password");
    String pwdoper    = InputObject.getString("passwordoper");
    String bank       = InputObject.getString("bank");
    String pdgroup    = InputObject.getString("pdgroup");

    // All five keys must be present; a single null rejects the request.
    if ( (alias==null) || (pwd==null) || (pwdoper==null) || (bank==null) || (pdgroup==null) ) {
      throw new BadInputParametersException();
    }

    // Whitespace-only values count as empty, so " " is rejected like "".
    if ( (alias.trim().equals("")) || (pwd.trim().equals("")) || (pwdoper.trim().equals("")) ||
        (bank.trim().equals("")) || (pdgroup.trim().equals("")) ){
      throw new BadInputParametersException();
    }

    // controlamos que la pwd no sea igual al alias
    if (alias.trim().equalsIgnoreCase(pwd.trim())){
      // The comparison trims both sides and ignores case, so alias "abc" with password " ABC " is
      // rejected.
      throw new BadInputParameterPwdException();
    }

    // controlamos que la pwd de operaciones no sea igual al alias
    if (alias.trim().equalsIgnoreCase(pwdoper.trim())){
      throw new BadInputParameterOperPwdException();
    }

    // Validamos la pwd de operaciones
    validateOperPwd(pwdoper, alias, bank);

  }


  /**
   * Returns the same ValueObject it receives, with RESULT added. Outcomes that are already handled
   * are reported through RESULT rather than thrown: the duplicate case and creation failures.
   * Anything else escaping the outer try becomes an LDAPLogicException.
   */
  protected ValueObject ldapLogic (ValueObject VObj_input)
    throws LDAPLogicException {

      try {

        String alias      = VObj_input.getString("alias");
        String pwd        = VObj_input.getString("password");
        String pwdoper    = VObj_input.getString("passwordoper");
        String bank_completo     = VObj_input.getString("bank");
        String pdgroup    = VObj_input.getString("pdgroup");
        // Alias and group are escaped for use inside DN names. The raw alias is still used for
        // attribute values and as the search filter argument.
        String aliasRdn   = javax.naming.ldap.Rdn.escapeValue(alias);
        String pdgroupRdn = javax.naming.ldap.Rdn.escapeValue(pdgroup);

        // The tokenizer starts with whitespace delimiters, but nextToken(",") switches to commas
        // and returns only the first RDN. For example, "ou=b1,o=x" gives "ou=b1". Entry names
        // passed to the contexts use this short form. DN values stored inside attributes
        // (nsRoleDN, secdn, member) use the full bank_completo.
        StringTokenizer sT = new StringTokenizer(bank_completo);
        String bank = sT.nextToken(",");
        String resultado = null;
        String secuuid = null;
        // Single-slot modification array, only filled and used when the group structure is STATIC.
        javax.naming.directory.ModificationItem[] modificacion = new javax.naming.directory.ModificationItem[1];

        // Controles de búsqueda - Hasta aqui comun a todas las busquedas
        javax.naming.directory.SearchControls sc = new javax.naming.directory.SearchControls();
        // Subtree scope serves the principalname lookup across the whole context.
        sc.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
        javax.naming.directory.SearchControls sc2 = new javax.naming.directory.SearchControls();
        // Object scope tests exactly one named entry for existence.
        sc2.setSearchScope(javax.naming.directory.SearchControls.OBJECT_SCOPE);

        // The directory context is reset before any search or write in this call.
        this.resetContext();
        // Si la entrada no existe la busqueda lanza NamingException y se crea el usuario
        try{
          // An existing entry is returned by the object-scope search. A missing one raises
          // NamingException, which diverts control into the catch below; that catch is the path
          // that creates the user.
          javax.naming.NamingEnumeration enumeration =
                 getMyContext().search(
                           new StringBuffer().append("cn=").append(aliasRdn).append(",").append(bank).toString(),
                 "objectclass=*",sc2);

          // When the entry already exists, RESULT is "-8" and nothing is written.
          if (enumeration.hasMoreElements()){
          // Control de existencia del UserDN a broncear
          resultado =  "-8";
          VObj_input.putString("RESULT", resultado);
          }
        }catch(javax.naming.NamingException ne){
          // A second check looks for any entry whose principalname equals the alias, anywhere
          // under the context root. The alias is passed as a filter argument rather than
          // concatenated into the filter. This search sits outside the inner try, so a failure
          // here reaches the outer catch and becomes an LDAPLogicException.
          javax.naming.NamingEnumeration enumeration  = getMyContext().search("",
                 "principalname={0}", new Object[] { alias },
                   sc);

          // A match means the alias is already in use as a principal, even though no entry exists
          // at cn=alias under this bank; the result is "-8".
          if (enumeration.hasMoreElements()){
          // Control de existencia del UserDN a broncear
          resultado =  "-8";
          VObj_input.putString("RESULT", resultado);
          }else {
            try{
              // Ahora creamos el usuario en User dir
              // Primero generamos en el atributos la estructura de datos necesaria para
              // introducir el usuario

              javax.naming.directory.Attributes attrs = new javax.naming.directory.BasicAttributes(true);
              // The user entry is an inetOrgPerson whose cn, sn and uid all hold the raw alias.
              javax.naming.directory.Attribute objectclassattr = new javax.naming.directory.BasicAttribute("objectclass");
              objectclassattr.add("inetOrgPerson");
              objectclassattr.add("ePerson");
              objectclassattr.add("organizationalPerson");
              objectclassattr.add("person");
              objectclassattr.add("top");
              javax.naming.directory.Attribute cnattr = new javax.naming.directory.BasicAttribute("cn");
              cnattr.add(alias);
              javax.naming.directory.Attribute snattr =new javax.naming.directory.BasicAttribute("sn");
              snattr.add(alias);
              javax.naming.directory.Attribute userpasswordattr =new javax.naming.directory.BasicAttribute("userpassword");
              userpasswordattr.add(pwd);
              javax.naming.directory.Attribute uidattr =new javax.naming.directory.BasicAttribute("uid");
              uidattr.add(alias);
              attrs.put(objectclassattr);
              attrs.put(cnattr);
              attrs.put(snattr);
              attrs.put(userpasswordattr);
              attrs.put(uidattr);

              // Si el grupo es dinamico habra que introducirlo como atributo del usuario
              if (this.getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
                // With a DINAMIC group structure, membership is stored on the user as an nsRoleDN
                // pointing at the group under the full bank DN. No group entry is modified in this
                // case.
                String nsroledn = new StringBuffer().append("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString();
                javax.naming.directory.Attribute roleattr =new javax.naming.directory.BasicAttribute("nsRoleDN");
                roleattr.add(nsroledn);
                attrs.put(roleattr);
              }

              // Guardamos el usuario
              getMyContext().createSubcontext(
                  new StringBuffer().append("cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

              // Construimos la entrada de SECAUTHORITY
              // Ahora hay que construir la marca de tiempos
              java.util.GregorianCalendar calendario = new java.util.GregorianCalendar();
              // Generación del año
              String anyo = new StringBuffer().append("00").append(calendario.get(java.util.GregorianCalendar.YEAR)).toString();
              // Each field is prefixed with "00" and then cut to its last digits, which left-pads
              // with zeros. For example, MONTH 0 plus 1 gives "001" and then "01", and hour 7
              // gives "007" and then "07". The fields come from a GregorianCalendar in the default
              // time zone and are joined as yyyyMMddHHmmss followed by a literal Z.
              anyo = anyo.substring(anyo.length() - 4);
              // Generación del mes
              String mes = new StringBuffer().append("00").append(calendario.get(java.util.GregorianCalendar.MONTH) + 1).toString();
              mes = mes.substring(mes.length() - 2);
              // Generación del dia
              String dia = new StringBuffer().append("00").append(calendario.get(java.util.GregorianCalendar.DAY_OF_MONTH)).toString();
              dia = dia.substring(dia.length() - 2);
              // Generación de la la hora
              String hora = new StringBuffer().append("00").append(calendario.get(java.util.GregorianCalendar.HOUR_OF_DAY)).toString();
              hora = hora.substring(hora.length() - 2);
              // Generación de los minutos
              String minuto = new StringBuffer().append("00").append(calendario.get(java.util.GregorianCalendar.MINUTE)).toString();
              minuto = minuto.substring(minuto.length() - 2);
              // Generación de los segundos
              String segundo = new StringBuffer().append("00").append(calendario.get(java.util.GregorianCalendar.SECOND)).toString();
              segundo = segundo.substring(segundo.length() - 2);
              // Generación de la cadena de la marca de tiempo final
              String fecha = new StringBuffer().append(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
              // The attrs variable is reused for the secAuthority=Default child of the new user.
              // This child must be created after the user entry it sits under.
              attrs = new javax.naming.directory.BasicAttributes(true);
              objectclassattr = new javax.naming.directory.BasicAttribute("objectclass");
              objectclassattr.add("secUser");
              objectclassattr.add("eUser");
              objectclassattr.add("cimManagedElement");
              objectclassattr.add("top");
              javax.naming.directory.Attribute secauthorityattr = new javax.naming.directory.BasicAttribute("secauthority");
              secauthorityattr.add("Default");
              javax.naming.directory.Attribute seclogintypeattr = new javax.naming.directory.BasicAttribute("seclogintype");
              seclogintypeattr.add("Default:LDAP");
              javax.naming.directory.Attribute principalnameattr = new javax.naming.directory.BasicAttribute("principalname");
              principalnameattr.add(alias);
              javax.naming.directory.Attribute secpwdvalidattr = new javax.naming.directory.BasicAttribute("secpwdvalid");
              secpwdvalidattr.add("false");
              javax.naming.directory.Attribute secacctvalidattr = new javax.naming.directory.BasicAttribute("secacctvalid");
              secacctvalidattr.add("true");
              // The UUID is kept in secuuid because the secMap entry created later must carry the
              // same value and be named by it.
              secuuid = this.getUUID();
              javax.naming.directory.Attribute secuuidattr = new javax.naming.directory.BasicAttribute("secuuid");
              secuuidattr.add(secuuid);
              javax.naming.directory.Attribute sechaspolicyattr = new javax.naming.directory.BasicAttribute("sechaspolicy");
              sechaspolicyattr.add("false");
              javax.naming.directory.Attribute secpwdlastchangedattr = new javax.naming.directory.BasicAttribute("secpwdlastchanged");
              secpwdlastchangedattr.add(fecha);
              attrs.put(objectclassattr);
              attrs.put(secauthorityattr);
              attrs.put(seclogintypeattr);
              attrs.put(principalnameattr);
              attrs.put(secpwdvalidattr);
              attrs.put(secacctvalidattr);
              attrs.put(secuuidattr);
              attrs.put(sechaspolicyattr);
              attrs.put(secpwdlastchangedattr);

              javax.naming.directory.Attribute secDomainIdAttr =
                new javax.naming.directory.BasicAttribute("secDomainId");
              // The domain id is "Default%" followed by the alias. For example, alias abc gives
              // "Default%abc".
              secDomainIdAttr.add(new StringBuffer().append("Default%").append(alias).toString());
              attrs.put(secDomainIdAttr);

              getMyContext().createSubcontext(new StringBuffer().append("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(),
                attrs);

              // Entrada PolicyData bajo secAuthority
              attrs = new javax.naming.directory.BasicAttributes(true);
              // PolicyData sits under secAuthority and records the same timestamp as
              // secpwdlastchanged.
              objectclassattr = new javax.naming.directory.BasicAttribute("objectclass");
              objectclassattr.add("secPolicyData");
              objectclassattr.add("top");
              cnattr = new javax.naming.directory.BasicAttribute("cn");
              cnattr.add("PolicyData");
              secpwdlastchangedattr = new javax.naming.directory.BasicAttribute("secpwdlastchanged");
              secpwdlastchangedattr.add(fecha);
              attrs.put(objectclassattr);
              attrs.put(cnattr);
              attrs.put(secpwdlastchangedattr);
              getMyContext().createSubcontext(new StringBuffer().append("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(),
                attrs);
              // The group's password maximum age decides whether a Policy entry is created. A
              // value of 0 skips it.
              int passwordmaxage = graspCaducidadPwd(pdgroup);

              // solo si se obtiene una caducidad de pwd distinta de 0
              if (passwordmaxage != 0){
                attrs = new javax.naming.directory.BasicAttributes(true);
                objectclassattr = new javax.naming.directory.BasicAttribute("objectclass");
                objectclassattr.add("secPolicy");
                objectclassattr.add("ePasswordPolicy");
                objectclassattr.add("top");
                cnattr = new javax.naming.directory.BasicAttribute("cn");
                cnattr.add("Policy");
                javax.naming.directory.Attribute passwordmaxageattr = new javax.naming.directory.BasicAttribute("passwordmaxage");
                passwordmaxageattr.add(Integer.toString(passwordmaxage));
                attrs.put(objectclassattr);
                attrs.put(cnattr);
                attrs.put(passwordmaxageattr);
                getMyContext().createSubcontext(new StringBuffer().append("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(),
                  attrs);
              }

              // Y ahora habria que insertar la operacion 1 para los usuarios cajeros
              attrs = new javax.naming.directory.BasicAttributes(true);
              // The operation1 child stores the operations password as its userpassword, with
              // personaltitle "0". Its title is a timestamp from convierteFecha followed by Z.
              objectclassattr = new javax.naming.directory.BasicAttribute("objectclass");
              objectclassattr.add("inetOrgPerson");
              objectclassattr.add("ePerson");
              objectclassattr.add("organizationalPerson");
              objectclassattr.add("person");
              objectclassattr.add("top");
              cnattr = new javax.naming.directory.BasicAttribute("cn");
              cnattr.add("operation1");
              snattr =new javax.naming.directory.BasicAttribute("sn");
              snattr.add("operation1");
              userpasswordattr =new javax.naming.directory.BasicAttribute("userpassword");
              userpasswordattr.add(pwdoper);
              javax.naming.directory.Attribute personaltitleattr =new javax.naming.directory.BasicAttribute("personaltitle");
              personaltitleattr.add("0");
              javax.naming.directory.Attribute titleattr =new javax.naming.directory.BasicAttribute("title");
              titleattr.add(new StringBuffer().append(this.convierteFecha(new java.util.Date())).append("Z").toString());
              attrs.put(objectclassattr);
              attrs.put(cnattr);
              attrs.put(snattr);
              attrs.put(userpasswordattr);
              attrs.put(personaltitleattr);
              attrs.put(titleattr);

              // Guardamos la nueva entrada de operacion 1
              getMyContext().createSubcontext(
                  new StringBuffer().append("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

              // Y ahora habria que introducir la entrada de usuario en SEC_USER identificada por su
              // uudid
              attrs = new javax.naming.directory.BasicAttributes(true);
              // The secMap entry is written through getContextSecAuth, not getMyContext. Its secdn
              // links the UUID back to the user's full DN.
              objectclassattr = new javax.naming.directory.BasicAttribute("objectclass");
              objectclassattr.add("secMap");
              objectclassattr.add("top");
              javax.naming.directory.Attribute secdnattr = new javax.naming.directory.BasicAttribute("secdn");
              secdnattr.add(new StringBuffer().append("cn=").append(aliasRdn).append(",").append(bank_completo).toString());
              secuuidattr = new javax.naming.directory.BasicAttribute("secuuid");
              secuuidattr.add(secuuid);
              attrs.put(objectclassattr);
              attrs.put(secdnattr);
              attrs.put(secuuidattr);

              // Guardamos la nueva entrada en SEC_USER
              getContextSecAuth().createSubcontext(
                  new StringBuffer().append("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);
              // Success is recorded before the STATIC group update. A later group failure
              // overwrites this value with "-10".
              VObj_input.putString("RESULT", "0");

              // ahora, si el grupo es estatico (podria ser DINAMICO y no necesitamos hacer nada)
              if (this.getGroupEstructureType().equalsIgnoreCase("STATIC")){
                // Construimos el elemento de modificacion
                modificacion[0] = new javax.naming.directory.ModificationItem(javax.naming.directory.DirContext.ADD_ATTRIBUTE, new javax.naming.directory.BasicAttribute("member", new StringBuffer().append("cn=").append(aliasRdn).append(",").append(bank_completo).toString()));
                // A failure adding the member attribute is caught here, so it only logs and
                // reports "-10". The outer catch and its deshazAlta call are not reached, and the
                // entries created above stay in place.
                try {
                  getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(pdgroupRdn).append(",").append(bank).toString(), modificacion);
                } catch (Exception e) {
                  LogMan.log(this.getClass().getName(),
                        new StringBuffer().append("Error: ").append(e.getMessage()).toString(),
                        Constants.LOGP_HIGH, "CommonLog", 0);
                  resultado = "-10";
                  VObj_input.putString("RESULT", resultado);
                }

              } // fin control de tipo de estructura de grupos

            } catch (Exception e) {
              LogMan.log(this.getClass().getName(),
                    new StringBuffer().append("Error: ").append(e.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
              // Any failure in the creation steps passes the user entry name and the exception to
              // deshazAlta. RESULT is then set to "-10" instead of throwing.
              deshazAlta(new StringBuffer().append("cn=").append(aliasRdn).append(",").append(bank).toString(), e);
              resultado = "-10";
              VObj_input.putString("RESULT", resultado);
            }
          }
        }
            // Reached on every handled path. If the object-scope search returns no element, RESULT
            // is never set.
            return VObj_input;
      }
      catch (Exception e) {
        LogMan.log(this.getClass().getName(),
                   new StringBuffer().append("Error: ").append(e.getMessage()).toString(),
                   Constants.LOGP_HIGH, "CommonLog", 0);
        // When the exception carries no message, a fixed fallback text is used.
        throw new LDAPLogicException((e.getMessage() == null) ?
                                      "Error en logica de operacion" :
                                      e.getMessage());
      }
  }


}
