package so.core.transaction;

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

public class NewUser extends SOTransaction{
	

	public NewUser() throws SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException, SecurityGenericException,
			SecurityAppIDNotFoundException,MaxOperationsLimit {
		super("op20");
	}

	/**
	 * Rejects the request before any directory access. All five fields must be present and
	 * non-blank, and neither password may equal the alias.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		
				
		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("password");
		String pwdoper = InputObject.getString("passwordoper");
		String bank = InputObject.getString("bank");
		String pdgroup = InputObject.getString("pdgroup");
		
		// Nulls are checked first so the trim calls below cannot throw NullPointerException.
		if (alias == null || pwd == null || pwdoper == null || bank == null || pdgroup == null ) {
			throw new BadInputParametersException();
		} 

		if (alias.trim().equals("") || pwd.trim().equals("") || pwdoper.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals("")) {
			throw new BadInputParametersException();
		}
		// The comparison is trimmed and case-insensitive, so alias "User1" and password " user1 "
		// count as equal.
		if (alias.trim().equalsIgnoreCase(pwd.trim())) {
			throw new BadInputParameterPwdException();
		}
		if (alias.trim().equalsIgnoreCase(pwdoper.trim())) {
			throw new  BadInputParameterOperPwdException();
		}
		// Runs only after the field checks pass, so it always receives non-blank values.
		validateOperPwd(pwdoper,alias,bank);

	}

	/**
	 * Returns the input with RESULT set: "0" created, "-8" alias present, "-20"/"-21" policy
	 * rejection, "-10" failure during creation or group update.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
	
		
		try {
			StringBuffer sB = new StringBuffer();
			// Prepare query
			sB.append("cn=").append(VObj_input.getString("alias")).append(",").append(VObj_input.getString("bank"));
			String alias = VObj_input.getString("alias");
			String pwd = VObj_input.getString("password");
			String pwdoper = VObj_input.getString("passwordoper");
			String bank_completo = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			// DNs are built from the escaped values. Attribute values such as cn, uid and
			// principalname take the raw alias, because escaping them would store the backslashes.
			String aliasRdn = Rdn.escapeValue(alias);
			String pdgroupRdn = Rdn.escapeValue(pdgroup);
			StringTokenizer sT = new StringTokenizer(bank_completo);
			// New entries are named with only the first comma-separated part of bank: "ou=a,o=b"
			// gives "ou=a". References stored inside attributes (nsRoleDN, member, secdn) use the
			// full value. A bank made only of commas throws here and surfaces as
			// LDAPLogicException.
			String bank = sT.nextToken(",");
			String secuuid = null;
			ModificationItem[] modificacion = new ModificationItem[1];
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			
			// The checks run in this order and the first match returns, so only one policy code is
			// reported. The user/password similarity check looks only at pwd; the others test both
			// passwords.
			if (isValidateClaves()) {
				if(isValidateUserDifPwd() && validateUserDifPwd(pwd, alias)) {
					VObj_input.putString("RESULT", "-21");
					return VObj_input;
				} else if (isValidateCaracteresConsecutivos() && (validateCaracteresConsecutivos(pwd) || validateCaracteresConsecutivos(pwdoper))) {
					VObj_input.putString("RESULT", "-20");
					return VObj_input;
				} else if (isValidateCaracteresIgualesConsecutivos() && (validateCaracteresIgualesConsecutivos(pwd) || validateCaracteresIgualesConsecutivos(pwdoper))) {
					VObj_input.putString("RESULT", "-20");
					return VObj_input;
				} else if (isValidateCaracteresInstitucion() && (validateCaracteresInstitucion(pwd) || validateCaracteresInstitucion(pwdoper))) {
					VObj_input.putString("RESULT", "-21");
					return VObj_input;
				} else if (isValidateAlfanumerico() && (validateAlfanumerico(pwd) || validateAlfanumerico(pwdoper))) {
					VObj_input.putString("RESULT", "-20");
					return VObj_input;
				}	
			} else {log(0,"No se aplicaran politicas en las claves",0);}
			
			// Reached only when every enabled policy check passed, so rejected requests never
			// touch the context.
			resetContext(); 
			
			// Creation happens inside this catch, so it runs only when the base-object lookup of
			// cn=alias,bank fails with NamingException, the usual signal of a missing entry. A
			// found entry yields "-8". A subtree search on principalname then also rejects the
			// alias if any entry under the context already carries it.
			try {
				NamingEnumeration enumeration= getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(),"objectclass=*",sc2);
				if (enumeration.hasMoreElements()) {
					VObj_input.putString("RESULT","-8");
				}
			} catch (NamingException ne) {
						
			// Search The subtree; the alias is passed as a filter argument so it is escaped
			NamingEnumeration enumeration= getMyContext().search("","principalname={0}",new Object[] { String.valueOf(alias) },sc);
			
			// Verify if duplicated alias Exists
			if(enumeration.hasMoreElements()) {
				// User Already Exists
					VObj_input.putString("RESULT","-8");
			} else {
				// Entries are created parent first, since a directory entry needs its parent to
				// exist. The order is user, secAuthority=Default, PolicyData, optional Policy,
				// operation1, then secMap. A failure midway removes the entries already created
				// (deshazAlta) and sets "-10".
				try {
					
					//Creating the user entry						
					 // Create the objectclass to add
 	         Attributes attrs = new BasicAttributes(true); // Ignore attribute name case
 	         Attribute objectclassattr = new BasicAttribute("objectclass");
 	         objectclassattr.add("inetOrgPerson");
 	         objectclassattr.add("ePerson");
			 objectclassattr.add("organizationalPerson");
			 objectclassattr.add("person");
			 objectclassattr.add("top");
 	         
 	         //Create the cn attribute
			 Attribute cnattr = new BasicAttribute("cn");
			 cnattr.add(alias);
			 
			 //Create the sn attribute
			 Attribute snattr = new BasicAttribute("sn");
			 snattr.add(alias);
			 
			 //Create the userpassword attribute
			 Attribute userpasswordattr = new BasicAttribute("userpassword");
			 userpasswordattr.add(pwd);

			 //Create the uid attribute
			 Attribute uidattr = new BasicAttribute("uid");
			 uidattr.add(alias);
			 
			 //Add the created attributes to the dn
			 attrs.put(objectclassattr);
 	         attrs.put(cnattr);
 	         attrs.put(snattr);
 	         attrs.put(userpasswordattr);
 	         attrs.put(uidattr);
			
			 //Create the nsroledn attribute (Only if nsRoleDN is Dinamic)
			 if (getGroupEstructureType().equalsIgnoreCase("DINAMIC")) {
				 StringBuffer cadenaNsRoleDN = new StringBuffer("cn=");
			 	 cadenaNsRoleDN.append(pdgroupRdn).append(",").append(bank_completo);
			 	 Attribute roleattr = new BasicAttribute("nsRoleDN");
			 	 roleattr.add(cadenaNsRoleDN.toString());
			 
			 	 attrs.put(roleattr);	
			 }
			 
    	     // Create the context
    	     getMyContext().createSubcontext(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
    	     
    	     //Create the "secUser" object below the Distinguished name of the user
    	     //Calculate the date for secpwdlastchanged
    	     GregorianCalendar calendario = new GregorianCalendar();
    	     // Each field is prefixed with "00" and cut to its width. MONTH is zero-based, so 2
    	     // becomes "3", then "003", then "03". A four-digit year passes through unchanged.
    	     String anyo = "00" + String.valueOf(calendario.get(calendario.YEAR));
    		 anyo = anyo.substring(anyo.length()-4);	         	          
     		 String mes = "00" + String.valueOf(calendario.get(calendario.MONTH)+1);
     		 mes = mes.substring(mes.length()-2);
     		 String dia = "00" + String.valueOf(calendario.get(calendario.DATE));
     		 dia = dia.substring(dia.length()-2);
     		 String hora = "00" + String.valueOf(calendario.get(calendario.HOUR_OF_DAY));
     		 hora = hora.substring(hora.length()-2);
     		 String minuto = "00" + String.valueOf(calendario.get(calendario.MINUTE));
     		 minuto = minuto.substring(minuto.length()-2);
     		 String segundo = "00" + String.valueOf(calendario.get(calendario.SECOND));
     		 segundo = segundo.substring(segundo.length()-2);
     		 // Format: "yyyyMMddHHmmssZ";
     		 String fecha = anyo + mes + dia + hora + minuto + segundo + "Z";
     		 
     		 attrs = new BasicAttributes(true); // Ignore attribute name case    	    	       	        
    	     objectclassattr = new BasicAttribute("objectclass");
    		 objectclassattr.add("secUser");
    		 objectclassattr.add("eUser");
    		 objectclassattr.add("cimManagedElement");
    		 objectclassattr.add("top");
    	     
    		 //Create the secAuthority attribute
    		 Attribute secauthorityattr = new BasicAttribute("secauthority");
    		 secauthorityattr.add("Default");
    		 
    		 //Create the seclogintype attribute
    		 Attribute seclogintypeattr = new BasicAttribute("seclogintype");
    		 seclogintypeattr.add("Default:LDAP");
    		 
    		 //Create the principalname attribute
    		 Attribute principalnameattr = new BasicAttribute("principalname");
    		 principalnameattr.add(alias);
    		 
    		 //Create the secpwdvalid attribute
    		 Attribute secpwdvalidattr = new BasicAttribute("secpwdvalid");
    		 secpwdvalidattr.add("true");
    		 
    		 //Create the secacctvalid attribute
    		 Attribute secacctvalidattr = new BasicAttribute("secacctvalid");
    		 secacctvalidattr.add("true");
    		 
    		 //Create the secuuid attribute
    		 secuuid = getUUID();
    		 Attribute secuuidattr = new BasicAttribute("secuuid");
    		 secuuidattr.add(secuuid);
    		 
    		 //Create the SecHasPolicy attribute
    		 Attribute sechaspolicyattr = new BasicAttribute("sechaspolicy");
    		 sechaspolicyattr.add("false");
    		 
    		 //Create the SecLastPwdChange attribute
    		 Attribute secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
    		 // The same fecha is written to PolicyData below, so both timestamps match.
    		 secpwdlastchangedattr.add(fecha);		
    		 
    		 //Add the created attributes to the dn
    		 attrs.put(objectclassattr);
     	     attrs.put(secauthorityattr);
     	     attrs.put(seclogintypeattr);
     	     attrs.put(principalnameattr);
     	     attrs.put(secpwdvalidattr);
     	     attrs.put(secacctvalidattr);
     	     attrs.put(secuuidattr); 
     	     attrs.put(sechaspolicyattr);
     	     attrs.put(secpwdlastchangedattr);
     	     
			 //Create the secDomainId attribute
     	     Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
     	     secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
     	     attrs.put(secDomainIdAttr);     	     

	     	    // Create the context
     	    	 getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
	    	     
	    	     //Create the "secPolicyData" object below the Default branch  			     
	 		     attrs = new BasicAttributes(true); // Ignore attribute name case
	 	         objectclassattr = new BasicAttribute("objectclass");
	 	         objectclassattr.add("secPolicyData");
	 	         objectclassattr.add("top");
	 	         
	 	         //Create the cn attribute
				 cnattr = new BasicAttribute("cn");
				 cnattr.add("PolicyData");
				 
				 //Create the secpwdlastchanged attribute
				 secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
				 secpwdlastchangedattr.add(fecha);
				 
				 //Add the created attributes to the dn
				 attrs.put(objectclassattr);
				 attrs.put(cnattr);
				 attrs.put(secpwdlastchangedattr);
				    	
				 // Create the secPolicyData context
				 getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
				 
				 // Create the secPolicy
				 
				 int passwordmaxage=graspCaducidadPwd(pdgroup);
				 
				 // A maximum age of 0 creates no Policy entry.
				 if (passwordmaxage!=0) 
				 {
					 //Create the "secPolicy" object below the Default branch
					 attrs = new BasicAttributes(true); // Ignore attribute name case
					 objectclassattr = new BasicAttribute("objectclass");
					 objectclassattr.add("secPolicy");
					 objectclassattr.add("ePasswordPolicy");
					 objectclassattr.add("top");

					 //Create the cn attribute
					 cnattr = new BasicAttribute("cn");
					 cnattr.add("Policy");

					 //Create the passwordmaxage attribute
					 Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
					 passwordmaxageattr.add(Integer.toString(passwordmaxage));

					 //Add the created attributes to the dn
					 attrs.put(objectclassattr);
					 attrs.put(cnattr);
					 attrs.put(passwordmaxageattr);


					 //Creating the policy entry
					 getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
					 
				 }
	
		 	 	 //Create the "operation1" object below the Distinguished name of the user
	 		 	 attrs = new BasicAttributes(true); // Ignore attribute name case    	    	 
	 		 	 objectclassattr = new BasicAttribute("objectclass");
	 		 	 objectclassattr.add("inetOrgPerson");
	 		 	 objectclassattr.add("ePerson");
	 			 objectclassattr.add("organizationalPerson");
	 			 objectclassattr.add("person");
	 			 objectclassattr.add("top");

	 			 //Create the operation cn attribute
	 			 cnattr = new BasicAttribute("cn");
	 			 cnattr.add("operation1");

	 			 //Create the operation sn attribute
	 			 snattr = new BasicAttribute("sn");
	 			 snattr.add("operation1");

	 			 //Create the operation userpassword attribute
	 			 userpasswordattr = new BasicAttribute("userpassword");
	 			 // The operation password lives on this child entry, separate from the user's own
	 			 // userpassword.
	 			 userpasswordattr.add(pwdoper);

	 			 //Create the personaltitle attribute. 
	 			 Attribute personaltitleattr = new BasicAttribute("personaltitle");
	 			 personaltitleattr.add("0");

	 			 //Create the title attribute
	 			 Attribute titleattr = new BasicAttribute("title");
	 			 // This comes from a second clock read, so it can differ slightly from fecha.
	 			 titleattr.add(new StringBuffer(String.valueOf(convierteFecha(new Date()))).append("Z").toString());

	 			 //Add the created attributes to the dn
	 			 attrs.put(objectclassattr);
	 			 attrs.put(cnattr);
	 			 attrs.put(snattr);
	 			 attrs.put(userpasswordattr);
	 			 attrs.put(personaltitleattr);
	 			 attrs.put(titleattr);

	 		     //Creating the operation1 entry
	 		     getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);						
	    	      
		    	     //Create the secMap entry 
		    	     attrs = new BasicAttributes(true); // Ignore attribute name case
		    	     objectclassattr = new BasicAttribute("objectclass");
		    	     objectclassattr.add("secMap");
		    	     objectclassattr.add("top");
		    	     
		    	     //Create the secdn attribute
		    		 Attribute secdnattr = new BasicAttribute("secdn");
		    		 secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());
		    		 
		    		 //Create the secuuid attribute
		    		 secuuidattr = new BasicAttribute("secuuid");
		    		 secuuidattr.add(secuuid);
		    		 
		    		 //Add the created attributes to the dn
		    		 attrs.put(objectclassattr);
		     	     attrs.put(secdnattr);
		     	     attrs.put(secuuidattr);
		     	    		     	     
		     	     //Creating the secMap entry
		     	     getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);
		     	     
		     	     // This is set before the static group update, so a group failure overwrites
		     	     // it with "-10" while the user entries stay created.
		     	     VObj_input.putString("RESULT","0");
		    		 
		     	     //Add the user to the static group
		    		 if (getGroupEstructureType().equalsIgnoreCase("STATIC")) {
						 
		    			 // The member value uses the full bank_completo DN, whereas the group
		    			 // entry itself is addressed with only the first bank part.
		    			 modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member",new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()));
						 try {
							 getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank).toString(), modificacion);	
						 }
						 catch (Exception e) {
							 VObj_input.putString("RESULT","-10");	 
						 }
					 }
					
				} catch(Exception e){
					LogMan.log(this.getClass().getName(),"Error: " + e.getMessage(),Constants.LOGP_HIGH,"CommonLog",0);
					deshazAlta(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), e);
					VObj_input.putString("RESULT", "-10");
				}
			}
			}

		return VObj_input;}
		catch(Exception e){
			// Errors outside the creation block are logged and rethrown. The message falls back to
			// a fixed text when the cause has none.
			LogMan.log(this.getClass().getName(),"Error: " + e.getMessage(),Constants.LOGP_HIGH,"CommonLog",0);
			throw new so.exception.LDAPLogicException(e.getMessage() != null ? e.getMessage():
				"Error en logica de operacion");
		}	
			
	}
	
	

}
