/*
 * Creates a directory user through JNDI in several steps. validateInput rejects missing, blank or
 * alias-equal passwords. ldapLogic runs the enabled password checks, stops if the alias already
 * exists, then adds the user entry under the first component of the bank DN. It then adds a
 * secAuthority subtree beneath it and a secMap entry in the security-authority context, and links
 * the user to its group as an nsRoleDN or a member value. The outcome is reported as a RESULT
 * string in the same ValueObject that was passed in, and unexpected errors become
 * LDAPLogicException.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.Calendar;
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
 *
 * Transaccion para la creacion simple de un usuario.
 */
public class NewUserSimple extends SOTransaction {

	/**
	 * Constructor
	 *
	 */
	public NewUserSimple() throws SecurityForbidenOpException,SecurityUnknownApplicationException,
                                      SecurityInitialitationException,SecurityGenericException,
                                      SecurityAppIDNotFoundException,MaxOperationsLimit
	{
		// The operation code string is handed to the parent constructor, which declares the
		// security and operation-limit exceptions listed above.
		super("op21");
	}

	/**
	 * Realiza todas las comprobaciones nesarias para una transaccion de creacion
	 * de un usuario
	 */
	protected void validateInput(ValueObject InputObject)  throws BadInputParametersException
	{
		// All four keys are required; a null or whitespace-only value for any of them is rejected
		// before the alias check.
		String alias			= InputObject.getString("alias");
		String pwd				= InputObject.getString("password");
		String bank				= InputObject.getString("bank");
		String pdgroup			= InputObject.getString("pdgroup");

		// Nulls must be tested first because the next condition calls trim on each value.
		if(alias==null || pwd==null || bank==null || pdgroup==null)
			throw new BadInputParametersException();

		// A value such as "   " counts as missing here, so only non-blank strings reach the alias
		// check.
		if(alias.trim().equals("") || pwd.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals(""))
			throw new BadInputParametersException();

		//Comprobar que la cuenta y la contraseña no sean iguales
		if(alias.trim().equalsIgnoreCase(pwd.trim()))
			throw new BadInputParameterPwdException();
	}

	/**
	 * Realiza todas las operaciones necesarias para crear un usuario.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {

		// Everything up to the final catch is wrapped, so any exception that escapes the inner
		// handlers ends up as an LDAPLogicException carrying the stack trace.
		try{
			// Filled only after the user entry is created; the same value is written to the
			// secAuthority entry and used to name the secMap entry.
			String secuuid=null;

			/* Obtenemos informacion de los parametros de entrada */
			String alias		= VObj_input.getString("alias");
			String pwd			= VObj_input.getString("password");
            String bank_completo= VObj_input.getString("bank");
            String pdgroup		= VObj_input.getString("pdgroup");

            /*BANK es el dato truncado*/
            StringTokenizer sT = new StringTokenizer(bank_completo);
            // nextToken(",") returns the text before the first comma, skipping leading commas. For
            // example, "o=bank1,o=corp" gives "o=bank1", and a value with no comma is kept whole.
            // A value made only of commas passes validateInput, but it throws
            // NoSuchElementException here, which the outer catch turns into LDAPLogicException.
            String bank		   = sT.nextToken(",");

            /*Valores de RDN con los caracteres especiales escapados*/
            String aliasRdn	   = Rdn.escapeValue(alias);
            // The escaped forms are used wherever the values are joined into a DN. Attribute
            // values such as cn, uid and principalname keep the raw input.
            String pdgroupRdn  = Rdn.escapeValue(pdgroup);

            Attributes attrs	= null;

            /*Item que sirve para modificar el objeto*/
            ModificationItem[] modificacion= new ModificationItem[1];

            /*Control de busqueda*/
            SearchControls sc  = new SearchControls();
            // The subtree scope is for the principalname lookup from the context root.
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            SearchControls sc2  = new SearchControls();
            // The object scope tests only the exact cn=alias,bank entry.
            sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

		    /*Comprobaciones de validez de la contraseña si fuera necesario*/
		if(isValidateUserDifPwd())
			if(validateUserDifPwd(pwd,alias)) {
				// Each enabled check returns true when the password fails it. The first failing
				// check ends the method with -21 or -20, and nothing is written to the directory.
				VObj_input.putString("RESULT","-21");
				return VObj_input;
	    	}
            
