/*
 * Saves a posted batch of Beli transactions into the database of the tenant named by the email
 * path parameter, answering 404 if no database is found. Each head is upserted first, then its
 * details go through upsertBeliDetailsWithTriggers. Any exception stops the loop and answers 500
 * with its message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.models.BeliTransactionDto
import snr.keikopos.models.toEntity

internal suspend fun RoutingContext.saveBeliBatch(registryService: RegistryService) {
    // A missing parameter throws here, outside the try block, so it never gets the 500 reply
    // below.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    try {
        val batch = call.receive<List<BeliTransactionDto>>()
        for (dto in batch) {
            // The server stamps its own time and sets isSynced, replacing whatever the client
            // sent.
            val headEntity = dto.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
            db.beliDao().upsertHead(headEntity)
            val detailsEntities = dto.details.map { it.toEntity() }
            upsertBeliDetailsWithTriggers(detailsEntities, emptyList(), db.beliDao(), db.stockDao())
        }
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Beli Batch: ${e.message}")
    }
}
