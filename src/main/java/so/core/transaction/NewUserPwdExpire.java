/*
 * Creates a new user in an LDAP directory, together with a password-expiry policy, as operation
 * "op40". validateInput rejects any required field that is missing or blank, and any password
 * equal to the alias, then hands the operation password to validateOperPwd. ldapLogic first checks
 * whether the user already exists, by a direct DN lookup and then by a principalname search. If no
 * user is found, it builds the user's entry tree and a secMap entry. The outcome is written into
 * the input ValueObject under "RESULT": "0" means created, "-8" means the user already exists and
 * "-10" means creation or group membership failed.
 */
package so.core.transaction;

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

public class NewUserPwdExpire extends SOTransaction {

  /**
   * Passes the operation code "op40" to the superclass constructor, which can throw any of the
   * declared security exceptions.
   */
  public NewUserPwdExpire() throws SecurityForbidenOpException, SecurityUnknownApplicationException,SecurityInitialitationException,SecurityGenericException,SecurityAppIDNotFoundException,MaxOperationsLimit {
    super("op40");
  }

  /**
   * Checks for null before checking for blanks, because calling trim on a null field would throw a
   * NullPointerException. Comparisons with the alias are trimmed and ignore case, so alias "Juan "
   * and password "juan" are rejected. The login password is tested before the operation password,
   * so the exception type shows which one matched the alias.
   */
  protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
    String alias = InputObject.getString("alias");
    String pwd = InputObject.getString("password");
    String pwdoper = InputObject.getString("passwordoper");
    String bank = InputObject.getString("bank");
    String pdgroup = InputObject.getString("pdgroup");
    String passwordmaxage= InputObject.getString("pwdmaxage");
    if(alias==null || pwd==null || pwdoper==null || bank==null || pdgroup == null || passwordmaxage==null)
      throw new BadInputParametersException();
    if(alias.trim().equals("") || pwd.trim().equals("") || pwdoper.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals("") || passwordmaxage.trim().equals(""))
      throw new BadInputParametersException();
    //Verificacion de la Logica de validacion del formato del password y passwordoper
    if (alias.trim().equalsIgnoreCase(pwd.trim()))
      throw new BadInputParameterPwdException();
    if (alias.trim().equalsIgnoreCase(pwdoper.trim()))
      throw new BadInputParameterOperPwdException();
    // Runs only after every basic check has passed, and receives the untrimmed values.
    validateOperPwd(pwdoper,alias,bank);
  }

  /**
   * The outer try turns any exception that escapes into an LDAPLogicException. Failures during
   * creation are caught further in and reported as "-10" instead.
   */
  protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
    try{
String alias=VObj_input.getString("alias");
  String pwd=VObj_input.getString("password");
  String pwdoper=VObj_input.getString("passwordoper");
  String bank_completo =VObj_input.getString("bank");
  String pdgroup=VObj_input.getString("pdgroup");
  String passwordmaxage=VObj_input.getString("pwdmaxage");
  // Only the DN strings use the escaped forms. Attribute values and the principalname filter
  // argument take the raw alias.
  String aliasRdn=Rdn.escapeValue(alias);
  String pdgroupRdn=Rdn.escapeValue(pdgroup);
  // Keeps the text up to the first comma, so a bank of "o=bank1,c=es" gives "o=bank1". DNs built
  // for getMyContext use this short form, while nsRoleDN, secdn and member values use the full
  // bank_completo.
  StringTokenizer sT= new StringTokenizer(bank_completo);
  String bank =sT.nextToken(",");
  String secuuid=null;
  // A single-item array used only for the STATIC group membership change near the end.
  ModificationItem[] modificacion = new ModificationItem[1];
  SearchControls sc;
  sc = new SearchControls();
  // sc searches the whole subtree from the context root for the principalname check. sc2 below
  // reads only the named entry itself.
  sc.setSearchScope( SearchControls.SUBTREE_SCOPE );
  SearchControls sc2;
  sc2 = new SearchControls();
  sc2.setSearchScope( SearchControls.OBJECT_SCOPE );
  resetContext();
  try {
   // If this lookup of the exact DN throws NamingException, for example because the entry is
   // absent, the catch block runs the principalname search and, if needed, creates the user.
   // Creation happens only on that path.
   NamingEnumeration enumeration = this.getMyContext().search( new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), "objectclass=*", sc2 );
   //Ha encontrado el usuario
    if (enumeration.hasMoreElements()){
      VObj_input.putString("RESULT","-8");
    }
  }catch (NamingException ne) {
    //Ha devuelto un error -- no se ha encontrado la entrada
    NamingEnumeration enumeration = this.getMyContext().search( "" , "principalname={0}", new Object[]{alias}, sc);
    //Ha encontrado el usuario
    if (enumeration.hasMoreElements()){
      // A user with this principalname somewhere else in the tree also counts as existing, and
      // nothing is written.
      VObj_input.putString("RESULT","-8");
    }else{
      //No se ha encontrado el usuario unico, se crea
      //Registra la persona
      try{
    	// Passing true makes attribute IDs case-insensitive within this set.
    	Attributes attrs = new BasicAttributes(true);

	      Attribute objectclassattr  = new BasicAttribute("objectclass");
	      objectclassattr.add("inetOrgPerson");
        objectclassattr.add("ePerson");
	      objectclassattr.add("organizationalPerson");
	      objectclassattr.add("person");
	      objectclassattr.add("top");

	      Attribute cnattr  = new BasicAttribute("cn");
	      cnattr.add(alias);
	      Attribute snattr  = new BasicAttribute("sn");
	      snattr.add(alias);

	      Attribute userpasswordattr  = new BasicAttribute("userpassword");
	      userpasswordattr.add(pwd);

	      Attribute uidattr  = new BasicAttribute("uid");
	      uidattr.add(alias);

        //Se cargan los atributos en el objeto
        attrs.put(objectclassattr);
        attrs.put(cnattr);
        attrs.put(snattr);
        attrs.put(userpasswordattr);
        attrs.put(uidattr);
        
        // With "DINAMIC", group membership is carried by nsRoleDN on the person entry. With
        // "STATIC", it is added later as a member value on the group. Any other value sets
        // neither.
        if (this.getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
        	// For example, pdgroup "clientes" with bank "o=bank1,c=es" gives
        	// "cn=clientes,o=bank1,c=es".
        	String nsroledn=new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString();
            Attribute roleattr  = new BasicAttribute("nsRoleDN");
            roleattr.add(nsroledn);
            attrs.put(roleattr);
        }

	      // The person entry must exist first because every later entry except secMap is its
	      // child. Any failure from here on reaches the catch that calls deshazAlta on this DN.
	      this.getMyContext().createSubcontext( new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), attrs );

	      //Registra el usuario
        //secAuthority=Default,cn=xxx,o=xxx,c=xx

	      //Se recoge la fecha actual para secPwdLastChanged
  	      GregorianCalendar calendario = new GregorianCalendar();
  	      // Each field is prefixed with "00" and then cut to its last characters to zero-pad it.
  	      // For example, month index 2 plus 1 gives "003", which becomes "03". The fields come
  	      // from the default calendar and are joined as year, month, day, hour, minute and second,
  	      // followed by "Z".
  	      String anyo= new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
          anyo=anyo.substring(anyo.length()-4);
    	  String mes=new StringBuffer("00").append(calendario.get(Calendar.MONTH)+1).toString();
          mes=mes.substring(mes.length()-2);
    	  String dia=new StringBuffer("00").append(calendario.get(Calendar.DATE)).toString();
          dia=dia.substring(dia.length()-2);
          String hora=new StringBuffer("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
          hora=hora.substring(hora.length()-2);
    	  String minuto=new StringBuffer("00").append(calendario.get(Calendar.MINUTE)).toString();
          minuto=minuto.substring(minuto.length()-2);
          String segundo=new StringBuffer("00").append(calendario.get(Calendar.SECOND)).toString();
          segundo=segundo.substring(segundo.length()-2);

          //Se monta el String para secpwdlastchanged
          String fecha=new StringBuffer(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();

    	  // The variable is reused for a new attribute set, so the person attributes already sent
    	  // are not affected.
    	  attrs = new BasicAttributes(true);

      	  objectclassattr  = new BasicAttribute("objectclass");
      	  objectclassattr.add("secUser");
      	  objectclassattr.add("eUser");
          objectclassattr.add("cimManagedElement");
          objectclassattr.add("top");

      	  Attribute secauthorityattr  = new BasicAttribute("secauthority");
      	  secauthorityattr.add("Default");

      	  Attribute seclogintypeattr  = new BasicAttribute("seclogintype");
      	  seclogintypeattr.add("Default:LDAP");

      	  Attribute principalnameattr  = new BasicAttribute("principalname");
      	  principalnameattr.add(alias);

          Attribute secpwdvalidattr  = new BasicAttribute("secpwdvalid");
      	  secpwdvalidattr.add("true");

      	  Attribute secacctvalidattr  = new BasicAttribute("secacctvalid");
      	  secacctvalidattr.add("true");

          // The UUID is kept in secuuid so that the secMap entry created later carries the same
          // value and links back to this user.
          secuuid=this.getUUID();
      	  Attribute secuuidattr  = new BasicAttribute("secuuid");
      	  secuuidattr.add(secuuid);

      	  Attribute sechaspolicyattr  = new BasicAttribute("sechaspolicy");
      	  sechaspolicyattr.add("false");

          Attribute secpwdlastchangedattr  = new BasicAttribute("secpwdlastchanged");
      	  secpwdlastchangedattr.add(fecha);

          //Se cargan los atributos en el objeto
          attrs.put(objectclassattr);
          attrs.put(secauthorityattr);
          attrs.put(seclogintypeattr);
          attrs.put(principalnameattr);
          attrs.put(secpwdvalidattr);
          attrs.put(secacctvalidattr);
          attrs.put(secuuidattr);
          attrs.put(sechaspolicyattr);
          attrs.put(secpwdlastchangedattr);
          Attribute secDomainIdAttr = new BasicAttribute( "secDomainId");
          // For example, alias "jperez" gives "Default%jperez".
          secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
          attrs.put(secDomainIdAttr);
          //Se inserta el usuario
          this.getMyContext().createSubcontext( new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs );

          //Se crea cn=PolicyData,secAuthority=Default,cn=XXX,o=XXX,c=XX
      	  attrs = new BasicAttributes(true);

      	  // PolicyData stores the same timestamp as the secUser entry, so both record the same
      	  // password-change moment.
      	  objectclassattr = new BasicAttribute("objectclass");
      	  objectclassattr.add("secPolicyData");
          objectclassattr.add("top");

          cnattr  = new BasicAttribute("cn");
          cnattr.add("PolicyData");

      	  secpwdlastchangedattr  = new BasicAttribute("secpwdlastchanged");
          secpwdlastchangedattr.add(fecha);

          //Se cargan los atributos en el objeto
          attrs.put(objectclassattr);
          attrs.put(cnattr);
          attrs.put(secpwdlastchangedattr);

          //Se inserta cn=PolicyData,secAuthority=Default,cn=XXX,o=XXX,c=XX
          this.getMyContext().createSubcontext( new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs );

          //Se crea cn=Policy,secAuthority=Default,cn=XXX,o=XXX,c=XX
      	  attrs = new BasicAttributes(true);

      	  objectclassattr = new BasicAttribute("objectclass");
      	  objectclassattr.add("secPolicy");
          objectclassattr.add("ePasswordPolicy");
          objectclassattr.add("top");

          cnattr  = new BasicAttribute("cn");
          cnattr.add("Policy");

          // The maximum age is stored exactly as given. Validation only ensured it was present and
          // not blank.
          Attribute passwordmaxageattr  = new BasicAttribute("passwordmaxage");
          passwordmaxageattr.add(passwordmaxage);

          //Se cargan los atributos en el objeto
          attrs.put(objectclassattr);
          attrs.put(cnattr);
          attrs.put(passwordmaxageattr);

          //Se inserta cn=Policy,secAuthority=Default,cn=XXX,o=XXX,c=XX
          this.getMyContext().createSubcontext( new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs );

          //Se inserta el operationPwd
          attrs = new BasicAttributes(true);

    	  // The operation1 child holds the separate operation password, under the same object
    	  // classes as the person entry.
    	  objectclassattr  = new BasicAttribute("objectclass");
    	  objectclassattr.add("inetOrgPerson");
          objectclassattr.add("ePerson");
    	  objectclassattr.add("organizationalPerson");
    	  objectclassattr.add("person");
    	  objectclassattr.add("top");

    	  cnattr  = new BasicAttribute("cn");
    	  cnattr.add("operation1");
    	  snattr  = new BasicAttribute("sn");
    	  snattr.add("operation1");

    	  userpasswordattr  = new BasicAttribute("userpassword");
    	  userpasswordattr.add(pwdoper);

    	  Attribute personaltitleattr  = new BasicAttribute("personaltitle");
    	  personaltitleattr.add("0");

    	  Attribute titleattr  = new BasicAttribute("title");
    	  // The value is the result of convierteFecha for the current time, turned into a string,
    	  // with "Z" appended.
    	  titleattr.add(new StringBuffer(String.valueOf(this.convierteFecha(new Date()))).append("Z").toString());

          //Se cargan los atributos en el objeto
          attrs.put(objectclassattr);
          attrs.put(cnattr);
          attrs.put(snattr);
          attrs.put(userpasswordattr);
          attrs.put(personaltitleattr);
          attrs.put(titleattr);

          //Se registra la persona del usuario
          this.getMyContext().createSubcontext( new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs );

          //Se crea el registro en el caché
          attrs = new BasicAttributes(true);

    	  // The secMap entry goes into the context returned by getContextSecAuth and is named by
    	  // secuuid under cn=Users. Its secdn points to the person entry using the full bank.
    	  objectclassattr  = new BasicAttribute("objectclass");
    	  objectclassattr.add("secMap");
          objectclassattr.add("top");

    	  Attribute secdnattr  = new BasicAttribute("secdn");
    	  secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());

          secuuidattr  = new BasicAttribute("secuuid");
    	  secuuidattr.add(secuuid);

          //Se cargan los atributos en el objeto
          attrs.put(objectclassattr);
          attrs.put(secdnattr);
          attrs.put(secuuidattr);

          //Se registra el usuario para el caché
          this.getContextSecAuth().createSubcontext( new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs );

          //Se devuelve que se ha realizado la operacion
          VObj_input.putString("RESULT","0");

          //Se debe incluir la persona dentro del grupo --> PERFIL
          //Solo si la estructura de grupos es STATIC se añade el miembro al grupo
          if (this.getGroupEstructureType().equalsIgnoreCase("STATIC")){
        	  // If adding the member fails, RESULT becomes "-10", but the entries already created
        	  // are not removed, because this catch does not call deshazAlta.
        	  modificacion[0] = new ModificationItem( DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()));
          try{
              this.getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank).toString(), modificacion );
          }catch (Exception e) {
	      LogMan.log(this.getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH ,"CommonLog",0);
              VObj_input.putString("RESULT","-10");
            }
        }
      }catch (Exception e) {
	// The failure is logged, deshazAlta is given the person DN and the exception, and RESULT is
	// set to "-10". The exception is not rethrown, so the outer catch does not see it.
	LogMan.log(this.getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH ,"CommonLog",0);
        //Error en el alta del usuario -- ERROR: se deshace lo creado
        deshazAlta(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), e);
        VObj_input.putString("RESULT","-10");
      }
    }
  }
  // Returns the same object it received. RESULT stays unset if the first lookup returns no element
  // and throws nothing.
  return VObj_input;
    }catch (Exception e){
      LogMan.log(this.getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH ,"CommonLog",0);
      // When the exception has no message, a fixed text is used instead, so the LDAPLogicException
      // always has one.
      throw new LDAPLogicException(e.getMessage()==null ? "Error en logica de operacion":e.getMessage());
    }
  }
}
