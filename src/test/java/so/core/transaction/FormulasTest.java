/*
 * Exercises the formula transactions against the test directory, along with the mobile PIN,
 * certificate, MEMO, aggregator, signature-type and authentication-type transactions. Each test
 * makes its own user with a distinct alias through usuario or alta. It runs transactions through
 * resultado (a result code as a string) or ejecuta (the whole output), passing key=value
 * arguments. It then checks the code and the entry read back with entrada. The assertions imply
 * the formula rule: it is read left to right with no precedence, every operand but the last is a
 * 1-based position in the challenge, and the last is a literal, so 2*3-1 on 4567 is 5*6-1 = 29.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static so.Directorio.*;

import org.junit.Test;

import so.ConDirectorio;

import so.core.ValueObject;
import so.utilidades.CifradoSHA1;

/**
 * Formula, PIN de movil, certificados, MEMO, agregador y tipo de autenticacion (conf/mops.cfg).
 * Formula 1+2*3 con desafio 4567: (4+5)*3 = 27.
 */
public class FormulasTest extends ConDirectorio {
    /**
     * Bank argument passed to almost every call; the cases that leave it out, or leave it empty,
     * expect -5.
     */
    private static final String B = "bank=" + ESPANA;

    /** Usuario sin clave de operaciones (NewUserSimple), con la formula 1+2*3 si se pide. */
    private static String usuario(String alias, boolean formula) throws Exception {
        // NewUserSimple gives a user in CLIENTES with only a login password; the formula is added
        // as a separate step so tests can start with or without one.
        assertEquals("0", resultado(new NewUserSimple(), "alias=" + alias, "password=Clave001", B, "pdgroup=CLIENTES"));
        if (formula)
            assertEquals("0", resultado(new AddFormulaUser(), "alias=" + alias, B, "formula=1+2*3"));
        return alias;
    }

    /**
     * DN of the user entry, the alias as cn right under the bank branch, used to read attributes
     * back after a transaction.
     */
    private static String u(String alias) {
        return "cn=" + alias + "," + ESPANA;
    }

    /**
     * Always passes maxint=3, the number of failures the blocking test counts against.
     */
    private static String desafio(String alias, String desafio, String respuesta) {
        return resultado(nueva(), "alias=" + alias, "desafio=" + desafio, "resultado=" + respuesta, B, "maxint=3");
    }

