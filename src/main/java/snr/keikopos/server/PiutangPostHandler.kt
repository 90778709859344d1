/*
 * Saves one receivable entry posted for a tenant: finds the tenant database by the email path
 * parameter, decodes the body, stamps it and passes it to applyPiutangInsertWithTriggers,
 * answering 404, success or 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyPiutangInsertWithTriggers
import snr.keikopos.models.PiutangTransactionDto
import snr.keikopos.models.toEntity

internal suspend fun RoutingContext.handlePiutangPost(registryService: RegistryService) {
    // A missing email parameter makes the !! throw before the try, so the catch below does not
    // handle it.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) { call.respond(HttpStatusCode.NotFound); return }
    try {
        val dto = call.receive<PiutangTransactionDto>()
        // Server time overwrites updatedAt and isSynced is set to 1, whatever the client sent.
        val entity = dto.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)

        applyPiutangInsertWithTriggers(
            entries = listOf(entity),
            piutangDao = db.piutangDao(),
            customerDao = db.customerDao(),
            jualDao = db.jualDao()
        )

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Piutang: ${e.message}")
    }
}
