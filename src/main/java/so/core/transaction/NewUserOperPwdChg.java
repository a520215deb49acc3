/*
 * Registers a new directory user, its security-authority subtree and a second "operation1"
 * credential entry, as a transaction whose operation code is fixed in the constructor.
 * validateInput rejects missing or blank fields and passwords equal to the alias. ldapLogic then
 * checks that the alias is new and creates the entries parent-first: the person,
 * secAuthority=Default, PolicyData, an optional Policy, operation1, and finally a secMap entry in
 * the separate security context. The entries are linked by a UUID. The result is written to RESULT
 * as "0" (created), "-8" (alias already exists) or "-10" (creation or group step failed). The
 * group structure type chooses whether membership is stored as nsRoleDN on the person ("DINAMIC")
 * or as a member value on the group entry ("STATIC").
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

public class NewUserOperPwdChg extends SOTransaction{

	/**
	 * Only fixes the operation identifier; each declared exception can come from the superclass
	 * constructor.
	 */
	public NewUserOperPwdChg()throws SecurityForbidenOpException,
											SecurityUnknownApplicationException,
											SecurityInitialitationException,
											SecurityGenericException,
											SecurityAppIDNotFoundException,
											MaxOperationsLimit{
			super("op83");
	}

	
	/**
	 * All five fields must be non-null and non-blank after trimming. Each password must differ
	 * from the alias, compared trimmed and ignoring case, so alias " Ana " with password "ana"
	 * throws BadInputParameterPwdException. The login password is checked before the operation
	 * password.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException{

		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("password");
		String pwdoper = InputObject.getString("passwordoper");
		String bank = InputObject.getString("bank");
		String pdgroup = InputObject.getString("pdgroup");

		if(alias == null || pwd == null || pwdoper == null || bank == null || pdgroup == null) throw new BadInputParametersException();
		else
		{
			if (alias.trim().equals("") || pwd.trim().equals("") || pwdoper.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals("")) throw new BadInputParametersException();
			else if (alias.trim().equalsIgnoreCase(pwd.trim())) throw new BadInputParameterPwdException();
			else if (alias.trim().equalsIgnoreCase(pwdoper.trim())) throw new BadInputParameterOperPwdException();
		}
	}

	/**
	 * Tries an exact object-scope lookup of cn=<escaped alias>,<bank> first. If that lookup throws
	 * a NamingException, it falls back to a subtree search from the context root for a
	 * principalname equal to the alias. The alias is passed there as a filter argument, so JNDI
	 * escapes it. A NamingException from the fallback search propagates to ldapLogic.
	 */
	private boolean existeUsuario(String alias, String bank) throws java.io.IOException, NamingException
	{
		NamingEnumeration search_result = null;

		SearchControls scOC = new SearchControls();
		scOC.setSearchScope( SearchControls.OBJECT_SCOPE );
		
		SearchControls scPN = new SearchControls();
		scPN.setSearchScope( SearchControls.SUBTREE_SCOPE );		

		// validar contra el directorio
		resetContext();
		try
		{
			search_result =
			getMyContext().search(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(),
									"objectclass=*",scOC);			
			
			// With OBJECT_SCOPE and filter objectclass=*, an existing entry returns exactly
			// itself, so any result means the alias is taken.
			if (!search_result.hasMoreElements()) return false;
			else return true;
		}
		catch (NamingException ne)
		{
			search_result =
			getMyContext().search("","principalname={0}",new Object[]{alias},scPN);
			if (search_result.hasMoreElements()) return true;
			else return false;
		}			
	}
	
	/**
	 * cn, sn and uid all carry the raw alias; escaping is applied only where the alias becomes
	 * part of a DN. For the "DINAMIC" structure (compared ignoring case), nsRoleDN names
	 * cn=<escaped pdgroup> under the full bank value.
	 */
	private Attributes generaAtributosBasicos(String alias, String pwd, String bank_completo, String pdgroup)
	{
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

		attrs.put(objectclassattr);
		attrs.put(cnattr);
		attrs.put(snattr);
		attrs.put(userpasswordattr);
		attrs.put(uidattr);

		if (getGroupEstructureType().equalsIgnoreCase("DINAMIC"))
		{
			String nsroledn = new StringBuffer("cn=").append(Rdn.escapeValue(pdgroup)).append(",").append(bank_completo).toString();
			
			Attribute roleattr = new BasicAttribute("nsRoleDN");
			roleattr.add(nsroledn);

			attrs.put(roleattr);
		}
		
		return attrs;
	}

	/**
	 * Builds a fourteen-digit timestamp yyyyMMddHHmmss from the default-zone calendar and appends
	 * a literal "Z". Each field is prefixed with "00" and only its last 2 (or 4 for the year)
	 * characters are kept, which zero-pads it: hour 7 gives "007" and then "07". MONTH is
	 * zero-based, hence the +1.
	 */
	private String generaFecha()
	{
		GregorianCalendar calendario;
		calendario = new GregorianCalendar();
		String anyo = new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
		anyo = anyo.substring(anyo.length() - 4);
		String mes = new StringBuffer("00").append(calendario.get(Calendar.MONTH) + 1).toString();
		mes = mes.substring(mes.length() - 2);
		String dia = new StringBuffer("00").append(calendario.get(Calendar.DATE)).toString();
		dia = dia.substring(dia.length() - 2);
		String hora = new StringBuffer("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
		hora = hora.substring(hora.length() - 2);
		String minuto = new StringBuffer("00").append(calendario.get(Calendar.MINUTE)).toString();
		minuto = minuto.substring(minuto.length() - 2);
		String segundo = new StringBuffer("00").append(calendario.get(Calendar.SECOND)).toString();
		segundo = segundo.substring(segundo.length() - 2);
				
		String fecha = new StringBuffer().append(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
		return fecha;
	}
	
	/**
	 * The secuuid comes from getUUID(). ldapLogic reads it back from the returned set to name the
	 * secMap entry. The password starts as not valid while the account is valid. The same fecha is
	 * also given to PolicyData, so both entries record the same change time.
	 */
	private Attributes generaAtributosSecAuthority(String alias, String fecha) throws java.io.IOException
	{
		Attributes attrs = new BasicAttributes(true);
			

		String secuuid = null;
		

		Attribute objectclassattr = new BasicAttribute("objectclass");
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
		secpwdvalidattr.add("false");
		
		Attribute secacctvalidattr = new BasicAttribute("secacctvalid");
		secacctvalidattr.add("true");

		secuuid = getUUID();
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
		
		Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
		secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
		attrs.put(secDomainIdAttr);

		return attrs;
	}

	private Attributes generaAtributosPolicyData(String fecha)
	{
		Attributes attrs = new BasicAttributes(true);
			

		Attribute objectclassattr = new BasicAttribute("objectclass");
		objectclassattr.add("secPolicyData");
		objectclassattr.add("top");

		Attribute cnattr = new BasicAttribute("cn");
		cnattr.add("PolicyData");

		Attribute secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
		secpwdlastchangedattr.add(fecha);
		
		attrs.put(objectclassattr);
		attrs.put(cnattr);
		attrs.put(secpwdlastchangedattr);

		return attrs;
	}

	/**
	 * The maximum age is stored as its decimal string. ldapLogic only calls this for a nonzero
	 * value.
	 */
	private Attributes generaAtributosPolicy(int passwordmaxage)
	{
		Attributes attrs = new BasicAttributes(true);
			

		Attribute objectclassattr = new BasicAttribute("objectclass");
		objectclassattr.add("secPolicy");
		objectclassattr.add("ePasswordPolicy");
		objectclassattr.add("top");

		Attribute cnattr = new BasicAttribute("cn");
		cnattr.add("Policy");

		Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
		passwordmaxageattr.add(Integer.toString(passwordmaxage));

		attrs.put(objectclassattr);
		attrs.put(cnattr);
		attrs.put(passwordmaxageattr);

		return attrs;
	}

	/**
	 * Holds the operation password as its own userpassword under the child cn=operation1. title is
	 * convierteFecha of the current time followed by "Z"; personaltitle and roomNumber get fixed
	 * initial values.
	 */
	private Attributes generaAtributosOperation1(String pwdoper)
	{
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
		userpasswordattr.add(pwdoper);

		Attribute personaltitleattr = new BasicAttribute("personaltitle");
		personaltitleattr.add("0");

		Attribute titleattr = new BasicAttribute("title");
		titleattr.add(new StringBuffer(String.valueOf(convierteFecha(new Date()))).append("Z").toString());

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

	/**
	 * Maps the UUID back to the person. The secdn built here uses the full bank value, not the
	 * first-token form ldapLogic uses to name the person entry.
	 */
	private Attributes generaAtributosSecuuid(String alias, String bank_completo, String secuuid) throws java.io.IOException
	{
		Attributes attrs = new BasicAttributes(true);
			

		Attribute objectclassattr = new BasicAttribute("objectclass");
		objectclassattr.add("secMap");
		objectclassattr.add("top");
		
		Attribute secdnattr = new BasicAttribute("secdn");
		secdnattr.add(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank_completo).toString());
		
		Attribute secuuidattr = new BasicAttribute("secuuid");
		secuuidattr.add(secuuid);

		attrs.put(objectclassattr);
		attrs.put(secdnattr);
		attrs.put(secuuidattr);

		return attrs;
	}

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException{

		try
		{
			// One-element array used only for the STATIC group membership add.
			ModificationItem[] modificacion = new ModificationItem[1];
			String alias = VObj_input.getString("alias");
			String pwd = VObj_input.getString("password");
			String pwdoper = VObj_input.getString("passwordoper");
			String bank_completo = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			// StringTokenizer starts with whitespace delimiters, but nextToken(",") switches them
			// to commas, so bank is the first comma-separated part: "o=b1,dc=x" gives "o=b1". The
			// user entries are named under this part, while role, member and secdn values use the
			// full bank value.
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(",");
			String rdnAlias = Rdn.escapeValue(alias);
			String rdnGroup = Rdn.escapeValue(pdgroup);
			
			// An existing alias skips all creation and yields RESULT "-8".
			if (!existeUsuario(alias,bank))
			{
				try
				{
					Attributes attrs = new BasicAttributes(true);
					attrs = generaAtributosBasicos(alias,pwd, bank_completo, pdgroup);
					// The person entry must exist first because every later DN except the secMap
					// entry is its child. A failure here or later jumps to the inner catch.
					getMyContext().createSubcontext(new StringBuffer("cn=").append(rdnAlias).append(",").append(bank).toString(),attrs);

					String fecha = generaFecha();
					attrs = generaAtributosSecAuthority(alias,fecha);
					// Captured before attrs is reassigned, because the secMap entry needs it.
					String secuuid = (String) attrs.get("secuuid").get();
					getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(rdnAlias).append(",").append(bank).toString(),attrs);

					attrs = generaAtributosPolicyData(fecha);
					getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(rdnAlias).append(",").append(bank).toString(),attrs);

					// A maximum age of 0 means no Policy entry is created.
					int passwordmaxage = graspCaducidadPwd(pdgroup);
					if (passwordmaxage != 0)
					{
						attrs = generaAtributosPolicy(passwordmaxage);
						getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(rdnAlias).append(",").append(bank).toString(),attrs);
					}

					attrs = generaAtributosOperation1(pwdoper);
					getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(rdnAlias).append(",").append(bank).toString(),attrs);

					attrs = generaAtributosSecuuid(alias, bank_completo, secuuid);
					// Created through the security-authority context as secuuid=<uuid>,cn=Users,
					// not under the bank.
					getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(),attrs);

					// Set before the group step, so a failed membership add changes only RESULT to
					// "-10" and leaves the created entries in place.
					VObj_input.putString("RESULT", "0");

					if (getGroupEstructureType().equalsIgnoreCase("STATIC"))
					{
						// STATIC: the person's DN (with the full bank) is added as a member value
						// of the group entry named cn=<escaped group> under the first bank part.
						modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(rdnAlias).append(",").append(bank_completo).toString()));
						try
						{
							getMyContext().modifyAttributes(new StringBuffer("cn=").append(rdnGroup).append(",").append(bank).toString(), modificacion);								
						}
						catch (Exception e){
							LogMan.log(this.getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH,"CommonLog",0);
							VObj_input.putString("RESULT", "-10");						
						}
					}
				}
				catch (Exception e)
				{
					// Any failure while creating the entries is logged. The person's DN and the
					// exception are then handed to deshazAlta, and the result is "-10".
					LogMan.log(this.getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH,"CommonLog",0);					
					deshazAlta(new StringBuffer("cn=").append(rdnAlias).append(",").append(bank).toString(), e);
					VObj_input.putString("RESULT", "-10");
				}
			}
			else
			{
				VObj_input.putString("RESULT", "-8");
			}
			return VObj_input;
		}
		catch(Exception e)
		{
			// This catch is reached by failures outside the creation block. Examples are a bank
			// value made only of commas, where nextToken throws, or a NamingException from the
			// existence check. Each is logged and rethrown as LDAPLogicException, using a fixed
			// message when the original has none.
			LogMan.log(this.getClass().getName(),new StringBuffer("Error: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH,"CommonLog",0);				
			throw new LDAPLogicException((e.getMessage()==null?"Error en logica de operacion":e.getMessage()));
		}
	}
}
