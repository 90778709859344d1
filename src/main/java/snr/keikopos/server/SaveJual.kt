/*
 * Saves one sale for a tenant: it finds the tenant database by the email path parameter, upserts
 * the head marked as synced, then passes the details to upsertJualDetailsWithTriggers with the
 * sale and stock DAOs.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.db.dao.upsertJualDetailsWithTriggers
import snr.keikopos.models.JualTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveJual(registryService: RegistryService) {
    // This runs outside the try, so a missing email throws instead of getting the 500 reply.
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

    try {
        val body = call.receive<JualTransactionDto>()

        // Server time and isSynced = 1 replace whatever the client sent.
        db.jualDao().upsertHead(body.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1))
        val detailEntities = body.details.map { it.toEntity() }
        upsertJualDetailsWithTriggers(detailEntities, emptyList(), db.jualDao(), db.stockDao())
        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Jual: ${e.message}")
    }
}
