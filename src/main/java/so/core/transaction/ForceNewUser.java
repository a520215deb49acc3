/*
 * Creates or overwrites one user's directory entries through JNDI, then adds the user to a group.
 * ldapLogic builds every name from the escaped alias and the raw bank suffix. It works through the
 * person entry, its secAuthority=Default child, that child's PolicyData and optional Policy
 * entries, an operation1 entry holding the second password, and a secMap entry in the separate
 * secAuth context. Each step uses existe (or a direct search) to choose between replacing
 * attributes and creating the entry. All steps write their outcome into the same RESULT key of the
 * input ValueObject, which is returned. validateInput holds the input rules.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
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

public class ForceNewUser extends SOTransaction {

	public ForceNewUser() throws SecurityForbidenOpException, SecurityUnknownApplicationException,
			SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		// The only statement is this super call, so the checked exceptions declared above can only
		// come from SOTransaction's constructor.
		super("op36");

	}

	/**
	 * Runs the steps in a fixed order: person, secAuthority, PolicyData, Policy, operation1,
	 * secMap, group. Later entries sit under earlier ones, and the secMap entry reuses the secuuid
	 * made during the secAuthority step. A failed replace sets RESULT to -10 and the work
	 * continues. A NamingException from a create or existence check jumps to the inner catch,
	 * which skips the remaining steps and keeps the earlier writes. Any other exception becomes an
	 * LDAPLogicException.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {

		try {


			// The values are read again here with no checks; only validateInput rejects null or
			// blank values.
			String alias = VObj_input.getString("alias");
			String pwd = VObj_input.getString("password");
			String pwdoper = VObj_input.getString("passwordoper");
			String bank_completo = VObj_input.getString("bank");
			String pdgroup = VObj_input.getString("pdgroup");
			// Only alias and pdgroup are escaped as RDN values; bank_completo is appended to every
			// DN exactly as given.
			String aliasRdn = Rdn.escapeValue(alias);
			String pdgroupRdn = Rdn.escapeValue(pdgroup);

			// If bank contains nothing but commas, nextToken throws NoSuchElementException, which
			// reaches the outer catch.
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank_incom = sT.nextToken(",");
			String secuuid = null;

			// Each flag records whether one target entry already existed, which selects replace or
			// create for that entry.
			boolean bolExisteUsuario = false;
			boolean bolExistePwdOperacion = false;
			boolean bolExisteInfoPD0 = false;
			boolean bolExisteInfoPD1 = false;
			boolean bolExisteInfoPD2 = false;
			boolean bolExisteInfoPD3 = false;
			boolean bolExisteGrupo = false;

			// Each array's length equals the number of ModificationItems filled in for that entry;
			// the secAuthority array is sized later because its length depends on the schema.
			ModificationItem[] modificacion = new ModificationItem[1];
			ModificationItem[] modificacionUsr = new ModificationItem[5];
			ModificationItem[] modificacionOper = new ModificationItem[5];
			ModificationItem[] modificacionPolicyData = new ModificationItem[3];
			ModificationItem[] modificacionPolicy = new ModificationItem[3];
			ModificationItem[] modificacionsecuuid = new ModificationItem[3];
			ModificationItem[] modificacionsecAuthority = null;

			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls(); // búsqueda general
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			// Object scope makes a search match only the named entry itself, never its children.
			SearchControls sc2 = new SearchControls(); // búsqueda sobre el
														// objeto exacto
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			// Called before any directory access in this method.
			resetContext();

			// The user DN is "cn=<escaped alias>," followed by bank; with bank "ou=x" and alias
			// "a,b" it becomes "cn=a\,b,ou=x".
			try {

				// Comprobamos si existe el usuario<alias> en el directorio
				if (existe(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(), "objectclass=*", new Object[0])) {
					bolExisteUsuario = true;
					this.log(71, "- Comprobando existencia de alias: True  - Se reemplazaran los datos del directorio.",
							Constants.LOGP_LOW);
				} else {
					this.log(71, "- Comprobando existencia de alias: False - Se generara el nuevo usuario.", Constants.LOGP_LOW);
				}

				// This attribute set is used only on the create path; the replace path uses the
				// same Attribute objects through modificacionUsr.
				Attributes attrs = new BasicAttributes(true); // ignora el caso
																// (incase
																// insensitive)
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

				// REPLACE_ATTRIBUTE overwrites all values of each listed attribute, so the stored
				// password becomes pwd even for an existing user.
				if (bolExisteUsuario) {
					// RELLENAMOS EN ATRIBUTO QUE CONTENDRAN LAS MODIFICACIONES
					modificacionUsr[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionUsr[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
					modificacionUsr[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
					modificacionUsr[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, userpasswordattr);
					modificacionUsr[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, uidattr);

					try {
						// If this object-scope search throws, the modify is skipped and the catch
						// sets RESULT to -10.
						enumeration = this.getMyContext().search(
								new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(),
								"objectclass=*", sc2);

						this.getMyContext().modifyAttributes(
								new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(),
								modificacionUsr);

						// A success only writes 0 when no earlier step has written -10, so one
						// failed replace stays visible in RESULT.
						if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
							VObj_input.putString("RESULT", "0");

					} catch (Exception ex) {

						// A replace failure is recorded but not logged, and processing moves on to
						// the next entry.
						VObj_input.putString("RESULT", "-10");

					}

				} else {

					// Si no existe el usuario se creará
					this.getMyContext().createSubcontext(
							new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString(), attrs);
				}

				// The timestamp is taken once and reused for secpwdlastchanged on both the
				// secAuthority and PolicyData entries.
				GregorianCalendar calendario = new GregorianCalendar();

				String anyo = new StringBuffer("00").append(calendario.get(GregorianCalendar.YEAR)).toString();
				// Prefixing "00" and keeping the last N characters zero-pads each field; a day of
				// 7 gives "007", which becomes "07".
				anyo = anyo.substring(anyo.length() - 4);

				String mes = new StringBuffer("00").append(calendario.get(GregorianCalendar.MONTH) + 1).toString();
				// MONTH counts from 0, so the +1 turns index 0 into "001" and then "01".
				mes = mes.substring(mes.length() - 2); // En Java el mes de
														// enero comienza en 0

				String dia = new StringBuffer("00").append(calendario.get(GregorianCalendar.DAY_OF_MONTH)).toString();
				dia = dia.substring(dia.length() - 2);

				String hora = new StringBuffer("00").append(calendario.get(GregorianCalendar.HOUR_OF_DAY)).toString();
				hora = hora.substring(hora.length() - 2);

				String minuto = new StringBuffer("00").append(calendario.get(GregorianCalendar.MINUTE)).toString();
				minuto = minuto.substring(minuto.length() - 2);

				String segundo = new StringBuffer("00").append(calendario.get(GregorianCalendar.SECOND)).toString();
				segundo = segundo.substring(segundo.length() - 2);

				// Layout is four year digits, then two digits each for month, day, hour, minute
				// and second, then a literal Z; the fields come from the default time zone.
				String fecha = new StringBuffer(anyo).append(mes).append(dia).append(hora).append(minuto)
						.append(segundo).append("Z").toString();

				attrs = new BasicAttributes(true); // ignorar el caso (incase
													// insensitive)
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

				// secuuid is obtained on every run, even when the secAuthority entry already
				// exists, and the replace path writes this value over the stored one.
				secuuid = this.getUUID();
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

				// Under schema "5.1", secDomainId ("Default%" plus the unescaped alias) is added
				// to both the create set and the replace list, making the list 10 items instead of
				// 9.
				if (this.getLdapSchema().compareToIgnoreCase("5.1") == 0) {

					Attribute secDomainIdAttr = new BasicAttribute("secDomainId");
					secDomainIdAttr.add(new StringBuffer("Default%").append(alias).toString());
					attrs.put(secDomainIdAttr);

					modificacionsecAuthority = new ModificationItem[10];
					modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							objectclassattr);
					modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secauthorityattr);
					modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							seclogintypeattr);
					modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							principalnameattr);
					modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secpwdvalidattr);
					modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secacctvalidattr);
					modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secuuidattr);
					modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							sechaspolicyattr);
					modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secpwdlastchangedattr);
					modificacionsecAuthority[9] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secDomainIdAttr);

				} else {

					modificacionsecAuthority = new ModificationItem[9];
					modificacionsecAuthority[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							objectclassattr);
					modificacionsecAuthority[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secauthorityattr);
					modificacionsecAuthority[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							seclogintypeattr);
					modificacionsecAuthority[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							principalnameattr);
					modificacionsecAuthority[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secpwdvalidattr);
					modificacionsecAuthority[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secacctvalidattr);
					modificacionsecAuthority[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secuuidattr);
					modificacionsecAuthority[7] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							sechaspolicyattr);
					modificacionsecAuthority[8] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							secpwdlastchangedattr);

				}

				// Comprobamos si existe el secauthority=default en el
				// directorio
				if (existe(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",").append(bank_completo)
								.toString(), "objectclass=*", new Object[0])) {
					bolExisteInfoPD1 = true;
					this.log(71,
							"- Comprobando existencia de secAuthority=Default: True  - Se reemplazaran los datos del directorio.",
							Constants.LOGP_LOW);
				} else {
					this.log(71,
							"- Comprobando existencia de secAuthority=Default: False - Se generara el nuevo secAuthority.",
							Constants.LOGP_LOW);
				}

				// Same replace-or-create pattern as the person entry; creation needs the person
				// entry above to exist.
				if (bolExisteInfoPD1) {

					try {

						enumeration = this.getMyContext()
								.search(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(), "objectclass=*", sc2);

						this.getMyContext()
								.modifyAttributes(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(), modificacionsecAuthority);

						if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
							VObj_input.putString("RESULT", "0");

					} catch (Exception ex) {

						VObj_input.putString("RESULT", "-10");

					}

				} else { // Si no existe se creará

					// A failure here throws NamingException to the inner catch, so none of the
					// following steps run.
					this.getMyContext()
							.createSubcontext(new StringBuffer("secAuthority=Default,cn=").append(aliasRdn).append(",")
									.append(bank_completo).toString(), attrs);
				}

				// =============================
				// INFO EN EL secAuthority_secuuid en cn=users
				// =============================

				// Comprobamos si existe el usuario<alias> en el directorio de
				// secAuthority_secuuid
				enumeration = this.getContextSecAuth().search("",
						new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), sc2);

				// This flag comes from a direct search of the secAuth context rather than from
				// existe, so a NameNotFoundException here is not turned into false and goes to the
				// inner catch.
				if (enumeration.hasMoreElements()) {
					bolExisteInfoPD0 = true;
					this.log(71,
							"- Comprobando existencia en el secAuthority:secuuid True  - Se reemplazaran los datos del directorio.",
							Constants.LOGP_LOW);
				} else {
					this.log(71, "- Comprobando existencia en secAuthority_secuuid  False - Se generara el nuevo PolicyData.",
							Constants.LOGP_LOW);
				}

				// attrs, objectclassattr, cnattr and secpwdlastchangedattr are reassigned to fresh
				// objects, so the item arrays built earlier keep their own attributes.
				attrs = new BasicAttributes(true); // ignorar el caso (incase
													// insensitive)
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

				// RELENAMOS EN ATRIBUTO QUE CONTENDRAN LAS MODIFICACIONES
				modificacionPolicyData[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						objectclassattr);
				modificacionPolicyData[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
				modificacionPolicyData[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
						secpwdlastchangedattr);

				// Comprobamos si existe el PolicyData en el directorio
				if (existe(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",")
								.append(bank_completo).toString(), "objectclass=*", new Object[0])) {
					bolExisteInfoPD2 = true;
					this.log(71,
							"- Comprobando existencia de PolicyData: True  - Se reemplazaran los datos del directorio.",
							Constants.LOGP_LOW);
				} else {
					this.log(71, "- Comprobando existencia de PolicyData: False - Se generara el nuevo PolicyData.", Constants.LOGP_LOW);
				}

				// Both paths need the secAuthority=Default entry handled above to exist.
				if (bolExisteInfoPD2) {

					try {

						enumeration = this.getMyContext().search(
								new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(),
								"objectclass=*", sc2);

						this.getMyContext().modifyAttributes(
								new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(),
								modificacionPolicyData);

						if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
							VObj_input.putString("RESULT", "0");

					} catch (Exception ex) {

						VObj_input.putString("RESULT", "-10");

					}

				} else { // Si no existe se creará
					this.getMyContext().createSubcontext(
							new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(aliasRdn).append(",")
									.append(bank_completo).toString(),
							attrs);
				}

				// A value of 0 skips the Policy step completely, leaving any existing Policy entry
				// unchanged.
				int passwordmaxage = this.graspCaducidadPwd(pdgroup);

				if (passwordmaxage != 0) {

					// =============================
					// INFO EN EL Policy
					// =============================

					// RELENAMOS EN ATRIBUTO QUE CONTENDRAN LAS MODIFICACIONES

					attrs = new BasicAttributes(true); // ignorar el caso
														// (incase insensitive)
					objectclassattr = new BasicAttribute("objectclass");
					objectclassattr.add("secPolicy");
					objectclassattr.add("ePasswordPolicy");
					objectclassattr.add("top");

					cnattr = new BasicAttribute("cn");
					cnattr.add("Policy");

					Attribute passwordmaxageattr = new BasicAttribute("passwordmaxage");
					// The maximum age is stored as its decimal string, for example 90 becomes
					// "90".
					passwordmaxageattr.add(Integer.toString(passwordmaxage));

					attrs.put(objectclassattr);
					attrs.put(cnattr);
					attrs.put(passwordmaxageattr);

					modificacionPolicy[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							objectclassattr);
					modificacionPolicy[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
					modificacionPolicy[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE,
							passwordmaxageattr);

					// Comprobamos si existe el Policy en el directorio
					if (existe(new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",")
									.append(bank_completo).toString(), "objectclass=*", new Object[0])) {
						bolExisteInfoPD3 = true;
						this.log(71, "- Comprobando existencia de Policy: True  - Se reemplazaran los datos del directorio.",
								Constants.LOGP_LOW);
					} else {
						this.log(71, "- Comprobando existencia de Policy: False - Se generara el nuevo Policy.", Constants.LOGP_LOW);
					}

					if (bolExisteInfoPD3) {

						try {

							enumeration = this.getMyContext().search(
									new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",")
											.append(bank_completo).toString(),
									"objectclass=*", sc2);

							this.getMyContext().modifyAttributes(
									new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",")
											.append(bank_completo).toString(),
									modificacionPolicy);

							if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
								VObj_input.putString("RESULT", "0");

						} catch (Exception ex) {

							VObj_input.putString("RESULT", "-10");

						}

					} else { // Si no existe se creará
						this.getMyContext().createSubcontext(
								new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(),
								attrs);
					}
				}

				// =============================
				// INFO EN EL operation
				// =============================

				attrs = new BasicAttributes(true); // ignorar el caso (incase
													// insensitive)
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

				// This child entry holds the second password, so on replace it is overwritten with
				// passwordoper just as the user's own password was.
				userpasswordattr = new BasicAttribute("userpassword");
				userpasswordattr.add(pwdoper);

				Attribute personaltitleattr = new BasicAttribute("personaltitle");
				personaltitleattr.add("0");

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

				// Comprobamos si existe una operación asociada al usuario
				if (existe(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",").append(bank_completo)
								.toString(), "objectclass=*", new Object[0])) {
					bolExistePwdOperacion = true;
					this.log(71,
							"- Comprobando existencia de Password Op: True  - Se reemplazaran los datos del directorio.",
							Constants.LOGP_LOW);
				} else {
					this.log(71, "- Comprobando existencia de Password Op: False - Se generara el nuevo Password.", Constants.LOGP_LOW);
				}

				// operation1 is a child of the user entry, not of secAuthority.
				if (bolExistePwdOperacion) {

					try {

						enumeration = this.getMyContext()
								.search(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(), "objectclass=*", sc2);

						this.getMyContext()
								.modifyAttributes(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
										.append(bank_completo).toString(), modificacionOper);

						if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
							VObj_input.putString("RESULT", "0");

					} catch (Exception ex) {

						VObj_input.putString("RESULT", "-10");

					}

				} else { // Si no existe se creará
					this.getMyContext()
							.createSubcontext(new StringBuffer("cn=operation1,cn=").append(aliasRdn).append(",")
									.append(bank_completo).toString(), attrs);
				}

				// =============================
				// INFO EN EL secuuid
				// =============================

				attrs = new BasicAttributes(true); // ignorar el caso (incase
													// insensitive)
				objectclassattr = new BasicAttribute("objectclass");
				// The secMap entry, named by the same secuuid in the secAuth context, links that
				// value back to the user's DN through secdn.
				objectclassattr.add("secMap");
				objectclassattr.add("top");

				Attribute secdnattr = new BasicAttribute("secdn");
				secdnattr.add(new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString());

				secuuidattr = new BasicAttribute("secuuid");
				secuuidattr.add(secuuid);

				attrs.put(objectclassattr);
				attrs.put(secdnattr);
				attrs.put(secuuidattr);

				// RELENAMOS EN ATRIBUTO QUE CONTENDRAN LAS MODIFICACIONES
				modificacionsecuuid[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
				modificacionsecuuid[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secdnattr);
				modificacionsecuuid[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, secuuidattr);

				// Si ya existe el secuuid de secAuthority en cn=Users se
				// modifica, si no se crea

				if (bolExisteInfoPD0) {

					// Uses getContextSecAuth for both the search and the modify, unlike the other
					// steps, which use getMyContext.
					try {

						enumeration = this.getContextSecAuth().search("",
								new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), sc2);

						this.getContextSecAuth()
								.modifyAttributes(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users")
										.toString(), modificacionsecuuid);

						if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
							VObj_input.putString("RESULT", "0");

					} catch (Exception ex) {

						VObj_input.putString("RESULT", "-10");

					}

				} else {
					this.getContextSecAuth().createSubcontext(
							new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);
				}

				// =============================
				// INFO EN EL PDgroup
				// =============================

				// Comprobamos si el usuario ya es miembro del grupo
				if (existe(new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString(), "member={0}", new Object[] { new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString() })) {
					bolExisteGrupo = true;
					this.log(71, new StringBuffer("- Comprobando existencia en el Grupo-").append(pdgroup)
							.append(" True  - Se reemplazaran los datos del directorio.").toString(), Constants.LOGP_LOW);
				} else {
					this.log(71, new StringBuffer("- Comprobando existencia en el Grupo-").append(pdgroup)
							.append(" False - Se generara el nuevo PolicyData.").toString(), Constants.LOGP_LOW);
				}

				// The membership check passes the user DN as filter argument {0}, so JNDI escapes
				// it when building the filter. With object scope it is true only when the group
				// entry exists and already lists that DN. A missing group entry gives false, and
				// the add below then fails into its catch.
				if (!bolExisteGrupo) {

					// ADD_ATTRIBUTE appends one member value and leaves the group's other members
					// in place.
					modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member", 
							new StringBuffer("cn=").append(aliasRdn).append(",").append(bank_completo).toString()));

					try {

						this.getMyContext().modifyAttributes(
								new StringBuffer("cn=").append(pdgroupRdn).append(",").append(bank_completo).toString(),
								modificacion);
						if (!"-10".equals(VObj_input.getString("RESULT"))) // un paso fallido no se tapa
							VObj_input.putString("RESULT", "0");

					} catch (Exception ex) {

						VObj_input.putString("RESULT", "-10");

					}

				}

			} catch (NamingException e) {
				// Errors here are logged at high priority; any entries written before the failure
				// stay in the directory.
				this.log(72, new StringBuffer("- Error en el alta: ").append(e.toString()).toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-10");
			}

			// The input object is returned as the output, carrying whatever RESULT the steps left
			// in it.
			return VObj_input;

		} catch (Exception e) {

			// Any exception other than NamingException, such as a runtime exception from the
			// tokenizer, lands here.
			this.log(72, new StringBuffer("- Error no controlado: ").append(e.toString()).append(" ")
					.append(e.getMessage()).toString(), Constants.LOGP_HIGH);
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw);
			// Closing the PrintWriter flushes its buffer into byteAos; read before the close, the
			// trace could come out partly or completely empty.
			pw.close();
			String ExecStack = new String(byteAos.toByteArray());
			// The full stack trace text, decoded with the platform default charset, becomes the
			// exception message.
			throw new LDAPLogicException(ExecStack);
		}

	}

	/* Comprobacion de existencia: una entrada ausente cuenta como inexistente. */
	private boolean existe(String nombre, String filtro, Object[] args) throws NamingException {
		// Returns true only when the named entry exists and matches the filter; with
		// "objectclass=*" any existing entry matches.
		SearchControls sc2 = new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
		try {
			// args replace the {0}-style placeholders in filtro, which keeps values such as DNs
			// from being read as filter syntax.
			return this.getMyContext().search(nombre, filtro, args, sc2).hasMoreElements();
		} catch (NameNotFoundException nnf) {
			// Only a missing entry counts as false; any other NamingException goes back to the
			// caller.
			return false;
		}
	}

	/**
	 * Checks run in order: all five values non-null, then non-blank after trimming, then each
	 * password differs from the alias.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {

		String alias = InputObject.getString("alias");
		String pwd = InputObject.getString("password");
		String pwdoper = InputObject.getString("passwordoper");
		String bank = InputObject.getString("bank");
		String pdgroup = InputObject.getString("pdgroup");

		// The null test comes first because the trim calls below would throw NullPointerException
		// on a missing value.
		if ((alias == null) || (pwd == null) || (pwdoper == null) || (bank == null) || (pdgroup == null)) {
			throw new BadInputParametersException();
		}
		if ((alias.trim().equals("")) || (pwd.trim().equals(""))
				|| (pwdoper.trim().equals("")) || (bank.trim().equals(""))
				|| (pdgroup.trim().equals(""))) {
			throw new BadInputParametersException();
		}
		// The comparison ignores case and surrounding whitespace: alias "abc" with password " ABC
		// " throws BadInputParameterPwdException.
		if (alias.trim().equalsIgnoreCase(pwd.trim())) {
			throw new BadInputParameterPwdException();
		}
		// The two passwords are compared only with the alias, never with each other.
		if (alias.trim().equalsIgnoreCase(pwdoper.trim())) {
			throw new BadInputParameterOperPwdException();
		}
	}

}
