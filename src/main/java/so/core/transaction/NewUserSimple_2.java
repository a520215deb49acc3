/*
 * Registers a user in an LDAP directory for the transaction coded "op21". validateInput rejects
 * missing or blank alias, password, bank or pdgroup. ldapLogic then runs the enabled password
 * rules before touching the directory. For region MEX_OTROS it works as an upsert, creating or
 * replacing the person entry, its secAuthority=Default child, the PolicyData and optional Policy
 * children, a secMap entry under cn=Users keyed by secuuid, and group membership, and it records
 * partial failures in RESULT. Other regions refuse an alias that already exists; otherwise they
 * create the same chain once and undo the person entry on failure.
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
 * Subclass of SOTransaction that supplies the validateInput and ldapLogic hooks. Context access,
 * logging, UUID generation and the password-rule switches it calls are inherited.
 */
public class NewUserSimple_2 extends SOTransaction
{
	public NewUserSimple_2() 
			throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException,
					SecurityGenericException,SecurityAppIDNotFoundException,MaxOperationsLimit
	{
		// "op21" is handed to the superclass as this transaction's operation code. The declared
		// exceptions are the ones that constructor can raise.
		super("op21");
	}

	/**
	 * All four parameters are required. The null check comes first, so the trim calls on the next
	 * test never see null. A value of only spaces counts as missing.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		// Parametros de entrada. SI hay menos parametros que los que
		// necesita esta transaccion entonces Exception

		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("password");
		String bank = InputObject.getString("bank");
		String pdgroup = InputObject.getString("pdgroup");
		
		if (alias==null || pwd==null || bank==null || pdgroup==null)
			throw new BadInputParametersException();
		if (alias.trim().equals("") || pwd.trim().equals("") || bank.trim().equals("") || pdgroup.trim().equals(""))
			throw new BadInputParametersException();

		// Alias and password are compared after trimming and ignoring case, so alias " Ana" with
		// password "ana " is refused with the password-specific exception.
		if (alias.trim().equalsIgnoreCase(pwd.trim()))
		{
			throw new BadInputParameterPwdException();
		}
	}

	/**
	 * Returns the same VObj_input with a RESULT code. "0" means success, "-20" or "-21" a password
	 * rule refused the password, and "-8" the user is already present outside MEX_OTROS. "-10"
	 * means an incomplete or undone registration, and "-11" that the group lookup failed in
	 * MEX_OTROS. Any other exception escapes as LDAPLogicException.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input)
			throws LDAPLogicException
	{
		//MEX OTROS: Validacion previa de la cadena password.
		//MEX OTROS: Soporte Usuario Incompleto.

		try
		{
	
			String alias=VObj_input.getString("alias");
			String pwd=VObj_input.getString("password");
			String bank_completo = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			// Escaped copies are only for building DN strings. The raw alias is still written into
			// cn, sn, uid and principalname values and into log text.
			String aliasRdn = Rdn.escapeValue(alias);
			String pdgroupRdn = Rdn.escapeValue(pdgroup);
			
			// bank is the first comma-separated token of bank_completo, so "o=b1,c=mx" gives
			// "o=b1", and a value without commas gives itself. Only the non-MEX branch uses it as
			// a parent DN.
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(",");
			
	
			// Identifier shared by the secAuthority entry and the secMap entry; both must carry
			// the same value for the mapping to match.
			String secuuid=null;
	
			// One-element array, filled later with the single ADD of the member value to the
			// group.
			ModificationItem[] modificacion=new ModificationItem [1];
	
			// Subtree control, used only for the principalname search across the whole context.
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
	
			// Object-scope control used as an existence probe. A search on a name that does not
			// exist throws NamingException, which the code reads as "entry absent".
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			// Each rule runs only when its switch is on, and a validator returning true means
			// refusal. The first refusal returns at once with "-21" or "-20", before any directory
			// call.
			if (isValidateUserDifPwd() && validateUserDifPwd(pwd, alias))
			{
				VObj_input.putString("RESULT", "-21");
				return VObj_input;
			}
			else if (isValidateCaracteresConsecutivos() && validateCaracteresConsecutivos(pwd))
			{
				VObj_input.putString("RESULT", "-20");
				return VObj_input;
			}
			else if (isValidateCaracteresIgualesConsecutivos() && validateCaracteresIgualesConsecutivos(pwd))
			{
				VObj_input.putString("RESULT", "-20");
				return VObj_input;
			}
			else if (isValidateCaracteresInstitucion() && validateCaracteresInstitucion(pwd))
			{
				VObj_input.putString("RESULT", "-21");
				return VObj_input;
			}
			else if (isValidateAlfanumerico() && validateAlfanumerico(pwd))
			{
				VObj_input.putString("RESULT", "-20");
				return VObj_input;
			}
			// Called before the first directory use, and again before most write steps below.
			resetContext();
			// MEX_OTROS takes the replace-or-create path with partial-failure reporting. Every
			// other region takes the strict create-once path.
			if (getRegion().equalsIgnoreCase("MEX_OTROS"))
			{
				boolean bolExisteUsuario = false;
				boolean bolExisteInfoPD2 = false;
				boolean bolExisteInfoPD3 = false;
				// Set by any failed step. Steps keep running after a failure, and the flag is
				// turned into RESULT "-10" at the end.
				boolean userIncompleto = false;
				// Each array holds one REPLACE item per attribute written to that entry.
				ModificationItem[] modificacionUsr = new ModificationItem[5];
				ModificationItem[] modificacionPolicyData = new ModificationItem[3];
				ModificationItem[] modificacionPolicy = new ModificationItem[3];
				ModificationItem[] modificacionsecuuid = new ModificationItem[3];
				// Sized later, to 9 or 10 items, once the schema version is known.
				ModificationItem[] modificacionsecAuthority =
					null;
	
	
				SearchControls sc3 = new SearchControls();
				sc3.setSearchScope(SearchControls.OBJECT_SCOPE);
				String [] attrs3 = {"cn"};
				sc3.setReturningAttributes(attrs3);
	
				// One-level control, used for both group searches.
				SearchControls sc4 = new SearchControls();
				sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);
	
				try
				{
					// Probes the person entry under the full bank DN to choose between modify and
					// create.
					getMyContext().search("cn=" + aliasRdn + "," + bank_completo,"objectclass=*",sc2);
					bolExisteUsuario = true;
					log(0,"- Comprobando existencia de usuario: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
				}
				catch (NamingException ne)
				{
					log(0,"- Comprobando existencia de usuario: False - Se generara el nuevo usuario: " + ne.toString(),Constants.LOGP_HIGH);
				}
	
				// The same attribute objects feed both the create set and the replace list, so
				// both paths write identical values. BasicAttributes(true) treats attribute IDs
				// case-insensitively.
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
				// REPLACE_ATTRIBUTE overwrites every value of each attribute on an existing entry,
				// so an existing user gets the new password and object classes.
				modificacionUsr[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionUsr[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
				modificacionUsr[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
				modificacionUsr[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, userpasswordattr);
				modificacionUsr[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, uidattr);
	
				try
				{
					resetContext();
					if (bolExisteUsuario)
					{
						getMyContext().modifyAttributes("cn=" + aliasRdn + "," + bank_completo,modificacionUsr);
					}
					else
					{
						DirContext dir=getMyContext().createSubcontext("cn=" + aliasRdn + "," + bank_completo,attrs);
						try
						{
							// The context returned by createSubcontext is closed only to release
							// it. A failure to close is ignored, because the entry already exists
							// by then.
							dir.close();
						}
						catch(Exception e)
						{}
					}
					// Each successful step sets "0". The check at the end replaces it with "-10"
					// if any step failed, so a later success cannot hide an earlier failure.
					VObj_input.putString("RESULT", "0");
	
				}
				catch (NamingException ne)
				{
					// The failure is logged and flagged, and the method goes on to the child
					// entries.
					log(71,"- Error al " + (bolExisteUsuario ? "modificar" : "crear") + " usuario: " + ne.toString(),Constants.LOGP_HIGH);
					userIncompleto = true;
				}
	
				// Builds a yyyyMMddHHmmss timestamp followed by "Z". Each field gets "00"
				// prepended and keeps only its last characters, so minute 7 becomes "007" and then
				// "07". MONTH is zero-based, hence the +1. The same value is written as
				// secpwdlastchanged on both secAuthority and PolicyData.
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
				String fecha = anyo + mes + dia + hora + minuto + segundo + "Z";
	
				// Attributes for the secAuthority=Default child of the person entry.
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
				secpwdvalidattr.add("true");
				Attribute secacctvalidattr = new BasicAttribute("secacctvalid");
				secacctvalidattr.add("true");
				Attributes attrSecUuid = null;
				try
				{
					// An existing secuuid is reused, so a rerun keeps the secMap entry under
					// cn=Users matched to the same user. A NamingException here leaves secuuid
					// null, and a fresh UUID is generated below.
					attrSecUuid = getMyContext().getAttributes("secAuthority=Default,cn=" + aliasRdn + "," + bank_completo);
					secuuid = (String)attrSecUuid.get("secuuid").get(0);
				}
				catch (NamingException ne)
				{
					log(71,"- secuuid no encontrado:" + ne.toString(),Constants.LOGP_HIGH);
				}
				if (secuuid == null)
				{
					secuuid = this.getUUID();
				}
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
	
				// Schema "5.1" adds secDomainId with the value "Default%" plus the alias. For
				// alias "ana" that is "Default%ana", and the replace list then needs a tenth item.
				if (this.getLdapSchema().compareToIgnoreCase("5.1") == 0)
				{
					Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
					secDomainIdAttr.add("Default%" + alias);
					attrs.put(secDomainIdAttr);
	
					modificacionsecAuthority = new ModificationItem [10];
					modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secauthorityattr);
					modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, seclogintypeattr);
					modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, principalnameattr);
					modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr);
					modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secacctvalidattr);
					modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);
					modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr);
					modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);
					modificacionsecAuthority[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secDomainIdAttr);;
				}
				else
				{
					modificacionsecAuthority = new ModificationItem [9];
					modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secauthorityattr);
					modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, seclogintypeattr);
					modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, principalnameattr);
					modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr);
					modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secacctvalidattr);
					modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);
					modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr);
					modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);
				}
	
				resetContext();
					log(0,"Intentando crear secAuthority=Default,cn=" + alias + "," + bank_completo,Constants.LOGP_HIGH);
					try
					{
						// For this entry, creation is tried first with no existence probe. Any
						// NamingException from the create, such as an existing entry, falls back
						// to replacing its attributes.
						DirContext dir=getMyContext().createSubcontext("secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,attrs);
						try
						{
							dir.close();
						}
						catch(Exception e)
						{}
						log(0,"Creacion OK ",Constants.LOGP_HIGH);
					}
					catch(NamingException e)
					{
						log(71,"- Error controlado: " + e.toString(),Constants.LOGP_HIGH);
						log(0,"- Intentando modificar secAuthority=Default,cn=" + alias + "," + bank_completo,Constants.LOGP_HIGH);
						try
						{
							resetContext();
							getMyContext().modifyAttributes("secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,modificacionsecAuthority);
							VObj_input.putString("RESULT", "0");
							log(0,"- Modificacion OK ",Constants.LOGP_HIGH);
						}
						catch (NamingException ne)
						{
							log(71,"- Error al modificar: " + ne.toString(),Constants.LOGP_HIGH);
							userIncompleto = true;
						}
					}
	
					// Attributes for the cn=PolicyData child of secAuthority=Default.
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
	
					modificacionPolicyData[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionPolicyData[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
					modificacionPolicyData[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);
	
					try
					{
						// Probes for the PolicyData entry to choose between modify and create.
						getMyContext().search("cn=PolicyData,secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,"objectclass=*",sc2);
						bolExisteInfoPD2 = true;
						log(0,"- Comprobando existencia de PolicyData: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
					}
					catch(NamingException ne)
					{
						log(0,"- Comprobando existencia de PolicyData: False - Se generara el nuevo PolicyData.",Constants.LOGP_HIGH);
					}
					try
					{
						resetContext();
						if (bolExisteInfoPD2)
						{
							getMyContext().modifyAttributes("cn=PolicyData,secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,modificacionPolicyData);
						}
						else
						{
							DirContext dir=getMyContext().createSubcontext("cn=PolicyData,secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,attrs);
							try
							{
								dir.close();
							}
							catch(Exception e)
							{}
						}
						VObj_input.putString("RESULT", "0");
					}
					catch (NamingException ne)
					{
						log(71,"- Error al " + (bolExisteInfoPD2 ? "modificar" : "crear") + " cn=PolicyData,secAuthority=Default: " + ne.toString(),Constants.LOGP_HIGH);
						userIncompleto = true;
					}
	
					// graspCaducidadPwd gives the password maximum age for pdgroup. Zero means no
					// Policy entry is written, and an existing Policy entry is left untouched.
					int passwordmaxage = this.graspCaducidadPwd(pdgroup);
					if (passwordmaxage != 0)
					{
						attrs = new BasicAttributes(true);
						objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("secPolicy");
						objectclassattr.add("ePasswordPolicy");
						objectclassattr.add("top");
						cnattr = new BasicAttribute("cn");
						cnattr.add("Policy");
						Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
						passwordmaxageattr.add(Integer.toString(passwordmaxage));
	
						attrs.put(objectclassattr);
						attrs.put(cnattr);
						attrs.put(passwordmaxageattr);
	
						modificacionPolicy[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
						modificacionPolicy[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
						modificacionPolicy[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordmaxageattr);
	
						try
						{
							// Probes for the Policy entry, with the same modify-or-create choice
							// as the other children.
							getMyContext().search("cn=Policy,secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,"objectclass=*",sc2);
							bolExisteInfoPD3 = true;
							log(0,"- Comprobando existencia de Policy: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
						}
						catch(NamingException ne)
						{
							log(0,"- Comprobando existencia de Policy: False - Se generara el nuevo Policy.",Constants.LOGP_HIGH);
						}
					try
					{
						resetContext();
						if (bolExisteInfoPD3)
						{
							getMyContext().modifyAttributes("cn=Policy,secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,modificacionPolicy);
						}
						else
						{
							DirContext dir=getMyContext().createSubcontext("cn=Policy,secAuthority=Default,cn=" + aliasRdn + "," + bank_completo,attrs);
							try
							{
								dir.close();
							}
							catch(Exception e)
							{}
						}
						VObj_input.putString("RESULT", "0");
					}
					catch (NamingException ne)
					{
						log(71,"- Error al " + (bolExisteInfoPD3 ? "modificar" : "crear") + " cn=Policy,secAuthority=Default: " + ne.toString(),Constants.LOGP_HIGH);
						userIncompleto = true;
					}
				}
	
				// The secMap entry maps secuuid back to the user's DN. Its name is relative to the
				// context from getContextSecAuth, not to the user's bank.
				attrs = new BasicAttributes(true);
				objectclassattr = new BasicAttribute("objectclass");
				objectclassattr.add("secMap");
				objectclassattr.add("top");
				Attribute secdnattr = new BasicAttribute("secdn");
				secdnattr.add("cn=" + aliasRdn + "," + bank_completo);
				secuuidattr = new BasicAttribute("secuuid");
				secuuidattr.add(secuuid);
	
				attrs.put(objectclassattr);
				attrs.put(secdnattr);
				attrs.put(secuuidattr);
	
				modificacionsecuuid[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionsecuuid[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secdnattr);
				modificacionsecuuid[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);
	
	
				resetContext();
				log(0,"Intentando crear secAuthority=default, cn=Users, secuuid=" + secuuid,Constants.LOGP_HIGH);
					try
					{
						// As with secAuthority, creation is tried first and any NamingException
						// leads to a replace of the same three attributes.
						DirContext dir=getContextSecAuth().createSubcontext("secuuid=" + secuuid + ",cn=Users",attrs);
						try
						{
							dir.close();
						}
						catch(Exception e)
						{}
						log(0,"Creacion OK ",Constants.LOGP_HIGH);
					}
					catch (NamingException e)
					{
						log(71,"Error controlado: " + e.toString(),Constants.LOGP_HIGH);
						log(0,"- Intentando modificar secAuthority=default, cn=Users, secuuid=" + secuuid,Constants.LOGP_HIGH);
						try
						{
							resetContext();
							getContextSecAuth().modifyAttributes("secuuid=" + secuuid + ",cn=Users",modificacionsecuuid);
							VObj_input.putString("RESULT", "0");
							log(0,"Modificacion OK ",Constants.LOGP_HIGH);
						}
						catch (NamingException ne)
						{
							log(71,"- Error al modificar secAuthority=default,cn=Users,secuuid : " + ne.toString(),Constants.LOGP_HIGH);
							userIncompleto = true;
						}
					}
	
	
					//AddMember
					try
					{
						// This search on the pdgroup DN only shows the group can be reached, and
						// its result is overwritten below. If it throws, the outer catch sets
						// "-11" and the final "-10" adjustment is skipped.
						log(0,"search(cn=" + pdgroup + ", cn=" + bank_completo + ")",Constants.LOGP_HIGH);
						String[] modificacionS =
						{
							"DN"
						};
						sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);
						sc4.setReturningAttributes(modificacionS);
						NamingEnumeration enumeration = getMyContext().search("cn=" + pdgroupRdn + "," + bank_completo,"objectclass=*",sc4);
						log(0,"OK! search",Constants.LOGP_HIGH);
						try
						{
							log(0,"- Buscando al usuario cn=" + alias + " dentro de los grupos.",Constants.LOGP_HIGH);
							//Comprobar si el usuario existe en un grupo
							String[] modificacionS2 =
							{
								"DN"
							};
							sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);
							sc4.setReturningAttributes(modificacionS2);
							// The DN is passed as filter argument {0}, so JNDI encodes it into the
							// filter. The one-level search under bank_completo finds any entry
							// whose member lists this user.
							enumeration = getMyContext().search(bank_completo,"member={0}",new Object[] {"cn="+aliasRdn+","+bank_completo},sc4);
							log(0,"- Busqueda OK!",Constants.LOGP_HIGH);
							// A user already listed in any group at that level is not added, even
							// when that group is not pdgroup.
							if (enumeration.hasMoreElements())
							{
								log(0,"- El user cn=" + alias + " ya existe en un grupo",Constants.LOGP_HIGH);
							}
							else
							{
								log(0,"- El user no existe en en ningun grupo",Constants.LOGP_HIGH);
								// ADD_ATTRIBUTE appends the user DN to the group's member values
								// and keeps the existing ones.
								modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("member","cn=" + aliasRdn + "," + bank_completo));
								try
								{
									resetContext();
									log(0,"- Modificando cn=" + pdgroup + "," + bank_completo + " ADD:" + modificacion[0].toString(),Constants.LOGP_HIGH);
									getMyContext().modifyAttributes("cn=" + pdgroupRdn + "," + bank_completo,modificacion);
									log(0,"- Modificacion OK",Constants.LOGP_HIGH);
									VObj_input.putString("RESULT", "0");
								}
								catch (Exception e)
								{
									log(71,"- Error al modificar grupo: " + e.toString(),Constants.LOGP_HIGH);
									userIncompleto = true;
								}
							}
						}
						catch (NamingException ne)
						{
							// When the membership search itself fails, the add is attempted
							// anyway.
							log(71,"- El user cn=" + alias + " no esta registrado en ningun grupo.",Constants.LOGP_HIGH);
							log(0,"- Procediendo a registrar al usuario en el grupo.",Constants.LOGP_HIGH);
							modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE,new BasicAttribute("member","cn=" + aliasRdn + "," + bank_completo));
							try
							{
								resetContext();
								log(0,"- Modificando cn=" + pdgroup + "," + bank_completo + " ADD:" + modificacion[0].toString(),Constants.LOGP_HIGH);
								getMyContext().modifyAttributes("cn=" + pdgroupRdn + "," + bank_completo,modificacion);
								VObj_input.putString("RESULT", "0");
							}
							catch (Exception e)
							{
								log(71,"- Error al modificar grupo: " + e.toString(),Constants.LOGP_HIGH);
								userIncompleto = true;
							}
						}
						// Final outcome: unless RESULT is "-11", any flagged step turns RESULT
						// into "-10". For example, if the user and children are written but the
						// secMap modify fails, the steps leave "0" and this turns it into "-10".
						if (!"-11".equals(VObj_input.getString("RESULT")))
						{
							if (userIncompleto)
							{
								VObj_input.putString("RESULT", "-10");
							}
						}
					}
				catch (NamingException ne)
				{
					VObj_input.putString("RESULT", "-11");
				}
			}
			else
			{
				// Strict path: nothing is written if the alias exists under bank or anywhere as a
				// principalname.
				try
				{
					// A successful object-scope search means the person entry exists under bank,
					// and RESULT becomes "-8". A missing entry throws and leads to the creation
					// path in the catch.
					NamingEnumeration enumeration = getMyContext().search("cn=" + aliasRdn + "," + bank,"objectclass=*",sc2);
					if (enumeration.hasMoreElements())
					{
						VObj_input.putString("RESULT", "-8");
					}
				}
				catch (NamingException ne)
				{
					// The subtree search from the context root, name "", finds the alias
					// registered as principalname under any bank, and also gives "-8".
					NamingEnumeration enumeration = getMyContext().search("","principalname={0}",new Object[] {alias},sc);
					if (enumeration.hasMoreElements())
					{
						VObj_input.putString("RESULT", "-8");
					}
					else
					{
						// Entries are created parent first: person, secAuthority, PolicyData,
						// optional Policy, then secMap. Any exception stops the chain and goes to
						// the undo step below.
						try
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
							// With the DINAMIC group type, membership is given by an nsRoleDN
							// attribute on the user entry. The STATIC type instead adds a member
							// value to the group after creation.
							if (this.getGroupEstructureType().equalsIgnoreCase("DINAMIC"))
							{
								String nsroledn = "cn=" + pdgroupRdn + "," + bank_completo;
								Attribute roleattr = new BasicAttribute("nsRoleDN");
								roleattr.add(nsroledn);
								attrs.put(roleattr);
							}
	
							attrs.put(objectclassattr);
							attrs.put(cnattr);
							attrs.put(snattr);
							attrs.put(userpasswordattr);
							attrs.put(uidattr);
	
							// The entries on this path are created under bank. The secdn value and
							// the member value use bank_completo.
							getMyContext().createSubcontext("cn=" + aliasRdn + "," + bank,attrs);
	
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
							String fecha = anyo + mes + dia + hora + minuto + segundo + "Z";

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
							secpwdvalidattr.add("true");
							Attribute secacctvalidattr = new BasicAttribute("secacctvalid");
							secacctvalidattr.add("true");
							// A new UUID is always generated here, since the user was found absent
							// and there is no earlier secAuthority entry to read it from.
							secuuid = getUUID();
							log(0,"uuidGen = " + secuuid,0);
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

							if (this.getLdapSchema().compareToIgnoreCase("5.1") == 0)
							{
								Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
								secDomainIdAttr.add("Default%" + alias);
								attrs.put(secDomainIdAttr);
							}

							getMyContext().createSubcontext("secAuthority=Default,cn=" + aliasRdn + "," + bank,attrs);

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

							getMyContext().createSubcontext("cn=PolicyData,secAuthority=Default,cn=" + aliasRdn + "," + bank,attrs);
	
							//Creacion del recurso cn=Policy, si fuera preciso.
							int passwordmaxage = this.graspCaducidadPwd(pdgroup);
							if (passwordmaxage != 0)
							{
								attrs = new BasicAttributes(true);
								objectclassattr = new BasicAttribute("objectclass");
								objectclassattr.add("secPolicy");
								objectclassattr.add("ePasswordPolicy");
								objectclassattr.add("top");
								cnattr = new BasicAttribute("cn");
								cnattr.add("Policy");
								Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
								passwordmaxageattr.add(Integer.toString(passwordmaxage));

								attrs.put(objectclassattr);
								attrs.put(cnattr);
								attrs.put(passwordmaxageattr);

								getMyContext().createSubcontext("cn=Policy,secAuthority=Default,cn=" + aliasRdn + "," + bank,attrs);
							}
	
							attrs = new BasicAttributes(true);
							objectclassattr = new BasicAttribute("objectclass");
							objectclassattr.add("secMap");
							objectclassattr.add("top");
							Attribute secdnattr = new BasicAttribute("secdn");
							secdnattr.add("cn=" + aliasRdn + "," + bank_completo);
							secuuidattr = new BasicAttribute("secuuid");
							secuuidattr.add(secuuid);

							attrs.put(objectclassattr);
							attrs.put(secdnattr);
							attrs.put(secuuidattr);

							// The secMap entry is created under cn=Users in the getContextSecAuth
							// context. After this, RESULT is set to "0" before the group step.
							getContextSecAuth().createSubcontext("secuuid=" + secuuid + ",cn=Users",attrs);
							VObj_input.putString("RESULT", "0");
	
							//AddMember
							if (this.getGroupEstructureType().equalsIgnoreCase("STATIC"))
							{
								modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", "cn=" + aliasRdn + "," + bank_completo));
									try
									{
										// A failed group update gives "-10" but keeps all the
										// entries already created.
										getMyContext().modifyAttributes("cn=" + pdgroupRdn + "," + bank,modificacion);
									}
									catch (Exception e)
									{
										VObj_input.putString("RESULT", "-10");
									}
								}
							}
							catch (Exception e)
							{
								// On any failure in the chain, deshazAlta receives the person
								// entry DN and the cause to undo the registration, and the result
								// is "-10".
								deshazAlta("cn=" + aliasRdn + "," + bank, e);
								VObj_input.putString("RESULT", "-10");
							}
						}
					}
				}
			// Returns the input object itself, carrying whatever RESULT the chosen path set.
			return VObj_input;
		}
		catch (Exception e)
		{
			// The stack trace is rendered to text through a PrintWriter over a byte buffer, using
			// the platform default charset. It travels as the LDAPLogicException message.
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw);
			pw.close();
			String ExecStack = new String(byteAos.toByteArray());
			throw new LDAPLogicException(ExecStack);
		}
	}
}
