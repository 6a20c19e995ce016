/*
 * Checks that closeAllConnection closes each non-null resource it is given, including a
 * statement's own connection, in a fixed order.
 */
package com.fennolor.bi.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * closeAllConnection: 任务在finally里传入任意语句、结果集(含null)，都关闭，语句的连接也关闭
 */
class SQLBaseTest {

    @Test
    void closeAllConnectionClosesStatementsTheirConnectionsAndResultSetsSkippingNulls() {
        List<String> closed = new ArrayList<>();
        Connection conn = proxy(Connection.class, "connection", closed, null);
        Statement stmt = proxy(Statement.class, "statement", closed, conn);
        ResultSet rs = proxy(ResultSet.class, "resultset", closed, null);

        // The nulls in the first and last positions must be skipped rather than dereferenced.
        SQLBase.closeAllConnection(null, stmt, rs, null);

        // The order matters: first the statement, then the connection taken from it, then the
        // result set.
        assertEquals("[statement, connection, resultset]", closed.toString());
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, String name, List<String> closed, Connection conn) {
        // Any method other than close, isClosed or getConnection throws, so the test also fails if
        // closeAllConnection calls anything else on these objects.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
            switch (m.getName()) {
            case "close":
                closed.add(name);
                return null;
            case "isClosed":
                return closed.contains(name);
            case "getConnection":
                return conn;
            default:
                throw new UnsupportedOperationException(m.getName());
            }
        });
    }
}
