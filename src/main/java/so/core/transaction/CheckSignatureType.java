/*
 * Reports which signature credential a user has: a formula in the user entry's employeeType
 * attribute, and an operations key, the child entry cn=operation1. ldapLogic checks both and
 * writes RESULT 2 for formula only, 1 for key only, 0 for neither, -10 for both and -8 when the
 * user entry does not exist. validateInput requires non-blank alias and bank.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import org.apache.xerces.impl.dv.util.Base64;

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

public class CheckSignatureType extends SOTransaction {
    public CheckSignatureType() throws SecurityForbidenOpException,
						   SecurityUnknownApplicationException,
						   SecurityInitialitationException,
						   SecurityGenericException,
						   SecurityAppIDNotFoundException,
                                                   MaxOperationsLimit {
	super("op73");
    }

    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
	// The alias is escaped as an RDN value before going into the DNs below, and only the first
	// comma-separated token of bank is the base.
	String alias = Rdn.escapeValue(VObj_input.getString("alias"));
	String bank_completo = VObj_input.getString("bank");
	String formula = null;
    boolean tieneFormula = false;
    boolean tieneClaveOp = false;
	StringTokenizer sT = new StringTokenizer(bank_completo);
	String bank = sT.nextToken(",");
	try {
		try {
		// The attribute is Base64-decoded and passed through desencriptarDESede. Only a missing
		// attribute, which throws NullPointerException, means no formula. A missing user entry
		// throws NameNotFoundException to the outer handler, and a decoding failure becomes an
		// LDAPLogicException.
		formula  = new String(desencriptarDESede(Base64.decode((String)getMyContext().getAttributes("cn="+alias+","+bank).get("employeeType").get(0))));
        tieneFormula = true;
		} catch (NullPointerException e) {
			//No tiene formula
			formula = null;
		}
		

	    try {
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		SearchControls sc2 = new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
		resetContext();
		// An object-scope search on the child DN itself means any returned entry proves the key
		// exists, while NameNotFoundException means it does not.
		NamingEnumeration enumeration = getMyContext().search("cn=operation1,cn="+alias+","+bank,"objectclass=*", sc2) ;	
		if (enumeration.hasMoreElements()) {
			tieneClaveOp = true;
		}
	    } catch (javax.naming.NameNotFoundException e) {
		//Si falla, no tiene clave de operaciones
	    }
		
		// Holding both credentials is treated as an error state rather than preferring either one.
		if (tieneFormula && tieneClaveOp) {
			log(0, "Error: El usuario tiene formula y clave de operaciones.", Constants.LOGP_HIGH);
			VObj_input.putString("RESULT","-10");	
		} else if (tieneFormula) {
			log(0, "El usuario tiene Formula.", 0);
			VObj_input.putString("RESULT","2");
		} else if (tieneClaveOp) { 
			log(0, "El usuario tiene clave de operaciones.", 0);
			VObj_input.putString("RESULT","1");
		} else {
			log(0, "El usuario no tiene formula ni clave de operaciones.", 0);
			VObj_input.putString("RESULT","0");			
		}
	} catch(javax.naming.NameNotFoundException nfe) {
		log(0, "Error: Usuario inexistente", Constants.LOGP_HIGH);
		VObj_input.putString("RESULT","-8");
        }
	catch (Exception e) {
	    throw new LDAPLogicException((e.getMessage() == null)? "Error en logica de operacion" : e.getMessage());
	}

	return VObj_input;
    }

    protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
	String alias = InputObject.getString("alias");
	String bank = InputObject.getString("bank");

	// Both alias and bank must be present and not blank.
	if (alias == null|| bank == null) {
	    throw new BadInputParametersException();
	}
	else if (alias.trim().equals("") || bank.trim().equals("")) {
	    throw new BadInputParametersException();
	}
    }

}
