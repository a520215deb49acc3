/*
 * Opens JDBC connections through BatchDBConnector twice, first as DB2 and then as Oracle, with
 * connection details taken from system properties. The table is created only on the first
 * connection and is counted on the second, so both reach the same database.
 */
package so.core;

import static org.junit.Assert.assertEquals;
import static so.Directorio.configura;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** La conexion JDBC de los programas batch, DB2 y Oracle, sobre el controlador de stubs/. */
public class BatchDBConnectorTest {
    @BeforeClass
    public static void inicio() throws Exception {
        configura("conf/mops.cfg");
        System.setProperty("DBName", "SEGURIDAD");
        System.setProperty("DBPort", "50000");
        System.setProperty("DBHost", "localhost");
    }

    private int consulta(Connection c) throws Exception {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM APLICACIONES");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void conexionDb2YOracle() throws Exception {
        System.setProperty("DBType", "DB2");
        try (Connection db2 = BatchDBConnector.getSQLConn("usr", "pwd")) {
            db2.createStatement().execute("CREATE TABLE APLICACIONES (ID VARCHAR(10))");
            db2.createStatement().execute("INSERT INTO APLICACIONES VALUES ('APP1')");
            assertEquals(1, consulta(db2));
        }
        // ready is reset before the second connection; the DBType assertion then shows that Oracle
        // was taken from the new property.
        BatchDBConnector.ready = false;
        System.setProperty("DBType", "Oracle");
        try (Connection oracle = BatchDBConnector.getSQLConn("usr", "pwd")) {
            assertEquals("Oracle", BatchDBConnector.DBType);
            assertEquals(1, consulta(oracle));
        }
    }
}
