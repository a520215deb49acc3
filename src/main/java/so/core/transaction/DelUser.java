/*
 * Deletes a user from the directory, either by removing its entries outright or by moving it into
 * a leaver group and disabling its account. ldapLogic picks the path from isBajaFisica(): the
 * physical path removes the user's secAuth records and policy subentries before the user entry
 * itself, and the virtual path calls insertMember and then, only on success, blockUser. Each
 * method calls resetContext() before its first directory call. Outcomes are written as a "RESULT"
 * string into the same ValueObject that came in, which is then returned; directory failures mostly
 * become codes, and other failures become LDAPLogicException.
 */
package so.core.transaction;

import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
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

public class DelUser extends SOTransaction{
	
	public DelUser() 
		throws SecurityForbidenOpException,
	         SecurityUnknownApplicationException,
		   SecurityInitialitationException,
		   SecurityGenericException, 
		   SecurityAppIDNotFoundException,
		   MaxOperationsLimit {
		// The constructor body only calls super with "op15", so any of the declared checked
		// exceptions can only come from the base constructor.
		super("op15");
	}

	
	/**
	 * Both branches return the input object with RESULT set; the physical one deletes entries, the
	 * virtual one keeps the entry but changes its group membership and account flag.
	 */
	protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
		if (isBajaFisica()){
			return doBajaFisica(VObj_input);
		}else {
			// hace la baja virtual, primero incluyendo al usuario en el grupo de bajas,
			// y después bloqueándolo.
			return doBajaVirtual (VObj_input);
		}
	}
	
	/**
	 * Whitespace-only values count as missing, so an alias of "  " is rejected the same as null.
	 */
	protected void validateInput(ValueObject InputObject)
		throws BadInputParametersException{
		String alias=(InputObject.getString("alias")),
	               bank =InputObject.getString("bank");
		if (alias==null || bank==null){
			throw new BadInputParametersException();
		}
		if (alias.trim().equals("") || bank.trim().equals("")){
			throw new BadInputParametersException();
		}
	}
	
	/*Metodo que realiza la logica para hacer bajas reales de usuarios del LDAP*/
	protected ValueObject doBajaFisica(ValueObject VObj_input)
	throws LDAPLogicException {
		try{
			String alias = VObj_input.getString("alias");
			String bank_completo = VObj_input.getString("bank");
			// The bank value is cut at its first comma: for "ou=a,o=b" bank becomes "ou=a", used
			// in names relative to getMyContext(), while bank_completo keeps the whole string for
			// deleteMember and the secdn filter.
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(",");
			String pdgroup="Grupo-MEMO";
			SearchControls sc= new SearchControls();
			sc.setSearchScope(sc.SUBTREE_SCOPE);
			// sc2 reads only the named entry itself, and sc3 reads only the direct children of
			// cn=Users.
			SearchControls sc2= new SearchControls();
			sc2.setSearchScope(sc2.OBJECT_SCOPE);
			SearchControls sc3= new SearchControls();
			sc3.setSearchScope(sc3.ONELEVEL_SCOPE);
			NamingEnumeration enumeration = null;
			this.resetContext();
			try{
				this.log(0, "Petici\u00f3n al LDAP: B\u00fasqueda...",Constants.LOGP_LOW);
				// Object scope makes this an existence check on the user entry; if the name cannot
				// be resolved the NamingException goes to the catch below and nothing is deleted.
				enumeration = this.getMyContext().search("cn="+Rdn.escapeValue(alias)+","+bank,"objectclass=*",sc2);
				this.log(0, "Petición al LDAP: Búsqueda...completada",Constants.LOGP_LOW);
				// Group membership is removed only for STATIC group structures, and any failure
				// there is ignored so the deletion still goes ahead.
				if(getGroupEstructureType().equalsIgnoreCase("STATIC"))
					try{
						this.deleteMember(alias,pdgroup,bank_completo);
					}catch(Exception e2){}
				try{
					this.log(0, "Petici\u00f3n al LDAP: B\u00fasqueda...",Constants.LOGP_LOW);
					// The user's full DN is passed as a filter argument, so JNDI escapes it; each
					// matching child of cn=Users is then destroyed by its secuuid, and any failure
					// in this block, such as a missing secuuid, is swallowed.
					enumeration = this.getContextSecAuth().search("cn=Users", "secdn={0}", new Object[]{"cn="+Rdn.escapeValue(alias)+","+bank_completo}, sc3);
					this.log(0, "Petición al LDAP: Búsqueda...completada",Constants.LOGP_LOW);
					while (enumeration.hasMoreElements()){
						SearchResult resultado2 = (SearchResult)enumeration.nextElement();
						String secuuid = (String)resultado2.getAttributes().get("secuuid").get();
						this.log(0, "Petición al LDAP: Búsqueda...",Constants.LOGP_LOW);
						this.getContextSecAuth().destroySubcontext("secuuid="+secuuid+",cn=Users");
						this.log(0, "Petición al LDAP: Búsqueda...completada",Constants.LOGP_LOW);
					}
				}catch(Exception e){}
				this.log(0, "Petición al LDAP: Delete...",Constants.LOGP_LOW);
				// The subentries go deepest first (PolicyData and Policy before
				// secAuthority=Default) because LDAP refuses to delete an entry that still has
				// children; each delete ignores its own failure, so absent subentries do not stop
				// the sequence.
				try{this.getMyContext().destroySubcontext("cn=PolicyData,secAuthority=Default,cn="+Rdn.escapeValue(alias)+","+bank);}catch(Exception e){}
				this.log(0, "Petición al LDAP: Delete...completada",Constants.LOGP_LOW);
				this.log(0, "Petición al LDAP: Delete...",Constants.LOGP_LOW);
				try{this.getMyContext().destroySubcontext("cn=Policy,secAuthority=Default,cn="+Rdn.escapeValue(alias)+","+bank);}catch(Exception e){}
				this.log(0, "Petición al LDAP: Delete...completada",Constants.LOGP_LOW);
				this.log(0, "Petición al LDAP: Delete...",Constants.LOGP_LOW);
				try{this.getMyContext().destroySubcontext("secAuthority=Default,cn="+Rdn.escapeValue(alias)+","+bank);}catch(Exception e){}
				this.log(0, "Petición al LDAP: Delete...completada",Constants.LOGP_LOW);
				this.log(0, "Petición al LDAP: Delete...",Constants.LOGP_LOW);
				try{this.getMyContext().destroySubcontext("cn=operation1,cn="+Rdn.escapeValue(alias)+","+bank);}catch(Exception e){}
				this.log(0, "Petición al LDAP: Delete...completada",Constants.LOGP_LOW);
				this.log(0, "Petición al LDAP: Delete...",0);
				// This last delete is not wrapped, so if it fails (for instance because a child
				// entry is left) the NamingException gives "-8" instead of "0".
				this.getMyContext().destroySubcontext("cn="+Rdn.escapeValue(alias)+ "," +bank);
				this.log(0, "Petición al LDAP: Delete...completada",Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "0");
			}catch(javax.naming.NamingException ne){
				LogMan.log(getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				this.log(0, "No se encontró un usuario correcto para eliminar",Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-8");
			}
		} catch(Exception e) {
			LogMan.log(getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}
		return VObj_input;	
	}
	
	
	/*Metodo que realiza la logica para hacer bajas virtuales de usuarios del LDAP*/
	private ValueObject doBajaVirtual(ValueObject VObj_input)
	throws LDAPLogicException {
		try {
		  /**Se añade al usuario al grupo de bajas y despues se bloquea.*/
			VObj_input.putString("pdgroup", getGrupoBaja());
		 	try {
				String alias = VObj_input.getString("alias");
				String pdgroup = VObj_input.getString("pdgroup");
				SearchControls sc= new SearchControls();
				sc.setSearchScope(sc.SUBTREE_SCOPE);
				SearchControls sc2= new SearchControls();
				sc2.setSearchScope(sc2.OBJECT_SCOPE);
				String retAttrs[] = {"dn"};
				sc2.setReturningAttributes(retAttrs);
				this.resetContext();
				// The user is searched by cn across the whole subtree below the base, with the
				// alias passed as a filter argument; only the first match is used.
				NamingEnumeration enumeration = this.getMyContext().search("ou=bbvaespana","cn={0}",new Object[]{alias},sc);
				SearchResult sr = (SearchResult)enumeration.next();
				// sr.getName() is relative to the search base, so the base is appended to make the
				// name usable from the context; insertMember then gets the further suffix that
				// makes a full DN.
				String user_dn = sr.getName() + ",ou=bbvaespana";
				// Only users that have a PolicyData subentry are processed; for the rest RESULT is
				// "-8".
				enumeration = this.getMyContext().search("cn=PolicyData,secAuthority=Default,"+user_dn,"objectclass=*",sc2);
				if(enumeration.hasMoreElements()){
					try{
						String ret = insertMember(alias ,user_dn + ",o=igrupobbva" , pdgroup);
						VObj_input.putString("RESULT",ret);
					}catch(javax.naming.directory.AttributeInUseException ex){ 
						LogMan.log(getClass().getName(), "Error: " + ex.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
						VObj_input.putString("RESULT","-10");
					} 
				}else{
					VObj_input.putString("RESULT","-8");
				}			
			}catch(javax.naming.NamingException ne){	
				LogMan.log(getClass().getName(), "Excepcion: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
				VObj_input.putString("RESULT","-10");
			} catch(Exception e) {
				throw new LDAPLogicException(e.getMessage() != null ? e.getMessage() : "Error en lógica de operación");
			}
			// Only "0" leads to blockUser; any other code, including "-8" and "-10", is replaced
			// by "-11". A RESULT that is not numeric makes Integer.valueOf throw, and that ends in
			// the rethrow below.
			if(Integer.valueOf(VObj_input.getString("RESULT")).intValue() == 0){
				VObj_input = blockUser(VObj_input);
			}else{
				VObj_input.putString("RESULT", "-11");
			}
		} catch(Exception e) {
			logThrowable(e);
			throw new LDAPLogicException(e.getMessage() != null ? e.getMessage() : "Error en lógica de operación");
		}
		return VObj_input;		
	}
	/**
	 * Marks the account as invalid by setting secAcctValid to "false" on the user's
	 * secAuthority=Default subentry, named with the bank cut at its first comma.
	 */
	private ValueObject blockUser(ValueObject VObj_input)
	throws LDAPLogicException{
		try{
			String alias = VObj_input.getString("alias");
			String bank = VObj_input.getString("bank");
			StringTokenizer sT = new StringTokenizer(bank);
			bank = sT.nextToken(","); 
			Attributes resultado = null;
			ModificationItem modificacion[] = new ModificationItem[1];
			this.resetContext();
			// This read makes sure the subentry exists; if it does not, the NamingException gives
			// "-8".
			resultado = this.getMyContext().getAttributes("secAuthority=Default,cn=" + Rdn.escapeValue(alias) + ","
														   + bank);
			// REPLACE_ATTRIBUTE overwrites any current value, so calling this again still leaves
			// "false".
			modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secAcctValid", "false"));
			this.resetContext();
			this.getMyContext().modifyAttributes("secAuthority=Default,cn=" + Rdn.escapeValue(alias) + "," + bank,modificacion);
			VObj_input.putString("RESULT", "0");
		}catch(javax.naming.NamingException ne){
			LogMan.log(getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// This "-8" overwrites the "0" set by the group step, so a virtual delete whose block
			// fails reports "-8".
			VObj_input.putString("RESULT", "-8");
		}catch (Exception e) {
			LogMan.log(getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}
	return VObj_input;
	}
	
}
