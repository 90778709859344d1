/*
 * Keeps derived balances in step with incoming rows by doing in Kotlin what database triggers
 * would do. Stock quantities follow transaction details and stock opnames, while beli and jual
 * sisa and supplier and customer balances follow hutang and piutang entries. Every path goes
 * through upsertWithEffect, which reads each stored row before the new row overwrites it, so the
 * order of reverse, apply and write matters.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.Table
import snr.keikopos.db.entities.*

typealias JualDao = TransactionDao<JualHeadEntity, JualDetailEntity>
typealias BeliDao = TransactionDao<BeliHeadEntity, BeliDetailEntity>
typealias ReturJualDao = TransactionDao<ReturJualHeadEntity, ReturJualDetailEntity>
typealias ReturBeliDao = TransactionDao<ReturBeliHeadEntity, ReturBeliDetailEntity>
typealias StockUseDao = TransactionDao<StockUseHeadEntity, StockUseDetailEntity>

/**
 * Acts as SQLite triggers would: a deleted row, or a stored row that an incoming one replaces,
 * has its effect taken back (sign -1) before the incoming row's effect is applied (sign +1).
 */
private fun <E> upsertWithEffect(rows: List<E>, deletedIds: List<String>, table: Table<E>, effect: (E, Double) -> Unit) {
    // Deleted rows are looked up before the delete so their effect can be reversed; ids with no
    // stored row are skipped.
    deletedIds.forEach { id -> table.find(id)?.let { effect(it, -1.0) } }
    table.delete(deletedIds)
    // Reading the stored copy before the upsert lets an edited row undo its old effect: a jual
    // detail stored with qty 3 and resent with qty 5 gives 3 back to stock, takes 5 off, and nets
    // -2.
    rows.forEach { row ->
        table.stored(row)?.let { effect(it, -1.0) }
        effect(row, 1.0)
        table.upsert(row)
    }
}

private fun Table<StockEntity>.addStock(kodeBarang: String, qty: Double) {
    // Stock rows use the item code as their id, and an item with no stock row starts from qty 0,
    // so a first jual detail of 2 leaves -2.
    val stock = find(kodeBarang) ?: StockEntity(id = kodeBarang)
    upsert(stock.copy(qty = stock.qty + qty, updatedAt = System.currentTimeMillis()))
}

/**
 * Jual details subtract qty when applied and add it back when reversed, the opposite of beli
 * details below.
 */
fun upsertJualDetailsWithTriggers(details: List<JualDetailEntity>, deletedDetailIds: List<String>, dao: JualDao, stockDao: Table<StockEntity>) =
    upsertWithEffect(details, deletedDetailIds, dao.details) { d, sign -> stockDao.addStock(d.kodeBarang, -sign * d.qty) }

fun upsertBeliDetailsWithTriggers(details: List<BeliDetailEntity>, deletedDetailIds: List<String>, dao: BeliDao, stockDao: Table<StockEntity>) =
    upsertWithEffect(details, deletedDetailIds, dao.details) { d, sign -> stockDao.addStock(d.kodeBarang, sign * d.qty) }

/**
 * The ids of oldDetails are treated as deleted, so each old detail is reversed and removed before
 * the incoming ones are applied.
 */
fun upsertReturJualDetailsWithTriggers(details: List<ReturJualDetailEntity>, oldDetails: List<ReturJualDetailEntity>, dao: ReturJualDao, stockDao: Table<StockEntity>) =
    upsertWithEffect(details, oldDetails.map { it.id }, dao.details) { d, sign -> stockDao.addStock(d.kodeBarang, sign * d.qty) }

fun upsertReturBeliDetailsWithTriggers(incomingDetails: List<ReturBeliDetailEntity>, oldDetails: List<ReturBeliDetailEntity>, returBeliDao: ReturBeliDao, stockDao: Table<StockEntity>) =
    upsertWithEffect(incomingDetails, oldDetails.map { it.id }, returBeliDao.details) { d, sign -> stockDao.addStock(d.kodeBarang, -sign * d.qty) }

/**
 * Applies the gap between qtyFisik and qtySistem, so a sistem of 10 and a fisik of 7 take 3 off.
 * An entry whose isDeleted is set adds nothing, so resending a stored entry with the flag set only
 * reverses it.
 */
fun upsertStockOpnamesWithTriggers(entries: List<StockOpnameEntity>, itemIds: List<String>, stockOpnameDao: Table<StockOpnameEntity>, stockDao: Table<StockEntity>) =
    upsertWithEffect(entries, itemIds, stockOpnameDao) { o, sign ->
        if (o.isDeleted == 0) stockDao.addStock(o.kodeBarang, sign * (o.qtyFisik - o.qtySistem))
    }

fun upsertStockUseHeadWithTriggers(heads: List<StockUseHeadEntity>, deletedIds: List<String>, stockUseDao: StockUseDao) {
    // Detail rows are removed through detailsOf first, while the head id still links them; this
    // path changes no stock.
    deletedIds.forEach { id -> stockUseDao.details.delete(stockUseDao.detailsOf(id).map { it.id }) }
    stockUseDao.delete(deletedIds)
    stockUseDao.upsert(heads)
}

fun applyHutangInsertWithTriggers(entries: List<HutangEntity>, hutangDao: Table<HutangEntity>, supplierDao: Table<SupplierEntity>, beliDao: BeliDao) =
    upsertWithEffect(entries, emptyList(), hutangDao) { h, sign ->
        val now = System.currentTimeMillis()
        // Applying an entry lowers the linked beli head's sisa by its total, and reversing raises
        // it back: a sisa of 100 with a stored entry of 30 resent as 50 becomes 100 + 30 - 50 =
        // 80.
        beliDao.find(h.beliId)?.let { beliDao.upsert(it.copy(sisa = it.sisa - sign * h.total, updatedAt = now)) }
        // Every supplier row whose kode matches gets the same change, and no match changes
        // nothing.
        supplierDao.select("kode = ?", h.kodeSupplier).forEach { supplierDao.upsert(it.copy(hutang = it.hutang - sign * h.total, updatedAt = now)) }
    }

fun applyPiutangInsertWithTriggers(entries: List<PiutangEntity>, piutangDao: Table<PiutangEntity>, customerDao: Table<CustomerEntity>, jualDao: JualDao) =
    upsertWithEffect(entries, emptyList(), piutangDao) { p, sign ->
        val now = System.currentTimeMillis()
        // Mirrors the hutang path: the jual head found by jualId and the customers matched by kode
        // move by the entry's total.
        jualDao.find(p.jualId)?.let { jualDao.upsert(it.copy(sisa = it.sisa - sign * p.total, updatedAt = now)) }
        customerDao.select("kode = ?", p.kodeCustomer).forEach { customerDao.upsert(it.copy(piutang = it.piutang - sign * p.total, updatedAt = now)) }
    }
