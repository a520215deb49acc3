package so.core.transaction;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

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

/**
 * 
 * Esta clase será la encargada de recuperar el estado de acceso a la aplicacion
 * de varios usuarios. Tambien se encarga de ir acumulando los resultados.
 * 
 * Si esta bloqueado por errores devolverá: -10
 * Si esta bloqueado por algun otro manager DMM etc...devolvera: -9
 * Si no se puede obtener el contador de errores devolvera: -12
 * Si la busqueda produce un error: -8
 * Si la consulta es exitosa: 0
 */
public class CheckStateMultipleUser extends EXTTransaction {

	/**
	 * Constructor.
	 */
	public CheckStateMultipleUser()
                throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException,
                        SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		
		super("op72");
	}

	/**
	 *Si los parametros de entrada no son correctos lanzamos esta excepcion.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {

		//Toda la validacion la hacemos aqui

		String[] array_usrs = (String[]) InputObject.getObject("array_usuarios");
		String bank = InputObject.getString("bank");

		if (array_usrs == null && bank == null)
			throw new BadInputParametersException();
		if (bank == null || bank.trim().equals(""))
			throw new BadInputParametersException();

	}//End validateInput

	/**
	 * Esta función consulta el estado de acceso de cada usuario y almacena
	 * el resultado en "array_respuesta".
	 * @param VObj_input es el vector con los argumentos de entrada.
	 * @return ValueObject con los elementos de retorno
	 */ 
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        
		ArrayList usersResult = new ArrayList();
		Hashtable tmp = new Hashtable();

		try {
			String max_Errors = VObj_input.getString("maxerrors");
			if (max_Errors == null || max_Errors.equals(""))
				max_Errors = "3";

			// recuperacion de los arrays de usuarios y almacen
			String[] arrayUsuarios = (String[]) VObj_input.getObject("array_usuarios");
			String bank_completo = VObj_input.getString("bank");
			//Nos quedamos con el primer componente del banco
			StringTokenizer sT = new StringTokenizer(bank_completo);
			String bank = sT.nextToken(",");

			SearchControls sc = new SearchControls();
			sc.setSearchScope(SearchControls.ONELEVEL_SCOPE);

			// Seleccion de atributos que se quieren obtener
			String[] attrIDs = { "secAcctValid" };
			SearchControls ctls = new SearchControls();
			ctls.setReturningAttributes(attrIDs);
			ctls.setSearchScope(SearchControls.OBJECT_SCOPE);

			// Montado de los filtros de busqueda

			ArrayList filtrosUsrs = new ArrayList();
			ArrayList listaArrayUsrs = divideArrays(arrayUsuarios);

			String name = "";
			for (int i = 0; i < listaArrayUsrs.size(); i++) {
				filtrosUsrs.add(i, construirFiltroUsuarios((String[]) listaArrayUsrs.get(i)));
			}

			boolean encontrado = false;

			//Contadores para la generacion del reporte
			int counter = 0;

			try {
				// Primero tomamos los tiempos.
				Date fechaInicio = new Date();
				long timeInicio = fechaInicio.getTime();
				// Objetos que se usan en la busqueda
				String filter;
				SearchResult resultado = null;
				String[] responseData = null;
				NamingEnumeration enume = null;
				NamingEnumeration enumer = null;

				// Debemos de recorrer los filtros y realizar una busqueda por cada uno de ellos.

				try {
					for (int j = 0; j < filtrosUsrs.size(); j++) {
						filter = (String) filtrosUsrs.get(j);

						//Inicio del barrido para array
						enume = getMyContext().search(bank, filter, sc);

						while (enume.hasMoreElements()) {
							// se incrementa el contador de iteraciones
							counter++;
							encontrado = false;
							SearchResult sr = null; 
							try {
								// iniciamos el array de respuesta
								responseData = new String[2];

								// recuperamos el elemento actual de cada enumeration devuelta
								sr = (SearchResult) enume.next();
								// Obtenemos el nombre de la entrada para almacenarla en el hashtable
								name = sr.getName();

								//  comprobamos si esta el userId como aplicacion incrustada
								enumer =
										getMyContext().search(
											new StringBuffer().append("secAuthority=Default,").append(sr.getName()).append(",").append(bank).toString(),
											"objectclass=eUser",
											ctls);

								while (enumer.hasMoreElements()) {
									try {
										encontrado = true;
										resultado = (SearchResult) enumer.nextElement();

										String account = (String) resultado.getAttributes().get("secAcctValid").get();
                                                                                if (account.equalsIgnoreCase("true"))
											responseData[0] = "0";
										else
											responseData[0] = "-9";

									} catch (Exception e) {
										responseData[0] = "-8";
									}
								}

							} catch (NamingException ne) {
								responseData[0] = "-8";
								encontrado = false;

							} catch (NullPointerException npe) {
								responseData[0] = "-8";
								encontrado = false;
							} catch (Exception e) {
								responseData[0] = "-8";
								encontrado = false;
							}

							// Respuesta para el contador de errores, para módulos contenedores.
							if (encontrado) {
								try {

									String personalTitle =
											(String) getMyContext().getAttributes(
												new StringBuffer().append("cn=operation1,").append(
													sr.getName()).append(",").append(bank).toString(), new String[] { "personalTitle" }).get(
													"personalTitle").get(
													0);

									if (Integer.parseInt(personalTitle) >= Integer.parseInt(max_Errors))
										responseData[1] = "-10";
									else
										responseData[1] = "0";

								} catch (NamingException ne) {
									responseData[1] = "-12";

								} catch (NullPointerException npe) {
									responseData[1] = "-12";
								} catch (Exception e) {
									responseData[1] = "-12";
								}
							} else
								responseData[1] = "-12";

							//Almacenamos en el hashtable
							tmp.put(name, responseData);

						}

					} // fin del barrido de todos los filtros introducidos
					String user = "";
					for (int j = 0; j < arrayUsuarios.length; j++) {
						if (arrayUsuarios[j] != null && !arrayUsuarios.equals(""))
							user = arrayUsuarios[j].trim();
						if (tmp.get(new StringBuffer().append("cn=").append(user).toString()) != null) {
							usersResult.add(
									j,
									new String[] {
										user,
										((String[]) tmp.get(new StringBuffer().append("cn=").append(user).toString()))[0],
										((String[]) tmp.get(new StringBuffer().append("cn=").append(user).toString()))[1]});

						} else {
							// No tiene aplicacion en su jerarquia
							usersResult.add(j, new String[] { user, "-8", "-12" });
						}
					}


				} catch (NamingException ne) {
					log(0, 
							new StringBuffer().append("Error(ne): ").append(ne.getMessage()).toString(), 
							Constants.LOGP_HIGH);
				} catch (NullPointerException npe) {
					log(0, 
							new StringBuffer().append("Error(npe): ").append(npe.getMessage()).toString(), 
							Constants.LOGP_HIGH);
				}

				Date fechaFin = new Date();
				long timeFin = fechaFin.getTime();
				//Para generar los logs de tiempo
				log(0, 
						new StringBuffer().append("Tiempo total consumido: ").append(timeFin - timeInicio).append("ms").toString(), 
						0);
				log(0, 
						new StringBuffer().append("Numero de usuarios: ").append(counter).toString(), 
						0);
			} catch (Exception e) {
				log(0, 
						new StringBuffer().append("Error(e): ").append(e.getMessage()).toString(), 
						Constants.LOGP_HIGH);
				e.printStackTrace();
			}

		}
                
        
		catch (Exception e) {
		}                
	
        	VObj_input.putObject("array_respuesta", usersResult);
		return VObj_input;
	}
}
