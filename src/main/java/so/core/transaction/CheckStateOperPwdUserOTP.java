package so.core.transaction;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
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

/**
 * Consulta además de una existenca de usuario el número de veces que la clave
 * de operaciones a sido bloqueada y si la clave de operaciones
 * es de un solo uso.
 * 
 */
public class CheckStateOperPwdUserOTP extends SOTransaction {

    /**
     * Atributo para el control de claves de operaciones de un solo uso.
     */
    private final static String OTP = "roomNumber";

    /**
     * Atributo para el conteo de intentos fallidos de la clave de operaciones.
     */
    private final static String numIntentosFallidos = "personalTitle";

    public CheckStateOperPwdUserOTP()
            throws SecurityForbidenOpException, SecurityUnknownApplicationException,
            SecurityInitialitationException, SecurityGenericException,
            SecurityAppIDNotFoundException, MaxOperationsLimit {
        super("op87");
    }
    
    /**
     * Obtiene los atributos solicitados de un usuario.
     * @param alias identificador del usuario.
     * @param bank AuthUser de un banco o BankID del mismo.
     * @param atributos los atributos solicitados.
     * @return los atributos solicitados, o null si no se encuentra la entrada.
     * @throws NamingException Error al consultar el directorio. 
     */
    private Attributes searchAttrUser(String alias, String bank, String[] atributos) 
    	throws NamingException {
        SearchControls sc = new SearchControls();
        sc.setSearchScope(SearchControls.OBJECT_SCOPE);
        sc.setReturningAttributes(atributos);
        LogMan.log(this.getClass().getName(), new StringBuffer("Buscando el usuario: cn=").append(alias).toString(), 0, "", 0);            
        NamingEnumeration search_result = getMyContext().search(new StringBuffer("cn=operation1,cn=").append(Rdn.escapeValue(alias)).append(",").append(bank).toString(),
            "objectclass=ePerson",
            sc);
        SearchResult resActual = null;
        Attributes resultAtributos = null;    
        if (search_result.hasMore()) {                
            resActual = (SearchResult) search_result.next();
            resultAtributos = resActual.getAttributes();
        }
        return resultAtributos;    	
    }

    /**
     * Chequea la clave de operaciones de un solo uso.
     * @param resultAtributos los atributos de la entrada del usuario operador1.
     * @param VObj_input parametros de entrada.
     * @return parametros de salida.
     * @throws NamingException Error al leer los atributos. 
     */
    private ValueObject checkOTP(Attributes resultAtributos, ValueObject VObj_input)
    	throws NamingException {
        
        String roomNumber = null;
        if(resultAtributos.get(OTP) != null) {
            roomNumber = (String) resultAtributos.get(OTP).get(0);
        }
        if(roomNumber != null && roomNumber.equalsIgnoreCase("false")) {
            log(0, "Clave de operaciones de un solo uso debe invocar a la operación de cambio de clave de operaciones.", Constants.LOGP_HIGH);
            VObj_input.putString("RESULT", "-15");
        } else {
            VObj_input.putString("RESULT", "0");
        }    	
        return VObj_input;
    }

    protected ValueObject ldapLogic(ValueObject VObj_input)
            throws LDAPLogicException {

        try {
            String max_Errors = VObj_input.getString("maxerrors");
            String alias = VObj_input.getString("alias");
            String bank = VObj_input.getString("bank");
            StringTokenizer sT = new StringTokenizer(bank);
            bank = sT.nextToken(",");
            int numeroIntentos = 0;
            try {
                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                NamingEnumeration enumeration =
                        getMyContext().search("",
                        "cn={0}", new Object[] {alias}, sc);
                //Pruebo el acceso.
                SearchResult sr = (SearchResult) enumeration.next();
            } //La identidad no existe.
            catch (NamingException ne) {
                LogMan.log(this.getClass().getName(),
                        new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                        Constants.LOGP_HIGH, "CommonLog", 0);
                VObj_input.putString("RESULT", "-8");
                return VObj_input;
            } catch (NoSuchElementException nsee) {
                LogMan.log(this.getClass().getName(),
                        new StringBuffer("Error: ").append(nsee.getMessage()).toString(),
                        Constants.LOGP_HIGH, "CommonLog", 0);
                VObj_input.putString("RESULT", "-8");
                return VObj_input;
            } catch (NullPointerException npe) {
                LogMan.log(this.getClass().getName(),
                        new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                        Constants.LOGP_HIGH, "CommonLog", 0);
                VObj_input.putString("RESULT", "-8");
                return VObj_input;
            }
	        String [] atributos = {CheckStateOperPwdUserOTP.numIntentosFallidos, CheckStateOperPwdUserOTP.OTP};
	        Attributes resultAtributos = null;
	        try {
	            resultAtributos = searchAttrUser(alias, bank, atributos);
	        } catch (NamingException e) {
	            LogMan.log(this.getClass().getName(),
	                    new StringBuffer("Error: ").append(e.getMessage()).toString(),
	                    Constants.LOGP_HIGH, "CommonLog", 0);
	            VObj_input.putString("RESULT", "-12");
	            return VObj_input;	        
	        }
	        //obtengo el numero de intentos 
	        if(resultAtributos.get(CheckStateOperPwdUserOTP.numIntentosFallidos) != null) {
	            numeroIntentos = Integer.parseInt((String) resultAtributos.get(CheckStateOperPwdUserOTP.numIntentosFallidos).get(0));
	        }        	
            if (numeroIntentos < Integer.parseInt(max_Errors)) {
            	//chequeo si la clave es de un solo uso
            	VObj_input = checkOTP(resultAtributos, VObj_input);
            } else {
                VObj_input.putString("RESULT", "-10");
            }

        } catch (NamingException ne) {
            LogMan.log(this.getClass().getName(),
                    new StringBuffer("Error: ").append(ne.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-12");
        } catch (NoSuchElementException nsee) {
            LogMan.log(this.getClass().getName(),
                    new StringBuffer("Error: ").append(nsee.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-12");
        } //A null pointer exception is thrown if there is error on getting the
        //context and the -12 value is returned.
        catch (NullPointerException npe) {
            LogMan.log(this.getClass().getName(),
                    new StringBuffer("Error: ").append(npe.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0);
            VObj_input.putString("RESULT", "-12");
        } catch (Exception e) { //Cualquier otra excepción se lanza dentro de esta
            LogMan.log(this.getClass().getName(),
                    new StringBuffer("Error: ").append(e.getMessage()).toString(),
                    Constants.LOGP_HIGH, "CommonLog", 0); //excepcion.
            throw new LDAPLogicException(e.getMessage() == null ? "Error en logica de operacion" : e.getMessage());
        }
        return VObj_input;
    }

    protected void validateInput(ValueObject InputObject)
            throws BadInputParametersException {

        String alias = InputObject.getString("alias");
        String bank = InputObject.getString("bank");
        String maxerrors = InputObject.getString("maxerrors");

        if ((alias == null) || (bank == null) || (maxerrors == null)) {
            throw new BadInputParametersException();
        }
        if ((alias.trim().equals(""))
                || (bank.trim().equals(""))
                || (maxerrors.trim().equals(""))) {
            throw new BadInputParametersException();
        }

    }
}
