/*
 * Creates or overwrites an AccesoExpress user entry in an LDAP directory, running as transaction
 * op897 through the SOTransaction base class. validateInput rejects a missing or blank alias or
 * bank, and ldapLogic then looks up the entry cn=<escaped alias>,<bank> with an object-scope
 * search to choose between replacing its attributes and creating it. Both paths write one shared
 * set of attributes: the person object classes plus AccesoExpress; cn, sn and uid set to the
 * alias; a zero counter; a false block state; and today's short-format date. The outcome goes into
 * the input ValueObject under RESULT, and that same object is returned.
 */
package so.core.transaction;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Rdn;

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
 * Operacion de alta de usuario AccesoExpress.
 * op897
 */
public class NewAccesoExpress extends SOTransaction 
{
	public NewAccesoExpress() throws SecurityForbidenOpException,
								   SecurityUnknownApplicationException,
								   SecurityInitialitationException,
								   SecurityGenericException,
								   SecurityAppIDNotFoundException,
								   MaxOperationsLimit 
	{
		// Passes the operation code to the base class; the checked security and limit exceptions
		// declared here can only come from this call.
		super ("op897");
	}
	
	/*
	 *Definicion de parametros:
	 *Alias - Alias del usuario
	 *bank -Identificador del banco
	 */
	protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException
	{
		
		
		try
		{	
			boolean userOk = true;
				
		
			if(userOk){
				
				
				String alias = VObj_input.getString("alias");
				String bank_completo = VObj_input.getString("bank");
				
				// RESULT starts at 0 so the success path needs no further write; error paths
				// overwrite it with -3 or -10.
				VObj_input.putString("RESULT", "0");
				boolean bolExisteUsuario = false;


				// Modificacion
				ModificationItem[] modificacionUsr = new ModificationItem[7];
				
				//	Search config
				
				SearchControls sc = new SearchControls();
				sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
		
				SearchControls sc2 = new SearchControls();
				sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
		
				SearchControls sc3 = new SearchControls();
				sc3.setSearchScope(SearchControls.OBJECT_SCOPE);
				String[] attrs3 = {"cn"};
				sc3.setReturningAttributes(attrs3);
		
				SearchControls sc4 = new SearchControls();
				sc4.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		
				// Calls the base class's resetContext before the existence check, and again before
				// the write below.
				resetContext();
				
			/***************************************************************************************
			 * Proceso de validacion de existencia de usuario
			 **************************************************************************************/
				try
				{
					//	Existe el usuario, de lo contrario ocurre excepcion!!!	
					getMyContext().search(
							new StringBuffer("cn=").append(Rdn.escapeValue(alias))
							.append(",").append(bank_completo).toString(),
							"objectclass=*", 
							sc2);
					// Reached only when the object-scope search on the exact DN does not throw;
					// any NamingException, not only a missing entry, leaves the flag false and
					// sends the flow to creation.
					bolExisteUsuario = true;
					log(0, "- Comprobando existencia de usuario: True  - Se reemplazaran los datos del directorio.", Constants.LOGP_LOW);																			
				}catch(NamingException ne)
				{
					log(0, "- Comprobando existencia de usuario: False - Se generara el nuevo usuario: "+ne.toString(), Constants.LOGP_LOW);
				}	
				
			/***************************************************************************************
			 * Fin Proceso de validacion de existencia de usuario
			 **************************************************************************************/
			
			/***************************************************************************************
			 * Proceso de alta de usuario
			 **************************************************************************************/
									
					Attributes attrs = new BasicAttributes(true);
					
					// The same Attribute objects feed both the Attributes set used for creation
					// and the REPLACE items used for update, so both paths write identical values.
					Attribute objectclassattr = new BasicAttribute("objectclass");
					objectclassattr.add("inetOrgPerson");
					objectclassattr.add("ePerson");
					objectclassattr.add("organizationalPerson");
					objectclassattr.add("person");
					objectclassattr.add("top");
					
					Attribute cnattr = new BasicAttribute("cn");
					cnattr.add(alias);
					
					Attribute snattr = new BasicAttribute("sn");
					snattr.add(alias);
					
					Attribute uidattr = new BasicAttribute("uid");
					uidattr.add(alias);
					
					attrs.put(cnattr);
					attrs.put(snattr);
					attrs.put(uidattr);
					
					modificacionUsr[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr);
					modificacionUsr[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr);
					modificacionUsr[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, uidattr);
					
					// AccesoExpress is added before objectclassattr is put into attrs and wrapped
					// in item 3, so both paths carry all six object classes.
					objectclassattr.add("AccesoExpress");
					
					Attribute cnattr1 = new BasicAttribute("AEcounterInc");
					cnattr1.add("0");
					
					
					Attribute snattr1 = new BasicAttribute("AEblockState");
					snattr1.add("false");
					
					Attribute uidattr1 = new BasicAttribute("AEblockDate");
					// Uses the JVM default locale's SHORT date style, so the stored text depends
					// on where the service runs.
					String fechaactual = DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis()));
					uidattr1.add(fechaactual);
								


					attrs.put(objectclassattr);
					attrs.put(cnattr1);
					attrs.put(snattr1);		
					attrs.put(uidattr1);
					
					// Indices 3 to 6 fill the seven-slot array exactly, and modifyAttributes
					// receives all seven replacements in one call.
					modificacionUsr[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, objectclassattr);
					modificacionUsr[4] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, cnattr1);
					modificacionUsr[5] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, snattr1);
					modificacionUsr[6] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, uidattr1);

					
					try
					{
						VObj_input.putString("RESULT", "0");
						resetContext();
						if (bolExisteUsuario)
						{
							// With REPLACE_ATTRIBUTE the listed values become each attribute's
							// only values, so any earlier objectclass, cn, sn, uid or AE values on
							// the entry are overwritten.
							getMyContext().modifyAttributes(new StringBuffer("cn=")
															.append(Rdn.escapeValue(alias))
															.append(",").append(bank_completo).toString(), modificacionUsr);						
						}
						else
						{
							// The returned subcontext is closed at once; a failure while closing
							// sets RESULT to -3 even though the entry was already created.
							DirContext dir = getMyContext().createSubcontext(new StringBuffer("cn=")
																				.append(Rdn.escapeValue(alias))
							   													.append(",").append(bank_completo).toString(), attrs);	
						    try{dir.close();}catch(Exception e){VObj_input.putString("RESULT", "-3");}
						}
						
					}catch(NamingException ne)
					{
						// A failed create or modify is logged and reported as -10 but not
						// rethrown, so the method still returns the ValueObject normally.
						log(71, "- Error al "+(bolExisteUsuario?"modificar":"crear")+" usuario AccesoExpress: "+ne.toString(),Constants.LOGP_HIGH);
			    		System.out.println("- Error al "+(bolExisteUsuario?"modificar":"crear")+" usuario AccesoExpress: "+ne.toString()+" "+3);
			    		VObj_input.putString("RESULT","-10");
						
						
					}
			/***************************************************************************************
			 * Fin del proceso de alta de usuario			 
			 **************************************************************************************/
			}
		}catch(Exception e)
		{
			// Any other exception sets RESULT to -10, is logged, and is then rethrown as an
			// LDAPLogicException whose message is the full stack trace.
			log(72,"- Error no controlado: "+e.toString()+" "+e.getMessage(),Constants.LOGP_HIGH);
			VObj_input.putString("RESULT","-10");
			if(e instanceof CommunicationException)
			{
				//Comunication error leave the LDAP java enviroment
				this.log(72,"- Se ha detectado falla en la comunicacion con LDAP",Constants.LOGP_HIGH);
				VObj_input.putString("RESULT","-10");
			}
			
			logThrowable(e);
			
			// Closing the PrintWriter flushes it, so the byte array holds the whole trace before
			// it is turned into a String with the platform default charset.
			ByteArrayOutputStream byteAos = new ByteArrayOutputStream();
			PrintWriter pw = new PrintWriter(byteAos);
			e.printStackTrace(pw); //writes to bytearryaoutputstream
			pw.close();
			
			String ExecStack = new String(byteAos.toByteArray());
			throw new LDAPLogicException(ExecStack);
		}
		
		return VObj_input;
	}
	
	/**
	 * This method implements the transaction input format validation.
	 */
	protected void validateInput(ValueObject InputObject) throws BadInputParametersException
	{
		// Both values must be present and contain at least one non-whitespace character; this only
		// checks them and does not trim what ldapLogic later reads.
		String alias = InputObject.getString("alias");
		String bank = InputObject.getString("bank");
		if (alias == null  || bank == null)
			throw new BadInputParametersException();
		else if((alias.trim().equals("")) || (bank.trim().equals("")))
				throw new BadInputParametersException();
	}
}
