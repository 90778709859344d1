package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertReturJualDetailsWithTriggers
import snr.keikopos.models.ReturJualTransactionDto
import snr.keikopos.models.toEntity

suspend fun handleReturJualBatch(
    post: RoutingContext,
    registryService: RegistryService

    ) {
    val email = post.call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        post.call.respond(HttpStatusCode.NotFound)
        return
    }


        try {
            val list = post.call.receive<List<ReturJualTransactionDto>>()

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

            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(mapOf("status" to "success"))

        } catch (e: Exception) {



            e.printStackTrace()
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error saving ReturJual Batch: ${e.message}")
        }
    }
