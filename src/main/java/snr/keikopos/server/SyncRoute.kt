/*
 * Serves incremental sync reads for one tenant: it finds the tenant's database from the email path
 * parameter, then picks a DAO by entity name. It returns the rows after the client's lastVersion,
 * mapped to models. Transaction-like entities are also limited by an age cutoff. Errors inside the
 * query block become a 500 response with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.*
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.entities.toModel
import snr.keikopos.models.toModel

class SyncRoute(private val registryService: RegistryService) {
    
    /**
     * Declared as a RoutingContext extension, so it runs inside a route handler that supplies the
     * email and entity path parameters.
     */
    suspend fun RoutingContext.handle() {
        val email = call.parameters["email"]!!
        val entity = call.parameters["entity"]!!
        // A missing or non-numeric lastVersion becomes 0, the starting point for a first full
        // sync.
        val lastVersion = call.request.queryParameters["lastVersion"]?.toLongOrNull() ?: 0L
        
        val db = registryService.getTenantDb(email)
        // An unknown tenant gets 404 before any query runs.
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        
        try {
            val maxAgeDays = call.request.queryParameters["maxAgeDays"]?.toLongOrNull() ?: 60L
            // The cutoff is maxAgeDays in milliseconds before now; the 60-day default gives 60 ×
            // 86,400,000 = 5,184,000,000 ms back.
            val cutoffTimestamp = System.currentTimeMillis() - (maxAgeDays * 24 * 60 * 60 * 1000L)

            // Entity names match case-insensitively, and the list is typed Any because each branch
            // maps to a different model. Names not listed return an empty list with a normal
            // response, not an error.
            val result: List<Any> = when (entity.lowercase()) {
                "perusahaan" -> db.perusahaanDao().selectAfter(lastVersion).map { it.toModel() }
                "supplier" -> db.supplierDao().selectAfter(lastVersion).map { it.toModel() }
                "barang" -> db.barangDao().selectAfter(lastVersion).map { it.toModel() }
                "hutang" -> db.hutangDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "lokasi" -> db.lokasiDao().selectAfter(lastVersion).map { it.toModel() }
                "returbeli" -> db.returBeliDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "returjual" -> db.returJualDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "barangmultiprice" -> db.barangMultiPriceDao().selectAfter(lastVersion).map { it.toModel() }
                "piutang" -> db.piutangDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "boundeddevice" -> db.boundedDeviceDao().selectAfter(lastVersion).map { it.toModel() }
                "hakakses" -> db.hakAksesDao().selectAfter(lastVersion).map { it.toModel() }
                "edc" -> db.edcDao().selectAfter(lastVersion).map { it.toModel() }
                "beli" -> db.beliDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "jual" -> db.jualDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "biaya" -> db.biayaDao().selectAfter(lastVersion).map { it.toModel() }
                "jenis" -> db.jenisDao().selectAfter(lastVersion).map { it.toModel() }
                "stock" -> db.stockDao().selectAfter(lastVersion).map { it.toModel() }
                "users" -> db.userDao().selectAfter(lastVersion).map { it.toModel() }
                "customer" -> db.customerDao().selectAfter(lastVersion).map { it.toModel() }
                "stockuse" -> db.stockUseDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                "biayaoperasional" -> db.biayaOperasionalDao().selectAfterWithCutoff(lastVersion, cutoffTimestamp).map { it.toModel() }
                else -> emptyList<Any>()
            }
            call.respond(result)
        } catch (e: Exception) {
            e.printStackTrace()
            // The status is set first so the following text body goes out as a 500.
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error syncing $entity: ${e.message}")
        }
    }
}
