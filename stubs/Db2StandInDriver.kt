// Stands in for an IBM Db2 server (LUW or z/OS) and its JDBC driver, for the tests and the example.
// Every statement runs on an in-memory H2 database; the stand-in adds only what Db2Adapter's own SQL
// needs of Db2: SYSIBM.SYSDUMMY1, CURRENT SQLID, the catalog views, Db2's SQLSTATE for a missing
// object, and EXPLAIN PLAN into the explain tables.
package com.zalvefen.stubs

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Proxy
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.PreparedStatement
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.sql.Statement
import java.util.Properties
import java.util.logging.Logger

private const val PREFIX = "jdbc:db2stub:"

private val explainPlan = Regex(
    """\s*EXPLAIN\s+PLAN\s+SET\s+QUERYNO\s*=\s*(\d+)\s+FOR\s+(.+)""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
)

private val currentSqlId = Regex("""\bCURRENT\s+SQLID\b""", RegexOption.IGNORE_CASE)

/** H2's codes for a table, view or schema that does not exist. */
private val undefinedObjectCodes = setOf(42102, 42103, 42104, 90079)

/**
 * JDBC driver of the stand-in, for `jdbc:db2stub:<luw|zos>:<name>[;explain=<schema>|none]`. Each URL
 * is one in-memory database, kept until the JVM ends; `explain` names the schema that holds the explain
 * tables (by default SYSTOOLS on LUW, the user's own on z/OS), or `none` leaves them out.
 */
class Db2StandInDriver : Driver {
    override fun acceptsURL(url: String?): Boolean = url?.startsWith(PREFIX) == true

    override fun connect(url: String?, info: Properties?): Connection? {
        if (url == null || !acceptsURL(url)) return null
        val spec = url.removePrefix(PREFIX)
        val zos = when (spec.substringBefore(':')) {
            "luw" -> false
            "zos" -> true
            else -> throw SQLException("A Db2 stand-in URL starts with ${PREFIX}luw: or ${PREFIX}zos:")
        }
        val settings = spec.split(';').drop(1).associate { it.substringBefore('=').lowercase() to it.substringAfter('=') }
        val h2 = org.h2.Driver.load()
            .connect("jdbc:h2:mem:db2stub_${spec.replace(Regex("\\W"), "_")};DB_CLOSE_DELAY=-1", info ?: Properties())
        synchronized(ready) {
            if (spec !in ready) {
                val user = h2.metaData.userName
                val schema = settings["explain"]?.uppercase() ?: if (zos) user else "SYSTOOLS"
                h2.createStatement().use { st ->
                    catalogSql(zos).forEach(st::execute)
                    if (schema != "NONE") explainTablesSql(zos, "\"$schema\"").forEach(st::execute)
                }
                ready += spec
            }
        }
        return standIn(Connection::class.java, h2, StandInExplainer(h2, zos))
    }

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = 1

    override fun getMinorVersion(): Int = 0

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = throw SQLFeatureNotSupportedException()

    private companion object {
        /** Stand-in URLs whose database has its catalog views and explain tables. */
        val ready = mutableSetOf<String>()

        // DriverManager only loads the class named in META-INF/services; a driver registers itself.
        init {
            DriverManager.registerDriver(Db2StandInDriver())
        }
    }
}

/**
 * Wraps an H2 connection or statement: Db2's special registers are rewritten, an EXPLAIN PLAN is
 * prepared as a statement that writes the explain tables, and missing objects fail as on Db2.
 */
private fun <T> standIn(type: Class<T>, target: Any, explainer: StandInExplainer, explain: MatchResult? = null): T =
    type.cast(
        Proxy.newProxyInstance(Db2StandInDriver::class.java.classLoader, arrayOf(type)) { _, method, args ->
            try {
                args?.let { if (it.firstOrNull() is String) it[0] = currentSqlId.replace(it[0] as String, "CURRENT_USER") }
                val sql = args?.firstOrNull() as? String
                val plan = if (method.name == "prepareStatement") sql?.let { explainPlan.matchEntire(it) } else null
                when {
                    explain != null && method.name == "execute" && args == null -> {
                        explainer.explain(explain.groupValues[1].toInt(), explain.groupValues[2])
                        false
                    }
                    plan != null ->
                        standIn(PreparedStatement::class.java, (target as Connection).createStatement(), explainer, plan)
                    else -> method.invoke(target, *args.orEmpty()).let {
                        if (it is Statement && it !is PreparedStatement) standIn(Statement::class.java, it, explainer) else it
                    }
                }
            } catch (error: InvocationTargetException) {
                throw db2Error(error.targetException)
            } catch (error: SQLException) {
                throw db2Error(error)
            }
        },
    )

private fun db2Error(error: Throwable): Throwable =
    if (error is SQLException && error.errorCode in undefinedObjectCodes) {
        SQLException(
            "DB2 SQL Error: SQLCODE=-204, SQLSTATE=42704: ${error.message?.lineSequence()?.first()}",
            "42704",
            -204,
            error,
        )
    } else {
        error
    }
