/*
 * Serves the master lists of barang, customer and supplier for one tenant, each resolved by
 * tenantHandler from the {email} path parameter. The list, paged and count endpoints share private
 * query helpers. KODE_OR_NAMA filters on code or name with the pattern from searchPattern, and
 * pageArgs supplies LIMIT and OFFSET, so a count matches the pages it describes. Writes go through
 * saveHandler and deletes through deleteHandler, and both report through respondSaved. The barang
 * views also join the stock table to add a stok column.
 */
package snr.keikopos.server

import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.Table
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.BarangStokModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toEntity

/**
 * Has two placeholders, so every caller passes the search pattern twice before any other argument.
 */
private const val KODE_OR_NAMA = "(kode LIKE ? OR nama LIKE ?)"

private fun <T> RoutingContext.filtered(table: Table<T>) =
    searchPattern().let { table.select("$KODE_OR_NAMA ORDER BY nama", it, it) }

/**
 * Arguments bind in order: the pattern twice, then LIMIT and OFFSET from pageArgs. For example,
 * page=2&pageSize=10 gives LIMIT 10 OFFSET 10.
 */
private fun <T> RoutingContext.paged(table: Table<T>) =
    searchPattern().let { table.select("$KODE_OR_NAMA ORDER BY nama LIMIT ? OFFSET ?", it, it, *pageArgs()) }

/**
 * Counts with the same filter as paged, so the total agrees with the pages. A null scalar becomes
 * 0.
 */
private fun <T> RoutingContext.counted(table: Table<T>) =
    searchPattern().let { table.scalar("SELECT COUNT(*) FROM ${table.name} WHERE $KODE_OR_NAMA", it, it)?.toLong() ?: 0L }

/**
 * Returns the first row whose kode equals the {kode} path parameter, or null, which respondFound
 * turns into 404.
 */
private fun <T> RoutingContext.byKode(table: Table<T>) = table.select("kode = ?", call.parameters["kode"]).firstOrNull()

/**
 * Deletes by the {id} path parameter, not by kode. Any error becomes a 500 through respondSaved.
 */
private fun <T> deleteHandler(registryService: RegistryService, what: String, table: (KeikoDatabase) -> Table<T>) =
    tenantHandler(registryService) { db -> respondSaved("deleting $what") { table(db).delete(listOf(call.parameters["id"])) } }

/**
 * The LEFT JOIN keeps barang that have no stock row, and COALESCE reports their stok as 0. Stock
 * rows are matched on barang.kode. The where text is spliced in as it is, so callers append their
 * ordering and limits to it and bind its placeholders through args.
 */
private fun barangStok(db: KeikoDatabase, where: String, vararg args: Any?) = db.barangDao().query(
    BarangStokModel.serializer(),
    "SELECT barang.*, COALESCE(stock.qty, 0) AS stok FROM barang LEFT JOIN stock ON stock.id = barang.kode WHERE $where",
    *args
)

fun barangGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.barangDao().selectAll().map { it.toModel() })
}

/**
 * The condition 1 is always true, so this lists every barang with its stock, ordered by name.
 */
fun barangVListHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(barangStok(db, "1 ORDER BY nama"))
}

fun barangVByKodeHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    respondFound(barangStok(db, "kode = ?", call.parameters["kode"]).firstOrNull())
}

/**
 * Works like paged, but over the joined view, so each row also carries stok.
 */
fun barangStokPagedStokAkhirHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    val search = searchPattern()
    call.respond(barangStok(db, "$KODE_OR_NAMA ORDER BY nama LIMIT ? OFFSET ?", search, search, *pageArgs()))
}

fun barangPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(paged(db.barangDao()).map { it.toModel() })
}

fun barangFilteredHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(filtered(db.barangDao()).map { it.toModel() })
}

fun barangCountHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(counted(db.barangDao()))
}

/**
 * Counts every row and ignores any search parameter.
 */
fun barangTotalCountHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.barangDao().scalar("SELECT COUNT(*) FROM barang")?.toLong() ?: 0L)
}

fun barangKodeHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    respondFound(byKode(db.barangDao())?.toModel())
}

/**
 * The server stamps updatedAt with its own clock and sets isSynced to 1, replacing whatever the
 * client sent.
 */
fun barangPostHandler(registryService: RegistryService) = saveHandler<BarangModel>(registryService, "Barang") { db, barang ->
    db.barangDao().upsert(barang.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

/**
 * Each element reads the clock separately, so timestamps inside one batch can differ by
 * milliseconds.
 */
fun barangBatchHandler(registryService: RegistryService) = saveHandler<List<BarangModel>>(registryService, "Barang Batch") { db, list ->
    db.barangDao().upsert(list.map { it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) })
}

fun barangDeleteHandler(registryService: RegistryService) = deleteHandler(registryService, "Barang") { it.barangDao() }

/**
 * The customer and supplier endpoints below mirror the barang ones, without the stock view or a
 * total count.
 */
fun customerGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.customerDao().selectAll().map { it.toModel() })
}

fun customerPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(paged(db.customerDao()).map { it.toModel() })
}

fun customerFilteredHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(filtered(db.customerDao()).map { it.toModel() })
}

fun customerCountHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(counted(db.customerDao()))
}

fun customerKodeHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    respondFound(byKode(db.customerDao())?.toModel())
}

fun customerPostHandler(registryService: RegistryService) = saveHandler<CustomerModel>(registryService, "Customer") { db, customer ->
    db.customerDao().upsert(customer.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

fun customerBatchHandler(registryService: RegistryService) = saveHandler<List<CustomerModel>>(registryService, "Customer Batch") { db, list ->
    db.customerDao().upsert(list.map { it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) })
}

fun customerDeleteHandler(registryService: RegistryService) = deleteHandler(registryService, "Customer") { it.customerDao() }

fun supplierGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.supplierDao().selectAll().map { it.toModel() })
}

fun supplierPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(paged(db.supplierDao()).map { it.toModel() })
}

fun supplierFilteredHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(filtered(db.supplierDao()).map { it.toModel() })
}

fun supplierCountHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(counted(db.supplierDao()))
}

fun supplierKodeHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    respondFound(byKode(db.supplierDao())?.toModel())
}

fun supplierPostHandler(registryService: RegistryService) = saveHandler<SupplierModel>(registryService, "Supplier") { db, supplier ->
    db.supplierDao().upsert(supplier.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

/**
 * The whole list goes to one upsert call, and a failure answers 500 through respondSaved.
 */
fun supplierBatchHandler(registryService: RegistryService) = saveHandler<List<SupplierModel>>(registryService, "Supplier Batch") { db, list ->
    db.supplierDao().upsert(list.map { it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) })
}

fun supplierDeleteHandler(registryService: RegistryService) = deleteHandler(registryService, "Supplier") { it.supplierDao() }
