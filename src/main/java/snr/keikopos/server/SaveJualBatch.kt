/*
 * Stores a posted batch of sales transactions in the caller's tenant database, upserting each head
 * and then its details with the stock DAO, and reports success or the error message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertJualDetailsWithTriggers
import snr.keikopos.models.JualTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveJualBatch(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    // An unknown tenant gets 404 before the body is read.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    try {
        // An empty list skips the loop and still answers success.
        val batch = call.receive<List<JualTransactionDto>>()
        batch.forEach { dto ->
            val head = dto.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
            db.jualDao().upsertHead(head)
            val details = dto.details.map { it.toEntity() }
            upsertJualDetailsWithTriggers(details, emptyList(), db.jualDao(), db.stockDao())
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        // Any failure, including a body that cannot be parsed, becomes a 500 carrying the
        // exception message.
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Jual Batch: ${e.message}")
    }
}
