/*
 * Saves a posted batch of ReturBeli transactions into the tenant database found by the email path
 * parameter. Each item's head is upserted, then its details go through
 * upsertReturBeliDetailsWithTriggers with that database's return and stock DAOs. The caller gets a
 * success map, a 404 for an unknown tenant, or a 500.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertReturBeliDetailsWithTriggers
import snr.keikopos.models.ReturBeliTransactionDto
import snr.keikopos.models.toEntity

class ReturBeliBatchHandler(private val registryService: RegistryService) {

    suspend operator fun invoke(context: RoutingContext) {
        val email = context.call.parameters["email"]!!
        // An unknown email answers 404 and returns before the request body is read.
        val db = registryService.getTenantDb(email) ?: run {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }

        try {
            val batch: List<ReturBeliTransactionDto> = context.call.receive()

            // Items are written in list order, so if one throws, the items before it stay saved.
            for (item in batch) {
                // Stamp the head with the current time and flag it before saving
                db.returBeliDao().upsertHead(
                    item.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
                )

                upsertReturBeliDetailsWithTriggers(
                    incomingDetails = item.details.map { it.toEntity() },
                    oldDetails = emptyList(),
                    returBeliDao = db.returBeliDao(),
                    stockDao = db.stockDao()
                )
            }

            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(mapOf("status" to "success"))
        } catch (e: Exception) {
            e.printStackTrace()
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error saving ReturBeli Batch: ${e.message}")
        }
    }
}
