/*
 * Opens a SQLite connection to a per-CNPJ database file in the given directory, printing any
 * driver-loading or connection failure and rethrowing it as SQLException.
 */
package DAO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class ConnectionFactory {
	
	private String local;
		
	public Connection getConnection(String local, String cnpj) throws SQLException {
		
		this.local = local;
		
		Connection c = null;
		
		try {
			      Class.forName("org.sqlite.JDBC");
			      // The path is built as directory, backslash, baseNFe, CNPJ, ".db": local
			      // C:\dados with cnpj 123 gives C:\dados\baseNFe123.db.
			      c = DriverManager.getConnection("jdbc:sqlite:" + local + "\\baseNFe" + cnpj +  ".db");
			    } catch ( SQLException | ClassNotFoundException e ) {
			      System.err.println( e.getClass().getName() + ": " + e.getMessage() );
			      throw new SQLException(e);
			    }
			    System.out.println("Opened database successfully");
				return c;
	}

}
