/*
 * Creates a MEMO login entry beneath an existing account and adds it to the Grupo-MEMO group.
 * ldapLogic finds the account by cn and requires its PolicyData entry. It then finds the group and
 * checks the group's members for an existing entry of that account. Only then does it create the
 * new entry and append its DN to the group. Every outcome is written to the RESULT key of the
 * ValueObject it was given.
 */
package so.core.transaction;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class AddUserMEMO extends SOTransaction 
{
	public AddUserMEMO() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit
	{
		super("op29");
	}

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		try
		{
			String alias = VObj_input.getString("alias");
			String usuarioMemo = VObj_input.getString("usuariomemo");
			String passwordMemo = VObj_input.getString("passwordmemo");
			String pdgroup = "Grupo-MEMO";
			ModificationItem[] modificacion = new ModificationItem[1];
			NamingEnumeration enumeration = null;
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			
			SearchResult sr;
			this.resetContext();
			// Busqueda del DN de la cuenta
			enumeration = this.getMyContext().search("", "cn={0}", new Object[] { alias }, sc);
			
			// The first hit is taken as the account. Because the search base is empty, getName()
			// serves as its DN in every name built below.
			sr = (SearchResult) enumeration.next();
			// Busqueda de los atributos del DN de la cuenta correspondiente
			enumeration = this.getMyContext().search("cn=PolicyData,secAuthority=Default,"+sr.getName(), "objectclass=*", sc2);
			// An empty result gives -10. A missing base entry raises a NamingException instead,
			// which the catch below also turns into -10.
			if (enumeration.hasMoreElements())
			{
				// dnuser, with the fixed organization suffix, is the value stored in the group's
				// member list. dnusermemo, relative to the context, is the name the entry is
				// created under.
				String dnuser = "cn="+Rdn.escapeValue(usuarioMemo)+","+sr.getName()+",o=igrupobbva";
				String dnusermemo = "cn="+Rdn.escapeValue(usuarioMemo)+","+sr.getName();
				enumeration = this.getMyContext().search("", "cn="+pdgroup, sc);
				if (enumeration.hasMoreElements())
				{
					sr = (SearchResult) enumeration.next();
					Attribute matchAttrs = sr.getAttributes().get("member");
					String atributos = matchAttrs.toString();
					// This is a substring test on the text of all member values. For alias A1 it
					// looks for ",cn=A1,", so a member cn=x,cn=A1,o=... counts as an existing
					// entry and gives -8. If the group has no member attribute, get returns null
					// and the NullPointerException gives -10.
					if (atributos.indexOf(","+"cn="+alias+",")==-1)
					{						
						// The true flag makes attribute IDs case-insensitive.
						Attributes attrs = new BasicAttributes(true);
						Attribute objectclassattr = new BasicAttribute("objectclass");
						objectclassattr.add("top");
						objectclassattr.add("organizationalPerson");
						objectclassattr.add("ePerson");
						objectclassattr.add("person");
						objectclassattr.add("inetOrgPerson");
						Attribute cnattr = new BasicAttribute("cn");
						cnattr.add(usuarioMemo);
						Attribute snattr = new BasicAttribute("sn");
						snattr.add(alias);
						Attribute passwordmemoattr = new BasicAttribute("memo_password");
						passwordmemoattr.add(passwordMemo);
						attrs.put(objectclassattr);
						attrs.put(cnattr);
						attrs.put(snattr);
						attrs.put(passwordmemoattr);
						// The entry is created before the group is changed. If modifyAttributes
						// then fails, the entry remains and the caught NamingException reports
						// -10.
						this.getMyContext().createSubcontext(dnusermemo, attrs);
						
						String dngroup = sr.getName();
						modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute(
							"member", dnuser));
						this.getMyContext().modifyAttributes(dngroup, modificacion);
						
						VObj_input.putString("RESULT", "0");
					}
					else
					{
						// Error: UsuarioMEMO ya existente para el usuario
						VObj_input.putString("RESULT", "-8");
					}
					
				}
				else
				{
					// Error: grupo no existe
					VObj_input.putString("RESULT", "-10");
				}
			}
			else
			{
				// Error: usuario no existe
				VObj_input.putString("RESULT", "-10");
			}
		}
		catch (NamingException ne)
		{
			LogMan.log(this.getClass().getName(), "Error: "+ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-10");
		}
		catch (NullPointerException npe)
		{
			LogMan.log(this.getClass().getName(), "Error: "+npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-10");
		}
		catch (Exception e)
		{
			LogMan.log(this.getClass().getName(), "Error: "+e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// Exceptions other than NamingException and NullPointerException are rethrown as
			// LDAPLogicException, with a default message when the original has none.
			throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion":e.getMessage());
		}
		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		String alias = InputObject.getString("alias");
		String usuariomemo = InputObject.getString("usuariomemo");
		String passwordmemo = InputObject.getString("passwordmemo");
		// All three values are required, and a value that is blank after trimming fails just like
		// null.
		if (alias == null || usuariomemo == null || passwordmemo == null)
			throw new BadInputParametersException();
		else if (alias.trim().equals("") || usuariomemo.trim().equals("") || passwordmemo.trim().equals(""))
			throw new BadInputParametersException();
	}

}
