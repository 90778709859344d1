package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.GenericResponse
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toEntity

suspend fun handleHakAksesUpsert(registryService: RegistryService, call: RoutingContext) {
  val email = call.call.parameters["email"]!!
  val db =
    registryService.getTenantDb(email) ?: run {
      call.call.respond(HttpStatusCode.NotFound)
      return
    }
  val hakAkses = call.call.receive<HakAksesModel>()
  val dao = db.hakAksesDao()
  val entity = hakAkses.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
  dao.upsert(entity)

  call.call.response.status(HttpStatusCode.OK)
  call.call.respond(GenericResponse(true))
}
