/*
 * Stores one posted hutang entry in the tenant database chosen by the email parameter, stamping it
 * with server time and marking it synced before the trigger-applying insert, which also gets the
 * supplier and beli DAOs.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.models.HutangTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.handleHutangPost(
    registryService: RegistryService
) {
    val email = call.parameters["email"]!!
    // Unknown email gives 404 and returns before the body is read.
    val db = registryService.getTenantDb(email) ?: run {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    try {
        val dto = call.receive<HutangTransactionDto>()
        
        val entity = dto.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        
        applyHutangInsertWithTriggers(
            listOf(entity),
            db.hutangDao(),
            db.supplierDao(),
            db.beliDao()
        )
        
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Hutang: ${e.message}")
    }
}
