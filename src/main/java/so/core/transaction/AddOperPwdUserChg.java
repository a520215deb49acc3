/*
 * Creates the cn=operation1 operations-password entry under cn=<alias>,<bank>. No password policy
 * checks are applied beyond validateInput's rule that the password differs from the alias.
 * ldapLogic builds the user DN and the child DN, then calls existeUsuarioLDAP (by DN, falling back
 * to a principalname search), tieneClaveOperaciones (child present?) and generaAtributosOperation1
 * before createSubcontext, in that order. RESULT is 0 when created, -9 when the child exists and
 * -8 when the user is not found. Every exception, directory errors included, is logged and
 * rethrown as LDAPLogicException.
 */
package so.core.transaction;

import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class AddOperPwdUserChg extends SOTransaction{
    public AddOperPwdUserChg() throws SecurityForbidenOpException, SecurityUnknownApplicationException, 
                         SecurityInitialitationException, SecurityGenericException,
                         SecurityAppIDNotFoundException, MaxOperationsLimit {
		// Registers this transaction with the base class under operation code "op86".
		super("op86");
    }
    
    
    /**
     * Requires non-null, non-blank alias, passwordoper and bank. The password is compared with the
     * alias after trimming and ignoring case, so "Abc" against " abc" fails with
     * BadInputParameterOperPwdException.
     */
    protected void validateInput (ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String pwdoper = InputObject.getString("passwordoper");
        String bank = InputObject.getString("bank");
        if (alias == null || pwdoper == null || bank == null)
            throw new BadInputParametersException();
        if (alias.trim().equals("") || pwdoper.trim().equals("") || bank.trim().equals(""))
            throw new BadInputParametersException();
        if (alias.trim().equalsIgnoreCase(pwdoper.trim()))
            throw new BadInputParameterOperPwdException();
    }//end validateInput
    
    /**
     * Returns true when the entry at base answers an object-scope search. If that search throws,
     * it instead looks for any entry in the whole tree whose principalname equals the alias.
     * Exceptions from the fallback search reach the caller.
     */
    private boolean existeUsuarioLDAP(String base , String alias )throws IOException, NamingException  
	{
		NamingEnumeration search_result = null ; 
		SearchControls scOC     =   new SearchControls();
		scOC.setSearchScope(SearchControls.OBJECT_SCOPE);

		SearchControls scPN     =   new SearchControls();
		scPN.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// The context is reset once here, and both searches below use the context that
		// getMyContext returns afterwards.
		resetContext();
		try
		{
			search_result = getMyContext().search(base,"objectclass=*", scOC);
			if(search_result.hasMoreElements()){
				return true;
			}else{
				return false;
			}
		}
		// Si el usuario no existe por DN, entonces buscamos por el nombre del cliente
		catch(NamingException ne)
		{
			// The {0} filter argument is escaped by JNDI, so characters such as "*" or "(" in the
			// alias are matched literally. The empty name searches from the context's root with
			// subtree scope.
			search_result = getMyContext().search("","principalname={0}", new Object[] {alias}, scPN);
			if(search_result.hasMoreElements()){
				return true;
			}else{
				return false;
			}
		}		
		
	}// End Method existeUsuarioLDAP
    
   
    /**
     * Object-scope search of base, limited to ePerson entries and to the requested attribute ids.
     * It returns the first result's attributes, or null when the entry exists but is not an
     * ePerson. A missing base throws NamingException to the caller.
     */
    private Attributes searchAttrUser(String base , String atributos[]) throws NamingException {
               
        SearchControls sc      =   new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        sc.setReturningAttributes(atributos);
         
         LogMan.log(this.getClass().getName(), "Buscando el usuario: " + base, 0, "", 0);
         NamingEnumeration search_result = getMyContext().search(base,"objectclass=ePerson", sc);
         Attributes resultAtributos = null;
        if(search_result.hasMore()){
        SearchResult resActual =  (SearchResult) search_result.next();
        resultAtributos = resActual.getAttributes();
       }
     return resultAtributos;
         }
         
    
    /**
     * Returns true only when searchAttrUser finds an ePerson at base. A null result or any
     * NamingException counts as "no operations password", so lookup errors lead ldapLogic to
     * attempt creation. The requested attributes are not examined.
     */
    private boolean tieneClaveOperaciones(String base) {
    	String atributos[] = {"dn","userpassword"};
    	Attributes resultAtributos = null; 
    	try {
    		resultAtributos = searchAttrUser(base,atributos);
    		if (resultAtributos == null) return false;
    	} catch (NamingException e) {
    		return false;
    	}
    	return true;
    }
      
    /**
     * Builds a fresh attribute set on each call, with case-insensitive attribute ids and five
     * object classes. sn is set because the person class requires it alongside cn. personaltitle
     * starts at "0", roomNumber at "false", and title holds the current time from convierteFecha
     * followed by "Z".
     */
    private Attributes generaAtributosOperation1(String pwdoper){
    	Attributes attrs = new BasicAttributes(true); // case-ignore
		 // Specify the attributes
		 Attribute objectclassattr = new BasicAttribute("objectclass");
		 objectclassattr.add("inetOrgPerson");
		 objectclassattr.add("ePerson");
		 objectclassattr.add("organizationalPerson");
		 objectclassattr.add("person");
		 objectclassattr.add("top");
		 Attribute cnattr        = new BasicAttribute("cn");
		 cnattr.add("operation1");
		 Attribute snattr        = new BasicAttribute("sn");
		 snattr.add("operation1");
		 Attribute userpasswordattr = new BasicAttribute("userpassword");
		 userpasswordattr.add(pwdoper);
		 Attribute personaltitleattr = new BasicAttribute("personaltitle");
		 personaltitleattr.add("0");
		 Attribute titleattr = new BasicAttribute("title");
		 titleattr.add(new StringBuffer(String.valueOf(convierteFecha(new Date()))).append("Z").toString());
		 Attribute roomNumber = new BasicAttribute("roomNumber");
		 roomNumber.add("false");
		 // Add attributes
		 attrs.put(objectclassattr);
		 attrs.put(cnattr);
		 attrs.put(snattr);
		 attrs.put(userpasswordattr);
		 attrs.put(personaltitleattr);
		 attrs.put(titleattr);
		 attrs.put(roomNumber);
		 
		 return attrs;
    }
        
        
    protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
        try {
            String alias     = VObj_input.getString("alias");
            String pwdOper = VObj_input.getString("passwordoper");            
            String fullBank  = VObj_input.getString("bank");
            StringTokenizer tokenizer = new StringTokenizer(fullBank);
            // Keeps only the text before the first comma of bank. For example, "o=bank1,c=mx"
            // gives "o=bank1". Both DNs below are built on that truncated value.
            String bank = tokenizer.nextToken(",");
                       
            // La base para la consulta del usuario
            String basePwd  = new StringBuffer().append("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString();
            // La base para la consulta de la clave operaciones
            String baseOper = new StringBuffer().append("cn=operation1,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString();
           
            
            
            // The user must exist before the child is looked for, and the child must be absent
            // before it is created. A user found only through the principalname fallback still
            // gets the child under basePwd's DN.
            if (existeUsuarioLDAP(basePwd,alias)){
        		if (tieneClaveOperaciones(baseOper)) {
        			VObj_input.putString("RESULT", "-9");
        		} else {
        			// Creation failures are not mapped to a RESULT code. They reach the catch
        			// below and surface as LDAPLogicException.
        			Attributes attrs = generaAtributosOperation1(pwdOper); 
        			// Create the subcontext 
        			getMyContext().createSubcontext(baseOper, attrs);
        			VObj_input.putString("RESULT", "0");
        		}
        	}else {
        		VObj_input.putString("RESULT", "-8");
        	}
        } catch (Exception e) {
            LogMan.log(this.getClass().getName(), new StringBuffer("Error: ").append(e.getMessage()).toString(), 
                    Constants.LOGP_HIGH, "CommonLog", 0);
            throw new LDAPLogicException(e.getMessage() == null?"Error en logica de operacion":e.getMessage());
        }
        return VObj_input;
    }
}
