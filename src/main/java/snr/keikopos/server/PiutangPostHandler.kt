package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.applyPiutangInsertWithTriggers
import snr.keikopos.models.PiutangTransactionDto
import snr.keikopos.models.toEntity

internal suspend fun RoutingContext.handlePiutangPost(registryService: RegistryService) {
    val email = call.parameters["email"]!!
    val db = registryService.getTenantDb(email)
    if (db == null) { call.respond(HttpStatusCode.NotFound); return }
    try {
        val dto = call.receive<PiutangTransactionDto>()
        val entity = dto.entry.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)

        val piutangDao     = db.piutangDao()
        val customerDao    = db.customerDao()
        val penjualanDao   = db.jualDao()

        applyPiutangInsertWithTriggers(
            entries = listOf(entity),
            piutangDao = piutangDao,
            customerDao = customerDao,
            jualDao = penjualanDao
        )

        call.response.status(HttpStatusCode.OK)
        call.respond(mapOf("status" to "success"))
    } catch (e: Exception) {
        e.printStackTrace()
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond("Error saving Piutang: ${e.message}")
    }
}
