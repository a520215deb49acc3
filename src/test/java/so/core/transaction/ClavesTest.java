/*
 * Tests the checks, changes, blocking and expiry of access and operations passwords with the
 * default configuration. Each test creates its own users, so no test depends on another. It calls
 * transactions through resultado and reads the attributes that result: secAcctValid and
 * secpwdvalid on the secAuthority entry, and personalTitle, roomNumber and title on the operation1
 * entry. It also reads personalTitle on the user entry. Several tests set an attribute directly
 * with cambia to build a state, such as a blocked or expired password, before making the call.
 * Most tests end with the -5 code for a missing or empty parameter.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static so.Directorio.*;

import org.junit.Test;

import so.ConDirectorio;

/**
 * Operaciones de claves de acceso, claves de operaciones y bloqueo (conf/mops.cfg). Cada usuario
 * se da de alta con NewUser: clave Clave001, clave de operaciones Oper0001.
 */
public class ClavesTest extends ConDirectorio {
    private static final String B = "bank=" + ESPANA;
    /**
     * Prefix of a user's operation1 entry. Tests complete it with the alias, a comma and ESPANA.
     */
    private static final String O1 = "cn=operation1,cn=";

    private static String usuario(String alias) throws Exception {
        return alta(alias, ESPANA, "CLIENTES");
    }

    /**
     * DN of the secAuthority entry, which holds secAcctValid, secpwdvalid and secPwdLastChanged.
     */
    private static String sa(String alias) {
        return "secAuthority=Default,cn=" + alias + "," + ESPANA;
    }

    private static String atributo(String dn, String nombre) throws Exception {
        return entrada(dn).getAttributeValue(nombre);
    }

    @Test
    public void checkPasswordUser() throws Exception {
        String u = usuario("cl01");
        assertEquals("0", resultado(new CheckPasswordUser(), "alias=" + u, "password=Clave001", "maxerrors=3", B));
        // Without maxerrors, CheckPasswordUser returns -5 even with the correct password.
        assertEquals("-5", resultado(new CheckPasswordUser(), "alias=" + u, "password=Clave001", B));
    }

    @Test
    public void checkPasswordUserReplica() throws Exception {
        String u = usuario("cl02");
        assertEquals("0", resultado(new CheckPasswordUserReplica(), "alias=" + u, "password=Clave001", "maxerrors=3", B));
        // A wrong password gives -11 on the replica variant, and an empty password gives -5.
        assertEquals("-11", resultado(new CheckPasswordUserReplica(), "alias=" + u, "password=Mala0001", "maxerrors=3", B));
        assertEquals("-5", resultado(new CheckPasswordUserReplica(), "alias=" + u, "password=", "maxerrors=3", B));
    }

