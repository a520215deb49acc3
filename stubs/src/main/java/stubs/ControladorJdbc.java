/*
 * Stand-in for the JDBC drivers of the security database (DB2: com.ibm.db2.jcc.DB2Driver, Oracle
 * thin), whose servers cannot be had here. Named by the configuration key DBDriver, it accepts the
 * URLs BatchDBConnector builds, jdbc:db2://host:port/name and jdbc:oracle:thin:@host:port:name,
 * and hands them on to an in-memory H2 database named after the database name.
 */
package stubs;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class ControladorJdbc implements Driver {
	private static final String DB2 = "jdbc:db2://";
	private static final String ORACLE = "jdbc:oracle:thin:@";

	static {
		try {
			DriverManager.registerDriver(new ControladorJdbc());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && (url.startsWith(DB2) || url.startsWith(ORACLE));
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url))
			return null;
		// db2: host:port/name; oracle: host:port:name
		String nombre = url.startsWith(DB2) ? url.substring(url.lastIndexOf('/') + 1) : url.substring(url.lastIndexOf(':') + 1);
		return new org.h2.Driver().connect("jdbc:h2:mem:" + nombre + ";DB_CLOSE_DELAY=-1", info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 0;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
