/*
 * Handles a POST that saves a ReturBeli transaction for one tenant: the email path parameter
 * selects the tenant database, the head is upserted first, then the details go through a shared
 * helper together with the stock DAO.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertReturBeliDetailsWithTriggers
import snr.keikopos.models.ReturBeliTransactionDto
import snr.keikopos.models.toEntity

internal suspend fun RoutingContext.handleReturBeliPost(registryService: RegistryService) {
    // A missing email throws here, outside the try, so the catch below never handles it.
    val email = call.parameters["email"]!!
    // An unknown tenant gets a bare 404.
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)
    try {
        val dto = call.receive<ReturBeliTransactionDto>()

        // The head is stamped with the server's current time and isSynced set to 1.
        db.returBeliDao().upsertHead(
            dto.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        )

        val details = dto.details.map { it.toEntity() }
        upsertReturBeliDetailsWithTriggers(details, emptyList(), db.returBeliDao(), db.stockDao())

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        // This catches both body-parsing and database failures and answers 500 with the exception
        // message.
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving ReturBeli: ${e.message}")
    }
}
