package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.models.BiayaOperasionalTransactionDto
import snr.keikopos.models.toEntity

suspend fun saveBiayaOperasional(registryService: RegistryService, call: RoutingContext) {
    val email = call.call.parameters["email"]!!
    val db = registryService.getTenantDb(email)

    if (db == null) {
        call.call.respond(HttpStatusCode.NotFound)
        return
    }

    try {
        val data = call.call.receive<BiayaOperasionalTransactionDto>()

        val section = db.biayaOperasionalDao()
        val updatedEntity = data.entry.toEntity().copy(
            updatedAt = System.currentTimeMillis(),
            // isSynced = flag "sudah sinkron"
            isSynced = 1
        )

        section.upsert(updatedEntity)
        call.call.response.status(HttpStatusCode.OK)
        call.call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.call.response.status(HttpStatusCode.InternalServerError)
        call.call.respond("Error saving BiayaOperasional: ${e.message}")
    }
}
