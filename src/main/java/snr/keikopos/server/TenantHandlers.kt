/*
 * Holds the shared plumbing for tenant endpoints, plus handlers for users, company, access rights,
 * small lookup lists, price tiers, bound devices, the daily report and the dashboard.
 * tenantHandler finds the tenant's database. saveHandler receives a body and saves it inside
 * respondSaved, which maps success to 200 and any exception to 500. respondFound maps null to 404.
 * pageArgs and searchPattern turn query parameters into SQL arguments for the other handler files.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.Table
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BiayaModel
import snr.keikopos.models.BoundedDeviceModel
import snr.keikopos.models.DailyUserModel
import snr.keikopos.models.GenericResponse
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.UserModel
import snr.keikopos.models.toEntity
import java.time.LocalDate

/** Finds the tenant's database by the {email} path parameter; 404 without it. */
internal fun tenantHandler(registryService: RegistryService, block: suspend RoutingContext.(KeikoDatabase) -> Unit): RoutingHandler = {
    val db = registryService.getTenantDb(call.parameters["email"]!!)
    if (db == null) call.respond(HttpStatusCode.NotFound) else block(db)
}

/**
 * Because this is inline, the non-suspend save lambda can still call suspend functions such as
 * call.receive. A malformed body therefore also lands in the catch and becomes a 500 with the
 * exception's message.
 */
internal suspend inline fun RoutingContext.respondSaved(action: String, save: () -> Unit) {
    try {
        save()
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error $action: ${e.message}")
    }
}

/**
 * The reified M lets call.receive deserialize the declared type. crossinline is needed because
 * save runs inside the tenantHandler lambda.
 */
internal inline fun <reified M : Any> saveHandler(
    registryService: RegistryService,
    what: String,
    crossinline save: RoutingContext.(KeikoDatabase, M) -> Unit
) = tenantHandler(registryService) { db -> respondSaved("saving $what") { save(db, call.receive<M>()) } }

/**
 * Reified, so respond serializes the model with its declared type.
 */
internal suspend inline fun <reified M : Any> RoutingContext.respondFound(model: M?) =
    if (model == null) call.respond(HttpStatusCode.NotFound) else call.respond(model)

/** LIMIT and OFFSET of ?page=1&pageSize=50. */
internal fun RoutingContext.pageArgs(): Array<Int> {
    // Missing or non-numeric values fall back to page 1 and 50 rows.
    val page = call.request.queryParameters["page"]?.toIntOrNull() ?: 1
    val pageSize = call.request.queryParameters["pageSize"]?.toIntOrNull() ?: 50
    // Returns LIMIT first and OFFSET second, matching the SQL order. For example,
    // page=3&pageSize=20 gives [20, 40], and page 0 or below clamps the offset to 0.
    return arrayOf(pageSize, (page - 1).coerceAtLeast(0) * pageSize)
}

/**
 * Wraps the search text in % for LIKE. Without ?search the pattern is %%, and any % or _ the user
 * types acts as a wildcard.
 */
internal fun RoutingContext.searchPattern() = "%${call.request.queryParameters["search"].orEmpty()}%"

fun getUsersHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.userDao().getAllUsers().map { it.toModel() })
}

/**
 * Uses the same handler body under a second route.
 */
fun userGetHandler(registryService: RegistryService) = getUsersHandler(registryService)

/**
 * Lists only users whose aktif column is 1.
 */
fun userActiveHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.userDao().select("aktif = 1").map { it.toModel() })
}

fun userPostHandler(registryService: RegistryService) = saveHandler<UserModel>(registryService, "User") { db, user ->
    db.userDao().upsert(user.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

fun userBatchHandler(registryService: RegistryService) = saveHandler<List<UserModel>>(registryService, "User Batch") { db, users ->
    db.userDao().upsert(users.map { it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) })
}

fun getPerusahaanHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.perusahaanDao().selectAll().map { it.toModel() })
}

fun postPerusahaanHandler(registryService: RegistryService) = saveHandler<PerusahaanModel>(registryService, "Perusahaan") { db, perusahaan ->
    db.perusahaanDao().upsert(perusahaan.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

fun getHakAksesHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.hakAksesDao().selectAll().map { it.toModel() })
}

