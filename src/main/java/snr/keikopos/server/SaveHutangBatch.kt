/*
 * Stores a batch of hutang records for one tenant: it finds the tenant database by email, stamps
 * each received entry and passes the list with the hutang, supplier and beli DAOs to
 * applyHutangInsertWithTriggers.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyHutangInsertWithTriggers
import snr.keikopos.models.HutangTransactionDto
import snr.keikopos.models.toEntity

suspend fun RoutingContext.saveHutangBatch(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) {
        // An unknown email gives 404 before the request body is read.
        call.respond(HttpStatusCode.NotFound); return
    }

    try {
        val dtos = call.receive<List<HutangTransactionDto>>()
        // updatedAt and isSynced are overwritten on every entity, whatever the client sent.
        val hutangEntities = dtos.map { dto ->
            dto.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
        }

        applyHutangInsertWithTriggers(
            hutangEntities,
            db.hutangDao(),
            db.supplierDao(),
            db.beliDao()
        )

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))

    } catch (e: Exception) {
        // Any failure, including a body that does not parse, returns 500 with the exception
        // message.
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Hutang Batch: ${e.message}")
    }
}
