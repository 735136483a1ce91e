package org.torverio.datawrapper;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access to one database URL. All instances for a URL share one auto-commit Connection, opened
 * lazily and reopened when it is closed or no longer valid.
 */
public class Jdbc {

    private static final Map<String, Connection> CONNECTIONS = new HashMap<>();

    private final String url;

    public Jdbc(String url) {
        this.url = url;
    }

    public Connection getConnection() throws SQLException {
        synchronized (CONNECTIONS) {
            Connection connection = CONNECTIONS.get(url);
            if (connection == null || connection.isClosed() || !connection.isValid(5)) {
                connection = DriverManager.getConnection(url);
                CONNECTIONS.put(url, connection);
            }
            return connection;
        }
    }

    /**
     * Runs a statement; errors are logged.
     */
    public void execute(String sql) {
        try (Statement statement = getConnection().createStatement()) {
            statement.execute(sql);
        } catch (SQLException ex) {
            Logger.getLogger(Jdbc.class.getName()).log(Level.SEVERE, sql, ex);
        }
    }

    /**
     * Runs a query. Closing the result also closes its statement.
     *
     * @return the result, or null on error (logged)
     */
    public ResultSet select(String sql) {
        try {
            Statement statement = getConnection().createStatement();
            statement.closeOnCompletion();
            return statement.executeQuery(sql);
        } catch (SQLException ex) {
            Logger.getLogger(Jdbc.class.getName()).log(Level.SEVERE, sql, ex);
            return null;
        }
    }

    /**
     * @param name exact (upper-case) table name
     */
    public boolean isExistTable(String name) {
        try (ResultSet rs = getConnection().getMetaData().getTables(null, null, name, new String[]{"TABLE"})) {
            while (rs.next()) {
                if (name.equals(rs.getString("TABLE_NAME"))) {
                    return true;
                }
            }
        } catch (SQLException ex) {
            Logger.getLogger(Jdbc.class.getName()).log(Level.SEVERE, null, ex);
        }
        return false;
    }
}
