/*
 * Changes a user's formula only after a correct answer to a challenge. The caller sends a
 * challenge (desafio) and an answer (resultado), and calculaResultado, applied to the challenge
 * and the decrypted stored formula, must yield that answer. Wrong answers increase a failure
 * counter kept in employeeNumber. Once the counter reaches the maxint limit sent with the request,
 * later calls get -10 until the counter returns to 0, which this class does only on a successful
 * change. As in ChgFormulaNoCheckUser, the user must be found by cn, secAcctValid must be true,
 * and the outcome is returned as a RESULT code in the input ValueObject.
 */
package so.core.transaction;

import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.Rdn;

import org.apache.xerces.impl.dv.util.Base64;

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

public class ChgFormulaUser extends SOTransaction {
    public ChgFormulaUser() throws   SecurityForbidenOpException,
			            SecurityUnknownApplicationException,
                                    SecurityInitialitationException,
                                    SecurityGenericException,
			            SecurityAppIDNotFoundException,
		                    MaxOperationsLimit{
        super("op67");
    } // constructor

    /**
     * maxint is parsed before any try, so a missing or non-numeric value throws
     * NumberFormatException straight out of this method. Result codes: -12 user not found, -9 flag
     * not true, -11 stored formula unreadable, -10 already at the limit, -8 wrong answer, -31
     * wrong answer reaching the limit, -18 same formula, 0 changed, -13 directory error.
     */
    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        //obtener numero maximo de intentos
        int numeroIntentos = Integer.parseInt(VObj_input.getString("maxint"));
        //variables para las modificaciones de atributos
        ModificationItem[] modificacion = new ModificationItem[1];
        // modificacion holds the single counter update for a wrong answer; modificacion2 holds the
        // three replacements for a successful change.
        ModificationItem[] modificacion2 = new ModificationItem[3];
        //recuperar datos necesarios para obtener la formula del usuario.
        String alias = VObj_input.getString("alias");
        String bank = VObj_input.getString("bank");
        String new_formula = VObj_input.getString("formula");
        String desafio = VObj_input.getString("desafio");
        String resultad = VObj_input.getString("resultado");
        // Holds the decrypted stored formula, and stays empty until it is read below.
        String formula = "";
        String cnAlias = Rdn.escapeValue(alias);

