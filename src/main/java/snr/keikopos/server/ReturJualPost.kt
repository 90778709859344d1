/*
 * Saves a sales-return transaction sent as JSON into the tenant database that the email path
 * parameter selects. It answers 404 when no tenant database is found, writes the head record, then
 * passes the mapped detail rows to the stock-trigger helper. It replies 200 with a success map, or
 * 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertReturJualDetailsWithTriggers
import snr.keikopos.models.ReturJualTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveReturJual(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    try {
        val dto = call.receive<ReturJualTransactionDto>()
        val dao = db.returJualDao()

        // The server stamps its own update time and sets isSynced to 1, replacing whatever values
        // the client sent for these fields.
        val entity = dto.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        dao.upsertHead(entity)

        val details = dto.details.map { it.toEntity() }

        // Use the DB helper to update returJualDetails & apply stock triggers
        upsertReturJualDetailsWithTriggers(details, emptyList(), dao, db.stockDao())

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        // Any failure in parsing the body or in the database writes lands here.
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving ReturJual: ${e.message}")
    }
}
