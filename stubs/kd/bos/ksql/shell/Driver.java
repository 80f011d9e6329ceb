// Stand-in for the platform's class kd.bos.ksql.shell.Driver.
package kd.bos.ksql.shell;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * KSQL driver over PostgreSQL. It accepts "jdbc:ksql:postgresql:..." URLs, opens the native
 * "jdbc:postgresql:..." connection and translates the SQL given to its statements: the catalog
 * views KSQL_USERTABLES, KSQL_USERCOLUMNS and KSQL_INDEXES (names upper-cased, current schema),
 * EXEC P_ALTERPK, EXEC p_AlterColumn, IF NOT EXISTS (...) CREATE ..., and the types DATETIME and
 * NCLOB. {ts'...'} literals are left to the PostgreSQL driver's JDBC escape processing.
 */
public class Driver implements java.sql.Driver {

    private static final String PREFIX = "jdbc:ksql:postgresql:";

    private static final Pattern EXEC = Pattern.compile("\\s*EXEC\\s+(\\w+)\\s+(.*?);?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern LITERAL = Pattern.compile("'((?:[^']|'')*)'");

    private static final Pattern IF_NOT_EXISTS = Pattern.compile("\\s*IF\\s+NOT\\s+EXISTS\\s*\\((.*?)\\)\\s*(CREATE\\b.*?);?\\s*",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    static {
        try {
            DriverManager.registerDriver(new Driver());
        } catch (SQLException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection connection = DriverManager.getConnection("jdbc:postgresql:" + url.substring(PREFIX.length()), info);
        return translating(Connection.class, connection);
    }

    /**
     * Wraps a connection or statement so that the SQL handed to its prepare, execute and addBatch
     * methods is translated first; the statements it creates are wrapped the same way.
     */
    private static <T> T translating(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(Driver.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            String name = method.getName();
            if (args != null && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || "addBatch".equals(name))) {
                args[0] = translate((String) args[0]);
            }
            try {
                Object result = method.invoke(target, args);
                return Statement.class.isAssignableFrom(method.getReturnType()) ? translating(method.getReturnType(), result) : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
    }

    private static String translate(String sql) throws SQLException {
        Matcher exec = EXEC.matcher(sql);
        if (exec.matches()) {
            sql = procedure(exec.group(1), exec.group(2));
        }
        Matcher ifNotExists = IF_NOT_EXISTS.matcher(sql);
        if (ifNotExists.matches()) {
            sql = "DO $$BEGIN IF NOT EXISTS (" + ifNotExists.group(1) + ") THEN " + ifNotExists.group(2) + "; END IF; END$$";
        }
        return sql
                .replaceAll("\\bKSQL_USERTABLES\\b", "(SELECT UPPER(table_name) KSQL_TABNAME FROM information_schema.tables"
                        + " WHERE table_schema = current_schema()) KSQL_USERTABLES")
                .replaceAll("\\bKSQL_USERCOLUMNS\\b", "(SELECT UPPER(table_name) KSQL_COL_TABNAME, UPPER(column_name) KSQL_COL_NAME"
                        + " FROM information_schema.columns WHERE table_schema = current_schema()) KSQL_USERCOLUMNS")
                .replaceAll("\\bKSQL_INDEXES\\b", "(SELECT UPPER(indexname) KSQL_INDNAME FROM pg_indexes"
                        + " WHERE schemaname = current_schema()) KSQL_INDEXES")
                .replaceAll("(?i)\\bDATETIME\\b", "TIMESTAMP")
                .replaceAll("(?i)\\bNCLOB\\b", "TEXT");
    }

    /**
     * P_ALTERPK 'pk name', 'table', 'columns', ... adds the primary key. p_AlterColumn 'table',
     * 'column', 'type', 'NOT NULL' or 'NULL', flags, 'default' sets the column's type, nullability
     * and default; the flags are not read.
     */
    private static String procedure(String name, String argText) throws SQLException {
        List<String> args = new ArrayList<>();
        Matcher literal = LITERAL.matcher(argText);
        while (literal.find()) {
            args.add(literal.group(1).replace("''", "'"));
        }
        if ("P_ALTERPK".equalsIgnoreCase(name)) {
            return "ALTER TABLE " + args.get(1) + " ADD CONSTRAINT " + args.get(0) + " PRIMARY KEY (" + args.get(2) + ")";
        }
        if ("P_ALTERCOLUMN".equalsIgnoreCase(name)) {
            String column = " ALTER COLUMN " + args.get(1);
            return "ALTER TABLE " + args.get(0) + column + " TYPE " + args.get(2) + "," + column
                    + ("NOT NULL".equalsIgnoreCase(args.get(3)) ? " SET NOT NULL," : " DROP NOT NULL,")
                    + column + " SET DEFAULT " + args.get(5);
        }
        throw new SQLException("KSQL procedure not supported: " + name);
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith(PREFIX);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
