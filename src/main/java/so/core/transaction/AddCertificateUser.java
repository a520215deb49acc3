/*
 * Links a certificate entry to an application user by storing an application;user pair in its
 * bbva-tuso attribute, and creates the certificate entry when needed. ldapLogic builds the DN from
 * the escaped certificate DN, the escaped certification-authority DN and the first component of
 * the bank, then searches it. If the application already appears in bbva-tuso it reports RESULT
 * -11; otherwise it adds the pair. When the search, read or update raises a naming error, the
 * entry is created holding the pair instead. validateInput requires every field except alias to be
 * non-blank.
 */
package so.core.transaction;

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

public class AddCertificateUser extends SOTransaction{

	/**
	 * Constructor vacio
	 * @throws MaxOperationsLimit
	 * @throws SecurityAppIDNotFoundException
	 * @throws SecurityForbidenOpException
	 * @throws SecurityUnknownApplicationException
	 * @throws SecurityInitialitationException
	 * @throws SecurityGenericException
	 */
	public AddCertificateUser() throws SecurityInitialitationException, 
			SecurityForbidenOpException, 
			SecurityAppIDNotFoundException, 
			MaxOperationsLimit,
			SecurityUnknownApplicationException, 
			SecurityGenericException{
		super("op32");
	}

	protected ValueObject ldapLogic(ValueObject VObj_input)throws LDAPLogicException{
		try{
			// Both DN parts are escaped because each becomes a single RDN value; idAplicacion,
			// idUsuario and alias go only into attribute values and are not escaped.
			String dnAutoridadCertif = Rdn.escapeValue(VObj_input.getString("dnautoridadcertif"));
			String dnCertifUsuario = Rdn.escapeValue(VObj_input.getString("dncertifusuario"));
			String idAplicacion = VObj_input.getString("idaplicacion");
			String idUsuario = VObj_input.getString("idusuario");
			String alias = VObj_input.getString("alias");
			String bank = VObj_input.getString("bank");
			// Solo se usa el primer componente del DN del banco
			StringTokenizer sT = new StringTokenizer(bank);
			// Calling nextToken with "," as the delimiter returns the text before the first comma,
			// so o=bank,c=es becomes o=bank. A bank made only of commas throws
			// NoSuchElementException, which ends in LDAPLogicException.
			bank = sT.nextToken(",");

			ModificationItem[] modificacion = new ModificationItem[1];

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			resetContext();
			try{
				// The search base is bbva-cerdn=<cert>,bbva-cadn=<authority>,<bank>. Subtree scope
				// can match the base entry or entries below it, and only the first result is used.
				NamingEnumeration enumeration = getMyContext().search(new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",").append("bbva-cadn=").append(dnAutoridadCertif).append(",").append(bank).toString(),"objectclass=bbva-cert",sc);
				// An empty result makes next throw NoSuchElementException, which is not a
				// NamingException, so it ends in LDAPLogicException rather than in creating the
				// entry.
				SearchResult sr = (SearchResult)enumeration.next();
				// If the entry has no bbva-tuso attribute, get returns null and the toString call
				// throws a NullPointerException, which the outer catch turns into
				// LDAPLogicException.
				Attribute matchAttrs = sr.getAttributes().get("bbva-tuso");
				String atributos = matchAttrs.toString();

				// cada valor va tras ": " o ", " en el texto del atributo
				if (atributos.indexOf(new StringBuffer(" ").append(idAplicacion).append(";").toString()) == -1){
					// ADD_ATTRIBUTE appends the new app;user value and keeps the existing values
					// of bbva-tuso.
					modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("bbva-tuso",new StringBuffer(String.valueOf(idAplicacion)).append(";").append(idUsuario).toString()));
					getMyContext().modifyAttributes(new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",").append("bbva-cadn=").append(dnAutoridadCertif).append(",").append(bank).toString(),modificacion);
					VObj_input.putString("RESULT", "0");
				}
				else{
					VObj_input.putString("RESULT", "-11");
				}
			}
			catch(NamingException ne){
				// El certificado no existe: se crea la entrada
	        	Attributes attrs = new BasicAttributes(true); // case-ignore
				// Any NamingException from the search or the modify lands here. The entry is then
				// created with the top and bbva-cert classes, cn set to the alias (empty when
				// absent) and a single app;user value.
				javax.naming.directory.Attribute objectclassattr = new BasicAttribute("objectclass");
				objectclassattr.add("top");
				objectclassattr.add("bbva-cert");
				Attribute cnattr = new BasicAttribute("cn");
				if (alias == null){
					alias = "";
				}
				cnattr.add(alias);
	        	Attribute bbvatusoattr = new BasicAttribute("bbva-tuso");
				bbvatusoattr.add(new StringBuffer(String.valueOf(idAplicacion)).append(";").append(idUsuario).toString());
				attrs.put(objectclassattr);
				attrs.put(cnattr);
				attrs.put(bbvatusoattr);
				// If this creation fails too, its NamingException goes to the outer catch and
				// RESULT becomes -8.
				getMyContext().createSubcontext(new StringBuffer("bbva-cerdn=").append(dnCertifUsuario).append(",").append("bbva-cadn=").append(dnAutoridadCertif).append(",").append(bank).toString(), attrs);
	        	VObj_input.putString("RESULT", "0");
			}
		}
		catch(NamingException ne){
			LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			VObj_input.putString("RESULT", "-8");
		}
		catch(Exception e){
			LogMan.log(getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
			// A null exception message is replaced so that LDAPLogicException always gets text.
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}

		return VObj_input;
	}

	/**
	 * Each mandatory field must be non-null and non-blank; alias is read but optional, since
	 * ldapLogic substitutes an empty cn.
	 */
	protected void validateInput(ValueObject InputObject)throws BadInputParametersException{
		String dnautoridadcertif = InputObject.getString("dnautoridadcertif");
		String dncertifusuario = InputObject.getString("dncertifusuario");
		String idaplicacion = InputObject.getString("idaplicacion");
		String idusuario = InputObject.getString("idusuario");
		InputObject.getString("alias");
		String bank = InputObject.getString("bank");

		if (dnautoridadcertif!=null && dncertifusuario!=null && idaplicacion!=null && idusuario!=null && bank!=null){
			if (dnautoridadcertif.trim().equals("") || dncertifusuario.trim().equals("") || idaplicacion.trim().equals("") || idusuario.trim().equals("") || bank.trim().equals("")) {
				throw new BadInputParametersException();
			}
		}
		else{
			throw new BadInputParametersException();
		}

	}
}
