/*
 * Accepts a batch of stock opname transactions for the tenant found by the email path parameter,
 * turns each DTO's entry into an entity and upserts them all through the shared DAO helper.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.models.StockOpnameTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.stockOpnameBatch(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    // An unknown tenant gets a 404 before the body is read.
    if (db == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }

    try {
        val dtos = call.receive<List<StockOpnameTransactionDto>>()

        val entries = dtos.map {
            // Each entity takes the server's current time and isSynced set to 1, whatever the
            // client sent.
            it.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        }

        upsertStockOpnamesWithTriggers(
            entries = entries,
            itemIds = emptyList(),
            stockOpnameDao = db.stockOpnameDao(),
            stockDao = db.stockDao()
        )

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving StockOpname Batch: ${e.message}")
    }
}
