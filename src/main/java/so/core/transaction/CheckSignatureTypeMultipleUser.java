/*
 * Runs the signature-type check for a list of users in one call, with the single-user codes: 2
 * formula, 1 operations key, 0 neither, -10 both, -8 not found. divideArrays splits the user array
 * and construirFiltroUsuarios turns each part into one filter, searched in the subtree under the
 * first bank token. Each hit is checked and its code stored in a map keyed by the hit's relative
 * name. The input array is then walked in order to build array_respuesta.
 */
package so.core.transaction;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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

public class CheckSignatureTypeMultipleUser extends EXTTransaction{

	public CheckSignatureTypeMultipleUser () throws SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit{

		super("op74");

	}

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		Hashtable tmp = new Hashtable();
		ArrayList usersResult = new ArrayList();
		String name = "";
		String [] arrayUsuarios = (String[]) VObj_input.getObject("array_usuarios");
		String bank_completo = VObj_input.getString("bank");
		String formula = null;
		boolean tieneFormula = false;
		boolean tieneClaveOp = false;
		StringTokenizer sT = new StringTokenizer(bank_completo);
		String bank = sT.nextToken(",");

		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

		ArrayList filtrosUsrs = new ArrayList();
		ArrayList listaArrayUsrs = divideArrays(arrayUsuarios);
		for(int i=0; i < listaArrayUsrs.size(); i++){
			filtrosUsrs.add(i, construirFiltroUsuarios((String[])listaArrayUsrs.get(i)));
		}
		NamingEnumeration enume;
		String filter = null;
		try{
			for(int j = 0; j<filtrosUsrs.size(); j++){
				filter = (String)filtrosUsrs.get(j);
				enume = getMyContext().search(bank, filter,sc);
				while(enume.hasMoreElements()){
					// Both flags are cleared for each hit so one user's credentials do not carry
					// into the next.
					tieneFormula = false;
					tieneClaveOp= false;
					SearchResult sr = (SearchResult)enume.next();
					// Search results are named relative to the search base, e.g. cn=u1 for an
					// entry directly under bank, so name plus bank rebuilds the full DN.
					name = sr.getName();
					try{
							try {
								formula  = new String(desencriptarDESede(Base64.decode((String)getMyContext().getAttributes(name+","+bank).get("employeeType").get(0))));
								tieneFormula = true;
							} catch (NullPointerException e) {
								//No tiene formula
								formula = null;
							}


							try {
								SearchControls sc2 = new SearchControls();
								sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
								resetContext();
								NamingEnumeration enumeration = getMyContext().search("cn=operation1,"+name+","+bank,"objectclass=*", sc2) ;
								if (enumeration.hasMoreElements()) {
									tieneClaveOp = true;
								}
							} catch (javax.naming.NameNotFoundException e) {
								//Si falla, no tiene clave de operaciones
							}

							if (tieneFormula && tieneClaveOp) {
								tmp.put(name,"-10");
								// RESULT is overwritten for each hit and ends reflecting only the
								// last user processed; the per-user codes live in tmp.
								VObj_input.putString("RESULT","-10");
							} else if (tieneFormula) {
								tmp.put(name,"2");
								VObj_input.putString("RESULT","2");
							} else if (tieneClaveOp) {
								tmp.put(name,"1");
								VObj_input.putString("RESULT","1");
							} else {
								tmp.put(name,"0");
								VObj_input.putString("RESULT","0");
							}
					}catch(javax.naming.NameNotFoundException nfe) {
						// An entry that cannot be read after the search is recorded as -8.
						tmp.put(name,"-8");
					}
			   }
			}
		}catch(Exception e){
			log(0, new StringBuffer("Error: En busqueda general: ").append(e.getMessage()).toString(),Constants.LOGP_HIGH);
			// un error del directorio no hace inexistentes a los usuarios que faltan por buscar
			throw new LDAPLogicException((e.getMessage()==null)?"Error en logica de operacion":e.getMessage());
		}


		String user = "";
		for (int j = 0; j < arrayUsuarios.length; j++) {
			if(arrayUsuarios[j]!=null && !arrayUsuarios[j].equals("")){
				user = arrayUsuarios[j].trim();
			}
			// Lookup uses cn= plus the trimmed input name, so only hits whose relative name is
			// exactly that string match. Any other name, such as an entry found below a sub-branch
			// of bank, is reported -8. Each pair keeps its input position.
			if (tmp.get("cn="+user)!=null) {
				usersResult.add(j, new String[]{user,(String)tmp.get("cn="+user)});
			} else{
				usersResult.add(j, new String[]{user,"-8"});
			}
		}


		// array_respuesta is an ArrayList of two-element String arrays {user, code}, one per input
		// entry.
		VObj_input.putObject("array_respuesta",usersResult);
		return VObj_input;
	}

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String[] array_usrs = (String []) InputObject.getObject("array_usuarios");
		String bank = InputObject.getString("bank");

		// The request is rejected when both inputs are missing or when bank is null or blank; a
		// missing user array with a bank present passes.
		if (array_usrs == null && bank == null) {
			throw new BadInputParametersException();
		}
		else if ( bank == null || bank.trim().equals("") ) {
			throw new BadInputParametersException();
		}
	}

}
