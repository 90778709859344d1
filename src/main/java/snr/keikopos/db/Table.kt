/*
 * Maps @Serializable data classes onto SQLite tables through JSON trees. On a write, a row is
 * encoded to a JsonObject whose keys become column names. On a read, each result row is rebuilt as
 * a JsonObject keyed by column label and then decoded. The constructor creates the table from the
 * serializer's descriptor, and every later read and write goes through query or execute, both
 * locked on the shared connection.
 */
package snr.keikopos.db

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import java.sql.Connection
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * encodeDefaults keeps every property, even at its default, so each upsert names all the columns;
 * ignoreUnknownKeys lets a row or a converted value carry keys that the target class lacks.
 */
val rowJson = Json { encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true }

/** Maps a model to its entity and back: the same fields, less those the target doesn't have. */
inline fun <reified A, reified B> A.convert(): B = rowJson.decodeFromJsonElement(rowJson.encodeToJsonElement(this))

/**
 * Turns an encoded value into a JDBC argument: strings stay text, a whole number becomes a Long
 * and any other number a Double, so 5 binds as 5L and 2.5 as 2.5, and JsonNull binds as null.
 */
private fun sqlValue(value: JsonElement): Any? =
    value.jsonPrimitive.let { if (it.isString) it.content else it.longOrNull ?: it.doubleOrNull }

/** One table of a @Serializable entity: a column per property, rows read back through JSON. */
open class Table<T>(
    private val conn: Connection,
    val name: String,
    private val serializer: KSerializer<T>,
    private val key: String = "id"
) {
    init {
        val descriptor = serializer.descriptor
        // Builds one column per serializable property, in declaration order, named after the
        // property.
        val columns = (0 until descriptor.elementsCount).joinToString {
            // A nullable property keeps its primitive kind, so Double? still maps to REAL; Int,
            // Long and every other kind fall to INTEGER.
            val type = when (descriptor.getElementDescriptor(it).kind) {
                PrimitiveKind.STRING -> "TEXT"
                PrimitiveKind.DOUBLE, PrimitiveKind.FLOAT -> "REAL"
                else -> "INTEGER"
            }
            "${descriptor.getElementName(it)} $type"
        }
        // An existing table is left as it is, so a property added to the entity later gets no
        // column here.
        execute("CREATE TABLE IF NOT EXISTS $name ($columns, PRIMARY KEY($key))")
    }

    /**
     * Arguments bind to placeholders starting at index 1, and the result is the count of affected
     * rows.
     */
    private fun execute(sql: String, vararg args: Any?): Int = synchronized(conn) {
        conn.prepareStatement(sql).use { statement ->
            args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
            statement.executeUpdate()
        }
    }

    fun <R> query(rowSerializer: KSerializer<R>, sql: String, vararg args: Any?): List<R> = synchronized(conn) {
        conn.prepareStatement(sql).use { statement ->
            args.forEachIndexed { i, arg -> statement.setObject(i + 1, arg) }
            statement.executeQuery().use { rs ->
                val meta = rs.metaData
                buildList {
                    while (rs.next()) {
                        // Numbers stay JSON numbers and any other non-null cell becomes its string
                        // form, which the row serializer then decodes into the property's type.
                        val row = (1..meta.columnCount).associate { column ->
                            meta.getColumnLabel(column) to when (val cell = rs.getObject(column)) {
                                null -> JsonNull
                                is Number -> JsonPrimitive(cell)
                                else -> JsonPrimitive(cell.toString())
                            }
                        }
                        add(rowJson.decodeFromJsonElement(rowSerializer, JsonObject(row)))
                    }
                }
            }
        }
    }

    /** The first column of the first row, e.g. a SUM or COUNT. */
    fun scalar(sql: String, vararg args: Any?): Double? =
        query(JsonObject.serializer(), sql, *args).firstOrNull()?.values?.first()?.jsonPrimitive?.doubleOrNull

    /**
     * The where text is inserted into the SQL unchanged and only args are bound; the default 1
     * matches every row.
     */
    fun select(where: String = "1", vararg args: Any?): List<T> = query(serializer, "SELECT * FROM $name WHERE $where", *args)

    fun selectAll(): List<T> = select()

    fun find(id: Any?): T? = select("$key = ?", id).firstOrNull()

    /**
     * Finds the stored copy of a row by reading its key property from the encoded form, and gives
     * null when no row has that key yet.
     */
    fun stored(row: T): T? = find(sqlValue(rowJson.encodeToJsonElement(serializer, row).jsonObject.getValue(key)))

    fun selectAfter(version: Long): List<T> = select("updatedAt > ?", version)

    fun selectAfterWithCutoff(version: Long, cutoffMs: Long): List<T> {
        // The cutoff becomes a yyyy-MM-dd date in the system zone and is compared with tanggal as
        // text, which orders correctly only when tanggal uses the same format.
        val cutoffDate = LocalDate.ofInstant(Instant.ofEpochMilli(cutoffMs), ZoneId.systemDefault())
        return select("updatedAt > ? AND tanggal >= ?", version, cutoffDate.toString())
    }

    fun upsert(rows: List<T>) = rows.forEach { row ->
        val values = rowJson.encodeToJsonElement(serializer, row).jsonObject
        // INSERT OR REPLACE overwrites the whole row that has the same primary key. Each row runs
        // as its own statement, so an exception partway through leaves the earlier rows written.
        execute(
            "INSERT OR REPLACE INTO $name (${values.keys.joinToString()}) VALUES (${values.keys.joinToString { "?" }})",
            *values.values.map(::sqlValue).toTypedArray()
        )
    }

    fun upsert(row: T) = upsert(listOf(row))

    /**
     * Runs one statement per id; an id with no matching row deletes nothing and raises no error.
     */
    fun delete(ids: List<Any?>) = ids.forEach { execute("DELETE FROM $name WHERE $key = ?", it) }
}
