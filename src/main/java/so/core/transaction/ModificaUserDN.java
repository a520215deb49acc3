/*
 * Renames a directory user: it copies the old user's entry tree under a new cn, registers a new
 * secMap entry, carries group or role membership over, verifies the copy, and only then deletes
 * the old tree. ldapLogic and ldapLogicSun run the same sequence. They check existence with
 * buscaUsuario, then call copiaEstructura, altaSecuuid, a group step and compruebaUsuario, and
 * finally run borraUsuario on the old cn; they differ in the group step. Any failure after the new
 * entry may exist leads to borraUsuario on the new cn, and the outcome is written as a numeric
 * string under RESULT in the input ValueObject. The steps pass state through instance fields:
 * copiaEstructura clears the optional-node flags that compruebaUsuario reads, and altaSecuuid sets
 * the secuuid that compruebaSecuuid compares against, so the steps must run in this order.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.util.NoSuchElementException;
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
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.exception.BadInputParametersException;
import so.exception.CopiaCNException;
import so.exception.CopiaOperation1Exception;
import so.exception.CopiaPolicyDataException;
import so.exception.CopiaPolicyException;
import so.exception.CopiaSecAuthorityException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

/**
 * Entries are named relative to getMyContext() using only the first comma-separated part of the
 * bank value, while DNs written into attribute values (secdn, member) and the secdn lookups use
 * the whole bank value.
 */
public class ModificaUserDN extends SOTransaction{
	
	/**
	 * Filled in order by actualizaGrupos (group DNs from search results) or by actualizaGruposSun
	 * (role names cut out of nsRoleDN), and read by compruebaGrupos up to the first null slot; it
	 * has room for 100 entries.
	 */
	protected String[] grupos = new String[100];
	/**
	 * Set by altaSecuuid from getUUID(). ldapLogic then writes it onto the copied secAuthority
	 * node, and compruebaSecuuid uses it as the expected value.
	 */
	protected String secuuid = null;
	/**
	 * Starts true; copiaEstructura sets it to false when the old user has no Policy node, and
	 * compruebaUsuario then skips the Policy check.
	 */
	protected boolean caducidadPassword = true;
	/**
	 * Starts true; copiaEstructura sets it to false when the old user has no operation1 node, and
	 * compruebaUsuario then skips the operation1 check.
	 */
	protected boolean claveOperaciones = true;
	/* La entrada del usuario nuevo la ha creado esta operacion: solo entonces la borra el rollback */
	protected boolean nuevoCreado = false;

	/**
	 * Passes the operation code to SOTransaction; the declared security exceptions can only come
	 * from that superclass constructor, since nothing else runs here.
	 */
	public ModificaUserDN() throws SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException, SecurityGenericException,
			SecurityAppIDNotFoundException, MaxOperationsLimit {
		super("op56");
	}

