/*
 * Saves a posted batch of return-sale transactions into one tenant's database, chosen by the email
 * path parameter. For each transaction it upserts the head and then passes the details to
 * upsertReturJualDetailsWithTriggers along with the return and stock DAOs.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertReturJualDetailsWithTriggers
import snr.keikopos.models.ReturJualTransactionDto
import snr.keikopos.models.toEntity

suspend fun handleReturJualBatch(
    context: RoutingContext,
    registryService: RegistryService

    ) {
    // The !! throws outside the try block, so a missing email is not answered by the 500 handler
    // below.
    val email = context.call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        context.call.respond(HttpStatusCode.NotFound)
        return
    }


        try {
            // The whole body is parsed before anything is written, so a malformed body writes
            // nothing.
            val list = context.call.receive<List<ReturJualTransactionDto>>()

            list.forEach { dto ->
                // Stamp the head with the current time and flag it as synced
                val head = dto.head.toEntity().copy(
                    updatedAt = System.currentTimeMillis(),
                    isSynced = 1
                )
                db.returJualDao().upsertHead(head)
                val details = dto.details.map { it.toEntity() }
                upsertReturJualDetailsWithTriggers(details, emptyList(), db.returJualDao(), db.stockDao())
            }

            context.call.response.status(HttpStatusCode.OK)
            context.call.respond(mapOf("status" to "success"))

        } catch (e: Exception) {



            e.printStackTrace()
            // Parsing and saving failures both end here, and the exception message goes into the
            // response body.
            context.call.response.status(HttpStatusCode.InternalServerError)
            context.call.respond("Error saving ReturJual Batch: ${e.message}")
        }
    }
