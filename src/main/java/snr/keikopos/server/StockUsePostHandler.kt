/*
 * Saves a posted stock-use transaction into the database of the tenant named by the email path
 * parameter, writing the head through the trigger-aware upsert and then the details. It answers
 * 404 when no tenant database exists, 200 with a success map, or 500 with the exception message.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.models.StockUseTransactionDto
import snr.keikopos.models.toEntity

class StockUsePostHandler (private val registryService: RegistryService) {
    suspend operator fun invoke(context: RoutingContext){
        // The !! throws when the email parameter is absent, and because this happens outside the
        // try it never becomes the 500 response.
        val email = context.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if(db == null){
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val dto = context.call.receive<StockUseTransactionDto>()

            // The head's updatedAt is replaced with server time and isSynced is set to 1, whatever
            // the client sent.
            val head = dto.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)

            upsertStockUseHeadWithTriggers(listOf(head), emptyList(), db.stockUseDao())
            val details = dto.details.map { it.toEntity() }
            db.stockUseDao().upsertDetails(details)
            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(mapOf("status" to "success"))

        } catch (e: Exception) {

            e.printStackTrace()
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error saving StockUse: ${e.message}")
        }
    }
}
