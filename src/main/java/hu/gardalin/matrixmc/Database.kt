/*
 * Wraps one JDBC connection with plain and parameterized query and execute helpers. The plain
 * variants share one statement, guarded by its own lock and recreated if it was closed. The vararg
 * variants prepare a fresh statement per call and bind each value as a string at 1-based
 * positions, so the first value fills the first "?".
 */
package hu.gardalin.matrixmc

import java.sql.DriverManager
import java.sql.ResultSet

class Database(jdbc: String) {
    var db = DriverManager.getConnection(jdbc)
    var statement = db.createStatement()

    fun query(sql: String): ResultSet {
        synchronized(statement) {
            if (statement.isClosed) {
                statement = db.createStatement()
            }
            return statement.executeQuery(sql)
        }
    }

    fun execute(sql: String): Boolean {
        synchronized(statement) {
            if (statement.isClosed) {
                statement = db.createStatement()
            }
            return statement.execute(sql)
        }
    }

    fun query(sql: String, vararg values: String): ResultSet {
        val prep = db.prepareStatement(sql)
        for (i in values.indices) {
            prep.setString(i + 1, values[i])
        }
        return prep.executeQuery()
    }

    fun execute(sql: String, vararg values: String?): Boolean {
        val prep = db.prepareStatement(sql)
        for (i in values.indices) {
            prep.setString(i + 1, values[i])
        }
        return prep.use { it.execute() }
    }
}
