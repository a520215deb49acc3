/*
 * Client-side entry points for batch security queries. Each public API method packs its arguments
 * into a ValueObject under fixed keys, runs a matching EXTTransaction through executeOperation and
 * returns what the reply holds under "array_respuesta". Any failure, including a null reply from
 * executeOperation, is caught in the API method and turned into a one-element Object array holding
 * "-3". An optional LDAP target set with setLdap2Attack is kept on the instance and applied to
 * every later operation.
 */
package so.client;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import so.core.ValueObject;
import so.core.transaction.CheckSignatureTypeMultipleUser;
import so.core.transaction.CheckStateMultiple;
import so.core.transaction.CheckStateMultipleUser;
import so.core.transaction.EXTTransaction;
import so.core.transaction.GetUserContactInfo;

public class ClienteSeguridad {
	   
	private String AGREGADOR_PASSWORD= null;
	
	// Tarjetas del usuario
	public String[] tarjetasUsuario;

	// Tarjeta del usuario a acceder
	public String usuarioTarjeta;

 	private String aplicacion = null;
	private String idSesion = null;
	private String codBancoInt = null;
	private String codProduct = null;
	private String codSubProduct = null;
	private String codBancoPrint = null;
	private String codLogon = null;
	private String canal = null;
	public Socket SocketConnect = null;
	public InputStream is;
	public OutputStream os;
	public DataInputStream dis;
	public DataOutputStream dos;
	public Boolean connected = new Boolean(false);
	public  String Host;
	public int commandTimeout = 10000;
	public int Port;

	public static String PropCliente;

	private String usuarioMEMO = null;
	private String passwordMEMO = null;

	private String idUsuario = null;

	private String Ldap2Attack = null;
	private String movilPin = null;


	private static boolean _isIniciado = false;

	/**
	 * Sends the user array, the bank and an error limit as a CheckStateMultipleUser request. It
	 * returns the reply's array_respuesta, or a one-element array holding "-3" on failure.
	 */
	public Object checkStateMultipleUserAPI(String[] arrUsrs,String banco,String max_errors) {
		try{
			ValueObject vo = new ValueObject();

			vo.putObject("array_usuarios", arrUsrs);
			vo.putString("bank",banco);
			vo.putString("maxerrors", max_errors);
			vo.getHashtableForDiario();
			ValueObject vret = null;
			// Creamos operacion extendida
			CheckStateMultipleUser operation = new CheckStateMultipleUser();
			// Lanzamos Operacion
			vret = executeOperation(vo, operation);
			// Cualquier retorno significa que todo ha ido correctamente
			return vret.getObject("array_respuesta");


		}
		catch(Exception e){
		  // A null result from executeOperation also ends here, because calling getObject on it
		  // throws NullPointerException.
		  e.printStackTrace();
		  Object retorno[] = new Object[1];
		  retorno[0] = "-3";
		  return retorno;
		}
	};


	/**
	 * Same as the three-argument overload, but the request has no maxerrors entry.
	 */
	public Object checkStateMultipleUserAPI(String[] arrUsrs,String banco) {
		try {
			ValueObject vo = new ValueObject();

			vo.putObject("array_usuarios", arrUsrs);
			vo.putString("bank",banco);
			vo.getHashtableForDiario();
			ValueObject vret = null;
			// Creamos operacion extendida
			CheckStateMultipleUser operation = new CheckStateMultipleUser();
			// Lanzamos Operacion
			vret = executeOperation(vo, operation);
			// Cualquier retorno significa que todo ha ido correctamente
			return vret.getObject("array_respuesta");

		  }
		  catch(Exception e){
			  e.printStackTrace();
			  Object retorno[] = new Object[1];
			  retorno[0] = "-3";
		  	return retorno;
		  }
	};

	/**
	 * Adds a maxint entry and runs CheckStateMultiple instead of the per-user check.
	 */
	public Object checkStateMultipleAPI(String[] arrUsrs,String banco,String max_errors,String max_int) {
	    try {

			ValueObject vo = new ValueObject();

			vo.putObject("array_usuarios", arrUsrs);
			vo.putString("bank",banco);
			vo.putString("maxerrors", max_errors);
			vo.putString("maxint", max_int);
			vo.getHashtableForDiario();
			ValueObject vret = null;
			// Creamos operacion extendida
			CheckStateMultiple operation = new CheckStateMultiple();
			// Lanzamos Operacion
			vret = executeOperation(vo, operation);
			// Cualquier retorno significa que todo ha ido correctamente
			return vret.getObject("array_respuesta");
	    }
	    catch(Exception e){
	      e.printStackTrace();
	      Object retorno[] = new Object[1];
          retorno[0] = "-3";
	      return retorno;
	    }
	};

	/**
	 * Sends the users and the bank as a CheckSignatureTypeMultipleUser request, with the same "-3"
	 * reply on failure.
	 */
	public Object checkSignatureTypeMultipleUserAPI(String[] arrUsrs,String banco) {
	    try {
			ValueObject vo = new ValueObject();

			vo.putObject("array_usuarios", arrUsrs);
			vo.putString("bank",banco);
			vo.getHashtableForDiario();
			ValueObject vret = null;
			// Creamos operacion extendida
			CheckSignatureTypeMultipleUser operation = new CheckSignatureTypeMultipleUser();
			// Lanzamos Operacion
			vret = executeOperation(vo, operation);
			// Cualquier retorno significa que todo ha ido correctamente
			return vret.getObject("array_respuesta");
	    }
	    catch(Exception e){
	      e.printStackTrace();
	      Object retorno[] = new Object[1];
	      retorno[0] = "-3";
	      return retorno;
	    }
	}

	/**
	 * Looks up a single alias rather than an array, but the reply is still read from
	 * array_respuesta.
	 */
	public Object GetUserContactInfoAPI(String alias,String banco) {
	    try {
			ValueObject vo = new ValueObject();

			vo.putString("alias", alias);
			vo.putString("bank",banco);
			vo.getHashtableForDiario();
			ValueObject vret = null;

			GetUserContactInfo operation = new GetUserContactInfo();

			vret = executeOperation(vo, operation);

			return vret.getObject("array_respuesta");
	    }
	    catch(Exception e){
	      e.printStackTrace();
	      Object retorno[] = new Object[1];
	      retorno[0] = "-3";
	      return retorno;
	    }
	}

	/**
	 * The stored value is applied to every later operation on this client; null leaves each
	 * operation's own setting untouched.
	 */
	public void setLdap2Attack(String ldap2attack)
	{
		Ldap2Attack=ldap2attack;
	}

	/**
	 * Sets the target before execute so that it takes effect for this run. Any exception is
	 * printed and becomes null, which each caller turns into the "-3" reply.
	 */
	private ValueObject executeOperation(ValueObject datosOperacion, EXTTransaction operacion)
	{
		try {
			if (Ldap2Attack!= null)
				operacion.setLdapToAttack(Ldap2Attack);

			return operacion.execute(datosOperacion);
			} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
