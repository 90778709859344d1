package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.models.BeliTransactionDto
import snr.keikopos.models.toEntity

/**
 * Ktor handler that looks up the tenant database from the "email" path parameter, saves the
 * purchase head, then saves its details with stock updates.
 */
suspend fun RoutingContext.saveBeli(registryService: RegistryService) {
    // The !! throws when the parameter is absent, and it does so outside the try, so the 500 reply
    // below never handles it.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) return call.respond(HttpStatusCode.NotFound)

    try {
        // A body that cannot be read as BeliTransactionDto throws here and gets the 500 reply.
        val receivedDto = call.receive<BeliTransactionDto>()

        val headDto = receivedDto.head
        val detailsDto = receivedDto.details

        // Save head with a fresh update timestamp
        db.beliDao().upsertHead(headDto.toEntity()
            .copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        )

        // save detail
        upsertBeliDetailsWithTriggers(details = detailsDto.map { it.toEntity() }, deletedDetailIds = emptyList(), dao = db.beliDao(), stockDao = db.stockDao())

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        // The reply text includes the exception message, which may be null.
        call.respond("Error saving Beli: ${e.message}")
    }
}
