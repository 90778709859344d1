/*
 * Ktor handler that reads a JSON list of stock-use transactions for the tenant found by the email
 * path parameter, upserts all heads through the trigger-aware helper, then each transaction's
 * details, replying 404 for an unknown tenant, success JSON otherwise, and 500 with the exception
 * message on any failure.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.models.StockUseTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveStockUseBatch(
    registryService: RegistryService
) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email) ?: return call.respond(HttpStatusCode.NotFound)

    try {
        val dtos = call.receive<List<StockUseTransactionDto>>()

        // 1. Save Headers
        val headers = dtos.map {
            // Every head gets the same call-time stamp style and is marked synced before saving.
            it.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        }
        upsertStockUseHeadWithTriggers(headers, emptyList(), db.stockUseDao())

        // 2. Save Details
        dtos.forEach { dto ->
            db.stockUseDao().upsertDetails(dto.details.map { it.toEntity() })
        }

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))

    } catch (e: Exception) {
        e.printStackTrace()
        // Any exception from receiving or saving lands here.
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving StockUse Batch: ${e.message}")
    }
}
