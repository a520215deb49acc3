/*
 * Creates a directory entry with the AccesoExpress object class under a bank DN for the alias
 * given in the input. validateInput rejects a missing or blank alias or bank. ldapLogic builds the
 * new entry's attributes and creates it with createSubcontext, reporting the outcome in the RESULT
 * key of the same ValueObject it returns. A naming error during creation gives RESULT -10 and a
 * normal return. Any other failure is logged and rethrown as LDAPLogicException carrying the full
 * stack trace.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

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

public class AddAccesoExpress extends SOTransaction{

	/**
	 * Constructor vacio
	 * @throws MaxOperationsLimit
	 * @throws SecurityAppIDNotFoundException
	 * @throws SecurityGenericException
	 * @throws SecurityInitialitationException
	 * @throws SecurityUnknownApplicationException
	 * @throws SecurityForbidenOpException
	 */
	public AddAccesoExpress()throws SecurityForbidenOpException, 
			 						SecurityUnknownApplicationException, 
	 		 						SecurityInitialitationException, 
	 		 						SecurityGenericException, 
	 		 						SecurityAppIDNotFoundException, 
	 		 						MaxOperationsLimit{
		super("op896");
	}

	protected ValueObject ldapLogic (ValueObject VObj_input)throws LDAPLogicException{
		VObj_input.getString("alias");
		try{
			// The alias is escaped with Rdn.escapeValue because it becomes the value of the cn RDN
			// of the new entry, so characters such as ',' or '+' cannot split or alter the DN. The
			// bank string is used whole as the parent DN, unlike the other transactions here that
			// keep only its first component.
			String alias = Rdn.escapeValue(VObj_input.getString("alias"));
			String bank_completo = VObj_input.getString("bank");
			// RESULT starts as 0 and stays so unless a failure below overwrites it.
			VObj_input.putString("RESULT","0");

			ModificationItem[] modificacionUsr = new ModificationItem[5];
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			SearchControls sc3 = new SearchControls();
			sc3.setSearchScope(SearchControls.OBJECT_SCOPE);
			String[] attrs3 = {"cn"};
			sc3.setReturningAttributes(attrs3);
			SearchControls sc4 = new SearchControls();
			sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			resetContext();

	        /***************************************************************************************************************************
	        //Atributos especificos de Acceso Express
	        ***************************************************************************************************************************/ 
	        Attributes attrs = new BasicAttributes(true); // case-ignore
	        // The new entry gets the AccesoExpress object class plus three initial values:
	        // AEcounterInc 0, AEblockState false and AEblockDate set to the current date.
	        javax.naming.directory.Attribute objectclassattr = new BasicAttribute("objectclass");
	        objectclassattr.add("AccesoExpress");
	        //-------------------------
	        Attribute cnattr = new BasicAttribute("AEcounterInc");
			cnattr.add("0");
	        //-------------------------
	        Attribute snattr = new BasicAttribute("AEblockState");
			snattr.add("false");
	        //-------------------------
	        Attribute uidattr = new BasicAttribute("AEblockDate");
			// The date uses the JVM's default locale in SHORT style, so the stored text format
			// follows the locale the server runs in.
			String fechaactual = java.text.DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
			uidattr.add(fechaactual);

	        /***************************************************************************************************************************
	        //inclusion de atributos 
	        ***************************************************************************************************************************/
	        attrs.put(objectclassattr);
	        attrs.put(cnattr);
	        attrs.put(snattr);
	        attrs.put(uidattr);

	        modificacionUsr[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, objectclassattr);
	        modificacionUsr[1] = new ModificationItem(DirContext.ADD_ATTRIBUTE, cnattr);
	        modificacionUsr[2] = new ModificationItem(DirContext.ADD_ATTRIBUTE, snattr);
	        modificacionUsr[4] = new ModificationItem(DirContext.ADD_ATTRIBUTE, uidattr);
	              

	        try{
     			resetContext();
    			// The new DN is cn=<escaped alias>,<bank>; for alias ana and bank ou=x,o=y that is
    			// cn=ana,ou=x,o=y. createSubcontext raises a NamingException if the entry already
    			// exists or the parent is missing, and the catch below turns that into RESULT -10.
    			DirContext dir = getMyContext().createSubcontext(new StringBuffer("cn=").append(alias).append(",").append(bank_completo).toString(), attrs);
    			// The returned context is closed at once because nothing more is done with it; a
    			// failure to close is ignored so it cannot change the result.
    			try{dir.close();}catch (Exception e){}
	        	VObj_input.putString("RESULT","0");
	        }
	        catch(NamingException ne){
				// Creation errors are logged and reported through RESULT rather than thrown, so
				// the caller still gets the input object back.
				log(71, new StringBuffer("- Error al crear usuario AccesoExpress: ").append(ne.toString()).toString(),Constants.LOGP_HIGH);
	        	VObj_input.putString("RESULT","-10");
	        }

			return VObj_input;
		}
		catch(Exception e){
			log(72, new StringBuffer("- Error no controlado: ").append(e.toString()).append(" ").append(e.getMessage()).toString(),Constants.LOGP_HIGH);

			// A lost LDAP connection is flagged with RESULT -10 on the input object before the
			// exception is rethrown below.
			if (e instanceof CommunicationException) {
				log(72, "- Se ha detectado un fallo en la comunicacion con LDAP", Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-10");
			}
			logThrowable(e);
			// The stack trace is printed into a byte buffer so its full text can become the
			// LDAPLogicException message.
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw);
			pw.close();
			String ExecStack = new String( byteAos.toByteArray());
			throw new LDAPLogicException(ExecStack); 

		}		
	}

	/**
	 * Rejects the request when alias or bank is null or only whitespace, for example "  ", which
	 * trims to an empty string.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException{
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		if (alias!=null && bank!=null){
			if (alias.trim().equals("") || bank.trim().equals("")) {
				throw new BadInputParametersException();
			}
		}
		else{
			throw new BadInputParametersException();
		}

	}
}
