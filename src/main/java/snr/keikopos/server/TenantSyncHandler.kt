/*
 * Answers a tenant's incremental sync request with the rows that changed after the versions the
 * client sent. The tenant database is looked up by the email path parameter, and the request body
 * maps entity names to versions. Each recognised name is sent to its DAO. Master data is filtered
 * only by version, while transaction kinds are also limited by an age cutoff. The rows are
 * converted to models, and the response is a JSON object with one list per entity name.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.toModel

/**
 * The registry service is the only source of tenant databases, resolved fresh on each call.
 */
class TenantSyncHandler(private val registryService: RegistryService) {

    suspend fun handle(context: RoutingContext) {
        // If the route has no email parameter, the !! throws before any response is written here.
        val emailRaw = context.call.parameters["email"]!!

        // The body is parsed before the tenant lookup, so a malformed body fails even for an
        // unknown email.
        val sync = context.call.receive<Map<String, Long>>()
        // An unknown tenant gets 404, and return leaves handle without reading any DAO.
        val tenantDb = registryService.getTenantDb(emailRaw) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        // --- Logika Filtering ---
        val result = mutableMapOf<String, List<Any>>()

        // Ambil parameter ?maxAgeDays=60 dari URL, default 60 hari
        val maxAgeDays = context.call.request.queryParameters["maxAgeDays"]?.toLongOrNull() ?: 60L
        // maxAgeDays is a Long, so the millisecond product stays in Long arithmetic. For example,
        // the default 60 days subtracts 5,184,000,000 ms. A non-numeric value falls back to 60.
        val thresholdTimestamp = System.currentTimeMillis() - (maxAgeDays * 24 * 60 * 60 * 1000)

        // Names match case-insensitively, but the result keeps the client's spelling, and unknown
        // names yield an empty list.
        sync.forEach { (entity, version) ->
            val data = when (entity.lowercase()) {
                // MASTER DATA: tanpa cutoff
                "users" -> tenantDb.userDao().selectAfter(version).map { it.toModel() }
                "perusahaan" -> tenantDb.perusahaanDao().selectAfter(version).map { it.toModel() }
                "supplier" -> tenantDb.supplierDao().selectAfter(version).map { it.toModel() }
                "barang" -> tenantDb.barangDao().selectAfter(version).map { it.toModel() }
                "lokasi" -> tenantDb.lokasiDao().selectAfter(version).map { it.toModel() }
                "jenis" -> tenantDb.jenisDao().selectAfter(version).map { it.toModel() }
                "biaya" -> tenantDb.biayaDao().selectAfter(version).map { it.toModel() }
                "hakakses" -> tenantDb.hakAksesDao().selectAfter(version).map { it.toModel() }
                "customer" -> tenantDb.customerDao().selectAfter(version).map { it.toModel() }
                "edc" -> tenantDb.edcDao().selectAfter(version).map { it.toModel() }
                "barangmultiprice" -> tenantDb.barangMultiPriceDao().selectAfter(version).map { it.toModel() }
                "stock" -> tenantDb.stockDao().selectAfter(version).map { it.toModel() }
                "boundeddevice" -> tenantDb.boundedDeviceDao().selectAfter(version).map { it.toModel() }

                // TRANSAKSI: pakai cutoff
                "jual" -> tenantDb.jualDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "beli" -> tenantDb.beliDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "hutang" -> tenantDb.hutangDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "piutang" -> tenantDb.piutangDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "returjual" -> tenantDb.returJualDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "returbeli" -> tenantDb.returBeliDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "biayaoperasional" -> tenantDb.biayaOperasionalDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }
                "stockuse" -> tenantDb.stockUseDao().selectAfterWithCutoff(version, thresholdTimestamp).map { it.toModel() }

                else -> emptyList<Any>()
            }

            // Skipping empty lists drops unknown and unchanged kinds, and guarantees that
            // rows.first() in the response never sees an empty list.
            if (data.isNotEmpty()) {
                result[entity] = data
            }
        }

        // Each kind's list with its own rows' serializer: one guessed for the whole map fails on mixed kinds.
        context.call.respond(JsonObject(result.mapValues { (_, rows) -> Json.encodeToJsonElement(ListSerializer(serializer(rows.first().javaClass)), rows) }))
    }


}
