/*
 * Saves one stock opname record for the tenant named by the email path parameter and replies with
 * a success map, 404 for an unknown tenant, or 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.models.StockOpnameModel
import snr.keikopos.models.toEntity

class StockOpnameSaveHandler(private val registryService: RegistryService) {
    suspend fun RoutingContext.handle() {
        // The !! throws if the route has no email parameter, and this sits outside the try, so the
        // catch below does not handle it.
        val email = call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if (db == null) {
            call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            // A body that cannot be read as StockOpnameModel throws here, so the client gets 500,
            // not 400.
            val request = call.receive<StockOpnameModel>()
           // Stamp the update time and flag the record before saving it through the trigger-aware upsert.
           upsertStockOpnamesWithTriggers(listOf(request.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)), emptyList(),db.stockOpnameDao(),db.stockDao())
           call.response.status(HttpStatusCode.OK)
            call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            call.response.status(HttpStatusCode.InternalServerError)
            call.respond("Error saving StockOpname: ${e.message}")
        }
    }
}
