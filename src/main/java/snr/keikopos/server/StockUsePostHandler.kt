package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.db.entities.StockUseHeadEntity
import snr.keikopos.models.StockUseTransactionDto
import snr.keikopos.models.toEntity

class StockUsePostHandler (private val registryService: RegistryService) {
    suspend operator fun invoke(post: RoutingContext){
        val email = post.call.parameters["email"]!!
        val db = registryService.getTenantDb(email)
        if(db == null){
            post.call.respond(HttpStatusCode.NotFound)
            return
        }
        try {
            val dto = post.call.receive<StockUseTransactionDto>()

            val head = dto.head.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)

            upsertStockUseHeadWithTriggers(listOf(head), emptyList(), db.stockUseDao())
            val details = dto.details.map { it.toEntity() }
            db.stockUseDao().upsertDetails(details)
            post.call.response.status(HttpStatusCode.OK)
            post.call.respond(mapOf("status" to "success"))

        } catch (e: Exception) {

            e.printStackTrace()
            post.call.response.status(HttpStatusCode.InternalServerError)
            post.call.respond("Error saving StockUse: ${e.message}")
        }
    }
}
