/*
 * Opens JDBC connections from one static synchronized method. The first successful call reads
 * host, port, name and type from system properties and loads the driver class; later calls reuse
 * those values. URLs take the Oracle thin form when the type is Oracle (any case) and the DB2 form
 * otherwise.
 */
package so.core;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class BatchDBConnector
       {
           public static boolean ready=false;


           public static String DBName, DBPort, DBHost, DBType;
           private BatchDBConnector()
           {
           }

           protected void finalize() throws Throwable {
           }

           public synchronized static Connection getSQLConn(String usr,String pwd)
           {
               // ready becomes true only after the driver loads, so a failed load makes the next
               // call read the properties and try again.
               if (!ready)
               {
                       // A missing DBName, DBPort or DBHost property makes trim throw
                       // NullPointerException out of the method, because this step is outside the
                       // try.
                       DBName=System.getProperty("DBName").trim();
                   DBPort=System.getProperty("DBPort").trim();
                   DBHost=System.getProperty("DBHost").trim();
                   DBType=System.getProperty("DBType","DB2").trim();
                           String Driver = "com.ibm.db2.jcc.DB2Driver";
               try {
                   if (LoadConfiguration.getCfgProperty(Constants.DBDRIVER) != null) {
                       Driver = LoadConfiguration.getCfgProperty(Constants.DBDRIVER);
                   }

                           Class.forName(Driver);
                           ready=true;
                       }
                       catch (Exception e)
                      {
                           e.printStackTrace();
                       }
               }
               Connection conn = null;

               try
               {
                              if (DBType.equalsIgnoreCase("Oracle"))
                              {
                   conn = DriverManager.getConnection(new StringBuffer("jdbc:oracle:thin:@").append(DBHost).append(":").append(DBPort).append(":").append(DBName).toString(),usr,pwd);

                              }
                              else
                              {
                                      conn = DriverManager.getConnection(new StringBuffer("jdbc:db2://").append(DBHost).append(":").append(DBPort).append("/").append(DBName).toString(),usr,pwd);
                              }
               }
               catch (SQLException sqe)
               {
                   // A failed connection is printed and null is returned, so callers must check
                   // the result.
                   sqe.printStackTrace();
               }

               return conn;
           }
       }
