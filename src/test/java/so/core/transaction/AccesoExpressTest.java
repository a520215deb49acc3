/*
 * Exercises the AccesoExpress transactions and the CounterIncrement/UnBlock pair under
 * conf/mex/mops.cfg, checking both the returned code and the attributes left on cn=<alias> entries
 * under MEXICO. The AccesoExpress calls keep their state in AEcounterInc, AEblockState and
 * AEblockDate. CounterIncrement and UnBlock use retriescount and lockdate, and blocking also sets
 * secAcctValid on the secAuthority entry. Date attributes are rewritten with cambia to put a user
 * on an earlier day. One case switches the default Locale to check that the stored date is parsed
 * with the same locale-dependent format it was written with.
 */
package so.core.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static so.Directorio.*;

import java.text.DateFormat;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import so.ConDirectorio;

/** AccesoExpress y CounterIncrement: nombran las entradas con el banco completo (conf/mex/mops.cfg). */
public class AccesoExpressTest extends ConDirectorio {
    /**
     * Bank parameter used by most calls; leaving it out or passing it empty gives -5.
     */
    private static final String B = "bank=" + MEXICO;

    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mex/mops.cfg");
    }

    /**
     * User DN built from the full bank DN, e.g. u("ae01") is cn=ae01 followed by a comma and
     * MEXICO.
     */
    private static String u(String alias) {
        return "cn=" + alias + "," + MEXICO;
    }

    @Test
    public void newAccesoExpress() throws Exception {
        assertEquals("0", resultado(new NewAccesoExpress(), "alias=ae01", B));
        // A new record starts with counter 0, not blocked, and with a block date already stored.
        assertEquals("0", entrada(u("ae01")).getAttributeValue("AEcounterInc"));
        assertEquals("false", entrada(u("ae01")).getAttributeValue("AEblockState"));
        assertNotNull(entrada(u("ae01")).getAttributeValue("AEblockDate"));
        // sobre un usuario existente se reescribe
        assertEquals("0", resultado(new NewAccesoExpress(), "alias=ae01", B));
        // Without a bank the call returns -5 even though the user exists.
        assertEquals("-5", resultado(new NewAccesoExpress(), "alias=ae01"));
    }

    @Test
    public void addYDelAccesoExpress() throws Exception {
        assertEquals("0", resultado(new AddAccesoExpress(), "alias=ae02", B));
        // A second Add on the same alias returns -10, and so does Del once the data has been
        // removed.
        assertEquals("-10", resultado(new AddAccesoExpress(), "alias=ae02", B));
        assertEquals("0", resultado(new CheckBlockUserAccesoExpress(), "alias=ae02", B));
        assertEquals("0", resultado(new DelAccesoExpress(), "alias=ae02", B));
        // Del removes the counter attribute, but the user entry itself can still be read.
        assertFalse(entrada(u("ae02")).hasAttribute("AEcounterInc"));
        assertEquals("-10", resultado(new DelAccesoExpress(), "alias=ae02", B));
        assertEquals("-5", resultado(new AddAccesoExpress(), B));
        // An empty bank value is treated the same as a missing one.
        assertEquals("-5", resultado(new DelAccesoExpress(), "alias=ae02", "bank="));
    }

    @Test
    public void contadorHastaElBloqueoYDesbloqueo() throws Exception {
        assertEquals("0", resultado(new NewAccesoExpress(), "alias=ae03", B));
        assertEquals("0", resultado(new CheckBlockUserAccesoExpress(), "alias=ae03", B));
        // The first two increments return 0 and the third returns -10. From then on CheckBlock
        // also reports -10 until UnBlock sets the counter back to 0.
        assertEquals("0", resultado(new CounterIncrementAccesoExpress(), "alias=ae03", B));
        assertEquals("0", resultado(new CounterIncrementAccesoExpress(), "alias=ae03", B));
        assertEquals("-10", resultado(new CounterIncrementAccesoExpress(), "alias=ae03", B));
        assertEquals("-10", resultado(new CheckBlockUserAccesoExpress(), "alias=ae03", B));
        assertEquals("0", resultado(new UnBlockAccesoExpress(), "alias=ae03", B));
        assertEquals("0", resultado(new CheckBlockUserAccesoExpress(), "alias=ae03", B));
        assertEquals("0", entrada(u("ae03")).getAttributeValue("AEcounterInc"));
        // un dia nuevo vuelve a contar desde cero
        cambia(u("ae03"), "AEcounterInc", "2");
        // 172800000 ms is 48 hours, so the block date is two days back. With the counter at 2, the
        // next increment treats this as a new day and stores 1 instead of blocking.
        cambia(u("ae03"), "AEblockDate", DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() - 172800000L)));
        assertEquals("0", resultado(new CounterIncrementAccesoExpress(), "alias=ae03", B));
        assertEquals("1", entrada(u("ae03")).getAttributeValue("AEcounterInc"));
        // con un idioma que escribe el dia primero, la fecha se lee con el mismo formato
        java.util.Locale idioma = java.util.Locale.getDefault();
        // GERMANY writes the day first in the short date format. The original locale is restored
        // in finally so other tests keep their default formatting.
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            cambia(u("ae03"), "AEblockDate", DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(System.currentTimeMillis() - 172800000L)));
            assertEquals("0", resultado(new CounterIncrementAccesoExpress(), "alias=ae03", B));
            assertEquals("1", entrada(u("ae03")).getAttributeValue("AEcounterInc"));
        } finally {
            java.util.Locale.setDefault(idioma);
        }
        // un usuario sin datos de AccesoExpress
        assertEquals("0", resultado(new NewUser_2(), "alias=ae05", "password=Clave001", "passwordoper=Oper0001", B, "pdgroup=CLIENTESMX"));
        // A user created by NewUser_2 has no AccesoExpress attributes, so the increment returns
        // -13.
        assertEquals("-13", resultado(new CounterIncrementAccesoExpress(), "alias=ae05", B));
        // An unknown alias gives -8 for Check, Increment and UnBlock alike.
        assertEquals("-8", resultado(new CheckBlockUserAccesoExpress(), "alias=nadie", B));
        assertEquals("-8", resultado(new CounterIncrementAccesoExpress(), "alias=nadie", B));
        assertEquals("-8", resultado(new UnBlockAccesoExpress(), "alias=nadie", B));
        assertEquals("-5", resultado(new CheckBlockUserAccesoExpress(), "alias=ae03"));
        assertEquals("-5", resultado(new CounterIncrementAccesoExpress(), B));
        assertEquals("-5", resultado(new UnBlockAccesoExpress(), "alias=", B));
    }

    @Test
    public void searchUserAccesoExpress() throws Exception {
        assertEquals("0", resultado(new NewAccesoExpress(), "alias=ae04xyz", B));
        // Only ae04xyz was created, yet a search for ae04 returns 0, and no bank parameter is
        // needed.
        assertEquals("0", resultado(new SearchUserAccesoExpress(), "alias=ae04"));
        assertEquals("-8", resultado(new SearchUserAccesoExpress(), "alias=nadie"));
        assertEquals("-5", resultado(new SearchUserAccesoExpress(), "alias="));
    }

    @Test
    public void counterIncrement() throws Exception {
        assertEquals("0", resultado(new NewUser_2(), "alias=ci01", "password=Clave001", "passwordoper=Oper0001", B, "pdgroup=CLIENTESMX"));
        // UnBlock pone el contador a cero con la fecha de hoy
        assertEquals("0", resultado(new UnBlock(), "alias=ci01", B));
        assertEquals("0", resultado(new CounterIncrement(), "alias=ci01", B));
        assertEquals("0", resultado(new CounterIncrement(), "alias=ci01", B));
        // The third increment blocks the user, returning -10 and setting secAcctValid false on the
        // secAuthority entry. A further increment on the blocked user returns -13.
        assertEquals("-10", resultado(new CounterIncrement(), "alias=ci01", B));
        assertEquals("false", entrada("secAuthority=Default," + u("ci01")).getAttributeValue("secAcctValid"));
        assertEquals("-13", resultado(new CounterIncrement(), "alias=ci01", B));
        assertEquals("0", resultado(new UnBlock(), "alias=ci01", B));
        // un dia nuevo: el contador empieza en 1
        cambia(u("ci01"), "retriescount", "2");
        // lockdate is overwritten with a fixed older value and the counter is set to 2, so the
        // next increment starts over at 1.
        cambia(u("ci01"), "lockdate", "20000101");
        assertEquals("0", resultado(new CounterIncrement(), "alias=ci01", B));
        assertEquals("1", entrada(u("ci01")).getAttributeValue("retriescount"));
        assertEquals("-8", resultado(new CounterIncrement(), "alias=nadie", B));
        // Leaving out the bank gives -5 even for an existing user.
        assertEquals("-5", resultado(new CounterIncrement(), "alias=ci01"));
    }
}