	/**
	 * Adds the new user's DN to every group that lists the old user, and records each group's name
	 * in grupos, starting at slot 0.
	 */
	protected void actualizaGrupos(String cnantiguo, String cnnuevo, String bankCompleto) throws Throwable {
		// The escaping is for the DN strings built below; the search filter gets the old DN as an
		// argument, and JNDI escapes filter arguments by itself.
		cnantiguo = Rdn.escapeValue(cnantiguo);
		cnnuevo = Rdn.escapeValue(cnnuevo);
		
		String dnuser_completo;
		// Only the dn is requested because nothing but the entry name of each result is used.
		String [] attrIDs = {"dn"};
		NamingEnumeration enumeration;
				
		/* Config filtro */
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		sc.setReturningAttributes(attrIDs);
		
		/* Para la modificacion del grupo */
		ModificationItem[] modificacion = new ModificationItem[1];
		// Full new DN, built with the whole bank value, in the same form as the old DN that the
		// filter matches against stored member values.
		dnuser_completo = new StringBuffer("cn=").append(cnnuevo).append(",").append(bankCompleto).toString();
		
		String dnuser = new StringBuffer("cn=").append(cnantiguo).append(",").append(bankCompleto).toString();
		String dnGroup = null;
		SearchResult sr;
		int i=0;
			
		resetContext();
			
		/* Se buscan los grupos a los que pertenece el usuario antiguo */
		String filter = "(|(member={0})(uniquemember={0}))";
		
		// The empty name searches from the root of getMyContext() through the whole subtree; {0}
		// in the filter is filled from the argument array.
		enumeration = getMyContext().search("",filter,new Object[] {dnuser},sc);
		
		/* Guarda los grupos */
		while (enumeration.hasMoreElements()){
			sr =(SearchResult)enumeration.next();
			dnGroup = sr.getName();
			
			/* Añadido de usuario a los miemebers del grupo */
			modificacion[0]= new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("member",dnuser_completo));
			// Each group is changed as soon as it is found, so a failure midway leaves the earlier
			// groups with the added value; borraUsuario only deletes entries and does not undo
			// these values.
			getMyContext().modifyAttributes(dnGroup, modificacion);
			
			/* Se almacenan los dn de los grupos donde pertenece el usuario */
			grupos[i] = dnGroup;
			i++;
		}
	}
	
	/**
	 * Creates a secMap entry under cn=Users in the getContextSecAuth() context that links a
	 * freshly generated secuuid to the new user's full DN.
	 */
	protected void altaSecuuid(String cnnuevo, String bankCompleto) throws Throwable{
		Attributes attrs = new BasicAttributes(true);
		Attribute objectclassattr = new BasicAttribute("objectclass");
		
		/* Creación atributos de secuuid */
		attrs = new BasicAttributes(true);
		// The entry is built as a secMap plus top object; the BasicAttributes(true) above ignores
		// case in attribute IDs.
		objectclassattr = new BasicAttribute("objectclass");
		objectclassattr.add("secMap");
		objectclassattr.add("top");
	
		Attribute secdnattr = new BasicAttribute( "secdn");
		// secdn holds the full new DN, escaped the same way as the DN copiaCN creates, so that
		// delUser and compruebaSecuuid can find this entry by matching secdn.
		secdnattr.add(new StringBuffer("cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bankCompleto).toString());
		
		log(0, "Inicio getUUID...", 0);
		// Kept in the field so that ldapLogic and compruebaSecuuid later use this exact value.
		secuuid = getUUID();
		log(0, "Fin getUUID...", 0);
		
		Attribute secuuidattr = new BasicAttribute( "secuuid");
        secuuidattr.add(secuuid);

        attrs.put(objectclassattr);
        attrs.put(secdnattr);
        attrs.put(secuuidattr);
     
        /* Creación de secuid */
        getContextSecAuth().createSubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString(), attrs);
	}
	
	/**
	 * Returns delUser's code (0, -8 or -1); anything thrown out of delUser, such as an Error, also
	 * becomes -1, so callers only compare the result with 0.
	 */
	protected int borraUsuario(String cnName, String bankCompleto) {
		int resultado = 0;
		
		try {
			resultado = delUser(cnName,bankCompleto);
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en borraUsuario ...errMsg:[").append(thr.getMessage()).append("]").toString(), 0);
			resultado = -1;
		}
		
		return resultado;
	}
	
	/**
	 * True only when the cn exists and its PolicyData node under secAuthority=Default also exists.
	 * A cn without PolicyData therefore counts as absent, both when checking that the old user
	 * exists and when checking that the new cn is free.
	 */
	protected boolean buscaUsuario(String cnName) throws Throwable {
		  
		boolean resultado = true; 
		String ExecStack = "";
		
		try {
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
				
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			// Each check starts from a reset context before searching; compruebaCN,
			// compruebaSecAuthority and the other compruebaX methods do the same.
			resetContext();
			
			/* Se busca CN en todo el árbol partiendo desde el raiz BASE */
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
				
			/* Se guarda el DN de CN */
			SearchResult sr = null;			
			// Only the first match is used; when nothing matches, next() throws instead of
			// returning null, which ends the try.
			sr = (SearchResult)enumeration.next();	
			
			// The object-scope search only tests whether this one entry exists; the name of the
			// match is relative to the context root used as the search base.
			enumeration = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,").append(sr.getName()).toString(),"objectclass=*",sc2);
			
			/* Se comprueba el atributo objectclass de PolicyData */
			if (!enumeration.hasMoreElements())
				resultado = false;

			
		} catch(NamingException ne) {			
			// Only messages containing "closed" get their stack trace logged; other naming errors
			// are silent, and in both cases the result is false.
			if (ne.getMessage().indexOf("closed")!= -1){
				ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(byteAos);
				ne.printStackTrace(pw);
				pw.close();
				ExecStack = new String(byteAos.toByteArray());
				log(0,new StringBuffer("Socket Closed: ").append(ExecStack).toString(),0);
			}

			resultado = false;
		}catch(NoSuchElementException nsee) {
			if (nsee.getMessage().indexOf("closed")!= -1){
				ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(byteAos);
				nsee.printStackTrace(pw);
				pw.close();
				ExecStack = new String(byteAos.toByteArray());
				log(0,new StringBuffer("Socket Closed: ").append(ExecStack).toString(),0);
			}
			
			resultado = false;
		}catch(NullPointerException npe) {			
			// Covers a missing result or name on the way to the second search; the user is then
			// reported as absent.
			resultado = false;
		}
		
		return resultado;
	}
	
	/* Comprueba el estado de CN */
	protected boolean compruebaCN(String cnName) {
		
		try {
			
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
				
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			resetContext();
			// Any entry with this cn anywhere below the context root counts; errors are logged at
			// high priority and give false.
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
			
			if (enumeration.hasMoreElements()) 
				return true;
			else {
				log(0,"Error en compruebaCN ...No se encuentra CN",Constants.LOGP_HIGH);
				return false;
			}
			
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaCN ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/* Comprueba grupos */
	protected boolean compruebaGrupos(String cnName) {
		
		int result = 0;
		int i=0;
		String grupo = null;
		
		try {
			// Walks grupos until the first null slot. Each entry is cut to start at its first
			// "cn=", so "cn=admins,ou=groups" stays "cn=admins,ou=groups", and is then checked
			// with searchUserInGroup. The first group that does not list the user ends the scan
			// with false.
			while (grupos[i] != null) {
				grupo = new StringBuffer("cn=").append(grupos[i].substring(grupos[i].indexOf("cn=")+3,grupos[i].length())).toString();
				result = searchUserInGroup(cnName,grupo);
				if (result != 0) {
					log(0,"Error en compruebaGrupos ...No se encuentra usuario en Grupo",Constants.LOGP_HIGH);
					return false;
				}
				i++;
			}
			return true;
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaGrupos ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/* Comprueba Operation1 */
	protected boolean compruebaOperation1(String cnName) {
		
		try {
			
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
				
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			resetContext();
			
			/* Se busca CN en todo el árbol partiendo desde el raiz BASE */
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
				
			/* Se guarda el DN de CN */
			SearchResult sr = (SearchResult)enumeration.next();
			
			// operation1 sits directly under the user's cn entry, unlike Policy and PolicyData,
			// which sit under secAuthority=Default.
			enumeration = getMyContext().search(new StringBuffer("cn=operation1,").append(sr.getName()).toString(),"objectclass=*",sc2);
			
			/* Se comprueba el atributo objectclass de Operation1 */
			if (enumeration.hasMoreElements()) 
				return true;
			else{
				log(0,"Error en compruebaOperation1 ...No se encuentra Operation1",Constants.LOGP_HIGH);
				return false;
			}
			
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaOperation1 ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/* Comprueba Policy */
	protected boolean compruebaPolicy(String cnName) {
		
		try {
			
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
				
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			resetContext();
			
			/* Se busca CN en todo el árbol partiendo desde el raiz BASE */
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
				
			/* Se guarda el DN de CN */
			SearchResult sr = (SearchResult)enumeration.next();
			
			// Policy is a child of secAuthority=Default; the check uses the first cn match, as the
			// other compruebaX methods do.
			enumeration = getMyContext().search(new StringBuffer("cn=Policy,secAuthority=Default,").append(sr.getName()).toString(),"objectclass=*",sc2);
			
			/* Se comprueba el atributo objectclass de Policy */
			if (enumeration.hasMoreElements()) 
				return true;
			else{
				log(0,"Error en compruebaPolicy ...No se encuentra Policy",Constants.LOGP_HIGH);
				return false;
			}
			
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaPolicy ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/* Comprueba PolicyData */
	protected boolean compruebaPolicyData(String cnName) {
		
		try {
			
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
				
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			resetContext();
			
			/* Se busca CN en todo el árbol partiendo desde el raiz BASE */
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
				
			/* Se guarda el DN de CN */
			SearchResult sr = (SearchResult)enumeration.next();
			
			// Same path that buscaUsuario tests, but a failure here is logged at high priority.
			enumeration = getMyContext().search(new StringBuffer("cn=PolicyData,secAuthority=Default,").append(sr.getName()).toString(),"objectclass=*",sc2);
			
			/* Se comprueba el atributo objectclass de PolicyData */
			if (enumeration.hasMoreElements()) 
				return true;
			else{
				log(0,"Error en compruebaPolicyData ...No se encuentra PolicyData",Constants.LOGP_HIGH);
				return false;
			}
			
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaPolicyData ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/* Comprueba SecAuthority */
	protected boolean compruebaSecAuthority(String cnName) {
		
		try {
			
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
				
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);

			resetContext();
			
			/* Se busca CN en todo el árbol partiendo desde el raiz BASE */
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
				
			/* Se guarda el DN de CN */
			SearchResult sr = (SearchResult)enumeration.next();
			
			// secAuthority=Default is the direct child of the user's cn entry, and the parent of
			// Policy and PolicyData.
			enumeration = getMyContext().search(new StringBuffer("secAuthority=Default,").append(sr.getName()).toString(),"objectclass=*",sc2);
		
			/* Se comprueba el atributo objectclass de SecAuthority */
			if (enumeration.hasMoreElements()) 
				return true;
			else{
				log(0,"Error en compruebaSecAuthority ...No se encuentra SecAuthority",Constants.LOGP_HIGH);
				return false;
			}
			
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaSecAuthority ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/*Comprueba que secuuid está puesto */
	protected boolean compruebaSecuuid(String cnName) {
	
		// Search results name entries relative to the searched context, so the primary suffix
		// ",o=igrupobbva" is appended to compare with the full DN stored in secdn.
		try {
			
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
		
			/* Config búsqueda */
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			// One-level scope: only the direct children of cn=Users are searched, which is where
			// altaSecuuid creates its entries.
			sc2.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			
			String secuuidUsers = null;
			resetContext();
			
			/* Se busca CN en todo el árbol partiendo desde el raiz BASE */
			enumeration = getMyContext().search("", "cn={0}", new Object[] {cnName}, sc);
			
			/* Se guarda el DN de CN */
			SearchResult sr = (SearchResult)enumeration.next();
			
			// This lookup runs in getContextSecAuth(), a different context from the one in which
			// the cn was found.
			enumeration = getContextSecAuth().search("cn=Users", "secdn={0}", new Object[] {new StringBuffer(sr.getName())
								.append(",o=igrupobbva").toString()},sc2);
			
			/* Se comprueba el atributo dn de secuuid */
			if (enumeration.hasMoreElements()) {
				SearchResult resultado = (SearchResult)enumeration.nextElement();
				// Only the first entry whose secdn matches is compared; its secuuid must equal the
				// field set by altaSecuuid, ignoring case, and a missing secuuid attribute ends in
				// the catch with false.
				secuuidUsers = (String)resultado.getAttributes().get("secuuid").get();
				
				/* Se comprueba el atributo secuuid */
				if (secuuidUsers.equalsIgnoreCase(secuuid))
					return true;
				else 
					log(0,"Error en compruebaSecuuid ...El secuuid no se dió de alta correctamente",Constants.LOGP_HIGH);
					return false;
			}
			else {
				log(0,"Error en compruebaSecuuid ...El secuuid no está dado de alta",Constants.LOGP_HIGH);
				return false;
			}
				
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en compruebaSecuuid ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			return false;
		}
	}
	
	/* Se comprueba el usuario */
	protected boolean compruebaUsuario(String cnName) {
		  
		// cp and co stay true when a check is skipped because the old user lacked that optional
		// node, so a skipped check counts as passed.
		boolean cp       = true;
		boolean co       = true;
		
		try {
			
			/* SecAuthority, PolicyData, secuuid y CN son obligatorios */
			if (!compruebaCN(cnName) || !compruebaSecAuthority(cnName) ||
			   !compruebaPolicyData(cnName) || !compruebaSecuuid(cnName))
					return false;
			
			/* Policy y Operation1 pueden no existir */
			if (caducidadPassword)
				cp = compruebaPolicy(cnName);
			// The flag comes from copiaEstructura; with the mandatory checks done, only the
			// optional nodes the old user actually had are required.
			if (claveOperaciones)
				co = compruebaOperation1(cnName);

			/* Si existen, deben estar replicados */
			if (cp && co)
				return true;
			else
				return false;

		}catch (Throwable thr) {			
			return false;
		}
	}
	
	/*Se copia el CN */
	protected void copiaCN(String cnantiguo, String cnnuevo, String bank) throws Throwable {
		// Entry names use only the first part of bank, as ldapLogic passes it; for example, cn
		// "ana,b" becomes "cn=ana\,b" before ",ou=b1" is appended.
		String dnantiguo = new StringBuffer("cn=").append(Rdn.escapeValue(cnantiguo)).append(",").append(bank).toString();
		String dnnuevo = new StringBuffer("cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bank).toString();

		// The entry is created first; if that throws, nuevoCreado stays false and ldapLogic's
		// rollback leaves the new cn alone.
		creaNuevoNodo(dnantiguo,dnnuevo);
		nuevoCreado = true;
		
		// Plain, unescaped values, since these are attribute values and not DNs; cn, sn and uid
		// all get the new cn, replacing whatever the copied attributes carried.
		modificaAtributo("cn", cnnuevo, dnnuevo);
		modificaAtributo("sn", cnnuevo, dnnuevo);
		modificaAtributo("uid", cnnuevo, dnnuevo);
	}
	
	/*Se copia la estructura completa del usuario */	
	protected void copiaEstructura(String cnantiguo, String cnnuevo, String bank) throws Throwable {
		
		// Copies run parent first: cn, then secAuthority under it, then PolicyData and Policy
		// under secAuthority, and finally operation1 under cn. Each failure is wrapped in its own
		// exception type, so that ldapLogic can map it to a code from -11 to -15.
		try {
			copiaCN(cnantiguo, cnnuevo, bank);
		}
		catch (Throwable thr) {
			throw new CopiaCNException(thr.toString());
		}
		
		try {
			copiaSecAuthority(cnantiguo, cnnuevo, bank);
		}
		catch (Throwable thr) {
			throw new CopiaSecAuthorityException(thr.toString());
		}
		
		try {
			copiaPolicyData(cnantiguo, cnnuevo, bank);
		}
		catch (Throwable thr) {
			throw new CopiaPolicyDataException(thr.toString());
		}
		
		// A NameNotFoundException means the old user has no Policy node; the flag then tells
		// compruebaUsuario to skip that check, and the copy goes on.
		try {
			copiaPolicy(cnantiguo, cnnuevo, bank);
		}
		catch (NameNotFoundException nnfE){
			/* Este usuario no tiene caducidad de password */
			caducidadPassword = false;
		}
		catch (Throwable thr) {
			throw new CopiaPolicyException(thr.toString());
		}
		
		// Same rule for operation1: its absence only clears claveOperaciones; any other failure
		// aborts with code -15.
		try {
			copiaOperation1(cnantiguo, cnnuevo, bank);
		}
		catch (NameNotFoundException nnfE){
			/* Este usuario no tiene clave de operaciones */
			claveOperaciones = false;
		}
		catch (Throwable thr) {
			throw new CopiaOperation1Exception(thr.toString());
		}
	}
	
	/*Se copia el operation1 */
	protected void copiaOperation1(String cnantiguo, String cnnuevo, String bank) throws Throwable {
		// For example, old cn "ana" with bank "ou=b1" gives "cn=operation1,cn=ana,ou=b1".
		String dnantiguo = new StringBuffer("cn=operation1,cn=").append(Rdn.escapeValue(cnantiguo)).append(",").append(bank).toString();
		String dnnuevo = new StringBuffer("cn=operation1,cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bank).toString();

		creaNuevoNodo(dnantiguo,dnnuevo);
	}

	/*Se copia el Policy */	
	protected void copiaPolicy(String cnantiguo, String cnnuevo, String bank) throws Throwable {
		
		// Policy lives two levels below the user's cn entry, under secAuthority=Default.
		String dnantiguo = new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(Rdn.escapeValue(cnantiguo)).append(",").append(bank).toString();
		String dnnuevo = new StringBuffer("cn=Policy,secAuthority=Default,cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bank).toString();

		creaNuevoNodo(dnantiguo,dnnuevo);
	}
	
	/* Se copia el PolicyData */
	protected void copiaPolicyData(String cnantiguo, String cnnuevo, String bank) throws Throwable {
		
		// Same layout as Policy; unlike Policy, this node is required, and a NameNotFoundException
		// here aborts the copy with code -13.
		String dnantiguo = new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(Rdn.escapeValue(cnantiguo)).append(",").append(bank).toString();
		String dnnuevo = new StringBuffer("cn=PolicyData,secAuthority=Default,cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bank).toString();

		creaNuevoNodo(dnantiguo,dnnuevo);
	}
	
	/* Se copia el SecAuhtority */
	protected void copiaSecAuthority(String cnantiguo, String cnnuevo, String bank) throws Throwable {
		
		String dnantiguo = new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(cnantiguo)).append(",").append(bank).toString();
		String dnnuevo = new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bank).toString();

		// Any secuuid value copied from the old node is replaced later only by ldapLogic;
		// ldapLogicSun leaves it as copied.
		creaNuevoNodo(dnantiguo,dnnuevo);
	
		/* Se modifica principalname en el nuevo nodo */
		modificaAtributo("principalname", cnnuevo, dnnuevo);
	}
	
	/* Se crea un nuevo nodo */
	protected void creaNuevoNodo(String dnantiguo, String dnnuevo) throws Throwable {
		// Reads the attributes of one entry only, not its children, which is why each node of the
		// tree has its own copy call; the read throws NameNotFoundException when the old node is
		// absent.
		Attributes attrs = getMyContext().getAttributes(dnantiguo);
		// createSubcontext creates the entry with the copied attributes, and it fails if an entry
		// already exists under the new name.
		getMyContext().createSubcontext(dnnuevo, attrs);
	}
	
	/* Se elimina un usuario con todos sus nodos */
	protected int delUser(String alias, String bankCompleto) {
		
		String ExecStack = "";
		int resultado = 0;
		
		try{
			/* DN de l usuario que se va a eliminar */
			alias = Rdn.escapeValue(alias);
			
			/* Separación de dominios */
			StringTokenizer sT = new StringTokenizer(bankCompleto);		
			// For example, "ou=b1,o=root" gives "ou=b1". The entries are deleted under this part,
			// while the secdn lookup uses the full bankCompleto; a value with no tokens makes
			// nextToken throw, which ends in the outer catch with -1.
			String bank = sT.nextToken(","); //cn del banco
			
			
				
			/* Config filtro */
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			SearchControls sc3 = new SearchControls();
			sc3.setSearchScope(SearchControls.ONELEVEL_SCOPE);
			
			NamingEnumeration enumeration;
			
			resetContext();
			
			/* Se borra secuuid; los errores se ignoran */
			try {
				log(0,"borrando secuid",Constants.LOGP_LOW);
				// Finds the secMap entries that point at the user, by comparing against the same
				// secdn form that altaSecuuid writes.
				enumeration = getContextSecAuth().search("cn=Users", "secdn={0}", new Object[] {new StringBuffer("cn=").
								append(alias).append(",").append(bankCompleto).toString()},sc3);
				
				while (enumeration.hasMoreElements()){
					SearchResult resultado2 = (SearchResult)enumeration.nextElement();
					// This local secuuid shadows the field, so deleting entries here leaves the
					// field unchanged.
					String secuuid = (String)resultado2.getAttributes().get("secuuid").get();
					log(0,"Petición al LDAP: Búsqueda...",Constants.LOGP_LOW);
					// Each matching entry is deleted; any failure, including a missing secuuid
					// attribute, silently abandons the remaining ones.
					getContextSecAuth().destroySubcontext(new StringBuffer("secuuid=").append(secuuid).append(",cn=Users").toString());
					log(0,"Petición al LDAP: Búsqueda...completada",Constants.LOGP_LOW);
				}
				log(0,"borrando secuid...ok",Constants.LOGP_LOW);
			}
			catch (Exception e) {
			}	

			/* Se borran los nodos del usuario; solo el fallo al borrar el cn es un error */
			try{
				try{
					log(0,"Delete PolicyData...",Constants.LOGP_LOW);
					// Children go first because a directory entry that still has children cannot
					// be deleted: PolicyData and Policy before secAuthority, and all of them
					// before the cn entry. Each child's failure is ignored, so absent optional
					// nodes do not block the deletion.
					getMyContext().destroySubcontext(new StringBuffer("cn=PolicyData,secAuthority=Default,cn=")
											.append(alias).append(",").append(bank).toString());
					log(0,"Delete PolicyData...ok",Constants.LOGP_LOW);
				}catch (Exception e){
				}
				
				try {
					log(0,"Delete Policy...completada",Constants.LOGP_LOW);
					getMyContext().destroySubcontext(new StringBuffer("cn=Policy,secAuthority=Default,cn=")
											.append(alias).append(",").append(bank).toString());
					log(0,"Delete Policy...completada",Constants.LOGP_LOW);
				}catch (Exception e){
				}
				
				try {
					log(0,"Delete secAuthority...",Constants.LOGP_LOW);
					getMyContext().destroySubcontext(new StringBuffer("secAuthority=Default,cn=")
											.append(alias).append(",").append(bank).toString());
					log(0,"Delete secAuthority...ok",Constants.LOGP_LOW);
				}catch (Exception e){
				}
				
				try {
					log(0,"Delete operation1...",Constants.LOGP_LOW);
					getMyContext().destroySubcontext(new StringBuffer("cn=operation1,cn=")
											.append(alias).append(",").append(bank).toString());
					log(0,"Delete operation1...ok",Constants.LOGP_LOW);
				}catch (Exception e){
				}
				
				log(0,"Delete cn...",Constants.LOGP_LOW);
				// Only this deletion decides the result: a NamingException here, for example when
				// a child is still present, gives -8.
				getMyContext().destroySubcontext(new StringBuffer("cn=").append(alias).append(",").append(bank).toString());
				log(0,"Delete cn...ok",Constants.LOGP_LOW);
			}
			catch (NamingException ne) {
				ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(byteAos);
				ne.printStackTrace(pw);
				pw.close();
				ExecStack = new String(byteAos.toByteArray());
				
				log(0,new StringBuffer("No se pudo elimanar totalmente al usuario: ").append(ExecStack).toString(),Constants.LOGP_HIGH);
				resultado = -8;
			}
		}catch(Exception e){				
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw);
			pw.close();
			ExecStack = new String(byteAos.toByteArray());
			
			log(0,new StringBuffer("Error general: ").append(ExecStack).toString(),Constants.LOGP_HIGH);
			// Any other exception, such as the one from tokenising an empty bankCompleto, gives
			// -1.
			resultado = -1;
		}
		
		return resultado;
	}
	
	/**
	 * Returns the input object with RESULT set to one of: 0 success; -8 old user missing; -9 new
	 * cn taken; -10 search error; -11 to -16 copy failure, rolled back; -17 rollback failed after
	 * copy; -18/-19 secMap failure; -20/-21 group failure; -22 old user not deleted; -23/-24
	 * verification failed; -25/-26 verification threw. In each pair, the first code means the
	 * rollback succeeded and the second that it failed.
	 */
	protected ValueObject ldapLogic (ValueObject VObj_input) throws LDAPLogicException {
		
		String cnantiguo = VObj_input.getString("cnantiguo");
		String cnnuevo = VObj_input.getString("cnnuevo");
		String bank_completo = VObj_input.getString("bank");
		
		/* Separación de dominios */
		StringTokenizer sT = new StringTokenizer(bank_completo);		
		// bank (the first part) names entries in copiaEstructura, while bank_completo goes to
		// every step that writes full DNs or deletes through borraUsuario.
		String bank = sT.nextToken(","); //cn del banco
		
		String resCopiaEstruc = null;
		boolean errorCopiaEstruc = false;
				
		String ExecStack = "";
		
		/* Inicio op56 */
		log(0, "###############   Inicio ModificaUserDN...", Constants.LOGP_LOW);
		
		/* Inicio de la búsqueda del usuario antiguo */
		try{
			log(0, "Inicio búsqueda usuario antiguo...", Constants.LOGP_LOW);
			if (!buscaUsuario(cnantiguo)) { //El usuario antiguo no existe 
				log(0, "Búsqueda usuario antiguo completada...", Constants.LOGP_LOW);
				log(0,new StringBuffer("Usuario: [").append(cnantiguo).append("] no encontrado").toString(), Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-8");	
				return VObj_input;
			}
			log(0, "Búsqueda usuario antiguo completada...", Constants.LOGP_LOW);
			
			/* Inicio de la búsqueda del usuario nuevo */
			log(0, "Inicio búsqueda usuario nuevo...", Constants.LOGP_LOW);
			// buscaUsuario also requires PolicyData, so only a cn that has a full user structure
			// blocks the rename here.
			if (buscaUsuario(cnnuevo)) { //El usuario nuevo ya existe 
				log(0, "Búsqueda usuario nuevo completada...", Constants.LOGP_LOW);
				log(0,new StringBuffer("Usuario: [").append(cnnuevo).append("] ya existe").toString(), Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-9");
				return VObj_input;
			}
			log(0, "Búsqueda usuario nuevo completada...", Constants.LOGP_LOW);
		} catch (Throwable thr) {
			log(0,new StringBuffer("Error en búsqueda de usuario (-10)...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT", "-10");
			return VObj_input;
		}
		
		/* Inicio de la copia de la estructura del usuario en el LDAP */
		try {
			log(0, "Inicio copia estructura...", Constants.LOGP_LOW);
			// bank is passed here, not bank_completo, because the copies address entries relative
			// to the context.
			copiaEstructura(cnantiguo, cnnuevo, bank);
			log(0, "Copia estructura completada...", Constants.LOGP_LOW);
		}
		catch (CopiaCNException ccnE) {
			resCopiaEstruc = "-11";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-11)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaSecAuthorityException ccnE) {
			resCopiaEstruc = "-12";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-12)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaPolicyDataException ccnE) {
			resCopiaEstruc = "-13";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-13)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaPolicyException ccnE) {
			resCopiaEstruc = "-14";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-14)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaOperation1Exception ccnE) {
			resCopiaEstruc = "-15";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-15)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (Throwable thr) {
			resCopiaEstruc = "-16";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-16)...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		
		if (errorCopiaEstruc) {
			log(0,new StringBuffer("Error en copia estructura...codigo intermedio[").append(resCopiaEstruc).append("]").toString(), Constants.LOGP_HIGH);
			
			log(0, "Inicio rollback usuario nuevo...", 0);
			// Deletion is skipped when copiaCN never created the new entry, for instance when
			// createSubcontext failed because the cn was already there; the copy's own code is
			// then reported.
			if (!nuevoCreado || borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", resCopiaEstruc);
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-17");
			}
			return VObj_input;
		}
		
		/* Inicio alta de secuuid */
		try {
			log(0, "Inicio alta secuuid...", Constants.LOGP_LOW);
			// Must run after the copy and before compruebaUsuario, because compruebaSecuuid
			// compares against the field that altaSecuuid sets.
			altaSecuuid(cnnuevo, bank_completo);
			// el secAuthority copiado lleva el secuuid de su propio secMap
			modificaAtributo("secuuid", secuuid, new StringBuffer("secAuthority=Default,cn=").append(Rdn.escapeValue(cnnuevo)).append(",").append(bank).toString());
			log(0, "Alta secuuid completada...", Constants.LOGP_LOW);
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en alta seccuid ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			
			log(0, "Inicio rollback usuario nuevo...", Constants.LOGP_LOW);
			// This rollback also removes the secMap entry just created, since delUser deletes
			// every entry under cn=Users whose secdn is the new DN.
			if (borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-18");
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-19");
			}
			return VObj_input;
		} 
		
		/* Inicio actualiza grupos */
		try {
			log(0, "Inicio actualiza grupos...", Constants.LOGP_LOW);
			// The old user's full DN is needed here because group members are stored as full DNs.
			actualizaGrupos(cnantiguo, cnnuevo, bank_completo);
			log(0, "Actualiza grupos completada...", Constants.LOGP_LOW);
		}
		catch (Throwable thr) {
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
    		PrintWriter pw = new PrintWriter(byteAos);
    		thr.printStackTrace(pw);
    		pw.close();
			ExecStack = new String(byteAos.toByteArray());
    		
			log(0,new StringBuffer("Error en actualiza grupos ...errMsg:[").append(ExecStack).append("]").toString(), Constants.LOGP_HIGH);
			
			log(0, "Inicio rollback usuario nuevo...", Constants.LOGP_LOW);
			if (borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-20");
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-21");
			}
			return VObj_input;	
		}
		
		/* Inicio comprueba usuario nuevo */
		try {
			// compruebaUsuario reports failed checks by returning false; the catch below only
			// covers unexpected throws, which give -25 or -26.
			log(0, "Inicio comprueba usuario nuevo...", Constants.LOGP_LOW);
			
			/* Comprobación usuario nuevo */
			if (!compruebaUsuario(cnnuevo)) {
				log(0, "Error en la comprobación de usuario nuevo...", Constants.LOGP_HIGH);
	
				if (borraUsuario(cnnuevo, bank_completo) == 0) {
					log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
					VObj_input.putString("RESULT", "-23");
				}
				else{
					log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(),Constants.LOGP_HIGH);
					VObj_input.putString("RESULT", "-24");
				}
	
				return VObj_input;
			}
			
			/* Borrado usuario antiguo */
			log(0, "Inicio borrado usuario antiguo...", Constants.LOGP_LOW);
			// The old user is deleted only after the new one has passed every check; if this
			// deletion fails, the new user is kept, both users exist, and -22 is reported.
			if (borraUsuario(cnantiguo, bank_completo) != 0) {
				log(0,new StringBuffer("Error en el borrado de usuario antiguo...[").append(cnantiguo).append("]").toString(),Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-22");
				return VObj_input;
			}
			log(0, "Borrado usuario antiguo completado...", Constants.LOGP_LOW);
			
			log(0, "Comprobación usuario nuevo completada...", Constants.LOGP_LOW);
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en la comprobación de usuario nuevo ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
	
			if(borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-25");
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(),Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-26");
			}
			
			return VObj_input;	
		}
		
		/* Fin op56 */
		log(0, "###############   ModificaUserDN completado...", Constants.LOGP_LOW);
		
		VObj_input.putString("RESULT", "0");	
		return VObj_input;
	}
	
	/**
	 * REPLACE_ATTRIBUTE drops all existing values of the attribute and leaves only the given one.
	 * A NamingException is logged and rethrown unchanged, so the caller's catch still sees it;
	 * other throwables pass without logging.
	 */
	protected void modificaAtributo(String nombreAtributo, String valor, String dn) throws Throwable {
		
		ModificationItem[] modificacion;
		

		try {
			modificacion = new ModificationItem[1];
			modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute(nombreAtributo,valor));
			getMyContext().modifyAttributes(dn, modificacion); //Modificación del nuevo CN
			
		} catch (NamingException e) {
			log(0,new StringBuffer("Error al modificar atributo:").append(nombreAtributo).append("... errMsg:[").append(e.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			throw e;
		}
	}
	
	/**
	 * Busca si pertenece un usuario a un grupo
	 * @param   destino     usuario
	 * @param   pdgroup     dn del grupo
	 * @return  0 si el usuario pertenece al grupo, un valor negativo en otro caso
	 */
	protected int searchUserInGroup(String destino, String pdgroup){
		
		try {
			NamingEnumeration enumeration;
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			
			resetContext();
			
			/* Búsqueda del grupo */
			enumeration = getMyContext().search(pdgroup,"objectclass=accessGroup",sc);
			
			if (enumeration.hasMoreElements()) {
				SearchResult sr =(SearchResult)enumeration.next(); //cojo el cn
				Attributes matchAttrs = sr.getAttributes();
				Attribute attr = matchAttrs.get("member");
				// BasicAttribute.toString() gives the attribute id followed by its values, and the
				// check below is a plain substring test on that text; a group without a member
				// attribute makes attr null, and the resulting NullPointerException gives -8.
				String atributos = attr.toString();
				
				/* Comprobación de que el usuario no está en el grupo */
				if (atributos.indexOf(new StringBuffer("cn=").append(Rdn.escapeValue(destino)).append(",").toString()) == -1){
					return -10;
				}
				return 0;
			}
			else
				return -8;
		}
		catch (javax.naming.NamingException ne) {
			return -8;
		}
		catch (NoSuchElementException nse) {
			return -8;
		}
		catch (NullPointerException npe) {
			return -8;
		}
		catch (Exception e) {	
			return -1;
		}
	}
	
	/* Comprueba todos los parámetros de entrada */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		
		String cnantiguo = InputObject.getString("cnantiguo");
		String cnnuevo = InputObject.getString("cnnuevo");
		String bank = InputObject.getString("bank");
		
		if (cnantiguo == null || cnnuevo == null || bank == null)
			throw new BadInputParametersException();
			
		// Whitespace-only values are rejected as well, but the values are not trimmed for later
		// use.
		if (cnantiguo.trim().equals("") || cnnuevo.trim().equals("") || bank.trim().equals(""))
			throw new BadInputParametersException();		
	}
	
	/**
	 * Copies the old user's nsRoleDN values onto the new user and records each role name in
	 * grupos.
	 */
	protected void actualizaGruposSun(String cnantiguo, String cnnuevo, String bankCompleto) throws Throwable {
		// Only cnnuevo is escaped, because cnantiguo goes into the search as a filter argument,
		// which JNDI escapes by itself.
		cnnuevo = Rdn.escapeValue(cnnuevo);
		
		String dnuser_completo;
		String [] roleattrs = {"dn", "nsRoleDN"};
		NamingEnumeration enumeration;
				
		/* Config filtro */
		SearchControls rolecons = new SearchControls();
		rolecons.setSearchScope(SearchControls.SUBTREE_SCOPE);
		rolecons.setReturningAttributes(roleattrs);
		
		/* Para la modificacion del grupo */
		ModificationItem[] modificacion = new ModificationItem[1];
		dnuser_completo = new StringBuffer("cn=").append(cnnuevo).append(",").append(bankCompleto).toString();
		
		SearchResult sr;
		int i=0;
			
		resetContext();
			
		enumeration = getMyContext().search("","cn={0}",new Object[] {cnantiguo},rolecons);
		// The first entry with the old cn is used; if there is none, next() throws and the caller
		// rolls the new user back.
		sr =(SearchResult)enumeration.next();
		Attributes matchAttrs = sr.getAttributes();
		// When the old user has no nsRoleDN, attr is null, and the NullPointerException on the
		// next line reaches the caller, which rolls back with -20 or -21.
		Attribute attr = matchAttrs.get("nsRoleDN");
		String user_roles = attr.toString();
		
		StringTokenizer sT = new StringTokenizer(bankCompleto);		
		String bank = sT.nextToken(","); //cn del banco
		// The target is named with the first part of bank, relative to the context, matching the
		// entry that copiaCN created; this replaces the full-DN value assigned above.
		dnuser_completo = new StringBuffer("cn=").append(cnnuevo).append(",").append(bank).toString();
		String user_rol = null; 
		String user_roles_aux = null;
		String nombreGrupo = null;
		
		/* Se recorren los roles del usuario antiguo y se asignan al nuevo */
		boolean fin = false;
		// Trace for "nsRoleDN: cn=r1,ou=roles,o=x, cn=r2,ou=roles,o=x". Pass 1 adds
		// "cn=r1,ou=roles,o=x", stores "r1" and keeps "r1,ou=roles,o=x, cn=r2,...". Pass 2 finds
		// no ", " after cn=r2 and so adds "cn=r2,ou=roles,o=x" and stores "r2". Pass 3 finds no
		// "cn=" and stops.
		while (!fin){
			try{
				
				if (user_roles.indexOf("cn=")!=-1){
					user_rol = user_roles.substring(user_roles.indexOf("cn="),user_roles.length());
					// The role ends at the first ", " after its "cn=" (from pass 2 on, the text
					// still starts with the rest of the previous role); the last one runs to the end.
					if (user_roles.indexOf(", ",user_roles.indexOf("cn="))!=-1){
						try{
							user_rol = user_roles.substring(user_roles.indexOf("cn="),user_roles.indexOf(", ",user_roles.indexOf("cn=")));
						}catch(Throwable e){}
					}
						
					// Dropping everything up to and including the current "cn=" lets the next pass
					// find the following role.
					user_roles_aux = user_roles.substring(user_roles.indexOf("cn=")+3,user_roles.length());
					// A role DN without ",ou=" makes this throw. The error reaches the caller,
					// which rolls the new user back.
					nombreGrupo = user_roles_aux.substring(0,user_roles_aux.indexOf(",ou="));
					// The role name is the text between "cn=" and ",ou=", for example "r1".
					grupos[i] = nombreGrupo;
					
					i++;
					user_roles = user_roles_aux;
					
					// Each role is added to the new user as soon as it is parsed; roles added
					// before a failure remain until the rollback deletes the new entry.
					modificacion[0] = new ModificationItem(DirContext.ADD_ATTRIBUTE, new BasicAttribute("nsRoleDN",user_rol));
					getMyContext().modifyAttributes(dnuser_completo, modificacion);
				}else{
					fin = true;	
				}
			}catch(Throwable thr){
				fin = true;
				throw thr; // un rol que no se copia no se calla
			}
		}
	}
	
	/**
	 * Same sequence and result codes as ldapLogic, with three differences: the rollback after a
	 * copy failure does not consult nuevoCreado, the copied secAuthority keeps its copied secuuid
	 * value, and roles are copied by actualizaGruposSun.
	 */
	protected ValueObject ldapLogicSun (ValueObject VObj_input) throws LDAPLogicException {
		
		String cnantiguo = VObj_input.getString("cnantiguo");
		String cnnuevo = VObj_input.getString("cnnuevo");
		String bank_completo = VObj_input.getString("bank");
		
		/* Separación de dominios */
		StringTokenizer sT = new StringTokenizer(bank_completo);		
		String bank = sT.nextToken(","); //cn del banco
		
		String resCopiaEstruc = null;
		boolean errorCopiaEstruc = false;
				
		String ExecStack = "";
		
		/* Inicio op56 */
		log(0, "###############   Inicio ModificaUserDN...", Constants.LOGP_LOW);
		
		/* Inicio de la búsqueda del usuario antiguo */
		try{
			log(0, "Inicio búsqueda usuario antiguo...", Constants.LOGP_LOW);
			if (!buscaUsuario(cnantiguo)) { //El usuario antiguo no existe 
				log(0, "Búsqueda usuario antiguo completada...", Constants.LOGP_LOW);
				log(0,new StringBuffer("Usuario: [").append(cnantiguo).append("] no encontrado").toString(), Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-8");	
				return VObj_input;
			}
			log(0, "Búsqueda usuario antiguo completada...", Constants.LOGP_LOW);
			
			/* Inicio de la búsqueda del usuario nuevo */
			log(0, "Inicio búsqueda usuario nuevo...", Constants.LOGP_LOW);
			if (buscaUsuario(cnnuevo)) { //El usuario nuevo ya existe 
				log(0, "Búsqueda usuario nuevo completada...", Constants.LOGP_LOW);
				log(0,new StringBuffer("Usuario: [").append(cnnuevo).append("] ya existe").toString(), Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-9");
				return VObj_input;
			}
			log(0, "Búsqueda usuario nuevo completada...", Constants.LOGP_LOW);
		} catch (Throwable thr) {
			log(0,new StringBuffer("Error en búsqueda de usuario (-10)...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT", "-10");
			return VObj_input;
		}
		
		/* Inicio de la copia de la estructura del usuario en el LDAP */
		try {
			log(0, "Inicio copia estructura...", Constants.LOGP_LOW);
			copiaEstructura(cnantiguo, cnnuevo, bank);
			log(0, "Copia estructura completada...", Constants.LOGP_LOW);
		}
		catch (CopiaCNException ccnE) {
			resCopiaEstruc = "-11";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-11)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaSecAuthorityException ccnE) {
			resCopiaEstruc = "-12";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-12)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaPolicyDataException ccnE) {
			resCopiaEstruc = "-13";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-13)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaPolicyException ccnE) {
			resCopiaEstruc = "-14";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-14)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (CopiaOperation1Exception ccnE) {
			resCopiaEstruc = "-15";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-15)...errMsg:[").append(ccnE.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		catch (Throwable thr) {
			resCopiaEstruc = "-16";
			errorCopiaEstruc = true;
			log(0,new StringBuffer("Error en copia estructura (-16)...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
		}
		
		if (errorCopiaEstruc) {
			log(0,new StringBuffer("Error en copia estructura...codigo intermedio[").append(resCopiaEstruc).append("]").toString(), Constants.LOGP_HIGH);
			
			log(0, "Inicio rollback usuario nuevo...", Constants.LOGP_LOW);
			// Unlike ldapLogic, borraUsuario runs here even when copiaCN never created the new
			// entry.
			if (borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", resCopiaEstruc);
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-17");
			}
			return VObj_input;
		}
		
		/* Inicio alta de secuuid */
		try {
			log(0, "Inicio alta secuuid...", Constants.LOGP_LOW);
			// Only the secMap entry is created here; no secuuid is written onto the new
			// secAuthority node.
			altaSecuuid(cnnuevo, bank_completo);
			log(0, "Alta secuuid completada...", Constants.LOGP_LOW);
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en alta seccuid ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
			
			log(0, "Inicio rollback usuario nuevo...", Constants.LOGP_LOW);
			if (borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-18");
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(), Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-19");
			}
			return VObj_input;
		}
		
		/* Inicio actualiza grupos */
		try {
			log(0, "Inicio actualiza grupos...", Constants.LOGP_LOW);
			// Copies nsRoleDN values from the old user instead of editing group member lists.
			actualizaGruposSun(cnantiguo, cnnuevo, bank_completo);
			log(0, "Actualiza grupos completada...", Constants.LOGP_LOW);
		}
		catch (Throwable thr) {
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
    		PrintWriter pw = new PrintWriter(byteAos);
    		thr.printStackTrace(pw);
    		pw.close();
			ExecStack = new String(byteAos.toByteArray());
    		
			log(0,new StringBuffer("Error en actualiza grupos ...errMsg:[").append(ExecStack).append("]").toString(), Constants.LOGP_HIGH);
			
			log(0, "Inicio rollback usuario nuevo...", Constants.LOGP_LOW);
			if (borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-20");
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(), Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-21");
			}
			return VObj_input;	
		}
		
		/* Inicio comprueba usuario nuevo */
		try {
			log(0, "Inicio comprueba usuario nuevo...", Constants.LOGP_LOW);
			
			/* Comprobación usuario nuevo */
			if (!compruebaUsuario(cnnuevo)) {
				log(0, "Error en la comprobación de usuario nuevo...", Constants.LOGP_HIGH);
	
				if (borraUsuario(cnnuevo, bank_completo) == 0) {
					log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
					VObj_input.putString("RESULT", "-23");
				}
				else{
					log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(),Constants.LOGP_HIGH);
					VObj_input.putString("RESULT", "-24");
				}
	
				return VObj_input;
			}
			
			/* Borrado usuario antiguo */
			log(0, "Inicio borrado usuario antiguo...", Constants.LOGP_LOW);
			// As in ldapLogic, the old user goes only after the new one has passed verification,
			// and a failed deletion leaves both users with -22.
			if (borraUsuario(cnantiguo, bank_completo) != 0) {
				log(0,new StringBuffer("Error en el borrado de usuario antiguo...[").append(cnantiguo).append("]").toString(),Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-22");
				return VObj_input;
			}
			log(0, "Borrado usuario antiguo completado...", Constants.LOGP_LOW);
			
			log(0, "Comprobación usuario nuevo completada...", Constants.LOGP_LOW);
		}
		catch (Throwable thr) {
			log(0,new StringBuffer("Error en la comprobación de usuario nuevo ...errMsg:[").append(thr.getMessage()).append("]").toString(), Constants.LOGP_HIGH);
	
			if(borraUsuario(cnnuevo, bank_completo) == 0) {
				log(0, "Rollback usuario nuevo completado...", Constants.LOGP_LOW);
				VObj_input.putString("RESULT", "-25");
			}
			else {
				log(0,new StringBuffer("Error en el rollback de usuario nuevo...[").append(cnnuevo).append("]").toString(),Constants.LOGP_HIGH);
				VObj_input.putString("RESULT", "-26");
			}
			
			return VObj_input;	
		}
		
		/* Fin op56 */
		log(0, "###############   ModificaUserDN completado...", Constants.LOGP_LOW);
		
		VObj_input.putString("RESULT", "0");	
		return VObj_input;
	}
	
}
