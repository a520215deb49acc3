package so.core.transaction;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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

public class GetUserMEMO extends SOTransaction {
	/** 
	 * Constructor por defecto de la clase.
	 * @throws SecurityForbidenOpException Excepcion de seguridad de Funcano prohibido.
	 * @throws SecurityUnknownApplicationException Excepcion de Aplicacion desconocida.
	 * @throws SecurityInitialitationException Excepcion de inicializacion de seguridad.
	 * @throws SecurityGenericException Excepcion generica de seguridad.
	 * @throws SecurityAppIDNotFoundException Excepcion de identificador de aplicacion de seguridad desconocido.
	 * @throws MaxOperationsLimit Maximo numero de operaciones.	
	 */
	public GetUserMEMO() throws
			SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		super("op31");
	}

	/**
	 * Metodo que recoge los datos de la entrada y realiza la logica de la operacion para el LDAP.
	 * 
	 * @param	Parametros de Entrada
	 * @return	Resultado
	 * @throws	LDAPLogicException Excepcion de logica de LDAP.
	 */
	protected so.core.ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		try {
			String alias = VObj_input.getString("alias");
			String pdgroup = "Grupo-MEMO";
			String dnuser = null;
			String dnuser_completo = null;
			boolean encontrado = false;
			String resultado=null; // resultado busqueda
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			// Le seteamos el contexto raiz a la busqueda
			this.resetContext();
			NamingEnumeration enumeration = this.getMyContext().search("", "(cn={0})", new Object[] { alias }, sc);
			SearchResult sr = (SearchResult) enumeration.next();
			//primero comprobamos si el nodo tiene secAuthority=Default
			enumeration = this.getMyContext().search("secAuthority=Default," + sr.getName(), "objectclass=*", sc2);

			if (enumeration.hasMoreElements()) {
				//Buscamos si el usuario pertenece al grupo de contrasenas y si es asi guardaremos su DN completo en la variable dnuser		

				enumeration = this.getMyContext().search("", new StringBuffer().append("cn=").append(pdgroup).toString(), sc);

				if (enumeration.hasMoreElements()) {
					sr = (SearchResult) enumeration.next();
					Attribute matchAttrs = sr.getAttributes().get( "member");
					enumeration = matchAttrs.getAll();
					while ( enumeration.hasMoreElements() &&!encontrado)
					{
						dnuser_completo=(String)enumeration.next();
						//Ahora buscamos si en ese dn se encuentra el alias
						if (dnuser_completo.indexOf(",cn=" + new StringBuffer().append(alias).append(",").toString()) != -1){
							encontrado = true;
							dnuser = dnuser_completo.substring(0, dnuser_completo.indexOf(",o="));
						}
					}
					if(encontrado){
						try{
							resultado = (String)this.getMyContext().getAttributes(dnuser).get("cn").get(0);
							VObj_input.putString("usuariomemo",resultado);
						}
						catch(Exception e){
							VObj_input.putString("usuariomemo",null);
						}
						try{
							resultado = (String)this.getMyContext().getAttributes(dnuser).get("memo_password").get(0);
							VObj_input.putString("passwordmemo",resultado);
						}
						catch(Exception e){
							VObj_input.putString("passwordmemo",null);
						}
						VObj_input.putString("RESULT", "0");
					}
					else {
						VObj_input.putString("usuariomemo",null);
						VObj_input.putString("passwordmemo",null);
						VObj_input.putString("RESULT", "-10");
					}
				}
				else{
					VObj_input.putString("usuariomemo",null);
					VObj_input.putString("passwordmemo",null);
					VObj_input.putString("RESULT", "-8");
				}
			}
			else{
				VObj_input.putString("usuariomemo",null);
				VObj_input.putString("passwordmemo",null);
				VObj_input.putString("RESULT", "-8");
			}
		}
		catch(javax.naming.NamingException ne) {
			VObj_input.putString("usuariomemo",null);
			VObj_input.putString("passwordmemo",null);
			VObj_input.putString("RESULT", "-8");
		}
		catch(NoSuchElementException nsee) {
			VObj_input.putString("usuariomemo",null);
			VObj_input.putString("passwordmemo",null);
			VObj_input.putString("RESULT", "-8");
		}
		catch (java.lang.NullPointerException npe) {
			VObj_input.putString("usuariomemo",null);
			VObj_input.putString("passwordmemo",null);
			VObj_input.putString("RESULT", "-8");
		}
		catch (Exception e) {
			LogMan.log(this.getClass().getName(), "Error: " + e.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
		}
		return VObj_input;
	}

	/**
	 * Metodo para hacer validacion sobre los input de la entrada. En este caso no se controla la circulacion dado que es una operacion
	 * que se debe poder lanzar desde una web publica.
	 * 
	 * @param	InputObject		Datos de entrada
	 * @throws	BadInputParametersException	Parametros de entrada equivocados.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");

		if (alias == null) {
			throw new BadInputParametersException();
		}
		else {
			if (alias.trim().equals("")) {
				throw new so.exception.BadInputParametersException();
			}
		}
	}
}
