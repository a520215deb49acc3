package so.core.transaction;

import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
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

public class ListUserCards extends SOTransaction {
	/**
	 * * Constructor por defecto de la clase. 
	 * @throws	SecurityForbidenOpException Excepcion de seguridad de Funcano prohibido.
	 * @throws	SecurityUnknownApplicationException Excepcion de Aplicacion desconocida. 
	 * @throws	SecurityInitialitationException Excepcion de inicializacion de seguridad.
	 * @throws	SecurityGenericException Excepcion generica de seguridad. 
	 * @throws	SecurityAppIDNotFoundException Excepcion de identificador de aplicacion de seguridad desconocido.
	 * @throws	MaxOperationsLimit Maximo numero de operaciones.
	 */		
	public ListUserCards() throws
			SecurityForbidenOpException,
			SecurityUnknownApplicationException,
			SecurityInitialitationException,
			SecurityGenericException,
			SecurityAppIDNotFoundException,
			MaxOperationsLimit {
		super("op18");
	}

	/**
	 * Metodo que recoge los datos de la entrada y realiza la logica de la operacion para el LDAP.
	 * @param	Parametros de Entrada
	 * @return	Resultado
	 * @throws	LDAPLogicException Excepcion de logica de LDAP.
	 */
	protected so.core.ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		try {
			String alias = VObj_input.getString("alias");
			String tarjeta=null;
			String cntarjeta=null;
			String listaTarjetas="";
			String resultado = null;
			String dn = "ou=bbvacash-tarjetas,ou=bbvaespana";
			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			SearchControls sc2 = new SearchControls();
			sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
			//esta operación solamente tiene que traerme la lista de tarjetas.
			// Le seteamos el contexto raiz a la busqueda
			this.resetContext();
			NamingEnumeration enumeration = this.getMyContext().search("", "(cn={0})", new Object[] { alias }, sc);
			SearchResult sr = (SearchResult) enumeration.next();
			//primero comprobamos si el nodo tiene PolicyData
			enumeration = this.getMyContext().search(new StringBuffer()
					.append("cn=PolicyData,secAuthority=Default,")
					.append(sr.getName()).toString(), "objectclass=*", sc2);

			if (enumeration.hasMoreElements()) {
				//ya tenemos PolicyData.
				//Buscamos los objetos bbvacash-tarjetas que pertenecen al usuario y los vamos rellenando
				enumeration = this.getMyContext().search(dn,"cn=*", sc);	
				
				if (enumeration.hasMoreElements()) {
					while(enumeration.hasMore()){
						tarjeta = enumeration.next().toString();
				        cntarjeta = tarjeta.substring(0, tarjeta.indexOf(":"));
						//buscamos si la tarjeta se usa alias
				        try{
				        	resultado = (String)this.getMyContext().getAttributes(new StringBuffer()
				        			.append(cntarjeta).append(",").append(dn).toString())
							.get("description").get(0);
				        	resultado=resultado.substring(resultado.indexOf("=")+1, resultado.indexOf(","));
				        	if (resultado.equals(alias)){
				        		tarjeta=tarjeta.substring(tarjeta.indexOf("=")+1);
				        		tarjeta=tarjeta.substring(0, tarjeta.indexOf(":"));
				        		listaTarjetas= new StringBuffer().append(listaTarjetas).append(tarjeta).append(" ").toString();
				        	}
				        }catch(Exception e){
				    		// No hay alias
				        }
					}
				}
				if (!listaTarjetas.equals("")){
					//quitamos el ultimo espacio en blanco
					resultado = listaTarjetas.substring(0,listaTarjetas.length()-1);
					VObj_input.putString("tarjetasusuario",resultado);
					VObj_input.putString("RESULT", "0");
				}
				else {
					VObj_input.putString("tarjetasusuario", "");
					VObj_input.putString("RESULT", "-8");
				}
			}
			else{
				//No existe el objeto PolicyData en la politica por defecto.
				VObj_input.putString("tarjetasusuario", "");
				VObj_input.putString("RESULT", "-9");
			}
		}
		catch(javax.naming.NamingException ne) {
			LogMan.log(this.getClass().getName(), "Error: " + ne.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			// No ha encontrado el CN del usuario en "alias" ni ninguna tarjeta
			VObj_input.putString("tarjetasusuario", "");
			VObj_input.putString("RESULT", "-9");	   		
		}
		catch(NoSuchElementException nsee) {
			LogMan.log(this.getClass().getName(), "Error: " + nsee.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			//No tiene ninguna tarjeta
			VObj_input.putString("tarjetasusuario", "");
			VObj_input.putString("RESULT", "-9");	   		      
		}
		catch (java.lang.NullPointerException npe) {
			LogMan.log(this.getClass().getName(), "Error: " + npe.getMessage(), Constants.LOGP_HIGH, "CommonLog", 0);
			//No tiene ninguna tarjeta
			VObj_input.putString("tarjetasusuario", "");
			VObj_input.putString("RESULT", "-9");	   		        		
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
	 * @param	InputObject	Datos de entrada
	 * @throws	BadInputParametersException	Parametros de entrada equivocados.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");

		if (alias == null) {
			throw new BadInputParametersException();
		} else {
			if (alias.trim().equals("")) {
				throw new so.exception.BadInputParametersException();
			}
		}
	}
}
