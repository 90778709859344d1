/*
 * Serves a tenant's per-user daily sales summaries for one date. It resolves the tenant database
 * from the email path parameter and, when asked, recomputes and upserts each user's daily totals
 * from DAO sum queries. It then returns every stored row for that date. Recalculation runs before
 * the final select, so the response includes it. calculateUser keeps an existing row's modal and
 * setoran and replaces all sums and derived totals.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.DailyUserEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.toModel

internal class SalesDailyUserRoute(
    private val registryService: RegistryService
) {
    suspend fun handle(context: RoutingContext) {
        // The !! throws if the route supplies no email parameter.
        val email = context.call.parameters["email"]!!
        val date = context.call.request.queryParameters["date"] ?: ""
        // toBoolean yields true only for "true" in any letter case; any other value, or none,
        // means no recalculation.
        val calculate = context.call.request.queryParameters["calculate"]?.toBoolean() ?: false
        logger.info("[API][R_Sales_DailyUser] request: email={} date={} calculate={}", email, date, calculate)
        // An unknown tenant gets 404 before any database work.
        val db = registryService.getTenantDb(email) ?: return context.call.respond(HttpStatusCode.NotFound)

        if (calculate) {
            val allUsers = db.userDao().getAllUsers()
            // Stripping hyphens turns a YYYY-MM-DD date into YYYYMMDD for the row id prefix; the
            // DAO queries still get the original date.
            val cleanDate = date.replace("-", "")
            logger.info("[API][R_Sales_DailyUser] Calculate All: Found {} users for date {}", allUsers.size, date)

            for (user in allUsers) {
                // Each user is wrapped separately, so one failing user is logged and skipped while
                // the rest are still computed and the list is still returned.
                try {
                    calculateUser(db, user, date, cleanDate)
                } catch (e: Exception) {
                    logger.error("[API][R_Sales_DailyUser] Calc Error user={}", user.userId, e)
                }
            }
            TenantLogBuffer.log(email, "Calc DailyUser $date (All Users)")
        }

        val list = db.dailyUserDao().selectByDate(date).map { it.toModel() }
        context.call.respond(list)
    }

    private suspend fun calculateUser(db: KeikoDatabase, user: UserEntity, date: String, cleanDate: String) {
        val userId = user.userId
        // The id is cleanDate followed by userId, which gives one row per date and user.
        val id = cleanDate + userId
        val dao = db.dailyUserDao()

        // A null sum, as when no rows match, counts as 0.0.
        val sumJual = dao.sumJual(date, userId) ?: 0.0
        val sumJualTunai = dao.sumJualTunai(date, userId) ?: 0.0
        val sumPiutangTunai = dao.sumPiutangTunai(date, userId) ?: 0.0
        val sumBeliTunai = dao.sumBeliTunai(date, userId) ?: 0.0

        val jualNonTunai = dao.sumJualNonTunai(date, userId) ?: 0.0
        val jualKredit = dao.sumJualKredit(date, userId) ?: 0.0
        val piutang = dao.sumPiutang(date, userId) ?: 0.0
        val piutangNonTunai = dao.sumPiutangNonTunai(date, userId) ?: 0.0
        val beli = dao.sumBeli(date, userId) ?: 0.0
        val beliNonTunai = dao.sumBeliNonTunai(date, userId) ?: 0.0
        val hutang = dao.sumHutang(date, userId) ?: 0.0
        val hutangTunai = dao.sumHutangTunai(date, userId) ?: 0.0
        val hutangNonTunai = dao.sumHutangNonTunai(date, userId) ?: 0.0
        val boOp = dao.sumBiayaOperasional(date, userId) ?: 0.0
        val boOpTunai = dao.sumBiayaOperasionalTunai(date, userId) ?: 0.0
        val boOpNonTunai = dao.sumBiayaOperasionalNonTunai(date, userId) ?: 0.0

        val returJual = dao.sumReturJual(date, userId) ?: 0.0
        val returJualTunai = dao.sumReturJualTunai(date, userId) ?: 0.0
        val returBeli = dao.sumReturBeli(date, userId) ?: 0.0
        val returBeliTunai = dao.sumReturBeliTunai(date, userId) ?: 0.0
        // Only these sums decide whether a new row is worth creating; the non-cash and credit sums
        // are not checked.
        val sumAny = sumJual != 0.0 || sumJualTunai != 0.0 || sumPiutangTunai != 0.0 || sumBeliTunai != 0.0 ||
            piutang != 0.0 || beli != 0.0 || hutang != 0.0 || boOp != 0.0 || returJual != 0.0 || returBeli != 0.0

        val existing = dao.selectById(id)
        // An existing row is always recomputed, even if every sum is now zero, so its stale totals
        // are overwritten. A missing row with no activity is never inserted.
        if (existing == null && !sumAny) return

        val entity = existing ?: DailyUserEntity(id, date, userId, modal = 0.0, setoran = 0.0)

        val modal = entity.modal ?: 0.0
        val setoran = entity.setoran ?: 0.0

        // Cash on hand: with modal 100, jualTunai 50, beliTunai 30 and the rest zero, totalTunai
        // is 120. With setoran 110, selisih is -10.
        val totalTunai = modal + sumJualTunai + sumPiutangTunai + returBeliTunai - sumBeliTunai - hutangTunai - boOpTunai - returJualTunai
        val totalNonTunai = jualNonTunai + piutangNonTunai - beliNonTunai - hutangNonTunai - boOpNonTunai
        val selisih = setoran - totalTunai

        val updatedEntity = entity.copy(
            jual = sumJual,
            jualTunai = sumJualTunai,
            jualNonTunai = jualNonTunai,
            jualKredit = jualKredit,
            piutang = piutang,
            piutangTunai = sumPiutangTunai,
            piutangNonTunai = piutangNonTunai,
            returJual = returJual,
            returJualTunai = returJualTunai,
            beli = beli,
            beliTunai = sumBeliTunai,
            beliNonTunai = beliNonTunai,
            hutang = hutang,
            hutangTunai = hutangTunai,
            hutangNonTunai = hutangNonTunai,
            boOp = boOp,
            boOpTunai = boOpTunai,
            boOpNonTunai = boOpNonTunai,
            returBeli = returBeli,
            returBeliTunai = returBeliTunai,

            totalTunai = totalTunai,
            totalNonTunai = totalNonTunai,
            selisih = selisih
        )

        // Upsert covers both a fresh entity and an updated existing one.
        dao.upsert(updatedEntity)
    }
}
