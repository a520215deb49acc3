/*
 * Removes the AccesoExpress object class value and three companion attributes from one user entry,
 * named by the alias under the full bank DN. The outcome is reported in the RESULT key of the same
 * ValueObject that is returned. validateInput rejects a missing or blank alias or bank. ldapLogic
 * sends every removal in one modify request, maps directory errors to RESULT -10 and throws
 * anything else as an LDAPLogicException carrying the full stack trace.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;

import javax.naming.CommunicationException;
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
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class DelAccesoExpress extends SOTransaction {
	
	/**
	 * Constructor
	 */
	public DelAccesoExpress() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, 
							SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		// Hands the operation code to SOTransaction; the declared security and limit exceptions
		// can only come from that constructor.
		super("op895");
	}
	
	/**
	 * Metodo ldapLogic
     *
     * @return ValueObject
     * @param ValueObject con los datos de entrada necesarios para realizar la operacion.
	 * @exception If an error occurs, this method will throw an exception.
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		VObj_input.getString("alias");
		
		try {
			String alias = VObj_input.getString("alias");
			// Unlike the other deletions here, bank is used whole and not cut at its first comma,
			// so the entry must sit directly under the complete bank DN.
			String bank_completo = VObj_input.getString("bank");
			VObj_input.putString("RESULT", "0");

			Attribute objectclassattr;
			ModificationItem[] modificacionUsr = new ModificationItem[4];

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			SearchControls sc3 = new SearchControls();
				sc3.setSearchScope(SearchControls.OBJECT_SCOPE);
				String[] attrs3 = { "cn" };
				sc3.setReturningAttributes(attrs3);

			SearchControls sc4 = new SearchControls();
			sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			// Se resetea el contexto
			resetContext();
			// Atributos de AccesoExpress a eliminar del usuario
			Attributes attrs = new BasicAttributes(true);
			// The object class attribute carries the value AccesoExpress, so only that value
			// leaves objectclass; the other three attributes carry no values, so REMOVE_ATTRIBUTE
			// drops them whatever they hold.
			objectclassattr = new BasicAttribute("objectclass");
			objectclassattr.add("AccesoExpress");
			Attribute cnattr = new BasicAttribute("AEcounterInc");
			Attribute snattr = new BasicAttribute("AEblockState");
			Attribute uidattr = new BasicAttribute("AEblockDate");
			attrs.put(objectclassattr);
			attrs.put(cnattr);
			attrs.put(snattr);
			attrs.put(uidattr);

			// All four removals go in one modify request, which LDAP applies to the entry as a
			// whole or not at all; if the entry lacks one of them the server may refuse it and
			// RESULT becomes -10.
			modificacionUsr[0] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, objectclassattr);
			modificacionUsr[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, cnattr);
			modificacionUsr[2] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, snattr);
			modificacionUsr[3] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, uidattr);

			try {
				resetContext();
				// Example: alias a,b and bank ou=x,o=y give cn=a\,b,ou=x,o=y, because escapeValue
				// protects DN special characters in the alias.
				getMyContext().modifyAttributes(new StringBuffer("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank_completo).toString(), modificacionUsr);

				VObj_input.putString("RESULT", "0");
			} catch (NamingException ne) {
				log(71, new StringBuffer("- Error al borrar un usuario AccesoExpress: ").append(ne.toString()).toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-10");
			}

			return VObj_input;
		} catch (Exception e) {
			log(72, new StringBuffer("- Error no controlado: ").append(e.toString()).append(" ").append(e.getMessage()).toString(), Constants.LOGP_HIGH);
			
			// A CommunicationException can only reach this point from steps outside the inner try,
			// where every NamingException is already caught; RESULT is set even though the method
			// then throws.
			if (e instanceof CommunicationException) {
				log(72, new StringBuffer("- Se ha detectado un fallo en la comunicacion con LDAP").toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-10");
			}

			logThrowable(e);

			// The stack trace is printed into memory and becomes the exception message, decoded
			// with the platform default charset.
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw);
			pw.close();
			String ExecStack = new String(byteAos.toByteArray());
			throw new LDAPLogicException(ExecStack);
			
		}
	}
	
	/**
	 * Metodo validateInput
     *
     * @param InputObject -> ValueObject con los datos de entrada.
	 * @exception If the input is not corret, this method will throw an BadInputParametersException.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		
		// Whitespace-only values count as empty, so an alias of three spaces is rejected just as a
		// null one is.
		if(alias==null || bank==null) 
		{
		    throw new BadInputParametersException();
		}
		else if(alias.trim().equals("") || bank.trim().equals(""))
		{
		    throw new BadInputParametersException();
		}
	}
}
