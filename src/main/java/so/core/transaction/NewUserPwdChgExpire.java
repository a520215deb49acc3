/*
 * Registers a new directory user for the op42 transaction. validateInput checks the six input
 * strings, then ldapLogic looks the user up and, if the user is absent, builds the user's entry
 * tree and links it to a security map and a group. Both methods read the same ValueObject, and
 * ldapLogic writes its outcome back into it as RESULT: "0" on success, "-8" when the user already
 * exists, and "-10" when creation or group linking fails. Alias and group names are escaped before
 * they are placed in distinguished names, while attribute values keep the raw text.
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

/**
 * Every entry is created through the context from getMyContext, except the mapper entry, which
 * goes through getContextSecAuth.
 */
public class NewUserPwdChgExpire  extends so.core.transaction.SOTransaction
{

	/**Constructor de la clase para inicializar 
	la operacion op42 en el Pool de contextos LDAP.
	@throws SecurityForbidenOpException
	@throws SecurityUnknownApplicationException
	@throws SecurityInitialitationException
	@throws SecurityGenericException
	@throws SecurityAppIDNotFoundException
	@throws MaxOperationsLimit*/ 
	
	public NewUserPwdChgExpire() throws SecurityForbidenOpException, SecurityUnknownApplicationException,
	SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
	{
		// The operation code is passed to SOTransaction's constructor, which can fail with any of
		// the declared security and limit exceptions.
		super("op42");
	}


	/**Valida los parametros de entrada de la operacion.

	@param  InputObject			ValueObject con las propiedades -->
	/*alias, password, passwordoper, bank, pdgroup, pwdmaxage.
	/*@throws BadInputParametersException*/

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("password");
		String pwdoper = InputObject.getString("passwordoper");
		String bank = InputObject.getString("bank");
		String pdgroup = InputObject.getString("pdgroup");
		String passwordmaxage = InputObject.getString("pwdmaxage");

