/*
 * Receives a BiayaOperasional entry and upserts it into the tenant database found by the route's
 * email parameter.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaOperasionalTransactionDto
import snr.keikopos.models.toEntity

suspend fun saveBiayaOperasional(registryService: RegistryService, context: RoutingContext) {
    // The !! throws outside the try block, so a missing email never reaches the 500 response
    // below.
    val email = context.call.parameters["email"]!!
    val db = registryService.getTenantDb(email)

    if (db == null) {
        context.call.respond(HttpStatusCode.NotFound)
        return
    }

    try {
        val data = context.call.receive<BiayaOperasionalTransactionDto>()

        val dao = db.biayaOperasionalDao()
        // Only the timestamp and sync flag are overridden; every other field comes from the
        // converted entry.
        val updatedEntity = data.entry.toEntity().copy(
            updatedAt = System.currentTimeMillis(),
            // isSynced = flag "sudah sinkron"
            isSynced = 1
        )

        dao.upsert(updatedEntity)
        context.call.response.status(HttpStatusCode.OK)
        context.call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        context.call.response.status(HttpStatusCode.InternalServerError)
        context.call.respond("Error saving BiayaOperasional: ${e.message}")
    }
}