		// The check order decides which code is reported when a password fails several rules.
		if(isValidateCaracteresConsecutivos())
			if(validateCaracteresConsecutivos(pwd)) {
				VObj_input.putString("RESULT","-20");
				return VObj_input;
			}
            
		if(isValidateCaracteresIgualesConsecutivos())
			if(validateCaracteresIgualesConsecutivos(pwd)) {
				VObj_input.putString("RESULT","-20");
				return VObj_input;
			}
            
		// Like the alias check, this rule reports -21; the other three report -20.
		if(isValidateCaracteresInstitucion())
			if(validateCaracteresInstitucion(pwd)) {
				VObj_input.putString("RESULT","-21");
				return VObj_input;
			}
            
		if(isValidateAlfanumerico())
			if(validateAlfanumerico(pwd)) {
				VObj_input.putString("RESULT","-20");
				return VObj_input;
			}
            
		// Called after all password checks pass and before the first directory access.
		resetContext();

	    /*Primero vemos si existe la entrada con un contexto user en LDAP*/
	    try {
			// When cn=alias,bank is absent the search throws, and control moves to the catch
			// block. Any found object means the alias is taken (-8).
			NamingEnumeration enumeration= getMyContext().search(
                                    new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(),
                                    "objectclass=*",
                                    sc2);

				if(enumeration.hasMoreElements()) {
					VObj_input.putString("RESULT","-8");
					return VObj_input;
		    	}
        }
        catch(NamingException ne) {
			/*Si la entrada no existe la busqueda lanza una excepcion;
			  se comprueba entonces que no haya otro usuario con ese principalname*/
			NamingEnumeration enumeration = getMyContext().search("",
                                    "principalname={0}",
                                    new Object[] {alias},
                                    sc);
			  /*Si existe el usuario salimos de la transaccion*/
				if(enumeration.hasMoreElements()) {

                                	// This branch is reached only when the direct lookup threw.
                                	// The {0} filter argument is supplied separately rather than
                                	// spliced into the filter text, and any match on principalname
                                	// anywhere under the context also gives -8.
                                	VObj_input.putString("RESULT","-8");
                                	return VObj_input;

			    	}
		    	else {
					try {
				    	// Passing true makes attribute IDs case-insensitive, so "objectclass" and
				    	// "objectClass" name one attribute.
				    	attrs = new BasicAttributes(true);

						Attribute objectClass = new BasicAttribute("objectclass");
						objectClass.add("inetOrgPerson");
					    objectClass.add("ePerson");
					    objectClass.add("organizationalPerson");
						objectClass.add("person");
					    objectClass.add("top");

						Attribute cn = new BasicAttribute("cn");
						cn.add(alias);

						Attribute sn = new BasicAttribute("sn");
						sn.add(alias);

						Attribute userPassword = new BasicAttribute("userpassword");
						userPassword.add(pwd);

					    Attribute uidattr = new BasicAttribute("uid");
					    uidattr.add(alias);

					    /* Si los grupos son dinamicos añadimos nsRoleDN*/
						if(getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
							// The role DN uses the full bank value, not the truncated one that the
							// entry is created under.
							String nsRoleDN = new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString();
					    	Attribute roleattr  = new BasicAttribute("nsRoleDN");
					    	roleattr.add(nsRoleDN);
					    	attrs.put(roleattr);
					    }

					    attrs.put(objectClass);
					    attrs.put(cn);
					    attrs.put(sn);
					    attrs.put(userPassword);
					    attrs.put(uidattr);

						// The user entry must exist first, because every later entry except the
						// secMap one is created beneath this DN.
						getMyContext().createSubcontext(new StringBuffer("cn=").
                                                append(aliasRdn).
                                                append(",").
                                                append(bank).toString(), attrs);

						/*Fecha actual con formato aaaammddhhmmssZ*/
                        GregorianCalendar calendario = new GregorianCalendar();

                        // Prefixing "00" and keeping the last 4 chars zero-pads the value. Year
                        // 2024 becomes "002024" and then "2024".
                        String anyo   =new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
                        anyo          =anyo.substring(anyo.length() - 4);
                        // Calendar months start at 0, hence the +1. March is 2, which becomes
                        // "003" and then "03".
                        String mes    =new StringBuffer("00").append(calendario.get(Calendar.MONTH)+1).toString();
                        mes           =mes.substring(mes.length() - 2);
                        String dia    =new StringBuffer("00").append(calendario.get(Calendar.DAY_OF_MONTH)).toString();
                        dia           =dia.substring(dia.length() - 2);
                        String hora   =new StringBuffer("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
                        hora          =hora.substring(hora.length() - 2);
                        String minuto =new StringBuffer("00").append(calendario.get(Calendar.MINUTE)).toString();
                        minuto        =minuto.substring(minuto.length() - 2);
                        String segundo=new StringBuffer("00").append(calendario.get(Calendar.SECOND)).toString();
                        segundo       =segundo.substring(segundo.length() - 2);
                        // Gives yyyyMMddHHmmss plus "Z", for example 20240305091507Z. The fields
                        // come from the default time zone of the GregorianCalendar.
                        String fecha  =new StringBuffer(String.valueOf(anyo)).append(mes).append(dia).append(hora).
                                append(minuto).append(segundo).append("Z").toString();

					    //Añadimos a continuacion la entrada secAuthority
					    attrs = new BasicAttributes(true);

					    objectClass = new BasicAttribute("objectclass");
					    objectClass.add("secUser");
					    objectClass.add("eUser");
					    objectClass.add("cimManagedElement");
					    objectClass.add("top");

					    Attribute secauthority = new BasicAttribute("secauthority");
					    secauthority.add("Default");

					    Attribute seclogintype = new BasicAttribute("seclogintype");
					    seclogintype.add("Default:LDAP");

					    Attribute principalname = new BasicAttribute("principalname");
					    principalname.add(alias);

					    Attribute secpwdvalid = new BasicAttribute("secpwdvalid");
					    secpwdvalid.add("true");

					    Attribute secacctvalid = new BasicAttribute("secacctvalid");
					    secacctvalid.add("true");

					    // The value is logged with log(0, ..., 0) and reused for the secMap name
					    // below.
					    secuuid = getUUID();
                        log(0, new StringBuffer("uuidGen = ").append(secuuid).toString(),0);
					    Attribute secuuidattr = new BasicAttribute("secuuid");
					    secuuidattr.add(secuuid);

					    Attribute sechaspolicy = new BasicAttribute("sechaspolicy");
					    sechaspolicy.add("false");

					    Attribute secpwdlastchanged = new BasicAttribute("secpwdlastchanged");
					    secpwdlastchanged.add(fecha);

					    attrs.put(objectClass);
					    attrs.put(secauthority);
					    attrs.put(seclogintype);
					    attrs.put(principalname);
					    attrs.put(secpwdvalid);
					    attrs.put(secacctvalid);
					    attrs.put(secuuidattr);
					    attrs.put(sechaspolicy);
					    attrs.put(secpwdlastchanged);

					    //Se añade el atributo 'secDomainId'
					    Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
						// Uses the raw alias, the same as principalname.
						secDomainIdAttr.add("Default%" + alias);
						attrs.put(secDomainIdAttr);

					    // The child of the user entry; PolicyData and the optional Policy entry
					    // are created under it.
					    getMyContext().createSubcontext(
                                               new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).
											   append(",").
											   append(bank).toString(),
											   attrs);

					    //Añadimos la entrada secPolicyData
					    attrs = new BasicAttributes(true);

					    objectClass = new BasicAttribute("objectclass");
					    objectClass.add("secPolicyData");
					    objectClass.add("top");

					    cn= new BasicAttribute("cn");
					    cn.add("PolicyData");

					    secpwdlastchanged = new BasicAttribute("secpwdlastchanged");
					    secpwdlastchanged.add(fecha);

					    attrs.put(objectClass);
					    attrs.put(cn);
					    attrs.put(secpwdlastchanged);

						getMyContext().createSubcontext(
                                                new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).
                                                append(",").
                                                append(bank).toString(),
                                                attrs);

						//Obtenemos la caducidad de la contraseña del perfil
						int passwordmaxage = graspCaducidadPwd(pdgroup);
						//si no es 0, se añade al usuario la entrada secPolicy
						if(passwordmaxage != 0){
							//Añadimos la entrada secPolicy
							attrs = new BasicAttributes(true);

							// Added only when graspCaducidadPwd returns a non-zero value for the
							// group, which is stored as a decimal string in passwordmaxage.
							objectClass = new BasicAttribute("objectclass");
							objectClass.add("secPolicy");
							objectClass.add("ePasswordPolicy");
							objectClass.add("top");

							cn= new BasicAttribute("cn");
							cn.add("Policy");

							Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
							passwordmaxageattr.add(Integer.toString(passwordmaxage));

							attrs.put(objectClass);
							attrs.put(cn);
							attrs.put(passwordmaxageattr);
							getMyContext().createSubcontext(
                                                            new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).
                                                            append(",").
                                                            append(bank).toString(),
                                                            attrs);
						}
					    //Añadimos a continuacion otra entrada secMap
					    attrs = new BasicAttributes(true);

					    objectClass = new BasicAttribute("objectclass");
					    objectClass.add("secMap");
					    objectClass.add("top");

					    Attribute secdn = new BasicAttribute("secdn");
					    // secdn points back to the user using the full bank DN, while the entry
					    // itself was created under the truncated one.
					    secdn.add(new StringBuffer("cn=").append(aliasRdn).
                                                        append(",").
                                                        append(bank_completo).toString());

					    secuuidattr= new BasicAttribute("secuuid");
					    secuuidattr.add(secuuid);

					    attrs.put(objectClass);
					    attrs.put(secdn);
					    attrs.put(secuuidattr);

					    // Created through getContextSecAuth rather than getMyContext, and named by
					    // the generated uuid under cn=Users.
					    getContextSecAuth().createSubcontext(
                                                new StringBuffer("secuuid=").append(secuuid).
                                                append(",cn=Users").toString(),
                                                attrs);
				    	//En todo caso cargamos el resultado de la transaccion con ok
				        VObj_input.putString("RESULT","0");

				        // By this point RESULT is already "0". Any group type other than STATIC or
				        // DINAMIC (case ignored) leaves the user with no group link.
				        if(getGroupEstructureType().equalsIgnoreCase("STATIC"))
				        {
					    //Añadimos el usuario como miembro del grupo
	                        modificacion[0]= new ModificationItem(DirContext.ADD_ATTRIBUTE,
                                   new BasicAttribute("member",new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()));

		                    // The group entry is looked up under the truncated bank, while the
		                    // member value uses the full bank DN.
		                    try {
					        getMyContext().modifyAttributes(
                                                        new StringBuffer("cn=").
                                                        append(pdgroupRdn).
                                                        append(",").
                                                        append(bank).toString(),
                                                        modificacion);
		                    }
		                    catch(Exception e) {
                                            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(),
                                            Constants.LOGP_HIGH, "CommonLog", 0);
		                    	// A failed member add changes RESULT to -10, but every entry
		                    	// created above stays in place, because this catch does not call
		                    	// deshazAlta.
		                    	VObj_input.putString("RESULT","-10");
		                    }
				        }
				    }
		            catch(Exception e) {
                            // Reached by any exception from building or creating the entries,
                            // including graspCaducidadPwd and getUUID. Entries created before the
                            // failure may already exist.
                            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(),
                                            Constants.LOGP_HIGH, "CommonLog", 0);
						// Receives the user DN under the truncated bank together with the
						// exception. The failure is then reported as -10 instead of being
						// rethrown.
						deshazAlta(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), e);
						VObj_input.putString("RESULT","-10");
				    }
                }
        }
		}
        catch(Exception e) {
                // This also catches a NamingException from the principalname search, because that
                // search sits outside the inner try.
                LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(),
                                            Constants.LOGP_HIGH, "CommonLog", 0);
        	ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw);
			pw.close();
			// The trace text is decoded with the platform default charset.
			String ExecStack = new String(byteAos.toByteArray());
			throw new LDAPLogicException(ExecStack);
        }
		// Every normal path returns the same ValueObject that came in, with RESULT added or
		// overwritten, except when the direct lookup finds no object without throwing, where
		// RESULT is not set.
		return VObj_input;
	}

}
