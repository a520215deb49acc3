/*
 * Sets a user's operations password without checking the current one. ldapLogic requires a
 * PolicyData entry under the user's secAuthority=Default entry and an operation1 entry under the
 * user, then runs optional password policy checks whose switches and rules come from inherited
 * methods. If all pass, it writes the new password together with a counter reset, a timestamp and
 * a true roomNumber flag in a single modification. validateInput requires alias, password and
 * bank, rejects a password equal to the alias, and passes the rest to validateOperPwd. Each
 * outcome is a RESULT code in the returned ValueObject, and unexpected exceptions become
 * LDAPLogicException.
 */
package so.core.transaction;

import java.util.Date;
import java.util.StringTokenizer;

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
import so.exception.BadInputParameterOperPwdException;
import so.exception.BadInputParametersException;
import so.exception.LDAPLogicException;
import so.exception.MaxOperationsLimit;
import so.exception.SecurityAppIDNotFoundException;
import so.exception.SecurityForbidenOpException;
import so.exception.SecurityGenericException;
import so.exception.SecurityInitialitationException;
import so.exception.SecurityUnknownApplicationException;

public class ChgOperPwdNoCheckUser extends SOTransaction {
    public ChgOperPwdNoCheckUser()  throws   SecurityForbidenOpException,
			                     SecurityUnknownApplicationException,
                                    	     SecurityInitialitationException,
                                             SecurityGenericException,
			                     SecurityAppIDNotFoundException,
		                             MaxOperationsLimit {
        super("op9");
    } // constructor