    /**
     * The constructor declares a checked exception; turning it into an unchecked one lets desafio
     * be called with no throws clause.
     */
    private static CheckFormulaUser nueva() {
        try {
            return new CheckFormulaUser();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void addFormulaUser() throws Exception {
        String a = usuario("fo01", false);
        assertEquals("0", resultado(new AddFormulaUser(), "alias=" + a, B, "formula=1+2*3"));
        // Adding a formula sets employeeType and starts the failure counter employeeNumber at 0.
        assertNotNull(entrada(u(a)).getAttributeValue("employeeType"));
        assertEquals("0", entrada(u(a)).getAttributeValue("employeeNumber"));
        // A second AddFormulaUser on a user who already has a formula is refused with -20 instead
        // of replacing it.
        assertEquals("-20", resultado(new AddFormulaUser(), "alias=" + a, B, "formula=2*3-1"));
        assertEquals("-5", resultado(new AddFormulaUser(), "alias=" + a, B));
    }

    @Test
    public void addFormulaUserConfirm() throws Exception {
        String a = usuario("fo02", false);
        // The confirm variant checks the answer before storing: (4+5)*3 = 27, so 28 gives -19, and
        // nothing is stored, since the next add returns 0 rather than -20.
        assertEquals("-19", resultado(new AddFormulaUserConfirm(), "alias=" + a, B, "formula=1+2*3", "desafio=4567", "resultado=28"));
        assertEquals("0", resultado(new AddFormulaUserConfirm(), "alias=" + a, B, "formula=1+2*3", "desafio=4567", "resultado=27"));
        // The formula stored by the confirm call answers the same challenge.
        assertEquals("0", desafio(a, "4567", "27"));
        assertEquals("-5", resultado(new AddFormulaUserConfirm(), "alias=" + a, B, "formula=1+2*3", "desafio=4567"));
    }

    @Test
    public void checkFormulaUser() throws Exception {
        String a = usuario("fo03", true);
        assertEquals("0", desafio(a, "4567", "27"));
        // Without maxint the check is refused with -5 even though the answer is right.
        assertEquals("-5", resultado(new CheckFormulaUser(), "alias=" + a, "desafio=4567", "resultado=27", B));
    }

    @Test
    public void checkStateFormulaUser() throws Exception {
        String a = usuario("fo04", true);
        assertEquals("0", resultado(new CheckStateFormulaUser(), "alias=" + a, B, "maxint=3"));
        // An empty maxint is treated the same as a missing one.
        assertEquals("-5", resultado(new CheckStateFormulaUser(), "alias=" + a, B, "maxint="));
    }

    @Test
    public void chgFormulaUser() throws Exception {
        String a = usuario("fo05", true);
        // The change must first prove the current formula: 27 answers 4567 under the old 1+2*3.
        String[] datos = {"alias=" + a, B, "formula=2*3-1", "desafio=4567", "resultado=27", "maxint=3"};
        assertEquals("0", resultado(new ChgFormulaUser(), datos));
        // New formula 2*3-1 on 4567: positions 2 and 3 give 5 and 6, then the literal 1, so 5*6-1
        // = 29.
        assertEquals("0", desafio(a, "4567", "29"));
        // Changing to the formula already stored gives -18.
        assertEquals("-18", resultado(new ChgFormulaUser(), "alias=" + a, B, "formula=2*3-1", "desafio=4567", "resultado=29", "maxint=3"));
        assertEquals("-5", resultado(new ChgFormulaUser(), "alias=" + a, B, "formula=", "desafio=4567", "resultado=29", "maxint=3"));
    }

    @Test
    public void chgFormulaNoCheckUser() throws Exception {
        String a = usuario("fo06", true);
        // This variant replaces the formula with no challenge to answer.
        assertEquals("0", resultado(new ChgFormulaNoCheckUser(), "alias=" + a, B, "formula=1+2-3+4"));
        // 1+2-3+4 on 123456: positions 1, 2 and 3 give 1+2-3 = 0, and the literal 4 makes 4.
        assertEquals("0", desafio(a, "123456", "4"));
        assertEquals("-18", resultado(new ChgFormulaNoCheckUser(), "alias=" + a, B, "formula=1+2-3+4"));
        assertEquals("-5", resultado(new ChgFormulaNoCheckUser(), "alias=" + a, B));
    }

    @Test
    public void delFormulaUser() throws Exception {
        String a = usuario("fo07", true);
        assertEquals("0", resultado(new DelFormulaUser(), "alias=" + a, B));
        // Deleting the formula removes employeeType from the user entry.
        assertNull(entrada(u(a)).getAttributeValue("employeeType"));
        assertEquals("-5", resultado(new DelFormulaUser(), "alias=" + a));
    }

    @Test
    public void blockYUnBlockFormula() throws Exception {
        String a = usuario("fo08", true);
        assertEquals("0", resultado(new BlockFormula(), "alias=" + a, B));
        // While blocked, both the state check and a correct answer give -10, and unblocking
        // restores normal checks.
        assertEquals("-10", resultado(new CheckStateFormulaUser(), "alias=" + a, B, "maxint=3"));
        assertEquals("-10", desafio(a, "4567", "27"));
        assertEquals("0", resultado(new UnBlockFormula(), "alias=" + a, B));
        assertEquals("0", desafio(a, "4567", "27"));
        // BlockFormula without alias and UnBlockFormula with an empty bank both give -5.
        assertEquals("-5", resultado(new BlockFormula(), B));
        assertEquals("-5", resultado(new UnBlockFormula(), "alias=" + a, "bank="));
    }

    @Test
    public void getDaysToFormExpire() throws Exception {
        // A user that alta puts in CADUCA reads 90 days to formula expiry right after the formula
        // is added, while a user only in CLIENTES reads -30.
        alta("fo09", ESPANA, "CADUCA");
        assertEquals("0", resultado(new AddFormulaUser(), "alias=fo09", B, "formula=1+2*3"));
        assertEquals("90", resultado(new GetDaysToFormExpire(), "alias=fo09", B));
        String a = usuario("fo10", true);
        assertEquals("-30", resultado(new GetDaysToFormExpire(), "alias=" + a, B));
        assertEquals("-5", resultado(new GetDaysToFormExpire(), "alias=" + a));
    }

    @Test
    public void pinDeMovilEmitidoYComprobadoUnaVez() throws Exception {
        String a = usuario("fo11", false);
        ValueObject emitido = ejecuta(new AddUserMovilPin(), "alias=" + a, B);
        assertEquals("0", emitido.getString("RESULT"));
        String pin = emitido.getString("movilpin");
        // The PIN is six decimal digits; the entry keeps only its SHA-1 in movil_PIN, so comparing
        // with CifradoSHA1 checks the stored form.
        assertTrue(pin.matches("[0-9]{6}"));
        assertEquals(CifradoSHA1.calculaSHA1(pin), entrada(u(a)).getAttributeValue("movil_PIN"));
        assertEquals("0", resultado(new CheckUserMovilPin(), "alias=" + a, B, "movilpin=" + pin));
        // A PIN is good for one check: the same PIN a second time gives -11.
        assertEquals("-11", resultado(new CheckUserMovilPin(), "alias=" + a, B, "movilpin=" + pin));
        assertEquals("-5", resultado(new AddUserMovilPin(), "alias=" + a));
        assertEquals("-5", resultado(new CheckUserMovilPin(), "alias=" + a, B));
        // A fresh PIN is issued first, so the wrong value is checked against a pending PIN; the
        // mismatch gives -8.
        ejecuta(new AddUserMovilPin(), "alias=" + a, B);
        assertEquals("-8", resultado(new CheckUserMovilPin(), "alias=" + a, B, "movilpin=0000000"));
    }

    @Test
    public void certificados() throws Exception {
        String[] cert = {"dnautoridadcertif=CA1", "dncertifusuario=CERT9", B};
        // DN of the certificate entry: the user certificate DN under the authority DN under the
        // bank branch; the two applications below share this one entry.
        String dn = "bbva-cerdn=CERT9,bbva-cadn=CA1," + ESPANA;
        assertEquals("0", resultado(new AddCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP1", "idusuario=fo12"));
        // The same certificate and application with another user id gives -11, while a different
        // application on that certificate is accepted.
        assertEquals("-11", resultado(new AddCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP1", "idusuario=otro"));
        assertEquals("0", resultado(new AddCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP2", "idusuario=fo13"));
        ValueObject leido = ejecuta(new GetCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP2");
        assertEquals("0", leido.getString("RESULT"));
        assertEquals("fo13", leido.getString("idusuario"));
        // Deleting one application's use keeps the entry while another remains; deleting the last
        // removes it, after which Get gives -12 instead of -11.
        assertEquals("0", resultado(new DelCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP1"));
        assertNotNull(entrada(dn));
        assertEquals("-11", resultado(new GetCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP1"));
        assertEquals("0", resultado(new DelCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP2"));
        assertNull(entrada(dn));
        assertEquals("-12", resultado(new GetCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP2"));
        assertEquals("-5", resultado(new AddCertificateUser(), cert[0], cert[1], cert[2], "idaplicacion=APP1"));
        assertEquals("-5", resultado(new DelCertificateUser(), cert[0], cert[1], "idaplicacion=APP1"));
        assertEquals("-5", resultado(new GetCertificateUser(), cert[0], cert[2]));
        // el DN de un certificado es un solo valor del RDN; XAPP1 no es un uso de APP1
        String[] dnCert = {"dnautoridadcertif=CA1", "dncertifusuario=CN=Juan Perez,O=BBVA,C=ES", B};
        // A certificate DN that itself contains = and , is stored as one RDN value, escaped in the
        // entry DN as checked next.
        assertEquals("0", resultado(new AddCertificateUser(), con(dnCert, "idaplicacion=XAPP1", "idusuario=fo30")));
        assertNotNull(entrada("bbva-cerdn=CN\\=Juan Perez\\,O\\=BBVA\\,C\\=ES,bbva-cadn=CA1," + ESPANA));
        assertEquals("0", resultado(new AddCertificateUser(), con(dnCert, "idaplicacion=APP1", "idusuario=fo31")));
        assertEquals("fo31", ejecuta(new GetCertificateUser(), con(dnCert, "idaplicacion=APP1")).getString("idusuario"));
        // Deleting APP1 must leave XAPP1, whose name contains APP1, untouched.
        assertEquals("0", resultado(new DelCertificateUser(), con(dnCert, "idaplicacion=APP1")));
        assertEquals("fo30", ejecuta(new GetCertificateUser(), con(dnCert, "idaplicacion=XAPP1")).getString("idusuario"));
    }

    @Test
    public void usuarioMemo() throws Exception {
        String a = usuario("fo14", false);
        assertEquals("0", resultado(new AddUserMEMO(), "alias=" + a, "usuariomemo=memo14", "passwordmemo=pm14"));
        // The MEMO user is a child entry of the user, with its password in memo_password, and its
        // DN is added as member of Grupo-MEMO under the bank.
        assertEquals("pm14", entrada("cn=memo14," + u(a)).getAttributeValue("memo_password"));
        assertTrue(entrada("cn=Grupo-MEMO," + ESPANA).hasAttributeValue("member", "cn=memo14," + u(a)));
        ValueObject leido = ejecuta(new GetUserMEMO(), "alias=" + a);
        assertEquals("0", leido.getString("RESULT"));
        assertEquals("memo14", leido.getString("usuariomemo"));
        assertEquals("pm14", leido.getString("passwordmemo"));
        // A user holds one MEMO user; adding a second gives -8.
        assertEquals("-8", resultado(new AddUserMEMO(), "alias=" + a, "usuariomemo=otro", "passwordmemo=pm"));
        assertEquals("0", resultado(new DelUserMEMO(), "alias=" + a, B));
        assertNull(entrada("cn=memo14," + u(a)));
        // el directorio quita el member de la entrada borrada: se puede volver a dar de alta
        assertEquals("-10", resultado(new GetUserMEMO(), "alias=" + a));
        assertEquals("0", resultado(new AddUserMEMO(), "alias=" + a, "usuariomemo=memo14b", "passwordmemo=pm14b"));
        assertEquals("memo14b", ejecuta(new GetUserMEMO(), "alias=" + a).getString("usuariomemo"));
        // Deleting the MEMO user of an unknown alias gives -8.
        assertEquals("-8", resultado(new DelUserMEMO(), "alias=nadie", B));
        assertEquals("-5", resultado(new AddUserMEMO(), "alias=" + a, "usuariomemo=memo"));
        assertEquals("-5", resultado(new GetUserMEMO(), "alias="));
        assertEquals("-5", resultado(new DelUserMEMO(), B));
    }

    @Test
    public void agregador() throws Exception {
        String a = usuario("fo15", false);
        assertEquals("0", resultado(new AddUserAgregador(), "alias=" + a, "passwordagregador=agg15", B));
        // The aggregator password is kept in the user's displayName attribute.
        assertEquals("agg15", entrada(u(a)).getAttributeValue("displayName"));
        ValueObject leido = ejecuta(new GetUserAgregador(), "alias=" + a, B);
        assertEquals("0", leido.getString("RESULT"));
        assertEquals("agg15", leido.getString("passwordagregador"));
        assertEquals("0", resultado(new DeleteUserAgregador(), "alias=" + a, B));
        assertNull(entrada(u(a)).getAttributeValue("displayName"));
        // After deletion Get finds no password and gives -8.
        assertEquals("-8", resultado(new GetUserAgregador(), "alias=" + a, B));
        assertEquals("-5", resultado(new AddUserAgregador(), "alias=" + a, B));
        assertEquals("-5", resultado(new GetUserAgregador(), "alias=" + a));
        assertEquals("-5", resultado(new DeleteUserAgregador(), B));
    }

    @Test
    public void checkSignatureType() throws Exception {
        // Signature type is 0 for a user with no formula and 2 for one with a formula, and it
        // reads 1 for a user made by alta.
        assertEquals("0", resultado(new CheckSignatureType(), "alias=" + usuario("fo16", false), B));
        assertEquals("2", resultado(new CheckSignatureType(), "alias=" + usuario("fo17", true), B));
        alta("fo18", ESPANA, "CLIENTES");
        assertEquals("1", resultado(new CheckSignatureType(), "alias=fo18", B));
        assertEquals("0", resultado(new AddFormulaUser(), "alias=fo18", B, "formula=1+2*3"));
        // The alta user given a formula as well gives -10.
        assertEquals("-10", resultado(new CheckSignatureType(), "alias=fo18", B));
        // An unknown alias gives -8.
        assertEquals("-8", resultado(new CheckSignatureType(), "alias=nadie", B));
        assertEquals("-5", resultado(new CheckSignatureType(), "alias=fo18"));
        // un alias con coma, como lo da de alta NewUser
        assertEquals("1", resultado(new CheckSignatureType(), "alias=" + alta("fo19,b", ESPANA, "CLIENTES"), B));
    }

    @Test
    public void tipoDeAutenticacion() throws Exception {
        String a = usuario("fo19", false);
        // The authentication type reads 0 until set, then returns the value set.
        assertEquals("0", resultado(new GetTipoAutenticacion(), "alias=" + a, B));
        assertEquals("0", resultado(new SetTipoAutenticacion(), "alias=" + a, B, "AuthenticationType=2"));
        assertEquals("2", resultado(new GetTipoAutenticacion(), "alias=" + a, B));
        assertEquals("-8", resultado(new SetTipoAutenticacion(), "alias=nadie", B, "AuthenticationType=2"));
        assertEquals("-5", resultado(new SetTipoAutenticacion(), "alias=" + a, B));
        assertEquals("-5", resultado(new GetTipoAutenticacion(), "alias=" + a));
    }

    @Test
    public void desafioAciertosFallosYBloqueo() throws Exception {
        String a = usuario("fo20", true);
        // Each wrong answer raises the counter in employeeNumber, and a right answer resets it to
        // 0.
        assertEquals("-8", desafio(a, "4567", "28"));
        assertEquals("1", entrada(u(a)).getAttributeValue("employeeNumber"));
        assertEquals("0", desafio(a, "4567", "27"));
        assertEquals("0", entrada(u(a)).getAttributeValue("employeeNumber"));
        assertEquals("-8", desafio(a, "4567", "28"));
        assertEquals("-8", desafio(a, "4567", "28"));
        // With maxint=3 the third failure in a row returns -31 and blocks, after which even the
        // right answer and ChgFormulaUser give -10 until UnBlockFormula.
        assertEquals("-31", desafio(a, "4567", "28"));
        assertEquals("-10", desafio(a, "4567", "27"));
        assertEquals("-10", resultado(new ChgFormulaUser(), "alias=" + a, B, "formula=2*3-1", "desafio=4567", "resultado=27", "maxint=3"));
        assertEquals("0", resultado(new UnBlockFormula(), "alias=" + a, B));
        assertEquals("0", desafio(a, "4567", "27"));
        // formula de tres caracteres: posicion 3 + 5 con el desafio 123456
        assertEquals("0", resultado(new ChgFormulaNoCheckUser(), "alias=" + a, B, "formula=3+5"));
        assertEquals("0", desafio(a, "123456", "8"));
        assertEquals("-8", desafio(a, "123456", "6"));
    }

    @Test
    public void formulaCaducadaYFechaInicial() throws Exception {
        alta("fo21", ESPANA, "CADUCA");
        assertEquals("0", resultado(new AddFormulaUser(), "alias=fo21", B, "formula=1+2*3"));
        // carLicense holds the formula date; a date far in the past makes the check, the state
        // check and the days query all give -14 for this CADUCA user.
        cambia(u("fo21"), "carLicense", "20000101000000Z");
        assertEquals("-14", desafio("fo21", "4567", "27"));
        assertEquals("-14", resultado(new CheckStateFormulaUser(), "alias=fo21", B, "maxint=3"));
        assertEquals("-14", resultado(new GetDaysToFormExpire(), "alias=fo21", B));
        // sin fecha de la formula se pone la de hoy en el propio usuario
        String a = usuario("fo22", true);
        // cambia with no value removes carLicense; it is removed again before the state check so
        // that each transaction is seen to write it on its own.
        cambia(u(a), "carLicense");
        assertEquals("0", desafio(a, "4567", "27"));
        assertNotNull(entrada(u(a)).getAttributeValue("carLicense"));
        cambia(u(a), "carLicense");
        assertEquals("0", resultado(new CheckStateFormulaUser(), "alias=" + a, B, "maxint=3"));
        assertNotNull(entrada(u(a)).getAttributeValue("carLicense"));
    }

    @Test
    public void usuarioSinFormula() throws Exception {
        String a = usuario("fo23", false);
        // A user with no formula gets -11 from each formula transaction tried, and the failed
        // check does not create employeeNumber.
        assertEquals("-11", desafio(a, "4567", "27"));
        assertEquals("-11", resultado(new CheckStateFormulaUser(), "alias=" + a, B, "maxint=3"));
        assertEquals("-11", resultado(new DelFormulaUser(), "alias=" + a, B));
        assertEquals("-11", resultado(new BlockFormula(), "alias=" + a, B));
        assertEquals("-11", resultado(new ChgFormulaUser(), "alias=" + a, B, "formula=2*3-1", "desafio=4567", "resultado=27", "maxint=3"));
        assertFalse(entrada(u(a)).hasAttribute("employeeNumber"));
    }
}