/**
 * These three pass the raw context to their callees without going through tenantHandler here.
 */
fun postHakAksesHandler(registryService: RegistryService): RoutingHandler = { handleHakAksesUpsert(registryService, this) }

fun postSyncBatchHandler(registryService: RegistryService): RoutingHandler = { TenantSyncHandler(registryService).handle(this) }

fun getEntitySyncHandler(registryService: RegistryService): RoutingHandler = { with(SyncRoute(registryService)) { handle() } }

fun jenisGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.jenisDao().selectAll().map { it.toModel() })
}

fun lokasiGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.lokasiDao().selectAll().map { it.toModel() })
}

fun edcGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.edcDao().selectAll().map { it.toModel() })
}

fun biayaGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.biayaDao().selectAll().map { it.toModel() })
}

/**
 * Filters on nama only, unlike the master-data helpers, which also match kode.
 */
fun biayaFilteredHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.biayaDao().select("nama LIKE ? ORDER BY nama", searchPattern()).map { it.toModel() })
}

fun biayaPostHandler(registryService: RegistryService) = saveHandler<BiayaModel>(registryService, "Biaya") { db, biaya ->
    db.biayaDao().upsert(biaya.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

fun biayaBatchHandler(registryService: RegistryService) = saveHandler<List<BiayaModel>>(registryService, "Biaya Batch") { db, list ->
    db.biayaDao().upsert(list.map { it.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) })
}

/**
 * Lists the price tiers of one barang, lowest qtyMin first.
 */
fun barangMultiPriceKodeHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.barangMultiPriceDao().select("kodeBarang = ? ORDER BY qtyMin", call.parameters["kode"]).map { it.toModel() })
}

fun barangMultiPricePostHandler(registryService: RegistryService) = saveHandler<BarangMultiPriceModel>(registryService, "BarangMultiPrice") { db, price ->
    db.barangMultiPriceDao().upsert(price.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

fun boundedDeviceGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.boundedDeviceDao().selectAll().map { it.toModel() })
}

/**
 * Always answers 200; the flag says whether the {deviceId} is bound.
 */
fun boundedDeviceCheckHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(GenericResponse(db.boundedDeviceDao().find(call.parameters["deviceId"]) != null))
}

fun boundedDevicePostHandler(registryService: RegistryService) = saveHandler<BoundedDeviceModel>(registryService, "BoundedDevice") { db, device ->
    db.boundedDeviceDao().upsert(device.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
}

fun rSalesDailyUserGetHandler(registryService: RegistryService): RoutingHandler = { SalesDailyUserRoute(registryService).handle(this) }

/**
 * The {id} path parameter replaces the body's id. Unlike the other saves, updatedAt and isSynced
 * are kept as sent.
 */
fun rSalesDailyUserPostIdHandler(registryService: RegistryService) = saveHandler<DailyUserModel>(registryService, "DailyUser") { db, daily ->
    db.dailyUserDao().upsert(daily.toEntity().copy(id = call.parameters["id"]!!))
}

/**
 * Sums one day's totals. Without ?date, the day is the server's local date in ISO form, such as
 * 2026-12-02, matched as text against tanggal. In the test, two sales of 50 on that day give jual
 * 100 and transaksi 2.
 */
fun dashboardHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    val date = call.request.queryParameters["date"] ?: LocalDate.now().toString()
    // COALESCE makes a day with no rows report 0 and not null.
    fun total(table: Table<*>) = table.scalar("SELECT COALESCE(SUM(total), 0) FROM ${table.name} WHERE tanggal = ?", date)
    call.respond(buildJsonObject {
        put("jual", total(db.jualDao()))
        put("beli", total(db.beliDao()))
        put("biayaOperasional", total(db.biayaOperasionalDao()))
        // Counts the sales heads; it does not sum their totals.
        put("transaksi", db.jualDao().scalar("SELECT COUNT(*) FROM jual_head WHERE tanggal = ?", date)?.toLong())
    })
}