    /**
     * Result codes: -12 without PolicyData, -11 when a NamingException occurs after that check,
     * -18 when validateUser flags the password while the policy is active, -20 or -21 for the rule
     * checks, -19 when the directory refuses a value, and 0 after the update.
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        String dn = null;
        try{
            // dn uses the full bank string, while every other DN below uses only the part before
            // the first comma; dn is handed only to validateUser.
            dn = new StringBuffer().append("cn=operation1,cn=").append(Rdn.escapeValue(VObj_input.getString("alias"))).append(",").append(VObj_input.getString("bank")).toString();
                //recuperar datos necesarios para obtener la password del usuario.
                String alias = VObj_input.getString("alias");
                String cnAlias = Rdn.escapeValue(alias);
                String newPwdOper = VObj_input.getString("newpasswordoper");
                String bank_completo = VObj_input.getString("bank");
                StringTokenizer sT = new StringTokenizer(bank_completo);
                // Only the first comma-separated part of bank becomes the DN suffix; for example,
                // "ou=b1,o=x" gives "ou=b1".
                String bank=sT.nextToken(",");
                //variable para el resultado
                String resultado = null;
                //variables para las modificaciones de atributos
                ModificationItem[] modificacion = new ModificationItem[4];
                //objeto para la busqueda
                SearchControls sc = new SearchControls();
                sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
                // objeto para la busqueda para validar si existe el policy owner en el cn
                SearchControls sc2 = new SearchControls();
                // OBJECT_SCOPE searches just the named entry, so the search below works as an
                // existence test for PolicyData.
                sc2.setSearchScope(SearchControls.OBJECT_SCOPE);
                //limpiar el token.
                this.resetContext();
                // resetContext runs before the reads as well as before the write. A failed
                // PolicyData search goes to the outer NamingException catch and gives -12 without
                // reading operation1.
                try{
                       //validar existencia del policy owner
                       this.getMyContext().search(new StringBuffer().append("cn=PolicyData,secAuthority=Default,cn=").append(cnAlias).append(",").append(bank).toString(), "objectclass=*", sc2);
                       // personalTitle is read from operation1 here. A missing entry raises a
                       // NamingException (-11); a missing attribute raises a NullPointerException,
                       // which is rethrown as LDAPLogicException.
                       try{

                            //obtener ultima secuencia
                            resultado=(String) this.getMyContext().getAttributes(new StringBuffer().append("cn=operation1,cn=").append(cnAlias).append(",").append(bank).toString()).get("personalTitle").get(0);
                            // With the policy switch on, validateUser receives the full-bank dn
                            // and the new password, and a true result means rejection with -18.
                            if(isActivatePolicyPwd() && validateUser(dn ,newPwdOper )){
                                VObj_input.putString("RESULT", "-18");
                                return VObj_input;
                            }
                            // Each validator runs only when both isValidateClaves and its own
                            // switch return true, and a true result means the password breaks that
                            // rule. The checks run in a fixed order and the first failure decides
                            // the code, so a password breaking both the user-difference rule and
                            // the consecutive-character rule gets -21.
                            if (isValidateClaves()) {
                                if (isValidateUserDifPwd() && validateUserDifPwd(newPwdOper, alias)) {
                                    VObj_input.putString("RESULT", "-21");//no coincidir
                                    return VObj_input;
                                }
                                if (isValidateCaracteresConsecutivos() && validateCaracteresConsecutivos(newPwdOper)) {
                                    VObj_input.putString("RESULT", "-20");//cumplir
                                    return VObj_input;
                                }
                                if (isValidateCaracteresIgualesConsecutivos() && validateCaracteresIgualesConsecutivos(newPwdOper)) {
                                    VObj_input.putString("RESULT", "-20");//cumplir
                                    return VObj_input;
                                }
                                if (isValidateCaracteresInstitucion() && validateCaracteresInstitucion(newPwdOper)) {
                                    VObj_input.putString("RESULT", "-21");//no coincidir
                                    return VObj_input;
                                }
                                if (isValidateAlfanumerico() && validateAlfanumerico(newPwdOper)) {
                                    VObj_input.putString("RESULT", "-20");//cumplir
                                    return VObj_input;
                                }//if
                            }//if ValidateClaves.
                            // the password is valid, then update userpassword
                            modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("userpassword", newPwdOper));
                            //reiniciar el contador del password
                            modificacion[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("personalTitle", "0"));
                            //actualizar valor de reset hourglass.
                            modificacion[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("title", new StringBuffer().append(convierteFecha(new Date())).append("Z").toString()));
                            // set roomNumber="true"
                            modificacion[3] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("roomNumber", "true"));
                            //resetear token del context
                            this.resetContext();
                            // The new password, the personalTitle counter reset to 0, the title
                            // timestamp ending in Z and roomNumber set to true are applied
                            // together in one modifyAttributes call.
                            this.getMyContext().modifyAttributes(new StringBuffer().append("cn=operation1,cn=").append(cnAlias).append(",").append(bank).toString(), modificacion);
                            VObj_input.putString("RESULT", "0");
                            //password de operacion valida
                       }catch(InvalidAttributeValueException iae){//password en historico
                            // InvalidAttributeValueException is a subclass of NamingException, so
                            // it must be caught first. The log text treats it as the password
                            // already being in the history, and the result is -19.
                            LogMan.log(this.getClass().getName(), new StringBuffer().append("Error:").append(iae.getMessage()).append(". Password de operaciones en historico.").toString(), Constants.LOGP_HIGH,
                                   "CommonLog", 0);
                            VObj_input.putString("RESULT", "-19");//password en historico
                        }catch (NamingException ne){
                            LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH,
                                       "CommonLog", 0);
                            // Any other NamingException inside this block, such as a missing
                            // operation1 entry, gives -11.
                            VObj_input.putString("RESULT", "-11");//password not found.
                        }//catch NamingException ne
                 }catch (NamingException ne){
                     //el cn PolicyData no existe.
                    LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH,
                                 "CommonLog", 0);
                    VObj_input.putString("RESULT", "-12");//entrada especial no existe.
                }//catch NamingException ne
                //regresar resultados
            return VObj_input;
        }catch(Exception e){
         LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH,
                    "CommonLog", 0);
         // Every exception not handled above is logged and rethrown as LDAPLogicException,
         // including a bank with no token before a comma. A fixed text is used when the message is
         // null.
         throw new LDAPLogicException((e.getMessage() == null)?"Error en logica de operacion":e.getMessage());
        }//cath
    } //ldapLogic

    protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
        //campos del requerimiento
        String alias = InputObject.getString("alias");
        String newPwdOper = InputObject.getString("newpasswordoper");
        String bank = InputObject.getString("bank");
        if (alias==null || newPwdOper==null || bank==null) {
            throw new BadInputParametersException();
        }//if
        // Nulls were checked first, so trim never runs on null here.
        if (alias.trim().equals("") || newPwdOper.trim().equals("") || bank.trim().equals("")) {
            throw new BadInputParametersException();
        }//if
        // An alias equal to the password, ignoring case and surrounding spaces, throws
        // BadInputParameterOperPwdException. Otherwise validateOperPwd is called with the
        // untrimmed password, alias and full bank and applies its own checks.
        if(alias.trim().equalsIgnoreCase(newPwdOper.trim()))
            throw new BadInputParameterOperPwdException();
        validateOperPwd(newPwdOper, alias, bank);
    } //validateInput
} //ChgOperPwdNoCheckUser