		// All six properties must be present, and none may be empty or whitespace-only after
		// trimming; otherwise BadInputParametersException is thrown.
		if(alias != null && pwd != null && pwdoper != null && bank != null && pdgroup != null && passwordmaxage != null)
		{
			if((!alias.trim().equals(""))&&(!pwd.trim().equals(""))&&(!pwdoper.trim().equals(""))&&(!bank.trim().equals(""))&&(!pdgroup.trim().equals(""))&&(!passwordmaxage.trim().equals("")))
			{
				// The alias may match neither password, compared after trimming and ignoring case.
				// For example, alias "Ana" with password " ana " throws
				// BadInputParameterPwdException, and a match with the operator password throws
				// BadInputParameterOperPwdException instead.
				if(alias.trim().equalsIgnoreCase(pwd.trim()))
				{
					throw new BadInputParameterPwdException();
				}
				else if(alias.trim().equalsIgnoreCase(pwdoper.trim()))
				{
					throw new BadInputParameterOperPwdException();
				}
				else	
				{
					// Only after every plain check passes is the untrimmed operator password
					// handed to validateOperPwd, together with the alias and bank.
					validateOperPwd(pwdoper, alias, bank);
				}	

			}
			else
			{
				throw new BadInputParametersException();			
			}

		}
		else
		{
			throw new BadInputParametersException();			
		}
	}


	/**Comprueba si existe un usuario en el directorio LDAP y
	lo crea en caso de no existir.

	@param  VObj_input			ValueObject con las propiedades -->
	/*alias, password, passwordoper, bank, pdgroup, pwdmaxage.
	/*@throws LDAPLogicException*/

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		String dn = "";

		try
		{	
			dn = new StringBuffer("cn=").append(escapeRdnValue(VObj_input.getString("alias"))).append(",").append(VObj_input.getString("bank")).toString();			

			String alias = VObj_input.getString("alias");
			String pwd = VObj_input.getString("password");
			String pwdoper = VObj_input.getString("passwordoper");
			String bank_completo = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			String passwordmaxage = VObj_input.getString("pwdmaxage");
			// These escaped forms are used only inside DN strings; cn, sn, uid and principalname
			// get the raw alias.
			String aliasRdn = escapeRdnValue(alias);
			String pdgroupRdn = escapeRdnValue(pdgroup);

			// bank_completo holds the whole bank DN, and bank keeps only its first comma-separated
			// component, e.g. "o=b1,c=x" gives "o=b1". Entries are created under this short form,
			// while secdn, nsRoleDN and the static member value use the full bank_completo.
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(",");

			Attributes attrs = null;
			Attribute objectclassattr = null;
			Attribute cnattr = null;
			Attribute snattr = null;
			Attribute personaltitleattr = null;
			Attribute titleattr = null;
			Attribute userpasswordattr = null;
			Attribute uidattr = null;
			Attribute seclogintypeattr = null;
			Attribute secauthorityattr = null;
			Attribute principalnameattr = null;
			Attribute secpwdvalidattr = null;
			Attribute secacctvalidattr = null;
			Attribute secuuidattr = null;
			Attribute sechaspolicyattr = null;
			Attribute secpwdlastchangedattr = null;
			Attribute passwordmaxageattr = null;

			// Passing true makes each BasicAttributes set ignore case in attribute IDs.
			boolean biLarga = true;
			String secuuid = null;

			// Holds the single member addition used when the group structure is STATIC.
			ModificationItem[] modificacion = new ModificationItem[1];

			SearchControls sc = new SearchControls();
			SearchControls sc2 = new SearchControls();
			// sc searches a whole subtree for the principal name; sc2 reads only the named entry
			// itself.
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			// Called before the first directory call made here.
			resetContext();


			// Comprobación si existe en el directorio global.
			try
			{

				// An entry found at cn=alias,bank means the user exists. When this search returns
				// without error, no entry is created, whether or not it found anything.
				NamingEnumeration enumeration =	getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), "objectclass=*", sc2);
				if (enumeration.hasMoreElements())
				{
					// Si estaba alli, error de "usuario ya existente".
					VObj_input.putString("RESULT","-8");
				}
			}
			catch (NamingException ne)
			{
				// Creation is reached only when the direct lookup throws, for instance when no
				// such entry exists. A second check then searches from the context root for any
				// principalname equal to the alias; passing the alias as a filter argument lets
				// JNDI escape it.
				NamingEnumeration enumeration =	getMyContext().search("", "principalname={0}", new Object[] { alias }, sc);
				if(enumeration.hasMoreElements())
				{
					VObj_input.putString("RESULT","-8");
				}
				else{
					// Any failure from here on sets RESULT to -10 and is not rethrown.
					try
					{
						// Creo los atributos ldap del usuario.
						attrs = new BasicAttributes(biLarga);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("inetOrgPerson");
						objectclassattr.add("ePerson");
						objectclassattr.add("organizationalPerson");
						objectclassattr.add("person");
						objectclassattr.add("top");
						cnattr = new BasicAttribute("cn");
						cnattr.add(alias);
						snattr = new BasicAttribute("sn");
						snattr.add(alias);
						userpasswordattr = new BasicAttribute("userpassword");
						userpasswordattr.add(pwd);
						uidattr = new BasicAttribute("uid");
						uidattr.add(alias);

						// Aqui cargo todos los atributos obtenidos arriba
						attrs.put(objectclassattr);
						attrs.put(cnattr);
						attrs.put(snattr);
						attrs.put(userpasswordattr);
						attrs.put(uidattr);

							// With a DINAMIC group structure, membership is stored on the user
							// itself as an nsRoleDN naming cn=pdgroup under the full bank DN, so
							// it must be added before the entry is created.
							if (getGroupEstructureType().equalsIgnoreCase("DINAMIC"))
							{
								String nsroledn = new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString();
								Attribute roleattr = new BasicAttribute("nsRoleDN");
								roleattr.add(nsroledn);
								attrs.put(roleattr);
							}
						
						// The user entry must exist before the secAuthority, PolicyData, Policy
						// and operation1 entries, which are created below it as children in that
						// order.
						getMyContext().createSubcontext(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

						//Creo secAuthority=Default

						//Saco el formato de la fecha
						GregorianCalendar calendario = new GregorianCalendar();

						// Each field is prefixed with "00" and cut to its last digits to zero-pad
						// it. For example, hour 7 gives "007" and then "07", and because Calendar
						// months are zero-based, index 2 becomes "03". The result is
						// yyyyMMddHHmmss followed by Z, stored as secpwdlastchanged on two
						// entries.
						String anyo = new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
						anyo = anyo.substring(anyo.length()-4);

						String mes = new StringBuffer("00").append((calendario.get(Calendar.MONTH)+1)).toString();
						mes = mes.substring(mes.length()-2);

						String dia = new StringBuffer("00").append(calendario.get(Calendar.DAY_OF_MONTH)).toString();
						dia = dia.substring(dia.length()-2);

						String hora = new StringBuffer("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
						hora = hora.substring(hora.length()-2);

						String minuto = new StringBuffer("00").append(calendario.get(Calendar.MINUTE)).toString();
						minuto = minuto.substring(minuto.length()-2);

						String segundo = new StringBuffer("00").append(calendario.get(Calendar.SECOND)).toString();
						segundo = segundo.substring(segundo.length()-2);

						String fecha = new StringBuffer(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
						//Fin del formato 

						// Creo los atributos ldap para usuario de seguridad.
						attrs = new BasicAttributes(biLarga);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("secUser");
						objectclassattr.add("eUser");
						objectclassattr.add("cimManagedElement");
						objectclassattr.add("top");

						secauthorityattr = new BasicAttribute("secauthority");
						secauthorityattr.add("Default");

						seclogintypeattr = new BasicAttribute("seclogintype");
						seclogintypeattr.add("Default:LDAP");

						principalnameattr = new BasicAttribute("principalname");
						principalnameattr.add(alias);

						// A new security user starts with secpwdvalid set to false and
						// secacctvalid set to true.
						secpwdvalidattr = new BasicAttribute("secpwdvalid");
						secpwdvalidattr.add("false");

						secacctvalidattr = new BasicAttribute("secacctvalid");
						secacctvalidattr.add("true");

						// The same secuuid is written to the security user here and to the mapper
						// entry below, which ties the two together.
						secuuid = getUUID();
						secuuidattr = new BasicAttribute("secuuid");
						secuuidattr.add(secuuid);

						sechaspolicyattr = new BasicAttribute("sechaspolicy");
						sechaspolicyattr.add("false");

						secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
						secpwdlastchangedattr.add(fecha);

						// Aqui cargo todos los atributos obtenidos arriba
						attrs.put(objectclassattr);
						attrs.put(secauthorityattr);
						attrs.put(seclogintypeattr);
						attrs.put(principalnameattr);
						attrs.put(secpwdvalidattr);
						attrs.put(secacctvalidattr);
						attrs.put(secuuidattr);
						attrs.put(sechaspolicyattr);
						attrs.put(secpwdlastchangedattr);

						Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
						// secDomainId joins the literal Default% with the raw alias.
						secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
						
						attrs.put(secDomainIdAttr);
						getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

						// ahora cn=PolicyData
						attrs = new BasicAttributes(biLarga);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("secPolicyData");
						objectclassattr.add("top");

						cnattr = new BasicAttribute("cn");
						cnattr.add("PolicyData");

						secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
						secpwdlastchangedattr.add(fecha);

						// Aqui cargo todos los atributos obtenidos arriba
						attrs.put(objectclassattr);
						attrs.put(cnattr);
						attrs.put(secpwdlastchangedattr);
						getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);


						// Creamos la policy 
						attrs = new BasicAttributes(biLarga);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("secPolicy");
						objectclassattr.add("ePasswordPolicy");
						objectclassattr.add("top");

						cnattr = new BasicAttribute("cn");
						cnattr.add("Policy");

						// The pwdmaxage input is stored exactly as given; validateInput only
						// checked that it is not blank.
						passwordmaxageattr = new BasicAttribute("passwordmaxage");
						passwordmaxageattr.add(passwordmaxage);

						// Aqui cargo todos los atributos obtenidos arriba
						attrs.put(objectclassattr);
						attrs.put(cnattr);
						attrs.put(passwordmaxageattr);
						getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);



						// Ahora creamos al operador cn=operation1
						attrs = new BasicAttributes(biLarga);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("inetOrgPerson");
						objectclassattr.add("ePerson");
						objectclassattr.add("organizationalPerson");
						objectclassattr.add("person");
						objectclassattr.add("top");
						cnattr = new BasicAttribute("cn");
						cnattr.add("operation1");
						snattr = new BasicAttribute("sn");
						snattr.add("operation1");
						userpasswordattr = new BasicAttribute("userpassword");
						// The operator child cn=operation1 carries the operator password,
						// personaltitle "0", and a title built from convierteFecha of the current
						// time plus Z.
						userpasswordattr.add(pwdoper);

						personaltitleattr = new BasicAttribute("personaltitle");
						personaltitleattr.add("0");

						titleattr = new BasicAttribute("title");
						titleattr.add(new StringBuffer(String.valueOf(convierteFecha(new Date()))).append("Z").toString());

						// Aqui cargo todos los atributos obtenidos arriba
						attrs.put(objectclassattr);
						attrs.put(cnattr);
						attrs.put(snattr);
						attrs.put(userpasswordattr);
						attrs.put(personaltitleattr);
						attrs.put(titleattr);
						getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);


						// Ahora creo el mapper en el contexto de seguridad
						attrs = new BasicAttributes(biLarga);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("secMap");
						objectclassattr.add("top");

						Attribute secdnattr = new BasicAttribute("secdn");
						secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());
						secuuidattr = new BasicAttribute("secuuid");
						secuuidattr.add(secuuid);

						// Aqui cargo todos los atributos obtenidos arriba
						attrs.put(objectclassattr);
						attrs.put(secdnattr);
						attrs.put(secuuidattr);
						// The mapper is named by the secuuid under cn=Users, and its secdn points
						// at the user under the full bank DN.
						getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);

						// RESULT is set to 0 before the STATIC group step, so a failure there
						// overwrites it with -10 while the created entries stay in place.
						VObj_input.putString("RESULT","0");						
						if (getGroupEstructureType().equalsIgnoreCase("STATIC"))
						{
							modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()));
							try
							{
								// The group is addressed under the short bank form, but its member
								// value uses the full bank DN.
								getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank).toString(), modificacion);
							}
							catch (Exception e)
							{
								LogMan.log(getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog",0);
								VObj_input.putString("RESULT","-10");						
							}
						}
						
					}
					catch(Exception ne4)
					{
						// deshazAlta receives the user DN under the short bank form together with
						// the error. This catch covers every creation step, while the static group
						// error is caught separately above.
						deshazAlta(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), ne4);
						VObj_input.putString("RESULT","-10");		
					}
				}
			}
		}
		catch(Exception ne3)
		{
			// Failures outside the creation block, such as a NamingException from the
			// principalname search, are logged and rethrown as LDAPLogicException. A fixed message
			// is used when the cause has none.
			LogMan.log(getClass().getName(),new StringBuffer("Error: ").append(ne3.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog",0);
			throw new LDAPLogicException((ne3.getMessage()==null)?"Error en logica de operacion":ne3.getMessage());
		}

		// The same input object is returned with RESULT added, or without RESULT if the direct
		// lookup succeeded and found nothing.
		return VObj_input;
	}

	private static String escapeRdnValue(String value)
	{
		// Rdn.escapeValue backslash-escapes DN special characters, e.g. "a,b" becomes "a\,b"; null
		// is returned as is instead of reaching escapeValue.
		return (value == null) ? null : Rdn.escapeValue(value);
	}
}
