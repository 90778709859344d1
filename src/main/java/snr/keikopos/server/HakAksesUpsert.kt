/*
 * Stores one access-rights record for a tenant: the email path parameter selects the tenant
 * database, the request body becomes an entity, and the DAO upserts it.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext

import snr.keikopos.models.GenericResponse
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.toEntity

suspend fun handleHakAksesUpsert(registryService: RegistryService, context: RoutingContext) {
  val email = context.call.parameters["email"]!!
  val db =
    registryService.getTenantDb(email) ?: run {
      context.call.respond(HttpStatusCode.NotFound)
      return
    }
  val hakAkses = context.call.receive<HakAksesModel>()
  val dao = db.hakAksesDao()
  // Server time and isSynced = 1 replace whatever the client sent.
  val entity = hakAkses.toEntity().copy(updatedAt = System.currentTimeMillis(), isSynced = 1)
  dao.upsert(entity)

  context.call.response.status(HttpStatusCode.OK)
  context.call.respond(GenericResponse(true))
}