        StringTokenizer sT = new StringTokenizer(bank);
        // As in ChgFormulaNoCheckUser, only the part of bank before the first comma is used as the
        // DN suffix.
        bank=sT.nextToken(",");
        // variable para el contador de accesos fallidos
        String contador = "0";
        //validar existencia del usuario
        try {
            SearchControls sc = new SearchControls();
            sc.setSearchScope(SearchControls.SUBTREE_SCOPE);
            NamingEnumeration ne = this.getMyContext().search("", "cn={0}", new Object[]{alias}, sc);
            // Existence check only: when nothing matches, next() throws NoSuchElementException.
            // That case is reported as -12, the same as a NamingException or a
            // NullPointerException.
            SearchResult sr = (SearchResult)ne.next();
         } catch (NamingException ne) { //el usuario no fue encontrado
                LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH,
                           "CommonLog", 0);
                //en caso de no encontrar el usuario
                VObj_input.putString("RESULT", "-12");
                return VObj_input;
         } catch (NoSuchElementException nsee) { //el usuario no fue encontrado
                LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(nsee.getMessage()).toString(), Constants.LOGP_HIGH,
                           "CommonLog", 0);
                //en caso de no encontrar el usuario
                VObj_input.putString("RESULT", "-12");
                return VObj_input;
         }catch (NullPointerException npe) {//el usuario no fue encontrado
                LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(npe.getMessage()).toString(), Constants.LOGP_HIGH,
                           "CommonLog", 0);
                //en caso de no encontrar el usuario
                VObj_input.putString("RESULT", "-12");
                return VObj_input;
         }//catch
        //try-catch principal
        try {
            // A missing entry gives NamingException (-13). A missing secAcctValid attribute gives
            // a NullPointerException; this try has no separate catch for it, so it reaches the
            // general catch and is rethrown as LDAPLogicException.
            String secAcctValid=(String) this.getMyContext().getAttributes(new StringBuffer().append("secAuthority=Default,cn=").append(cnAlias).append(",").append(bank).toString()).get("secAcctValid").get(0);
                //verificar existencia de metafora
                if(secAcctValid.equalsIgnoreCase("true")){
		     //se posee metafora
		     //obtener metafora de usuario
                     try{
                         // The stored employeeType is Base64-decoded and then decrypted with
                         // desencriptarDESede. If the attribute is missing, get returns null and
                         // get(0) throws, which returns -11 at once without touching the counter.
                         formula=new String(desencriptarDESede(Base64.decode((String) this.getMyContext().getAttributes(new StringBuffer().append("cn=").append(cnAlias).append(",").append(bank).toString()).get("employeeType").get(0))));
                     }catch(NullPointerException npe) {
                         LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(npe.getMessage()).toString(), Constants.LOGP_HIGH,
                                 "CommonLog", 0);
                         VObj_input.putString("RESULT", "-11");
                         return VObj_input;
                     }
                     //obtener numero de intentos del usuario
                     try{
                         // A user with no employeeNumber attribute counts as having zero failures.
                         // A non-numeric stored value makes parseInt below throw, and that is
                         // rethrown as LDAPLogicException.
                         contador = (String) this.getMyContext().getAttributes(new StringBuffer().append("cn=").append(cnAlias).append(",").append(bank).toString()).get("employeeNumber").get(0);
                     }catch(NullPointerException npe){ //atributo employeeNumber para conteo de intentos no existe.
                         contador = "0";
                     }
                     // The limit is checked before the answer is evaluated, so a user at the limit
                     // gets -10 even with a right answer, and nothing is written. With maxint 3, a
                     // stored counter of 3 or more gives -10.
                     if(Integer.parseInt(contador) >= numeroIntentos){
		            //ya excedio el numero de intentos
                        VObj_input.putString("RESULT", "-10");
                     }else{
                             // calculaResultado computes the expected number from the challenge
                             // and the stored formula. A non-numeric resultado throws
                             // NumberFormatException, which is rethrown as LDAPLogicException.
                             if (calculaResultado(desafio, formula) != Integer.parseInt(resultad)){
                                //resultado es incorrecto, incrementar fallas por respuesta
                                contador = String.valueOf(Integer.parseInt(contador) + 1);
                                modificacion[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("employeeNumber", contador));
                                this.resetContext();
                                // Each wrong answer is written at once, after resetContext, so the
                                // new count is stored even though the call returns a refusal.
                                this.getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(cnAlias).append(",").append(bank).toString(), modificacion);
                                // This branch is reached only with a counter below the limit, so
                                // one increment can at most reach it. Example with maxint 3: a
                                // stored 2 and a wrong answer give a counter of 3, which is
                                // written, and the result is -31; the next call sees 3 >= 3 and
                                // gets -10.
                                if(Integer.parseInt(contador) == numeroIntentos){
				    //se alcanzo el numero de intentos maximos para cambio de formula
                                    VObj_input.putString("RESULT", "-31");

                                }else{
				        //respuesta incorrecta al desafio
                                    VObj_input.putString("RESULT", "-8");
                                }//else
                             }else{
                                 //la respuesta el correcta.
                                 if(!formula.equalsIgnoreCase(new_formula)){
                                     //la formula es diferente
                                     modificacion2[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("employeeType", new String(Base64.encode(encriptarDESede(new_formula.getBytes())))));
                                     // Resetting employeeNumber to 0 is the only place this class
                                     // clears the failure counter. The formula comparison above is
                                     // on plaintext and ignores case, so a new formula differing
                                     // only in letter case gets -18 and keeps the current count.
                                     modificacion2[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("employeeNumber", "0"));
                                     // carLicense is stamped with the current time from
                                     // convierteFecha followed by Z.
                                     modificacion2[2] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("carLicense", new StringBuffer().append(convierteFecha(new Date())).append("Z").toString()));
                                     //resetear token del context
                                     this.resetContext();
                                     // The new encrypted formula, the counter reset and the
                                     // timestamp are applied together in one modifyAttributes
                                     // call, after the context token has been reset.
                                     this.getMyContext().modifyAttributes(new StringBuffer().append("cn=").append(cnAlias).append(",").append(bank).toString(), modificacion2);
		                     //la formula es valida
                                     VObj_input.putString("RESULT", "0");
                                 }else{
                                     //las formulas son iguales
                                     VObj_input.putString("RESULT", "-18");
                                 }//else
                             }//else
                     }//else
                }else{
				        //no posee metafora
                    VObj_input.putString("RESULT", "-9");
                }//else
        } catch (NamingException e) {
                LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH,
                           "CommonLog", 0);
                // Any NamingException from the reads or writes inside this try, including the
                // counter update on a wrong answer, gives -13.
                VObj_input.putString("RESULT", "-13");
        } catch (Exception e) {
                LogMan.log(this.getClass().getName(), new StringBuffer().append("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH,
                           "CommonLog", 0);
               // A null exception message is replaced with a fixed text, so the LDAPLogicException
               // always carries one.
               throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion" : e.getMessage());
        }//catch
        //regresar resultados
        return VObj_input;
    } //ldapLogic

    protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String desafio = InputObject.getString("desafio");
        String resultad = InputObject.getString("resultado");
        String bank = InputObject.getString("bank");
        String formula = InputObject.getString("formula");

        //validar campos requeridos por el usuario
        if (alias == null || bank == null || desafio == null || resultad == null || formula == null){
            throw new BadInputParametersException();
        }//if
        // Blank means empty after trim; nulls were rejected first, so trim never runs on null.
        if (alias.trim().equals("") || bank.trim().equals("") || formula.trim().equals("") || desafio.trim().equals("") || resultad.trim().equals("")){
            throw new BadInputParametersException();
        }//if
    } //validateInput
} //ChgFormulaUser
