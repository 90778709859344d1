/*
 * Adds table-specific lookups on top of Table: a user table keyed on userId, a head table paired
 * with its detail table, and a per-day, per-user table. That last table also sums money columns of
 * other tables by date and user. The sums run through this table's scalar, which works because
 * every DAO shares one connection, so the queried tables only need to exist in the same database
 * file.
 */
package snr.keikopos.db.dao

import kotlinx.serialization.KSerializer
import snr.keikopos.db.Table
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.UserEntity
import java.sql.Connection

/**
 * Keyed on userId, so find, stored and delete take a user id rather than an id column value.
 */
class UserDao(conn: Connection) : Table<UserEntity>(conn, "users", UserEntity.serializer(), "userId") {
    fun getAllUsers() = selectAll()
}

/** A transaction's head table, with its detail table linked by [headColumn]. */
class TransactionDao<H, D>(
    conn: Connection,
    name: String,
    headSerializer: KSerializer<H>,
    detailName: String,
    detailSerializer: KSerializer<D>,
    private val headColumn: String
) : Table<H>(conn, name, headSerializer) {
    /**
     * The detail table has its own id key, and its rows point at a head only through the value in
     * headColumn.
     */
    val details = Table(conn, detailName, detailSerializer)

    fun upsertHead(head: H) = upsert(head)

    fun upsertDetails(rows: List<D>) = details.upsert(rows)

    /**
     * Returns detail rows in whatever order SQLite yields them; an unknown head id gives an empty
     * list.
     */
    fun detailsOf(headId: String) = details.select("$headColumn = ?", headId)
}

class DailyUserDao(conn: Connection) : Table<DailyUserEntity>(conn, "daily_user", DailyUserEntity.serializer()) {
    /**
     * The ORDER BY is carried inside the where text, which select appends after WHERE.
     */
    fun selectByDate(tanggal: String) = select("tanggal = ? ORDER BY userId", tanggal)
    fun selectById(id: String) = find(id)

    private fun sum(table: String, column: String, tanggal: String, userId: String) =
        scalar("SELECT SUM($column) FROM $table WHERE tanggal = ? AND userId = ?", tanggal, userId)

    /**
     * Each sum puts the table and column names into the SQL text. Since SUM over no rows is NULL,
     * the result is null when nothing matches: two jual_head rows of 10000 and 2500 for the same
     * date and user give 12500.0, while no rows give null rather than 0.
     */
    fun sumJual(tanggal: String, userId: String) = sum("jual_head", "total", tanggal, userId)
    fun sumJualTunai(tanggal: String, userId: String) = sum("jual_head", "tunai", tanggal, userId)
    fun sumJualNonTunai(tanggal: String, userId: String) = sum("jual_head", "nonTunai", tanggal, userId)
    fun sumJualKredit(tanggal: String, userId: String) = sum("jual_head", "kredit", tanggal, userId)
    fun sumPiutang(tanggal: String, userId: String) = sum("piutang", "total", tanggal, userId)
    fun sumPiutangTunai(tanggal: String, userId: String) = sum("piutang", "tunai", tanggal, userId)
    fun sumPiutangNonTunai(tanggal: String, userId: String) = sum("piutang", "nonTunai", tanggal, userId)
    fun sumBeli(tanggal: String, userId: String) = sum("beli_head", "total", tanggal, userId)
    fun sumBeliTunai(tanggal: String, userId: String) = sum("beli_head", "tunai", tanggal, userId)
    fun sumBeliNonTunai(tanggal: String, userId: String) = sum("beli_head", "nonTunai", tanggal, userId)
    fun sumHutang(tanggal: String, userId: String) = sum("hutang", "total", tanggal, userId)
    fun sumHutangTunai(tanggal: String, userId: String) = sum("hutang", "tunai", tanggal, userId)
    fun sumHutangNonTunai(tanggal: String, userId: String) = sum("hutang", "nonTunai", tanggal, userId)
    fun sumBiayaOperasional(tanggal: String, userId: String) = sum("biaya_operasional", "total", tanggal, userId)
    fun sumBiayaOperasionalTunai(tanggal: String, userId: String) = sum("biaya_operasional", "tunai", tanggal, userId)
    fun sumBiayaOperasionalNonTunai(tanggal: String, userId: String) = sum("biaya_operasional", "nonTunai", tanggal, userId)
    fun sumReturJual(tanggal: String, userId: String) = sum("retur_jual_head", "total", tanggal, userId)
    fun sumReturJualTunai(tanggal: String, userId: String) = sum("retur_jual_head", "tunai", tanggal, userId)
    fun sumReturBeli(tanggal: String, userId: String) = sum("retur_beli_head", "total", tanggal, userId)
    fun sumReturBeliTunai(tanggal: String, userId: String) = sum("retur_beli_head", "tunai", tanggal, userId)
}
