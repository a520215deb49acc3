/*
 * Provisions a directory user for operation op20. The user gets a login password and a separate
 * operations password, and the outcome is reported as a numeric RESULT string on the same
 * ValueObject that came in. validateInput rejects missing or blank fields and passwords equal to
 * the alias. ldapLogic applies optional password-rule checks, then branches on region. MEX_OTROS
 * upserts each entry (person, secAuthority, PolicyData, optional Policy, operation1, secMap) and
 * the group membership, marking partial failures as -10. Other regions create the same tree only
 * when neither the entry nor the principal name exists, and undo it through deshazAlta on failure.
 * All directory access goes through context helpers inherited from SOTransaction.
 */
package so.core.transaction;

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
  * op20 NewUser - Provisionamiento de Usuario con password para operaciones.
  */
public class NewUser_2 extends SOTransaction{
	
	/**
	 * The constructor does nothing beyond passing the operation code op20 to the SOTransaction
	 * constructor.
	 */
	public NewUser_2() throws 
			SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException, 
			SecurityAppIDNotFoundException,
			MaxOperationsLimit{
		super("op20");
	}

	/**
	 * Guards the input of this operation. All five fields must be present and non-blank, and
	 * neither password may equal the alias. Each rule throws its own exception type, so the first
	 * failing rule decides what the caller sees. The operations-password checks in validateOperPwd
	 * run last, only after every simpler rule has passed.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException{
		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("password");
		String pwdoper = InputObject.getString("passwordoper");
		String bank = InputObject.getString("bank");
		String pdgroup = InputObject.getString("pdgroup");

		// The null test comes first so that the trim calls below cannot fail on a missing field.
		if (alias==null || pwd==null || pwdoper==null || bank==null || pdgroup==null)
			throw new BadInputParametersException();
		// Whitespace-only values count as missing. For example, a bank value of three spaces trims
		// to an empty string and is rejected.
		if (alias.trim().equals("") || pwd.trim().equals("") || pwdoper.trim().equals("") ||
		    bank.trim().equals("") || pdgroup.trim().equals(""))
			throw new BadInputParametersException();
		
		// The comparison trims both sides and ignores case. An alias of "Juan" with a password of
		// " juan " is therefore refused with the login-password exception.
		if (alias.trim().equalsIgnoreCase(pwd.trim()))
			throw new BadInputParameterPwdException();
		
		// The same rule applies to the operations password, but it is reported with its own
		// exception type. This lets the caller tell which password matched the alias.
		if (alias.trim().equalsIgnoreCase(pwdoper.trim()))
			throw new BadInputParameterOperPwdException();		

		// This call receives the raw, untrimmed values, along with the alias and the full bank
		// value.
		validateOperPwd(pwdoper, alias, bank);
	};
	
	/**
	 * Performs the provisioning and returns the input ValueObject with RESULT set. 0 is success.
	 * -8 means the entry or principal name was found (other regions). -10 means a write failed.
	 * -11 means the group search failed. -20 and -21 come from the password-rule checks. The early
	 * returns for password rules skip every directory call. Any exception not handled inside,
	 * including a NamingException from an unguarded search, is wrapped in LDAPLogicException by
	 * the final catch.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException{
		 try {	
			String alias = VObj_input.getString("alias");
			String pwd = VObj_input.getString("password");
			String pwdoper = VObj_input.getString("passwordoper");
			String bank_completo = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			// Both values are escaped as RDN values because they are spliced into DNs such as
			// cn=<alias>,<bank>. An alias containing a comma gets that comma backslash-escaped
			// instead of starting a new RDN. The unescaped alias is still used for attribute
			// values and log text.
			String aliasRdn = Rdn.escapeValue(alias);
			String pdgroupRdn = Rdn.escapeValue(pdgroup);
	
			// The tokenizer starts with default whitespace delimiters, but nextToken(",") switches
			// the delimiter to a comma, so bank keeps only the first comma-separated component.
			// For example, "ou=A,o=B" yields "ou=A". Other regions build most DNs from this short
			// form; MEX_OTROS always uses the full bank_completo. A value made only of commas has
			// no token and throws NoSuchElementException, which ends in LDAPLogicException.
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(",");
			String secuuid = null;

			NamingEnumeration enumeration;
			Attributes attrs;
			Attribute cnattr;
			DirContext dir;

			// Single-slot array for the group membership ADD, used in both branches. Slot 0 is
			// rebuilt before each use.
			ModificationItem[] modificacion = new ModificationItem[1];
			// The subtree scope is used only for the principalname search across the whole
			// directory below the context root.
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// The object scope tests whether one exact DN exists. Searching a base DN that is not
			// there throws a NamingException rather than returning an empty result, and the code
			// relies on that.
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
	
			//Validaciones de clave
			if (isValidateClaves()){
				// Each enabled rule's validator returns true when the password breaks it, and the
				// first failure returns at once. The user-differs rule is applied to the login
				// password only. The remaining rules test both the login and the operations
				// password.
				if (isValidateUserDifPwd() && validateUserDifPwd(pwd, alias)){
					VObj_input.putString("RESULT", "-21");
					return VObj_input;
				}
				// The consecutive-character, repeated-character and alphanumeric rules all report
				// -20.
				if (isValidateCaracteresConsecutivos() && (validateCaracteresConsecutivos(pwd)||validateCaracteresConsecutivos(pwdoper))){
					VObj_input.putString("RESULT", "-20");
					return VObj_input;
				}
				if (isValidateCaracteresIgualesConsecutivos() && (validateCaracteresIgualesConsecutivos(pwd)||validateCaracteresIgualesConsecutivos(pwdoper))){
					VObj_input.putString("RESULT", "-20");
					return VObj_input;
				}
				// The institution-characters rule reports -21, the same code as the
				// user-equals-password rule above.
				if (isValidateCaracteresInstitucion() && (validateCaracteresInstitucion(pwd)||validateCaracteresInstitucion(pwdoper))){
					VObj_input.putString("RESULT", "-21");
					return VObj_input;
				}
				if (isValidateAlfanumerico() && (validateAlfanumerico(pwd)||validateAlfanumerico(pwdoper))){
					VObj_input.putString("RESULT", "-20");
					return VObj_input;
				}
			}
			// The context is reset here before the region branch, and again ahead of most writes
			// in the MEX_OTROS branch.
			resetContext();
			// Region is compared without case. MEX_OTROS tolerates existing data: it probes each
			// entry and then modifies or creates it, carries on past a failed step, and records
			// the failure in userIncompleto. Any other region refuses existing users with -8 and
			// creates the whole tree in one pass.
			if (getRegion().equalsIgnoreCase("MEX_OTROS")) {
				// Each existence flag decides between REPLACE and create for one entry: the user,
				// operation1, PolicyData and Policy. userIncompleto collects any failed write and
				// is turned into -10 at the end.
				boolean bolExisteUsuario = false;
				boolean bolExistePwdOperacion = false;
				boolean bolExisteInfoPD2 = false;
				boolean bolExisteInfoPD3 = false;
				boolean userIncompleto = false;
				
				// Each array holds one REPLACE item per attribute written to that entry. That is
				// five for the user and operation1, and three for PolicyData, Policy and secMap.
				// The secAuthority array is sized later from the schema version.
				ModificationItem[] modificacionUsr = new ModificationItem[5];
				ModificationItem[] modificacionOper = new ModificationItem[5];
				ModificationItem[] modificacionPolicyData = new ModificationItem[3];				
				ModificationItem[] modificacionPolicy = new ModificationItem[3];				
				ModificationItem[] modificacionsecuuid = new ModificationItem[3];				
				ModificationItem[] modificacionsecAuthority = null;

				SearchControls sc3 = new SearchControls();
				sc3.setSearchScope(SearchControls.OBJECT_SCOPE);
				String[] strAttrs = {"cn"};
				sc3.setReturningAttributes(strAttrs);

				// Configured for one-level searches; the group lookups below set its scope and
				// returned attributes again before each use.
				SearchControls sc4 = new SearchControls();
				sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);

				//Comprobacion de la existencia del usuario
				try {					
					// Only whether the search throws matters; its result is discarded. Success
					// marks the user as existing. Any NamingException, not only a missing entry,
					// is treated as absent and leads to a create attempt.
					getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(), "objectclass=*", sc2 );
					bolExisteUsuario = true;
					log(0, "- Comprobando existencia de usuario: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
				} catch (NamingException ne) {
					log(0, new StringBuffer("- Comprobando existencia de usuario: False - Se generara el nuevo usuario: ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
				}

				//cn
				attrs = new BasicAttributes(true);
				// The same attribute objects go both into attrs for a create and into the REPLACE
				// items for a modify, so both paths write identical values. cn, sn and uid all
				// carry the unescaped alias, and userpassword carries the login password.
				Attribute objectclassattr = new BasicAttribute("objectclass");
				objectclassattr.add("inetOrgPerson");
				objectclassattr.add("ePerson");
				objectclassattr.add("organizationalPerson");
				objectclassattr.add("person");
				objectclassattr.add("top");
				cnattr = new BasicAttribute("cn");
				cnattr.add(alias);
				Attribute snattr = new BasicAttribute("sn");
				snattr.add(alias);
				Attribute userpasswordattr = new BasicAttribute("userpassword");
				userpasswordattr.add(pwd);
				Attribute uidattr = new BasicAttribute("uid");
				uidattr.add(alias);

				//ponemos los atributos en el objeto
				attrs.put(objectclassattr);
				attrs.put(cnattr);
				attrs.put(snattr);
				attrs.put(userpasswordattr);
				attrs.put(uidattr);
				modificacionUsr[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionUsr[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
				modificacionUsr[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
				modificacionUsr[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, userpasswordattr);
				modificacionUsr[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, uidattr);

				try {					
					resetContext();
					// An existing user has all five attributes replaced in place; otherwise the
					// entry is created. RESULT becomes 0 only if the write succeeds.
					if (bolExisteUsuario) {
						getMyContext().modifyAttributes(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(), modificacionUsr );
					}
					else {
						dir = getMyContext().createSubcontext(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(), attrs);
						try {
							// The created context is closed at once, and a failure to close is
							// ignored; only the new entry matters.
							dir.close();
						} catch (Exception e) {}
					}
					VObj_input.putString("RESULT", "0");
				} catch (NamingException ne) { 
					// A failed write is logged with code 71 and does not stop later steps.
					// userIncompleto turns the final outcome into -10.
					log(71,new StringBuffer("- Error al ").append(bolExisteUsuario?"modificar":"crear").append(" usuario: ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
					userIncompleto = true;
				}

				//PD Fecha actual
				GregorianCalendar calendario = new GregorianCalendar();
				// Each date part is left-padded by prefixing "00" and keeping the last N
				// characters. For example, hour 7 becomes "007" and then "07". Calendar months are
				// zero-based, so month 0 becomes "1", padded to "01".
				String anyo = new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
				anyo = anyo.substring(anyo.length()-4);
				String mes = new StringBuffer("00").append((calendario.get(Calendar.MONTH))+1).toString();
				mes = mes.substring(mes.length()-2);
				String dia = new StringBuffer("00").append(calendario.get(Calendar.DAY_OF_MONTH)).toString();
				dia = dia.substring(dia.length()-2);
				String hora = new StringBuffer("00").append(calendario.get(Calendar.HOUR_OF_DAY)).toString();
				hora = hora.substring(hora.length()-2);
				String minuto = new StringBuffer("00").append(calendario.get(Calendar.MINUTE)).toString();
				minuto = minuto.substring(minuto.length()-2);
				String segundo = new StringBuffer("00").append(calendario.get(Calendar.SECOND)).toString();
				segundo = segundo.substring(segundo.length()-2);
				// The parts are joined as yyyyMMddHHmmss followed by a literal Z. The same value
				// stamps secpwdlastchanged on both secAuthority and PolicyData.
				String fecha = new StringBuffer(anyo).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();

				//Password (secAuthority=Default,cn=usuario,cn=...)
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
				try {
					// An existing secAuthority entry keeps its stored secuuid. The secMap entry
					// written later is named secuuid=<id>, so reusing the id targets the same
					// secMap DN. A NamingException, such as a missing entry, leaves secuuid null.
					attrSecUuid = getMyContext().getAttributes(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString());
					secuuid = (String)attrSecUuid.get("secuuid").get(0);
				} catch (NamingException ne){
					log(0,new StringBuffer("- secuuid no encontrado:").append(ne.toString()).toString(),Constants.LOGP_HIGH);
				}			
				// A fresh id from getUUID is used only when none could be read, as for a new user.
				if (secuuid == null)
					secuuid = getUUID();
				Attribute secuuidattr = new BasicAttribute("secuuid");
				secuuidattr.add(secuuid);
				Attribute sechaspolicyattr = new BasicAttribute("sechaspolicy");
				sechaspolicyattr.add("false");
				Attribute secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
				secpwdlastchangedattr.add(fecha);

				//ponemos los atributos en el objeto
				attrs.put(objectclassattr);
				attrs.put(secauthorityattr);
				attrs.put(seclogintypeattr);
				attrs.put(principalnameattr);
				attrs.put(secpwdvalidattr);
				attrs.put(secacctvalidattr);
				attrs.put(secuuidattr);
				attrs.put(sechaspolicyattr);
				attrs.put(secpwdlastchangedattr);

				// Schema "5.1", compared without case, adds secDomainId as "Default%" plus the
				// alias; alias juan gives Default%juan. The replace set then has ten items instead
				// of nine. Any other schema value writes the nine common attributes only.
				if (getLdapSchema().compareToIgnoreCase("5.1")==0){
					Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
					secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
					attrs.put(secDomainIdAttr);
					modificacionsecAuthority = new ModificationItem[10];
					modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secauthorityattr);
					modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, seclogintypeattr);
					modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, principalnameattr);
					modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdvalidattr);
					modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secacctvalidattr);
					modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);
					modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, sechaspolicyattr);
					modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);
					modificacionsecAuthority[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secDomainIdAttr);
				}
				else {
					modificacionsecAuthority = new ModificationItem[9];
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

				//creamos el secAuthority del usuario
				resetContext();
				log(0,new StringBuffer("Intentando crear secAuthority=Default,cn=").append(alias).append(",").append(bank_completo).toString(),Constants.LOGP_HIGH);

				try {
					// Unlike the user entry, secAuthority is not probed first. Creation is tried,
					// and any NamingException, such as an existing entry, falls through to a
					// REPLACE of all its attributes. RESULT is set to 0 only on the modify path; a
					// successful create leaves RESULT as earlier steps set it.
					dir = getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), attrs);
					try {
						dir.close();
					} catch (Exception e) {}
					log(0,"Creacion OK ",Constants.LOGP_HIGH);
				} catch (NamingException e) {
					log(71,new StringBuffer("- Error controlado: ").append(e.toString()).toString(),Constants.LOGP_HIGH);
					log(0,new StringBuffer("- Intentando modificar secAuthority=Default,cn=").append(alias).append(",").append(bank_completo).toString(),Constants.LOGP_HIGH);
					//si ya existe, lo modificamos
					try {
						resetContext();
						getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), modificacionsecAuthority );
						VObj_input.putString("RESULT", "0");
						log(0,"- Modificacion OK ",Constants.LOGP_HIGH);
					} catch (NamingException ne){
						// Only a failed modify counts as incomplete; the create failure above is
						// logged and absorbed.
						log(71, new StringBuffer("- Error al modificar: ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
						userIncompleto = true;
					}					
				}

				//PolicyData (cn=PolicyData,secAuthority=Default,cn=usuario,cn=...)
				attrs = new BasicAttributes(true);
				objectclassattr = new BasicAttribute("objectclass");
				objectclassattr.add("secPolicyData");
				objectclassattr.add("top");
				cnattr = new BasicAttribute("cn");
				cnattr.add("PolicyData");
				secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
				secpwdlastchangedattr.add(fecha);

				//ponemos los atributos en el objeto
				attrs.put(objectclassattr);
				attrs.put(cnattr);
				attrs.put(secpwdlastchangedattr);
				modificacionPolicyData[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionPolicyData[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
				modificacionPolicyData[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secpwdlastchangedattr);

				//Comprobar la existencia de la info de PolicyData
				try {
					// This uses the same probe-then-write pattern as the user entry, on
					// cn=PolicyData below the secAuthority entry. The enumeration is never read.
					enumeration = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), "objectclass=*", sc2 );
					bolExisteInfoPD2 = true;
					log(0,"- Comprobando existencia de PolicyData: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
				} catch (NamingException ne) {
					log(0,"- Comprobando existencia de PolicyData: False - Se generara el nuevo PolicyData.",Constants.LOGP_HIGH);
				}

				//Actualizacion PolicyData
				try {
					resetContext();
					if (bolExisteInfoPD2) {
						// The three REPLACE items and the create attributes carry the same
						// objectclass, cn and timestamp.
						getMyContext().modifyAttributes(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), modificacionPolicyData );
					}
					else {
						dir = getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), attrs);
						try {
							dir.close();
						} catch (Exception e) {}
					}
					VObj_input.putString("RESULT", "0");
				} catch (NamingException ne){
					log(71,new StringBuffer("- Error al ").append(bolExisteInfoPD2?"modificar":"crear").append(" cn=PolicyData,secAuthority=Default: ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
					userIncompleto = true;
				}

				//Gestion de caducidad.
				int passwordmaxage = graspCaducidadPwd(pdgroup);

				// graspCaducidadPwd derives the maximum password age from the group. When it
				// returns 0, no Policy entry is written and any existing one is left untouched. A
				// non-zero age is stored as its decimal string, so 90 becomes "90".
				if (passwordmaxage!=0){
					//Policy (cn=Policy,secAuthority=Default,cn=usuario,cn=...)
					attrs = new BasicAttributes(true);
					objectclassattr = new BasicAttribute("objectclass");
					objectclassattr.add("secPolicy");
					objectclassattr.add("ePasswordPolicy");
					objectclassattr.add("top");
					cnattr = new BasicAttribute("cn");
					cnattr.add("Policy");
					Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
					passwordmaxageattr.add(Integer.toString(passwordmaxage));

					//ponemos los atributos en el objeto
					attrs.put(objectclassattr);
					attrs.put(cnattr);
					attrs.put(passwordmaxageattr);
					modificacionPolicy[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionPolicy[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
					modificacionPolicy[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, passwordmaxageattr);

					//Comprobacion de la existencia de la info del Policy
					try {
						// Probe for cn=Policy below secAuthority; only whether the search throws
						// decides modify versus create.
						enumeration = getMyContext().search(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), "objectclass=*", sc2 );
						bolExisteInfoPD3 = true;
						log(0,"- Comprobando existencia de Policy: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
					} catch (NamingException ne) {
						log(0,"- Comprobando existencia de Policy: False - Se generara el nuevo Policy.",Constants.LOGP_HIGH);
					}

					//Actualizacion Policy
					try {
						resetContext();
						if (bolExisteInfoPD3) {
							getMyContext().modifyAttributes(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), modificacionPolicy );
						}
						else {
							dir = getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), attrs);
							try {
								dir.close();
							} catch (Exception e) {}
						}
						VObj_input.putString("RESULT", "0");
					} catch (NamingException ne){
						log(71,new StringBuffer("- Error al ").append(bolExisteInfoPD3?"modificar":"crear").append(" cn=Policy,secAuthority=Default: ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
						userIncompleto = true;
					}
				}

				//Password de operacion (cn=operation1,cn=usuario,cn=...)
				attrs = new BasicAttributes(true);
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
				// operation1 is a child person entry that holds the operations password in
				// userpassword, with personaltitle fixed at "0". Its cn is constant, so each user
				// has one such DN, and rerunning replaces that entry's attributes.
				userpasswordattr = new BasicAttribute("userpassword");
				userpasswordattr.add(pwdoper);
				Attribute personaltitleattr = new BasicAttribute("personaltitle");
				personaltitleattr.add("0");

				//ponemos los atributos en el objeto
				attrs.put(objectclassattr);
				attrs.put(cnattr);
				attrs.put(snattr);
				attrs.put(userpasswordattr);
				attrs.put(personaltitleattr);
				modificacionOper[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionOper[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
				modificacionOper[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
				modificacionOper[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, userpasswordattr);
				modificacionOper[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, personaltitleattr);

				//Comprobar la existencia del password para operaciones
				try {
					// Probe for the operation1 child of the user entry, in the same way as the
					// other entries.
					enumeration = getMyContext().search(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), "objectclass=*", sc2 );
					bolExistePwdOperacion = true;
					log(0,"- Comprobando existencia de Password Op: True  - Se reemplazaran los datos del directorio.",Constants.LOGP_HIGH);
				} catch (NamingException ne) {
					log(0,"- Comprobando existencia de Password Op: False - Se generara el nuevo Password.",Constants.LOGP_HIGH);
				}

				//Actualizacion del password para operaciones
				try {
					resetContext();
					if (bolExistePwdOperacion) {
						getMyContext().modifyAttributes(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), modificacionOper );
					}
					else {			
						dir = getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank_completo).toString(), attrs);
						try {
							dir.close();
						} catch (Exception e) {}
					}
					VObj_input.putString("RESULT", "0");
				}catch (NamingException ne){
					log(71,new StringBuffer("- Error al ").append(bolExistePwdOperacion?"modificar":"crear").append(" cn=operation1 : ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
					userIncompleto = true;
				}

				//Provision secMap
				attrs = new BasicAttributes(true); 
				objectclassattr = new BasicAttribute("objectclass");
				objectclassattr.add("secMap");
				objectclassattr.add("top");

				// The secMap entry links the id back to the user. secdn holds the full escaped
				// user DN, and the entry lives at secuuid=<id>,cn=Users relative to the
				// getContextSecAuth context, not the user context.
				Attribute secdnattr = new BasicAttribute("secdn");
				secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());

				secuuidattr = new BasicAttribute("secuuid");
				secuuidattr.add(secuuid);

				//ponemos los atributos en el objeto
				attrs.put(objectclassattr);
				attrs.put(secdnattr);
				attrs.put(secuuidattr);
				modificacionsecuuid[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionsecuuid[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secdnattr);
				modificacionsecuuid[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);

				resetContext();
				log(0,new StringBuffer("Intentando crear secAuthority=default, cn=Users, secuuid=").append(secuuid).toString(),Constants.LOGP_HIGH);

				try {
					// Like secAuthority, the secMap entry is created first and replaced in full on
					// any NamingException.
					dir = getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);
					try {
						dir.close();
					} catch (Exception e) {}
					log(0,"Creacion OK ",Constants.LOGP_HIGH);
				} catch (NamingException e) {
					log(71,new StringBuffer("Error controlado: ").append(e.toString()).toString(),Constants.LOGP_HIGH);
					log(0,new StringBuffer("- Intentando modificar secAuthority=default, cn=Users, secuuid=").append(secuuid).toString(),Constants.LOGP_HIGH);
					//si ya existe, lo modificamos
					try {
						resetContext();
						getContextSecAuth().modifyAttributes(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), modificacionsecuuid );
						VObj_input.putString("RESULT", "0");
						log(0,"Modificacion OK ",Constants.LOGP_HIGH);
					} catch (NamingException ne){
						log(71, new StringBuffer("- Error al modificar secAuthority=default,cn=Users,secuuid : ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
						userIncompleto = true;
					}
				}

				//Añadir el usuario al grupo	
				try {
					log(0,new StringBuffer("search(cn=").append(pdgroup).append(", cn=").append(bank_completo).append(")").toString(),Constants.LOGP_HIGH);
					String[] modificacionS = {"DN"};
					sc4.setSearchScope( SearchControls.ONELEVEL_SCOPE );
					sc4.setReturningAttributes( modificacionS );
					// This search only checks that cn=<pdgroup>,<bank_completo> can be searched;
					// its results are overwritten by the next search. If it throws, the outer
					// handler sets -11 and no membership change is attempted.
					enumeration = getMyContext().search(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString(), "objectclass=*", sc4 );
					log(0,"OK! search",Constants.LOGP_HIGH);

					//Comprobar que el usuario NO este en un grupo (grupo excluyente, grupo unico por usuario)
					try {
						log(0,new StringBuffer("- Buscando al usuario cn=").append(alias).append(" dentro de los grupos.").toString(),Constants.LOGP_HIGH);
						String[] modificacionS2 = {"DN"};
						sc4.setSearchScope( SearchControls.ONELEVEL_SCOPE );
						sc4.setReturningAttributes( modificacionS2 );
						// Looks one level below bank_completo for any entry whose member equals
						// the user DN. The DN is passed as a filter argument, so JNDI escapes it
						// for the filter. A hit in any group, not only pdgroup, skips the add,
						// keeping one group per user.
						enumeration = getMyContext().search(bank_completo, "member={0}", new Object[] {new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()}, sc4);
						log(0,"- Busqueda OK!",Constants.LOGP_HIGH);						

						if (enumeration.hasMoreElements()) {
							//Si el usuario ya esta en un grupo
							log(0,new StringBuffer("- El user cn=").append(alias).append(" ya existe en un grupo").toString(),Constants.LOGP_HIGH);
						}
						else {
							log(0,"- El user no existe en en ningun grupo",Constants.LOGP_HIGH);
							// ADD_ATTRIBUTE appends the user DN as another member value instead of
							// replacing the group's existing members.
							modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ));
	
							try {
								resetContext();
								log(0,new StringBuffer("- Modificando cn=").append(pdgroup).append(",").append(bank_completo).append(" ADD:").append(modificacion[0].toString()).toString(),Constants.LOGP_HIGH);
								getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString(), modificacion );
								log(0,"- Modificacion OK",Constants.LOGP_HIGH);
								VObj_input.putString("RESULT", "0");
							} catch (Exception e) {
								log(71,new StringBuffer("- Error al modificar grupo: ").append(e.toString()).toString(),Constants.LOGP_HIGH);
								userIncompleto = true;
							}					
						}
					} catch (NamingException ne) {
						// A failed membership search is handled like no membership: the user is
						// added to pdgroup anyway.
						log(71,new StringBuffer("- El user cn=").append(alias).append(" no esta registrado en ningun grupo.").toString(),Constants.LOGP_HIGH);
						log(0,"- Procediendo a registrar al usuario en el grupo.",Constants.LOGP_HIGH);
						modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ));
	
						try {
							resetContext();
							log(0,new StringBuffer("- Modificando cn=").append(pdgroup).append(",").append(bank_completo).append(" ADD:").append(modificacion[0].toString()).toString(),Constants.LOGP_HIGH);
							getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString(), modificacion );
							VObj_input.putString("RESULT", "0");
						} catch (Exception e) {
							log(71,new StringBuffer("- Error al modificar grupo: ").append(e.toString()).toString(),Constants.LOGP_HIGH);
							userIncompleto = true;
						}
					}
				} catch (NamingException ne) {
					// -11 records that the group search failed. This handler does not set
					// userIncompleto, and -11 takes precedence over -10 in the final check.
					VObj_input.putString("RESULT", "-11");
				}

				// Settles the final outcome. -11 is kept as it stands. Otherwise any failed step
				// turns RESULT into -10, even if later steps had set 0. For example, a user
				// written but a PolicyData create that failed gives -10. If every step succeeded,
				// RESULT keeps the 0 set along the way.
				if (!"-11".equals(VObj_input.getString("RESULT")) && userIncompleto==true)
					VObj_input.putString("RESULT", "-10");
			}
			else {
				try {					
					// Other regions look up cn=<alias> under the first bank component only. If the
					// entry is found, the result is -8 and nothing is written. If the search
					// succeeds but returns nothing, nothing is written and RESULT stays as it came
					// in.
					enumeration = getMyContext().search(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), "objectclass=*", sc2 );
					if (enumeration.hasMoreElements())
						VObj_input.putString("RESULT", "-8");
				} catch (NamingException ne) {
					// Reached only when the entry lookup threw. A subtree search from the context
					// root rejects the alias if any entry already uses it as principalname. A
					// NamingException from this search is not caught here and ends in
					// LDAPLogicException.
					enumeration = getMyContext().search("", "principalname={0}", new Object[] {alias}, sc );
					if (enumeration.hasMoreElements()) {
						// Si el principalname ya esta asignado
						VObj_input.putString("RESULT", "-8");
					}
					else {
						// crear el usuario completo si el principalname esta disponible
						try {
							//cn
							attrs = new BasicAttributes(true);
							Attribute objectclassattr = new BasicAttribute("objectclass");
							objectclassattr.add("inetOrgPerson");
							objectclassattr.add("ePerson");
							objectclassattr.add("organizationalPerson");
							objectclassattr.add("person");
							objectclassattr.add("top");
			
							cnattr = new BasicAttribute("cn");
							cnattr.add(alias);
						    
							Attribute snattr = new BasicAttribute("sn");
							snattr.add(alias);

							Attribute userpasswordattr = new BasicAttribute("userpassword");
							userpasswordattr.add(pwd);

							Attribute uidattr = new BasicAttribute("uid");
							uidattr.add(alias);

							//ponemos los atributos en el objeto
							attrs.put(objectclassattr);
							attrs.put(cnattr);
							attrs.put(snattr);
							attrs.put(userpasswordattr);
							attrs.put(uidattr);
							// With the DINAMIC group structure, the group DN is stored on the new
							// user as nsRoleDN at creation time. STATIC instead adds a member
							// value to the group after provisioning. Any other value does neither.
							if (getGroupEstructureType().equalsIgnoreCase("DINAMIC")){
								String nsroledn = new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString();
								Attribute roleattr = new BasicAttribute("nsRoleDN");
								roleattr.add(nsroledn);
								attrs.put(roleattr);
							}
							// From here every entry is created in order, with no existence check.
							// A failure at any step jumps to -10 and removes the entries already
							// created (deshazAlta).
							dir = getMyContext().createSubcontext(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
							
							//PD Fecha actual
							GregorianCalendar calendario = new GregorianCalendar();
							String anyo = new StringBuffer("00").append(calendario.get(Calendar.YEAR)).toString();
							anyo = anyo.substring(anyo.length()-4);
							String mes = new StringBuffer("00").append((calendario.get(Calendar.MONTH))+1).toString();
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

							//Password (secAuthority=Default,cn=usuario,cn=...)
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
							// This branch always takes a new id because the user entry was just
							// found to be absent.
							secuuid = getUUID();
							Attribute secuuidattr = new BasicAttribute("secuuid");
							secuuidattr.add(secuuid);
							Attribute sechaspolicyattr = new BasicAttribute("sechaspolicy");
							sechaspolicyattr.add("false");
							Attribute secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
							secpwdlastchangedattr.add(fecha);

							//ponemos los atributos en el objeto
							attrs.put(objectclassattr);
							attrs.put(secauthorityattr);
							attrs.put(seclogintypeattr);
							attrs.put(principalnameattr);
							attrs.put(secpwdvalidattr);
							attrs.put(secacctvalidattr);
							attrs.put(secuuidattr);
							attrs.put(sechaspolicyattr);
							attrs.put(secpwdlastchangedattr);

							//con esquema 5.1 se añade secDomainId = Default%alias
							if (getLdapSchema().compareToIgnoreCase("5.1")==0) {
								Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
								secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
								attrs.put(secDomainIdAttr);
							}

							// Created below the user entry just made. The same catch below also
							// covers a failure of this create.
							dir = getMyContext().createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
							
							//PolicyData (cn=PolicyData,secAuthority=Default,cn=usuario,cn=...)
							attrs = new BasicAttributes(true);
							objectclassattr = new BasicAttribute("objectclass");
							objectclassattr.add("secPolicyData");
							objectclassattr.add("top");
							cnattr = new BasicAttribute("cn");
							cnattr.add("PolicyData");
							secpwdlastchangedattr = new BasicAttribute("secpwdlastchanged");
							secpwdlastchangedattr.add(fecha);

							//ponemos los atributos en el objeto
							attrs.put(objectclassattr);
							attrs.put(cnattr);
							attrs.put(secpwdlastchangedattr);

							//creacion de PolicyData
							dir = getMyContext().createSubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);

							//Gestion de caducidad.
							int passwordmaxage = graspCaducidadPwd(pdgroup);

							// Same expiry rule as in the MEX_OTROS branch: an age of 0 means no
							// Policy entry is created.
							if (passwordmaxage!=0){
								//Policy (cn=Policy,secAuthority=Default,cn=usuario,cn=...)
								attrs = new BasicAttributes(true);
								objectclassattr = new BasicAttribute("objectclass");
								objectclassattr.add("secPolicy");
								objectclassattr.add("ePasswordPolicy");
								objectclassattr.add("top");
								cnattr = new BasicAttribute("cn");
								cnattr.add("Policy");
								Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
								passwordmaxageattr.add(Integer.toString(passwordmaxage));

								//ponemos los atributos en el objeto
								attrs.put(objectclassattr);
								attrs.put(cnattr);
								attrs.put(passwordmaxageattr);

								//creacion Policy
								dir = getMyContext().createSubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank).toString(), attrs);
							}

							//Password de operacion (cn=operation1,cn=usuario,cn=...)
							attrs = new BasicAttributes(true);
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
							userpasswordattr.add(pwdoper);
							Attribute personaltitleattr = new BasicAttribute("personaltitle");
							personaltitleattr.add("0");

							//ponemos los atributos en el objeto
							attrs.put(objectclassattr);
							attrs.put(cnattr);
							attrs.put(snattr);
							attrs.put(userpasswordattr);
							attrs.put(personaltitleattr);

							//creacion del password para operaciones
							dir = getMyContext().createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank).toString(),attrs);

							//Provision secMap
							attrs = new BasicAttributes(true); 
							objectclassattr = new BasicAttribute("objectclass");
							objectclassattr.add("secMap");
							objectclassattr.add("top");
	
							Attribute secdnattr = new BasicAttribute("secdn");
							// secdn is built from the full bank_completo, whereas the entries
							// above were created under the first bank component.
							secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());
	
							secuuidattr = new BasicAttribute("secuuid");
							secuuidattr.add(secuuid);
	
							//ponemos los atributos en el objeto
							attrs.put(objectclassattr);
							attrs.put(secdnattr);
							attrs.put(secuuidattr);
	
							// The secMap entry goes through the getContextSecAuth context,
							// relative to its cn=Users container, like the MEX_OTROS branch.
							dir = getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);
							//Final de provision secMap

							VObj_input.putString("RESULT", "0");
							if (getGroupEstructureType().equalsIgnoreCase("STATIC")) {
								//el alta en el grupo se hace tras la provision
								modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() ));
								try {
									getMyContext().modifyAttributes(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank).toString(), modificacion );
								} catch (Exception e) {
									VObj_input.putString("RESULT", "-10");
								}
							}
						} catch (Exception e) {
							// deshazAlta receives the root user DN under bank and the exception
							// that stopped the sequence.
							deshazAlta(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank).toString(), e);
							VObj_input.putString("RESULT", "-10");
						}
					}
				}	
			}
			return VObj_input;
		 } catch (Exception e) {
			// Every exception becomes an LDAPLogicException. Its message is kept, or a fixed
			// Spanish default is used when the message is null.
			throw new LDAPLogicException(e.getMessage()==null?"Error en logica de operacion":e.getMessage());
		 }
	}
}
