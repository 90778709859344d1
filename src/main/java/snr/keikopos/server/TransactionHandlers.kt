/*
 * Serves a tenant's transaction documents: sales, purchases, returns, payables, receivables,
 * operating costs, stock use and stock counts. The paged lists share newestFirst, while the posts
 * and batches hand the whole RoutingContext to save functions kept elsewhere. Deleting a sale or
 * purchase first reverses its details through the trigger helpers, so its stock comes back. Stock
 * use and stock counts are soft-deleted by flipping isDeleted and can be undeleted the same way.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import snr.keikopos.db.Table
import snr.keikopos.db.dao.upsertBeliDetailsWithTriggers
import snr.keikopos.db.dao.upsertJualDetailsWithTriggers
import snr.keikopos.db.dao.upsertStockOpnamesWithTriggers
import snr.keikopos.db.dao.upsertStockUseHeadWithTriggers
import snr.keikopos.models.toModel

/**
 * The condition 1 is always true; it only gives the ORDER BY and LIMIT a place in select's where
 * text. Rows with the same date sort by updatedAt, newest first, and paging defaults to 50 rows
 * from pageArgs.
 */
private fun <T> RoutingContext.newestFirst(table: Table<T>) =
    table.select("1 ORDER BY tanggal DESC, updatedAt DESC LIMIT ? OFFSET ?", *pageArgs())

fun jualGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.jualDao().selectAll().map { it.toModel() })
}

fun jualPostHandler(registryService: RegistryService): RoutingHandler = { saveJual(registryService) }

fun jualBatchHandler(registryService: RegistryService): RoutingHandler = { saveJualBatch(registryService) }

/**
 * Runs inside respondSaved, so a failure in any step answers 500.
 */
fun jualDeleteHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    respondSaved("deleting Jual") {
        val id = call.parameters["id"]!!
        // Passes no new details and the ids of every current detail, so the helper undoes their
        // stock effect before the head is removed. In the test, this returns K1 from 6 to 10.
        upsertJualDetailsWithTriggers(emptyList(), db.jualDao().detailsOf(id).map { it.id }, db.jualDao(), db.stockDao())
        db.jualDao().delete(listOf(id))
    }
}

/**
 * Takes the sale id from the ?id= query parameter, not from the path.
 */
fun jualDetailHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.jualDao().detailsOf(call.request.queryParameters["id"].orEmpty()).map { it.toModel() })
}

/**
 * Returns heads only; their details come from JualDetail.
 */
fun jualHeadPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.jualDao()).map { it.toModel() })
}

fun beliGetHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.beliDao().selectAll().map { it.toModel() })
}

fun beliPostHandler(registryService: RegistryService): RoutingHandler = { saveBeli(registryService) }

fun beliBatchHandler(registryService: RegistryService): RoutingHandler = { saveBeliBatch(registryService) }

fun beliDeleteHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    respondSaved("deleting Beli") {
        val id = call.parameters["id"]!!
        // Reverses stock the same way as for sales. In the test, deleting the 10-unit purchase
        // takes K1 from 10 to 0.
        upsertBeliDetailsWithTriggers(emptyList(), db.beliDao().detailsOf(id).map { it.id }, db.beliDao(), db.stockDao())
        db.beliDao().delete(listOf(id))
    }
}

fun beliDetailHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(db.beliDao().detailsOf(call.request.queryParameters["id"].orEmpty()).map { it.toModel() })
}

fun beliHeadPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.beliDao()).map { it.toModel() })
}

fun biayaOperasionalPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.biayaOperasionalDao()).map { it.toModel() })
}

fun biayaOperasionalPostHandler(registryService: RegistryService): RoutingHandler = { saveBiayaOperasional(registryService, this) }

fun biayaOperasionalBatchHandler(registryService: RegistryService): RoutingHandler = { saveBiayaOperasionalBatch(registryService) }

fun returJualPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.returJualDao()).map { it.toModel() })
}

fun returJualPostHandler(registryService: RegistryService): RoutingHandler = { saveReturJual(registryService) }

