/*
 * Verifies a user's password by passing a DN built from alias and bank, together with the
 * password, to validateUserPwd, and writes the outcome as a RESULT code on the input object. True
 * gives 0 and false gives -8. An AuthenticationException is mapped to -9, -14 or -8 by searching
 * its message text and, failing that, the context's response controls. validateInput requires
 * non-blank alias, password and bank.
 */
package so.core.transaction;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.ldap.Control;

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

public class CheckPwdUser extends SOTransaction {
    public CheckPwdUser() throws SecurityForbidenOpException,
            SecurityUnknownApplicationException,
            SecurityInitialitationException,
            SecurityGenericException,
            SecurityAppIDNotFoundException,
            MaxOperationsLimit {
        super("op6");
    }

    protected ValueObject ldapLogic(ValueObject VObj_input) throws LDAPLogicException {
        try {
            // The whole bank value is appended here, not just its first token, e.g. alias u1 and
            // bank o=b1,c=es give cn=u1,o=b1,c=es.
            String dn = "cn=" + VObj_input.getString("alias") + ","+VObj_input.getString("bank");
            String pwd = VObj_input.getString("password");
            if (validateUserPwd(dn,pwd)) {
                VObj_input.putString("RESULT","0");
            }
            else {
                VObj_input.putString("RESULT","-8");
            }
        }
            catch (AuthenticationException ae) {
            log(0, new StringBuffer("Error - CheckPwdUser: ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
            // The message is matched by substring. Any occurrence of 49 enters this branch, where
            // R004110 gives -9 and R004109 gives -14; a message without 49 gives -8.
            if (ae.getMessage().indexOf("49") != -1) {
                //Password incorrecto
                if (ae.getMessage().indexOf("R004110") != -1) {
                    VObj_input.putString ("RESULT", "-9");
                } else {
                   if (ae.getMessage().indexOf("R004109") != -1) {
                      VObj_input.putString ("RESULT", "-14");
                      log(0, new StringBuffer("ERROR : Password caducada: ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
                   }
                   else {
                       // When neither marker is present, the context's response controls are read,
                       // and if reading fails or returns null the result is -8.
                       Control[] controlesResp = null;
                       try {
                           controlesResp = getMyContext().getResponseControls();
                       } catch (NamingException e1) {
                           log(0, "ERROR al recuperar los controles de respuesta", Constants.LOGP_HIGH);
                       }
                       String controles = null;
                       if (controlesResp != null) {
                            // Each control with a non-null ID overwrites RESULT, so the last such
                            // control decides: the listed ID gives -14 and any other gives -8. An
                            // empty array sets nothing in this branch.
                            for (int i = 0; i < controlesResp.length; i++) {
                                log(0, new StringBuffer("Control ").append(i).append(":").append(controlesResp[i].getID()).toString(), Constants.LOGP_HIGH);
                                controles = controlesResp[i].getID();
                                if (controles != null) {
                                   if (controles.equals("2.16.840.1.113730.3.4.4")) {
                                         VObj_input.putString ("RESULT", "-14");
                                         log(0, new StringBuffer("ERROR : Password caducada: ").append(ae.getMessage()).toString(), Constants.LOGP_HIGH);
                                   }
                                   else {
                                       VObj_input.putString ("RESULT", "-8");
                                    }                                 
                                }
                        }
                       }
                       else {
                            VObj_input.putString ("RESULT", "-8");
                        }

                    }
                }
            } else {
                VObj_input.putString ("RESULT", "-8");
            }
        }
            catch (NamingException ne) {
            log(0, new StringBuffer("Error - CheckPwdUser: ").append(ne.getMessage()).toString(), Constants.LOGP_HIGH);
            VObj_input.putString ("RESULT", "-8");
        }
            catch (Exception e) {
            log(0, new StringBuffer("Error: ").append(e.getMessage()).toString(), Constants.LOGP_HIGH);
            throw new LDAPLogicException((e.getMessage() == null) ? "Error en logica de operacion" : e.getMessage());
        }

        return VObj_input;
    }

    protected void validateInput(ValueObject InputObject) throws BadInputParametersException {
        String alias = InputObject.getString("alias");
        String pwd = InputObject.getString("password");
        String bank = InputObject.getString("bank");

        // Null is checked before trim(), and blank values are rejected like missing ones.
        if (alias == null || pwd == null || bank == null) {
                    throw new BadInputParametersException();
        }
        else if (alias.trim().equals("") || pwd.trim().equals("") ||
            bank.trim().equals("")) {
            throw new BadInputParametersException();
        }
    }
}
