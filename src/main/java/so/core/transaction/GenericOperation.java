/*
 * Runs a sub-operation whose class is chosen at runtime from the operations table, so this one
 * transaction can drive any configured operation. validateInput requires an operation name and a
 * params array. ldapLogic looks the name up, creates the listed class reflectively and calls
 * construirVObj, setLdapToAttack and execute on it, in that order. On success the target's
 * returned ValueObject is the result. When the lookup or a reflective call fails, a RESULT code is
 * written into the input object and that object is returned instead.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;

import so.core.Constants;
import so.core.OperationData;
import so.core.ValueObject;
import so.core.XmlConfiguration;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class GenericOperation extends SOTransaction {

	public GenericOperation() throws SecurityForbidenOpException, SecurityUnknownApplicationException, SecurityInitialitationException, SecurityGenericException, SecurityAppIDNotFoundException, MaxOperationsLimit {
		// Registers under the fixed code "op70"; the checked exceptions declared here are the ones
		// the superclass constructor can throw.
		super("op70");
	}
	
	/* (non-Clase-doc)
	 * @see so.core.transaction.SOTransaction#ldapLogic(so.core.ValueObject)
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
		String op=VObj_input.getString("opDescription");
		Object[] data=(Object[])VObj_input.getObject("params");
		ValueObject result=null;
		try {
			// The requested name goes into the inherited subOpDescription field before the lookup,
			// so the unknown-operation log line below and any inherited code reading the field see
			// that name.
			subOpDescription=op;
			Hashtable ht=XmlConfiguration.getTablaOperaciones();
			OperationData operacion=(OperationData)ht.get(subOpDescription);
			if (operacion!=null){
				String operationClass=operacion.getClase();
				Class clazz = Class.forName(operationClass);
				// These type arrays must match the target's public signatures exactly:
				// construirVObj(Object[], String), setLdapToAttack(String) and
				// execute(ValueObject). A mismatch raises NoSuchMethodException, which ends as
				// "-7".
				Class[] executeParamTypes=new Class[1];
				executeParamTypes[0]=ValueObject.class;
				Class[] construirParamTypes=new Class[2];
				construirParamTypes[0]=Object[].class;
				construirParamTypes[1]=String.class;
				Class[] ldapParamTypes=new Class[1];
				ldapParamTypes[0]=String.class;
				// newInstance needs an accessible no-argument constructor; otherwise
				// InstantiationException or IllegalAccessException is caught below and yields
				// "-7".
				Object operationInstance=clazz.newInstance();
				Object[] construirArgs=new Object[2];
				construirArgs[0]=data;
				construirArgs[1]=op;
				Method mConstruirVObj= clazz.getMethod("construirVObj",construirParamTypes);
				// construirVObj turns the raw params array and the operation name into the
				// ValueObject that execute consumes later, so it has to run first.
				ValueObject datavObj=(ValueObject) mConstruirVObj.invoke(operationInstance, construirArgs);	
				Object[] ldapArgs=new Object[1];
				ldapArgs[0]=Ldap2Attack;
				Method mldap= clazz.getMethod("setLdapToAttack",ldapParamTypes);
				// The inherited Ldap2Attack value is handed to the target before execute is
				// called.
				mldap.invoke(operationInstance,ldapArgs);	
				Object[] executeArgs=new Object[1];
				executeArgs[0]=datavObj;
				Method mExecute= clazz.getMethod("execute", executeParamTypes);
				result = (ValueObject) mExecute.invoke(operationInstance, executeArgs);	
				// subOperation is cleared after a successful run and in every catch branch below.
				subOperation=false;
			}else{
				// For an unknown operation name, no class is loaded and the input object comes
				// back with RESULT "-3".
				log(0, "Operacion " + subOpDescription + " inexistente.", Constants.LOGP_HIGH);
				VObj_input.putString("RESULT",   "-3"); 
				result=VObj_input;
			}
		}catch (IllegalArgumentException ie) {
			subOperation=false;
			log(0, "Error --> " +ie.getMessage(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT",   "-7"); 
			result=VObj_input;
		}catch (SecurityException se) {
			subOperation=false;
			log(0, "Error --> " +se.getMessage(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT",   "-7"); 
			result=VObj_input;
		} catch (IllegalAccessException iae) {
			subOperation=false;
			log(0, "Error --> " +iae.getMessage(), Constants.LOGP_HIGH);
			VObj_input.putString("RESULT",   "-7"); 
			result=VObj_input;
		} catch (InvocationTargetException ite) {
			// Exceptions thrown inside construirVObj, setLdapToAttack or execute arrive here
			// wrapped.
			subOperation=false;
			log(0, "Error --> " +ite.getTargetException().getMessage(), Constants.LOGP_HIGH);	
			// The full trace, including any "Caused by" sections, is rendered to text and searched
			// for the class name. A BadInputParametersException anywhere in the chain therefore
			// maps to "-5", and any other failure maps to "-7".
			String ExecStack = "";
			ByteArrayOutputStream byteAos  = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			ite.printStackTrace(pw);
			pw.close();
			ExecStack = new String(byteAos.toByteArray());
			if (ExecStack.indexOf("so.exception.BadInputParametersException") != -1) {
				VObj_input.putString("RESULT",   "-5");
			} else {
				VObj_input.putString("RESULT",   "-7"); 
			}
			result=VObj_input;
		} catch (NoSuchMethodException nsme) {
			subOperation=false;
			log(0, "Error --> " +nsme.getMessage(),Constants.LOGP_HIGH);
			VObj_input.putString("RESULT",   "-7"); 
			result=VObj_input;
		} catch (InstantiationException ie) {
			subOperation=false;
			log(0, "Error --> " +ie.getMessage(),
					Constants.LOGP_HIGH);
			VObj_input.putString("RESULT",   "-7"); 
			result=VObj_input;
		} catch (ClassNotFoundException cnfe) {
			subOperation=false;
			log(0, "Error --> " +cnfe.getMessage(),
					Constants.LOGP_HIGH);
			VObj_input.putString("RESULT",   "-7"); 
			result=VObj_input;
		}
		return result;
	}

	/* (non-Clase-doc)
	 * @see so.core.transaction.SOTransaction#validateInput(so.core.ValueObject)
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
		String op=InputObject.getString("opDescription");
		Object[] data=(Object[])InputObject.getObject("params");
		// An empty params array passes; only a null array, a null name or a name that is blank
		// after trim is rejected.
		if (op==null ||data==null || op.trim().equals(""))	throw new BadInputParametersException();
	}

}
