package so.core.transaction;

import com.grupobbva.ii.sf.seguridad.ClienteOperaciones;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

import so.core.Constants;
import so.core.ValueObject;
import so.core.logs.LogMan;
import so.exception.BadInputParameterPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

/**  
 * Descripcion:
 * Funcionalidad encargada de la reactivacion del usuario. Ademas, fuerza el reseteo
 * del password almacenado al nuevo password indicado. En los valueobjects se debe
 * introducir el alias, el nuevo password y la organizacion.
 *
 */
  
public class ReactivateUserSimple extends SOTransaction {

	/**
	* Constructor del objeto.
	*/

	public ReactivateUserSimple() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException , MaxOperationsLimit{
		super("op23");
	}

	/**
	* Metodo para realizar la accion a contra la base de datos ldap.
	* @param VObj_input ValueObject con los datos de entrada
	* @exception LDAPLogicException error en la ejecucion de la logica contra el ldap.
	* @return ValueObject con el resultado en la clave "RESULT".
	*
	*/

	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
	  try {
		String aliasUsuario = VObj_input.getString("alias");
		String alias = Rdn.escapeValue(aliasUsuario);
		String dn = new StringBuffer("cn=" ).append(alias).append(",").append(VObj_input.getString("bank" )).toString();
		String newPwd = VObj_input.getString("newpassword");
		String bank_completo = VObj_input.getString("bank");
		//como vienen desmadrados vamos a quedarnos con la cadena hasta la coma.
		StringTokenizer sT = new StringTokenizer(bank_completo);
		String bank = sT.nextToken(",");
		ModificationItem[] modificacion = new ModificationItem[1];
		ModificationItem[] modificacionop= new ModificationItem[2];
		// Iniciar sc para la busqueda en todo el subarbol
		SearchControls sc = new SearchControls();
		sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		// Iniciar sc2 para la busqueda en modo objeto
		SearchControls sc2 = new SearchControls();
		sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
		resetContext();
		try {
		  NamingEnumeration enumeration = getMyContext().search(new StringBuffer("cn=PolicyData," ).append("secAuthority=Default" ).append(",cn=").append(alias).append(",").append(bank ).toString(), "objectclass=*" ,sc2);
		  if (isActivatePolicyPwd() && validateUser(dn,newPwd))
			VObj_input.putString("RESULT", "-17");   /// Password en historico cuando se tiene que validar
		  else {
		  	// Data & Hora actual
			GregorianCalendar calendario = new GregorianCalendar();
			String anyo = new StringBuffer("00").append(calendario.get (Calendar.YEAR)).toString();
			anyo = anyo.substring(anyo.length()-4);
			String mes  = new StringBuffer("00").append(calendario.get (Calendar.MONTH) + 1).toString();
			mes = mes.substring(mes.length()-2);
			String dia  = new StringBuffer("00").append(calendario.get (Calendar.DAY_OF_MONTH)).toString();
			dia = dia.substring(dia.length()-2);
			String hora  = new StringBuffer("00").append(calendario.get (Calendar.HOUR_OF_DAY)).toString();
			hora = hora.substring(hora.length()-2);
			String minuto  = new StringBuffer("00").append(calendario.get (Calendar.MINUTE)).toString();
			minuto = minuto.substring(minuto.length()-2);
			String segundo  = new StringBuffer("00").append(calendario.get (Calendar.SECOND)).toString();
			segundo = segundo.substring(segundo.length()-2);
			String fecha = new StringBuffer(anyo ).append(mes).append(dia).append(hora).append(minuto).append(segundo).append("Z").toString();
        	//modificar el password
		  	modificacionop[0]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userpassword",newPwd));
		  	modificacionop[1]= new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("personalTitle","0"));
		  	resetContext();
		  	getMyContext().modifyAttributes(new StringBuffer("cn=" ).append(alias).append(",").append(bank ).toString(), modificacionop);
		  	// Activar la cuenta
		  	enumeration = getMyContext().search(new StringBuffer("secAuthority=Default" ).append(",cn=").append(alias).append(",").append(bank ).toString(), "objectclass=*" ,sc2);
			modificacionop[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secAcctValid","true"));
			modificacionop[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdlastchanged", fecha));
			getMyContext().modifyAttributes(new StringBuffer("secAuthority=Default" ).append(",cn=").append(alias).append(",").append(bank ).toString(),modificacionop);
			// Modificar Fecha ultimo cambio de password en OP23
			enumeration = getMyContext().search(new StringBuffer("cn=PolicyData," ).append("secAuthority=Default" ).append(",cn=").append(alias).append(",").append(bank ).toString(), "objectclass=*" ,sc2);
			modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("secpwdlastchanged",fecha));
			getMyContext().modifyAttributes(new StringBuffer("cn=PolicyData," ).append("secAuthority=Default" ).append(",cn=").append(alias).append(",").append(bank ).toString(), modificacion);
			VObj_input.putString("RESULT", "0");
		  }
		} catch (InvalidAttributeValueException iae) {
		  LogMan.log(this.getClass().getName() ,new StringBuffer("Error:" ).append(iae.getMessage()).append(". Password en historico." ).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
		  VObj_input.putString("RESULT", "-16");
		} catch (NameNotFoundException ne) {
		  try { 
	           getMyContext().search(new StringBuffer("cn=" ).append(alias).append(",").append(bank ).toString(), "objectclass=*" ,sc2);
	           LogMan.log(this.getClass().getName() ,new StringBuffer("Error(-9):" ).append(ne.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);           
	           ClienteOperaciones co = new ClienteOperaciones();
	           co.delUserAPI(aliasUsuario, null, bank_completo, null);
	           VObj_input.putString("RESULT", "-9");
	         } catch (NamingException nex) {
		  	LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(nex.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
		  	VObj_input.putString("RESULT", "-8");
	          }
		}

		return VObj_input;
	  } catch (Exception e) {
		LogMan.log(this.getClass().getName() ,new StringBuffer("Error: " ).append(e.getMessage()).toString(), Constants.LOGP_HIGH, "CommonLog", 0);
		throw new LDAPLogicException((e.getMessage() == null ? "Error en logica de operacion" : e.getMessage()));
	  }
	}

	/**
	* Metodo para validar los parametros de Entrada.
	* @param InputObject ValueObject con los datos de entrada
	* @exception BadInputParametersException Se produce si falta algun parametro
	*/

	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String alias = InputObject.getString("alias");
		String newpwd = InputObject.getString("newpassword");
		String bank = InputObject.getString("bank");

		if (alias == null || newpwd == null || bank == null) {
			throw new BadInputParametersException();
		} else if (alias.trim().equals("") || newpwd.trim().equals("") || bank.trim().equals("")) {
			throw new BadInputParametersException();
		} else if (alias.trim().equalsIgnoreCase(newpwd.trim())){ 
			throw new BadInputParameterPwdException();
		} 
	}

}
