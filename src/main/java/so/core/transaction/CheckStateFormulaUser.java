package so.core.transaction;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.XmlConfiguration;
import so.core.logs.LogMan;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

/**
 * Esta clase es la encargada de recuperar el estado del acceso a un cliente de
 * Formula Digital. Devuelve -10 si esta bloqueado por formula, 0 si tiene acceso,
 * -11 si no tiene formula, -12 si el usuario no esta registrado y -14 si la
 * formula ha expirado.
 *
 */
public class CheckStateFormulaUser extends SOTransaction {

	public CheckStateFormulaUser() 
                throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException,
                        SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		super("op64");
	}//Constructor

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException{
		String resultado=null;
		ModificationItem[] modificacion = new ModificationItem[1];
		String alias=VObj_input.getString("alias");
		String bank=VObj_input.getString("bank");
		int numeroIntentos=Integer.parseInt(VObj_input.getString("maxint"));
		//Nos quedamos con el primer componente del banco
		StringTokenizer sT=new StringTokenizer(bank);
		bank=sT.nextToken(",");

		//Obtenemos el contador
		String contador="0";
		// valor equivalente a pwdMaxAge
		long formulaMaxAge = 0;
		//Primero verificamos si el usuario existe
		NamingEnumeration  enume;
		SearchResult sr=null;
		try{
			SearchControls sc=new SearchControls();
			sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
			 enume=getMyContext().search("", "cn={0}", new Object[] { alias }, sc);
			sr=(SearchResult)enume.next();
                } catch (NamingException ne) {
                    LogMan.log(getClass().getName(),
                            new StringBuffer().append("Error: ").append(ne.getMessage()).toString(),
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-12");//El usuario no esta registrado
                    return VObj_input;
                } catch (NoSuchElementException nsee) {
                    LogMan.log(getClass().getName(),
                            new StringBuffer().append("Error: ").append(nsee.getMessage()).toString(),
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-12");//El usuario no esta registrado
                    return VObj_input;
                } catch (NullPointerException npe) {
                    LogMan.log(getClass().getName(),
                            new StringBuffer().append("Error: ").append(npe.getMessage()).toString(),
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-12");//El usuario no esta registrado
                    return VObj_input;
                }
		
		try{
			//Ahora obtenemos la formula del usuario
			try{
				resultado = (String) getMyContext().getAttributes(new StringBuffer().append("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("employeeType").get(0);
			}catch(NullPointerException npe ){
                            LogMan.log(getClass().getName(),
                                    new StringBuffer().append("Error: ").append(npe.getMessage()).toString(),
                                    Constants.LOGP_HIGH, "CommonLog", 0);
                            VObj_input.putString("RESULT", "-11");//El usuario no tiene formula
			}
			if(resultado != null && !resultado.trim().equals("")){
				//Lo primero es obtener el contador
				try{
					contador = (String) getMyContext().getAttributes(new StringBuffer().append("cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString()).get("employeeNumber").get(0);
				}catch(NullPointerException npe ){
					contador="0";
				}
				//Comprobamos el maximo intentos de formula
				if(Integer.parseInt(contador)>=numeroIntentos)
					VObj_input.putString("RESULT", "-10");//Esta bloqueada
				else VObj_input.putString("RESULT", "0");//NO Esta bloqueada

				boolean continuar = true;

				//Gestionar expiracion de contraseña formula

				if (XmlConfiguration.isCaducidadForm()) {

					Attribute lastModifFormula =
							getMyContext().getAttributes(
								new StringBuffer().append("cn=").append(
									Rdn.escapeValue(alias)).append(",").append(bank).toString()).get(
											"carLicense");//carLicense

					if (lastModifFormula == null) {

						modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("carLicense", new StringBuffer().append(convierteFecha(new Date())).append("Z").toString()));

						//Realizamos el reset de la variable de contexto del usuario
						resetContext();

						getMyContext().modifyAttributes(
							new StringBuffer().append("cn=").append(
								Rdn.escapeValue(alias)).append(",").append(bank).toString(),
									modificacion);
					} else {

						resultado = (String) lastModifFormula.get(0);

						try {

							formulaMaxAge = getPwdMaxAgeFormula(alias,
									VObj_input.getString("bank"));

						} catch (Exception e) {
							formulaMaxAge = 0;
						}

						if (formulaMaxAge != 0) {
							continuar = !isPasswordExpired(new Date(),
									resultado, formulaMaxAge);
							if (!continuar) {
								VObj_input.putString("RESULT", "-14");//FORMULA EXPIRADA							
							}
						}
					}
				}


			}else VObj_input.putString("RESULT", "-11");//El usuario no tiene formula

		}catch(NamingException e){
                    LogMan.log(getClass().getName(),
                            new StringBuffer().append("Error: ").append(e.getMessage()).toString(),
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-13");//LDAPError
		}catch(Exception e ){
                    LogMan.log(getClass().getName(),
                            new StringBuffer().append("Error: ").append(e.getMessage()).toString(),
                            Constants.LOGP_HIGH, "CommonLog", 0);
                    VObj_input.putString("RESULT", "-10");//Esta bloqueado
		}

		return VObj_input;
	}
  /**
   *Si los parametros de entrada no son correctos lanzamos esta excepcion.
   */
  protected void validateInput(ValueObject InputObject) throws BadInputParametersException{
    //validamos el alias
    String alias=	InputObject.getString("alias");
    String bank=		InputObject.getString("bank");
    String maxint=	InputObject.getString("maxint");
    if(alias==null   || bank==null || maxint==null) throw new BadInputParametersException();
    if(alias.trim().equals("") || bank.trim().equals("") || maxint.trim().equals("")) throw new BadInputParametersException();
  }//End validateInput




}
