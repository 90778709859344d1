/*
 * Accepts a JSON list of operational-cost transactions for the tenant looked up by email, stamps
 * each entry as synced with the current time, and upserts the whole batch into that tenant's
 * database.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaOperasionalTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveBiayaOperasionalBatch(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    // An unknown tenant gets 404 before the request body is read.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    try {
        val transactionList = call.receive<List<BiayaOperasionalTransactionDto>>()
        val dao = db.biayaOperasionalDao()
        dao.upsert(
            transactionList.map { it.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1) }
        )
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving BiayaOperasional Batch: ${e.message}")
    }
}