    @Test
    public void checkOperPasswordUser() throws Exception {
        String u = usuario("cl03");
        assertEquals("0", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("-5", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3"));
    }

    @Test
    public void checkOperPwdUser() throws Exception {
        String u = usuario("cl04");
        assertEquals("0", resultado(new CheckOperPwdUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3", B));
        // A wrong operations password gives -8 and sets personalTitle on operation1 to "1", so
        // this check counts failures.
        assertEquals("-8", resultado(new CheckOperPwdUser(), "alias=" + u, "passwordoper=Mala0001", "maxerrors=3", B));
        assertEquals("1", atributo(O1 + u + "," + ESPANA, "personalTitle"));
        assertEquals("-5", resultado(new CheckOperPwdUser(), "alias=" + u, "passwordoper=", "maxerrors=3", B));
    }

    @Test
    public void checkOperPwdUserReplica() throws Exception {
        String u = usuario("cl05");
        assertEquals("0", resultado(new CheckOperPwdUserReplica(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3", B));
        // The replica variant also returns -8, but personalTitle stays "0", so this failure is not
        // counted.
        assertEquals("-8", resultado(new CheckOperPwdUserReplica(), "alias=" + u, "passwordoper=Mala0001", "maxerrors=3", B));
        assertEquals("0", atributo(O1 + u + "," + ESPANA, "personalTitle"));
        assertEquals("-5", resultado(new CheckOperPwdUserReplica(), "alias=" + u, "passwordoper=Oper0001", B));
    }

    @Test
    public void checkPwdUser() throws Exception {
        String u = usuario("cl06");
        assertEquals("0", resultado(new CheckPwdUser(), "alias=" + u, "password=Clave001", B));
        assertEquals("-8", resultado(new CheckPwdUser(), "alias=" + u, "password=Mala0001", B));
        assertEquals("-5", resultado(new CheckPwdUser(), "alias=" + u, "password=Clave001"));
    }

    @Test
    public void checkUserCommon() throws Exception {
        String u = usuario("cl07");
        assertEquals("0", resultado(new CheckUserCommon(), "alias=" + u, "password=Clave001", B));
        // CheckUserCommon counts its failures in personalTitle on the user entry itself, not on
        // operation1.
        assertEquals("-11", resultado(new CheckUserCommon(), "alias=" + u, "password=Mala0001", B));
        assertEquals("1", atributo("cn=" + u + "," + ESPANA, "personalTitle"));
        assertEquals("-5", resultado(new CheckUserCommon(), "alias=" + u, "password=", B));
    }

    @Test
    public void checkStateUser() throws Exception {
        String u = usuario("cl08");
        // CheckStateUser needs no bank. An alias made only of a space is treated as missing and
        // gives -5.
        assertEquals("0", resultado(new CheckStateUser(), "alias=" + u));
        assertEquals("-8", resultado(new CheckStateUser(), "alias=nadie"));
        assertEquals("-5", resultado(new CheckStateUser(), "alias= "));
    }

    @Test
    public void checkStateOperPwdUser() throws Exception {
        String u = usuario("cl09");
        assertEquals("0", resultado(new CheckStateOperPwdUser(), "alias=" + u, B, "maxerrors=3"));
        assertEquals("-5", resultado(new CheckStateOperPwdUser(), "alias=" + u, B));
    }

    @Test
    public void checkStateOperPwdUserOTP() throws Exception {
        String u = usuario("cl10");
        assertEquals("0", resultado(new CheckStateOperPwdUserOTP(), "alias=" + u, B, "maxerrors=3"));
        // An empty bank value counts as missing and gives -5.
        assertEquals("-5", resultado(new CheckStateOperPwdUserOTP(), "alias=" + u, "bank=", "maxerrors=3"));
    }

    @Test
    public void chgPwdUser() throws Exception {
        String u = usuario("cl11");
        assertEquals("0", resultado(new ChgPwdUser(), "alias=" + u, "oldpassword=Clave001", "newpassword=Clave002", B));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=" + u, "password=Clave002", B));
        // After the change the old password fails with -8, and using it as oldpassword to change
        // again also fails with -8.
        assertEquals("-8", resultado(new CheckPwdUser(), "alias=" + u, "password=Clave001", B));
        assertEquals("-8", resultado(new ChgPwdUser(), "alias=" + u, "oldpassword=Clave001", "newpassword=Clave003", B));
        assertEquals("-5", resultado(new ChgPwdUser(), "alias=" + u, "oldpassword=Clave002", B));
    }

    @Test
    public void chgPwdNoCheckUser() throws Exception {
        String u = usuario("cl12");
        // secpwdvalid is set to "false" so the test can show that ChgPwdNoCheckUser sets it back
        // to "true".
        cambia(sa(u), "secpwdvalid", "false");
        assertEquals("0", resultado(new ChgPwdNoCheckUser(), "alias=" + u, "newpassword=Clave002", B));
        assertEquals("true", atributo(sa(u), "secpwdvalid"));
        assertEquals("0", resultado(new CheckPasswordUser(), "alias=" + u, "password=Clave002", "maxerrors=3", B));
        assertEquals("-5", resultado(new ChgPwdNoCheckUser(), "alias=" + u, "newpassword=", B));
    }

    @Test
    public void chgOperPwdUser() throws Exception {
        String u = usuario("cl13");
        assertEquals("0", resultado(new ChgOperPwdUser(), "alias=" + u, "oldpasswordoper=Oper0001", "newpasswordoper=Oper0002", B, "maxerrors=3"));
        assertEquals("0", resultado(new CheckOperPwdUser(), "alias=" + u, "passwordoper=Oper0002", "maxerrors=3", B));
        assertEquals("-8", resultado(new ChgOperPwdUser(), "alias=" + u, "oldpasswordoper=Oper0001", "newpasswordoper=Oper0003", B, "maxerrors=3"));
        assertEquals("-5", resultado(new ChgOperPwdUser(), "alias=" + u, "oldpasswordoper=Oper0002", "newpasswordoper=Oper0003", B));
    }

    @Test
    public void chgOperPwdNoCheckUser() throws Exception {
        String u = usuario("cl14");
        assertEquals("0", resultado(new ChgOperPwdNoCheckUser(), "alias=" + u, "newpasswordoper=Oper0002", B));
        assertEquals("0", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Oper0002", "maxerrors=3", B));
        assertEquals("-5", resultado(new ChgOperPwdNoCheckUser(), "alias=" + u, B));
    }

    @Test
    public void setOperPwdChg() throws Exception {
        String u = usuario("cl15");
        // After SetOperPwdChg, both the OTP state check and CheckOperPasswordUser return -15, even
        // with the correct Oper0001.
        assertEquals("0", resultado(new SetOperPwdChg(), "alias=" + u, B));
        assertEquals("-15", resultado(new CheckStateOperPwdUserOTP(), "alias=" + u, B, "maxerrors=3"));
        assertEquals("-15", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("-5", resultado(new SetOperPwdChg(), "alias=" + u));
    }

    @Test
    public void addOperPwdUser() throws Exception {
        // NewUserSimple creates a user with no operations password, which AddOperPwdUser needs.
        // Adding one a second time returns -9.
        assertEquals("0", resultado(new NewUserSimple(), "alias=cl16", "password=Clave001", B, "pdgroup=CLIENTES"));
        assertEquals("0", resultado(new AddOperPwdUser(), "alias=cl16", "newpasswordoper=Oper0001", B));
        assertEquals("0", resultado(new CheckOperPwdUser(), "alias=cl16", "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("-9", resultado(new AddOperPwdUser(), "alias=cl16", "newpasswordoper=Oper0002", B));
        assertEquals("-5", resultado(new AddOperPwdUser(), "alias=cl16", B));
    }

    @Test
    public void addOperPwdUserChg() throws Exception {
        assertEquals("0", resultado(new NewUserSimple(), "alias=cl17", "password=Clave001", B, "pdgroup=CLIENTES"));
        // This variant reads the password from passwordoper, not newpasswordoper, and marks the
        // new password for change with roomNumber "false".
        assertEquals("0", resultado(new AddOperPwdUserChg(), "alias=cl17", "passwordoper=Oper0001", B));
        assertEquals("false", atributo(O1 + "cl17," + ESPANA, "roomNumber"));
        assertEquals("-5", resultado(new AddOperPwdUserChg(), "alias=cl17", "passwordoper=", B));
    }

    @Test
    public void delOperPwdUser() throws Exception {
        String u = usuario("cl18");
        assertEquals("0", resultado(new DelOperPwdUser(), "alias=" + u, B));
        assertNull(entrada(O1 + u + "," + ESPANA));
        // An unknown alias gives -10 here, not the -8 that most other transactions return.
        assertEquals("-10", resultado(new DelOperPwdUser(), "alias=nadie", B));
        assertEquals("-5", resultado(new DelOperPwdUser(), "alias=" + u));
    }

    @Test
    public void blockYUnBlockOperPwd() throws Exception {
        String u = usuario("cl19");
        // Blocking makes CheckStateOperPwdUser return -10. UnBlockOperPwd sets the failure counter
        // personalTitle back to "0".
        assertEquals("0", resultado(new BlockOperPwd(), "alias=" + u, B));
        assertEquals("-10", resultado(new CheckStateOperPwdUser(), "alias=" + u, B, "maxerrors=3"));
        assertEquals("0", resultado(new UnBlockOperPwd(), "alias=" + u, B));
        assertEquals("0", atributo(O1 + u + "," + ESPANA, "personalTitle"));
        assertEquals("-5", resultado(new BlockOperPwd(), "alias=" + u));
        assertEquals("-5", resultado(new UnBlockOperPwd(), "bank=" + ESPANA));
    }

    @Test
    public void blockYUnBlockUser() throws Exception {
        String u = usuario("cl20");
        assertEquals("0", resultado(new BlockUser(), "alias=" + u, B));
        assertEquals("false", atributo(sa(u), "secAcctValid"));
        // With secAcctValid at "false", CheckStateUser returns -9.
        assertEquals("-9", resultado(new CheckStateUser(), "alias=" + u));
        assertEquals("0", resultado(new UnBlockUser(), "alias=" + u, B));
        assertEquals("true", atributo(sa(u), "secAcctValid"));
        assertEquals("-8", resultado(new BlockUser(), "alias=nadie", B));
        assertEquals("-5", resultado(new BlockUser(), "alias=" + u));
        assertEquals("-5", resultado(new UnBlockUser(), "alias=", B));
    }

    @Test
    public void getDaysToExpire() throws Exception {
        // cl21 joins the CADUCA group, and a freshly created user there reports 90 days for both
        // passwords. The CLIENTES user reports -30.
        alta("cl21", ESPANA, "CADUCA");
        String u = usuario("cl22");
        assertEquals("90", resultado(new GetDaysToUserPwdExpire(), "alias=cl21", B));
        assertEquals("90", resultado(new GetDaysToOPerPwdExpire(), "alias=cl21", B));
        // CLIENTES no caduca
        assertEquals("-30", resultado(new GetDaysToUserPwdExpire(), "alias=" + u, B));
        assertEquals("-30", resultado(new GetDaysToOPerPwdExpire(), "alias=" + u, B));
        assertEquals("-5", resultado(new GetDaysToUserPwdExpire(), "alias=cl21"));
        assertEquals("-5", resultado(new GetDaysToOPerPwdExpire(), "alias=cl21"));
    }

    @Test
    public void intentosFallidosHastaElBloqueo() throws Exception {
        String u = usuario("cl23");
        // With maxerrors=3, the first two wrong passwords give -11. The third gives -9 and sets
        // secAcctValid to "false". From then on even Clave001 returns -9 until UnBlockUser runs.
        assertEquals("-11", resultado(new CheckPasswordUser(), "alias=" + u, "password=Mala0001", "maxerrors=3", B));
        assertEquals("-11", resultado(new CheckPasswordUser(), "alias=" + u, "password=Mala0001", "maxerrors=3", B));
        assertEquals("-9", resultado(new CheckPasswordUser(), "alias=" + u, "password=Mala0001", "maxerrors=3", B));
        assertEquals("false", atributo(sa(u), "secAcctValid"));
        assertEquals("-9", resultado(new CheckPasswordUser(), "alias=" + u, "password=Clave001", "maxerrors=3", B));
        assertEquals("0", resultado(new UnBlockUser(), "alias=" + u, B));
        assertEquals("0", resultado(new CheckPasswordUser(), "alias=" + u, "password=Clave001", "maxerrors=3", B));

        // With maxerrors=2, the operations password gives -8 twice and then -10. After that the
        // correct Oper0001 also returns -10 from both check transactions.
        assertEquals("-8", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Mala0001", "maxerrors=2", B));
        assertEquals("-8", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Mala0001", "maxerrors=2", B));
        assertEquals("-10", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Mala0001", "maxerrors=2", B));
        assertEquals("-10", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=2", B));
        assertEquals("-10", resultado(new CheckOperPwdUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=2", B));

        // CheckUserCommon bloquea al cuarto fallo
        String v = usuario("cl24");
        // CheckUserCommon takes no maxerrors, so three failures still give -11 and the block only
        // takes effect on the fourth. The correct password stays rejected after that.
        for (int i = 0; i < 3; i++)
            assertEquals("-11", resultado(new CheckUserCommon(), "alias=" + v, "password=Mala0001", B));
        assertEquals("-9", resultado(new CheckUserCommon(), "alias=" + v, "password=Mala0001", B));
        assertEquals("-9", resultado(new CheckUserCommon(), "alias=" + v, "password=Clave001", B));
    }

    @Test
    public void bloqueadoHastaDesbloquear() throws Exception {
        String u = usuario("cl25");
        // Each check on the blocked operations password returns -10, including a wrong password
        // and the correct one. Only UnBlockOperPwd brings the result back to 0.
        assertEquals("0", resultado(new BlockOperPwd(), "alias=" + u, B));
        // un fallo sobre la clave bloqueada no la desbloquea
        assertEquals("-10", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Mala0001", "maxerrors=3", B));
        assertEquals("-10", resultado(new CheckStateOperPwdUser(), "alias=" + u, B, "maxerrors=3"));
        assertEquals("-10", resultado(new CheckStateOperPwdUserOTP(), "alias=" + u, B, "maxerrors=3"));
        assertEquals("-10", resultado(new CheckOperPwdUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("0", resultado(new UnBlockOperPwd(), "alias=" + u, B));
        assertEquals("0", resultado(new CheckOperPasswordUser(), "alias=" + u, "passwordoper=Oper0001", "maxerrors=3", B));

        // Every access check returns -9 while the account is blocked, the replica variant
        // included, until UnBlockUser runs.
        assertEquals("0", resultado(new BlockUser(), "alias=" + u, B));
        assertEquals("-9", resultado(new CheckPasswordUser(), "alias=" + u, "password=Clave001", "maxerrors=3", B));
        assertEquals("-9", resultado(new CheckPasswordUserReplica(), "alias=" + u, "password=Clave001", "maxerrors=3", B));
        assertEquals("-9", resultado(new CheckUserCommon(), "alias=" + u, "password=Clave001", B));
        assertEquals("0", resultado(new UnBlockUser(), "alias=" + u, B));
        assertEquals("0", resultado(new CheckUserCommon(), "alias=" + u, "password=Clave001", B));
    }

    @Test
    public void clavesCaducadas() throws Exception {
        alta("cl26", ESPANA, "CADUCA");
        // Both change timestamps are set far in the past on a CADUCA user. Every check and every
        // days-to-expire query must then return -14.
        cambia(sa("cl26"), "secPwdLastChanged", "20000101000000Z");
        cambia(O1 + "cl26," + ESPANA, "title", "20000101000000Z");
        assertEquals("-14", resultado(new CheckPasswordUser(), "alias=cl26", "password=Clave001", "maxerrors=3", B));
        assertEquals("-14", resultado(new CheckPasswordUserReplica(), "alias=cl26", "password=Clave001", "maxerrors=3", B));
        assertEquals("-14", resultado(new GetDaysToUserPwdExpire(), "alias=cl26", B));
        assertEquals("-14", resultado(new CheckOperPasswordUser(), "alias=cl26", "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("-14", resultado(new CheckOperPwdUser(), "alias=cl26", "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("-14", resultado(new CheckOperPwdUserReplica(), "alias=cl26", "passwordoper=Oper0001", "maxerrors=3", B));
        assertEquals("-14", resultado(new GetDaysToOPerPwdExpire(), "alias=cl26", B));
        // sin fecha de cambio de la clave de operaciones se pone la de hoy
        alta("cl27", ESPANA, "CADUCA");
        // After this change, title must come back with a value after a successful check, which
        // shows the check writes a new one.
        cambia(O1 + "cl27," + ESPANA, "title");
        assertEquals("0", resultado(new CheckOperPasswordUser(), "alias=cl27", "passwordoper=Oper0001", "maxerrors=3", B));
        assertNotNull(atributo(O1 + "cl27," + ESPANA, "title"));
    }

    @Test
    public void replicaConIntentosYSinGrupoDeCaducidad() throws Exception {
        alta("cl28", ESPANA, "SINCADUCIDAD");
        // A failed CheckPasswordUser on a user in a group with no expiry does not stop the replica
        // check from accepting the correct password.
        assertEquals("-11", resultado(new CheckPasswordUser(), "alias=cl28", "password=Mala0001", "maxerrors=3", B));
        assertEquals("0", resultado(new CheckPasswordUserReplica(), "alias=cl28", "password=Clave001", "maxerrors=3", B));
    }

    @Test
    public void nuevaClaveIgualAlAlias() throws Exception {
        String u = usuario("cl29");
        // A new password equal to the alias is rejected without regard to case, with -15 for
        // access passwords and -16 for operations passwords. The final check shows none of the
        // rejected changes was applied.
        assertEquals("-15", resultado(new ChgPwdUser(), "alias=" + u, "oldpassword=Clave001", "newpassword=CL29", B));
        assertEquals("-15", resultado(new ChgPwdNoCheckUser(), "alias=" + u, "newpassword=cl29", B));
        assertEquals("-16", resultado(new ChgOperPwdUser(), "alias=" + u, "oldpasswordoper=Oper0001", "newpasswordoper=cl29", B, "maxerrors=3"));
        assertEquals("-16", resultado(new ChgOperPwdNoCheckUser(), "alias=" + u, "newpasswordoper=cl29", B));
        assertEquals("-16", resultado(new AddOperPwdUser(), "alias=" + u, "newpasswordoper=cl29", B));
        assertEquals("0", resultado(new CheckPwdUser(), "alias=" + u, "password=Clave001", B));
    }
}
