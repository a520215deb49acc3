/*
 * Creates a new directory user whose password policy takes a maximum age supplied by the caller.
 * validateInput requires alias, password, bank, pdgroup and pwdmaxage to be present and non-blank,
 * and refuses a password equal to the alias. ldapLogic rejects an alias already present with
 * RESULT "-8"; otherwise it writes, parent first, the person entry, secAuthority=Default,
 * PolicyData, a Policy entry holding pwdmaxage, and a secMap entry in the security context linked
 * by a generated secuuid. Membership is an nsRoleDN on the person for DINAMIC structures or a
 * member value added to the group for STATIC ones; "0" marks success, "-10" a failed write, and
 * other errors surface as LDAPLogicException.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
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
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

/**
 * Inherits the directory contexts and the helpers resetContext, getGroupEstructureType, getUUID,
 * deshazAlta and log from SOTransaction; unlike the simple variant it never calls
 * graspCaducidadPwd.
 */
public class NewUserSimplePwdExpire extends SOTransaction {
    /**
     * <br>Constructor method.
     */
    public NewUserSimplePwdExpire() throws SecurityForbidenOpException,SecurityUnknownApplicationException,SecurityInitialitationException,SecurityGenericException,SecurityAppIDNotFoundException,MaxOperationsLimit {
        // Hands the superclass its fixed operation identifier; the declared security and limit
        // exceptions can stop construction before any input is checked.
        super("op41");
    }

 /*
************************************************************************
						Metodo de validacion
************************************************************************
*/

    protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
   String alias           = InputObject.getString("alias");
   String pwd             = InputObject.getString("password");
   String bank            = InputObject.getString("bank");
   String pdgroup         = InputObject.getString("pdgroup");
   // pwdmaxage is a fifth required key, read as a string and never converted to a number in this
   // class.
   String passwordmaxage  = InputObject.getString("pwdmaxage");

      // Every null is rejected before any trim call, so a missing key yields
      // BadInputParametersException rather than a NullPointerException.
      if (  ( alias == null ) || ( pwd == null ) || ( bank == null ) || ( pdgroup == null) || ( passwordmaxage == null) )
      throw new BadInputParametersException();

      // A value made only of spaces fails here; for example, pwdmaxage "  " trims to "" and is
      // refused.
      if (  alias.trim().equals("") || pwd.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals("") || passwordmaxage.trim().equals("") )
      throw new BadInputParametersException();

      // Trimmed and compared case-insensitively, so alias "Ana" with password "ANA" raises the
      // password-specific exception.
      if ( alias.trim().equalsIgnoreCase(pwd.trim()) )
      throw new BadInputParameterPwdException();
    }


/*
************************************************************************
									 Modulo LDAP
************************************************************************
*/

protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException{

		// Everything below sits in one outer try, which turns any exception that escapes the inner
		// handlers into LDAPLogicException.
		try {

			String alias           = VObj_input.getString("alias");
			String pwd             = VObj_input.getString("password");
			String bank_completo   = VObj_input.getString("bank");
    		String pdgroup         = VObj_input.getString("pdgroup");
    		String passwordmaxage  = VObj_input.getString("pwdmaxage");
    // Only the text before the first comma is used as the bank in entry DNs; for example,
    // "ou=b1,o=org" yields "ou=b1". The full string is kept for nsRoleDN, secdn and the member
    // value.
    StringTokenizer sT          = new StringTokenizer(bank_completo);
    String bank = sT.nextToken(",");
    // Escaping is needed only where the alias and group appear in a DN, e.g. "a+b" becomes "a\+b";
    // attribute values and the filter argument use the raw alias.
    String aliasRdn = Rdn.escapeValue(alias);
    String pdgroupRdn = Rdn.escapeValue(pdgroup);
            String secuuid          = null;
            // This one-slot array is filled only when the group structure is STATIC.
            ModificationItem[] modificacion = new ModificationItem[1];

        // sc covers the whole context for the principalname lookup, while sc2 with object scope
        // only checks the exact user DN.
        SearchControls sc = new SearchControls();
        sc.setSearchScope(sc.SUBTREE_SCOPE);

        SearchControls sc2 = new SearchControls();
        sc2.setSearchScope(sc.OBJECT_SCOPE);

        resetContext();

        try {
            // When the DN does not exist the search throws a NamingException, and the creation
            // work happens in that catch block.
            NamingEnumeration enumeration = getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), "objectclass=*", sc2);
            if (enumeration.hasMoreElements()) {
                // Since the user DN already exists, the result is -8 and nothing is written.
                VObj_input.putString("RESULT", "-8");
            }
        } catch (NamingException ne) {
            // el alias se pasa como argumento del filtro para que se escape
            NamingEnumeration enumeration = getMyContext().search("", "principalname={0}", new Object[] { alias }, sc);
            // Because principalname is searched across the whole context, an alias already held
            // under a different bank also gives -8.
            if (enumeration.hasMoreElements() )
            {
                VObj_input.putString("RESULT", "-8");
            }
            else
            {
                    try {
                        // Case-insensitive attribute IDs, so put calls do not depend on the case
                        // of names such as "objectclass".
                        Attributes attrs = new BasicAttributes(true);
                        Attribute objectclassattr = new BasicAttribute("objectclass");
                        objectclassattr.add("inetOrgPerson");
                        objectclassattr.add("ePerson");
                        objectclassattr.add("organizationalPerson");
                        objectclassattr.add("person");
                        objectclassattr.add("top");
                        Attribute cnattr = new BasicAttribute("cn");
                        cnattr.add(alias);
                        Attribute snattr = new BasicAttribute("sn");
                        snattr.add(alias);
                        Attribute userpasswordattr = new BasicAttribute("userpassword");
                        userpasswordattr.add(pwd);
    					Attribute uidattr = new BasicAttribute("uid");
   						uidattr.add(alias);

			// In the DINAMIC structure, the group is recorded as an nsRoleDN on the person; for
			// example, pdgroup "G1" with bank "ou=b1,o=org" gives "cn=G1,ou=b1,o=org".
			if ( getGroupEstructureType().equalsIgnoreCase("DINAMIC") ) {
			String nsroledn             = new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString();
                        Attribute roleattr      = new BasicAttribute("nsRoleDN");
                        roleattr.add(nsroledn);
                        attrs.put(roleattr);
			}

                        attrs.put(objectclassattr);
                        attrs.put(cnattr);
                        attrs.put(snattr);
                        attrs.put(userpasswordattr);
    					attrs.put(uidattr);

                        // The person entry must exist first, since secAuthority, PolicyData and
                        // Policy are all created beneath it; its DN is the one later given to
                        // deshazAlta on failure.
                        getMyContext().createSubcontext(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
                        // secUser

                        GregorianCalendar calendario = new GregorianCalendar();
                        // Each part is prefixed with "00" and trimmed from the right to its width;
                        // for example, an hour of 9 gives "009" and then "09", and the year keeps
                        // its last four digits.
                        String anyo       = new StringBuffer("00").append(calendario.get(calendario.YEAR)).toString();
                        anyo     = anyo.substring(anyo.length()-4);
                        String mes        = new StringBuffer("00").append(calendario.get(calendario.MONTH)+1).toString();
                        mes      = mes.substring(mes.length()-2);
                        String dia        = new StringBuffer("00").append(calendario.get(calendario.DAY_OF_MONTH)).toString();
                        dia      = dia.substring(dia.length()-2);
                        String hora       = new StringBuffer("00").append(calendario.get(calendario.HOUR_OF_DAY)).toString();
                        hora     = hora.substring(hora.length()-2);
                        String minuto     = new StringBuffer("00").append(calendario.get(calendario.MINUTE)).toString();
                        minuto   = minuto.substring(minuto.length()-2);
                        String segundo    = new StringBuffer("00").append(calendario.get(calendario.SECOND)).toString();
                        segundo  = segundo.substring(segundo.length()-2);
                        // The parts are joined as yyyyMMddHHmmss plus a literal Z; this one value
                        // is reused for secpwdlastchanged on both secUser and PolicyData.
                        String fecha      = new StringBuffer(String.valueOf(anyo)).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();


                        attrs = new BasicAttributes(true);
                        objectclassattr = new BasicAttribute("objectclass");
                        objectclassattr.add("secUser");
                        objectclassattr.add("eUser");
                        objectclassattr.add("cimManagedElement");
                        objectclassattr.add("top");
                        Attribute secauthorityattr = new BasicAttribute("secauthority");
                        secauthorityattr.add("Default");
                        Attribute seclogintypeattr = new BasicAttribute("seclogintype");
                        seclogintypeattr.add("Default:LDAP");
                        Attribute principalnameattr = new BasicAttribute("principalname");
                        principalnameattr.add(alias);
                        Attribute secpwdvalidattr = new BasicAttribute("secpwdvalid");
                        // This variant writes secpwdvalid "true" together with secacctvalid
                        // "true".
                        secpwdvalidattr.add("true");
                        Attribute secacctvalidattr = new BasicAttribute("secacctvalid");
                        secacctvalidattr.add("true");
                        // The same UUID must appear in the secUser entry and in both the RDN and
                        // the attribute of secMap, which is why it is kept in one variable.
                        secuuid = getUUID();
                        log(0,new StringBuffer("uuidGen = ").append(secuuid).toString(),0);
                        Attribute secuuidattr = new BasicAttribute("secuuid");
                        secuuidattr.add(secuuid);
                        Attribute sechaspolicyattr = new BasicAttribute("sechaspolicy");
                        sechaspolicyattr.add("false");
                        Attribute secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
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

                        //Namespace (ePerson)
                    	Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
                    	// The value is "Default%" followed by the raw alias; alias "ana" becomes
                    	// "Default%ana".
                    	secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
                    	attrs.put(secDomainIdAttr);

                        // This entry can only be created once the person entry above exists,
                        // because its DN is nested beneath it.
                        getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

                        //secPolicyData
                        attrs = new BasicAttributes(true);
                        objectclassattr = new BasicAttribute("objectclass");
                        objectclassattr.add("secPolicyData");
                        objectclassattr.add("top");
                        cnattr = new BasicAttribute("cn");
                        cnattr.add("PolicyData");
						secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
                        secpwdlastchangedattr.add(fecha);
                        attrs.put(objectclassattr);
                        attrs.put(cnattr);
                        attrs.put(secpwdlastchangedattr);
                        // PolicyData is created under secAuthority=Default and carries the same
                        // creation timestamp.
                        getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);


                        // secPolicy
                        attrs = new BasicAttributes(true);
                        // Unlike the simple variant, the Policy entry is always created here,
                        // whatever the age value.
                        objectclassattr = new BasicAttribute("objectclass");
                        objectclassattr.add("secPolicy");
                        objectclassattr.add("ePasswordPolicy");
                        objectclassattr.add("top");
                        cnattr = new BasicAttribute("cn");
                        cnattr.add("Policy");
                        Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
    					// passwordmaxage is stored exactly as received in pwdmaxage; for example,
    					// "60" is written as "60" with no numeric conversion.
    					passwordmaxageattr.add(passwordmaxage);
                        attrs.put(objectclassattr);
                        attrs.put(cnattr);
                        attrs.put(passwordmaxageattr);
                        // Policy has to follow secAuthority=Default, because its DN is named
                        // beneath that entry.
                        getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

                        //secMap
                        attrs = new BasicAttributes(true);
                        objectclassattr = new BasicAttribute("objectclass");
                        objectclassattr.add("secMap");
                        objectclassattr.add("top");
                        Attribute secdnattr = new BasicAttribute("secdn");
                        secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());
                        secuuidattr = new BasicAttribute("secuuid");
                        secuuidattr.add(secuuid);

                        attrs.put(objectclassattr);
                        attrs.put(secdnattr);
                        attrs.put(secuuidattr);

                        // secMap is written in the separate security context under cn=Users, keyed
                        // by the UUID, and its secdn uses the full bank value.
                        getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);

                        // Success is set before the STATIC membership step, so a failure there
                        // overwrites it with -10.
                        VObj_input.putString("RESULT", "0");

            // For STATIC structures the person's DN is added as a member value of the group entry
            // named by the escaped group and the first bank component.
            if ( getGroupEstructureType().equalsIgnoreCase("STATIC") ) {
            // Modificamos el grupo como miembro
            modificacion[0] = new ModificationItem( DirContext.ADD_ATTRIBUTE , new BasicAttribute( "member" , new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ) );

                try{
					getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank).toString(), modificacion);
                } catch(Exception e) {
                    LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                    // Caught locally, so a membership failure yields -10 without reaching
                    // deshazAlta and all created entries stay.
                    VObj_input.putString("RESULT", "-10");
                }
            }

                    } catch (Exception e) {
                   // se captura cualquier error desconocido, se deshace lo creado y se pone el resultado a -10
                        LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
                        // Any exception between the first createSubcontext and secMap ends here:
                        // the person DN and the exception go to deshazAlta, and the caller sees
                        // -10 rather than a thrown error.
                        deshazAlta(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), e);
                        VObj_input.putString("RESULT", "-10");
                    }
            }
        }
     }catch(Exception e1){
   // se captura cualquier error desconocido y se relanza como LDAPLogicException con la traza
					LogMan.log( getClass().getName() ,new StringBuffer("Error: ").append(e1.getMessage()).toString() , Constants.LOGP_HIGH, "CommonLog", 0);
					// The stack trace is written into memory, flushed by closing the writer, and
					// decoded with the platform default charset to form the LDAPLogicException
					// message.
					ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
					PrintWriter pw = new PrintWriter(byteAos);
					e1.printStackTrace(pw);
					pw.close();
					String ExecStack = new String( byteAos.toByteArray() );
					throw new LDAPLogicException(ExecStack);
        		}
		// The input object itself is returned, carrying RESULT for the path that ran.
		return VObj_input;
   }
}
