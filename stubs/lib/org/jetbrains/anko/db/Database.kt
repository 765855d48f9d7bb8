// Stand-in for Anko SQLite (org.jetbrains.anko.db): a small replacement written for this app,
// with only the members helper/Database.kt calls. `{name}` placeholders in where clauses are
// bound as SQL parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * Unlike Anko's class, this adds nothing to SQLiteOpenHelper: it has no use block and no shared
 * count of open handles.
 */
abstract class ManagedSQLiteOpenHelper(
    ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory? = null, version: Int = 1
) : SQLiteOpenHelper(ctx, name, factory, version)

class SqlTypeModifier(val sql: String)

class SqlType(private val sql: String) {
    operator fun plus(m: SqlTypeModifier): SqlType = SqlType("$sql ${m.sql}")
    override fun toString() = sql
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")
val UNIQUE = SqlTypeModifier("UNIQUE")

enum class SqlOrderDirection { ASC, DESC }

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean = false, vararg columns: Pair<String, SqlType>) {
    val cols = columns.joinToString(", ") { "`${it.first}` ${it.second}" }
    execSQL("CREATE TABLE ${if (ifNotExists) "IF NOT EXISTS " else ""}`$tableName`($cols);")
}

fun SQLiteDatabase.dropTable(tableName: String, ifExists: Boolean = false) {
    execSQL("DROP TABLE ${if (ifExists) "IF EXISTS " else ""}`$tableName`;")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, toContentValues(values))

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) =
    UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int {
    val (where, params) = bindNames(whereClause, args)
    return delete(tableName, where.ifEmpty { null }, params)
}

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

class UpdateQueryBuilder internal constructor(
    private val db: SQLiteDatabase, private val table: String, private val values: Array<out Pair<String, Any?>>
) {
    private var where: String? = null
    private var params: Array<String>? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        bindNames(select, args).let { where = it.first; params = it.second }
        return this
    }

    fun exec(): Int = db.update(table, toContentValues(values), where, params)
}

class SelectQueryBuilder internal constructor(
    private val db: SQLiteDatabase, private val table: String, private val columns: Array<out String>
) {
    private var where: String? = null
    private var params: Array<String>? = null
    private val groups = ArrayList<String>()
    private val orders = ArrayList<String>()
    private var limit: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        bindNames(select, args).let { where = it.first; params = it.second }
        return this
    }

    fun groupBy(value: String): SelectQueryBuilder { groups.add(value); return this }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        orders.add("$value $direction")
        return this
    }

    fun limit(count: Int): SelectQueryBuilder { limit = "$count"; return this }

    fun limit(offset: Int, count: Int): SelectQueryBuilder { limit = "$offset, $count"; return this }

    fun <T> exec(f: Cursor.() -> T): T =
        db.query(false, table, columns, where, params,
            groups.joinToString(", ").ifEmpty { null }, null,
            orders.joinToString(", ").ifEmpty { null }, limit).use { it.f() }
}

// Turns each `{name}` into `?` and returns the named values, in the order they appear, as arguments.
private fun bindNames(clause: String, args: Array<out Pair<String, Any>>): Pair<String, Array<String>> {
    val named = args.toMap()
    val params = ArrayList<String>()
    // Anko writes each value into the SQL text itself, quoting strings. Here each value becomes a
    // ? parameter and is passed as text. For example, "_id = {id}" with id to 5 gives "_id = ?"
    // and the arguments ["5"], and a Boolean true is passed as "1".
    val sql = Regex("\\{([^{}]+)\\}").replace(clause) {
        val value = named[it.groupValues[1]] ?: throw IllegalStateException("Can't find a value for ${it.value}")
        params.add(if (value is Boolean) (if (value) "1" else "0") else value.toString())
        "?"
    }
    return sql to params.toTypedArray()
}

private fun toContentValues(values: Array<out Pair<String, Any?>>) = ContentValues().apply {
    for ((key, value) in values) when (value) {
        null -> putNull(key)
        is Int -> put(key, value)
        is Long -> put(key, value)
        is Short -> put(key, value)
        is Byte -> put(key, value)
        is Float -> put(key, value)
        is Double -> put(key, value)
        is Boolean -> put(key, value)
        is ByteArray -> put(key, value)
        else -> put(key, value.toString())
    }
}