fun returJualBatchHandler(registryService: RegistryService): RoutingHandler = { handleReturJualBatch(this, registryService) }

fun returBeliPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.returBeliDao()).map { it.toModel() })
}

fun returBeliPostHandler(registryService: RegistryService): RoutingHandler = { handleReturBeliPost(registryService) }

fun returBeliBatchHandler(registryService: RegistryService): RoutingHandler = { ReturBeliBatchHandler(registryService)(this) }

fun hutangPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.hutangDao()).map { it.toModel() })
}

fun hutangPostHandler(registryService: RegistryService): RoutingHandler = { handleHutangPost(registryService) }

fun hutangBatchHandler(registryService: RegistryService): RoutingHandler = { saveHutangBatch(registryService) }

fun piutangPagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.piutangDao()).map { it.toModel() })
}

fun piutangPostHandler(registryService: RegistryService): RoutingHandler = { handlePiutangPost(registryService) }

fun piutangBatchHandler(registryService: RegistryService): RoutingHandler = { postPiutangBatch(registryService) }

fun stockUsePagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.stockUseDao()).map { it.toModel() })
}

fun stockUsePostHandler(registryService: RegistryService): RoutingHandler = { StockUsePostHandler(registryService)(this) }

fun stockUseBatchHandler(registryService: RegistryService): RoutingHandler = { saveStockUseBatch(registryService) }

/**
 * Implements a soft delete. An unknown {id} gives 404; otherwise the head is rewritten with the
 * given isDeleted flag and a fresh updatedAt, so version-based sync returns the change.
 */
private fun stockUseDeletedHandler(registryService: RegistryService, isDeleted: Int) = tenantHandler(registryService) { db ->
    val head = db.stockUseDao().find(call.parameters["id"]) ?: return@tenantHandler call.respond(HttpStatusCode.NotFound)
    respondSaved("updating StockUse") {
        // No details are passed and no stockDao is given, so only the head row changes.
        upsertStockUseHeadWithTriggers(listOf(head.copy(isDeleted = isDeleted, updatedAt = System.currentTimeMillis())), emptyList(), db.stockUseDao())
    }
}

/**
 * isDeleted 1 hides the entry and 0 restores it, both through the same handler.
 */
fun stockUseDeleteHandler(registryService: RegistryService) = stockUseDeletedHandler(registryService, 1)

fun stockUseUndeleteHandler(registryService: RegistryService) = stockUseDeletedHandler(registryService, 0)

fun stockOpnamePagedHandler(registryService: RegistryService) = tenantHandler(registryService) { db ->
    call.respond(newestFirst(db.stockOpnameDao()).map { it.toModel() })
}

fun stockOpnamePostHandler(registryService: RegistryService): RoutingHandler = { with(StockOpnameSaveHandler(registryService)) { handle() } }

fun stockOpnameBatchHandler(registryService: RegistryService): RoutingHandler = { stockOpnameBatch(registryService) }

/**
 * Works like the stock-use version, but the helper also gets stockDao, so stock follows the flag.
 * In the test, deleting a count of 7 returns K1 to 3, and undeleting sets it back to 7.
 */
private fun stockOpnameDeletedHandler(registryService: RegistryService, isDeleted: Int) = tenantHandler(registryService) { db ->
    val entry = db.stockOpnameDao().find(call.parameters["id"]) ?: return@tenantHandler call.respond(HttpStatusCode.NotFound)
    respondSaved("updating StockOpname") {
        val changed = entry.copy(isDeleted = isDeleted, updatedAt = System.currentTimeMillis())
        upsertStockOpnamesWithTriggers(listOf(changed), emptyList(), db.stockOpnameDao(), db.stockDao())
    }
}

fun stockOpnameDeleteHandler(registryService: RegistryService) = stockOpnameDeletedHandler(registryService, 1)

fun stockOpnameUndeleteHandler(registryService: RegistryService) = stockOpnameDeletedHandler(registryService, 0)
