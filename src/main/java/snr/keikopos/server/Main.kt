/*
 * Starts the headless HTTP server and defines its whole route table. main reads the port and
 * blocks on a Netty engine whose module installs lenient JSON content negotiation and makes sure
 * the tenants directory exists. The module then builds one RegistryService and one OtpService and
 * hands them to every handler factory. A background coroutine repairs stored database paths while
 * the routes are being registered. Account and auth endpoints live under /api, and per-tenant
 * endpoints live under /{email}, where each resource groups its read, write, batch and delete
 * handlers.
 */
package snr.keikopos.server

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.io.File

private var serverInstance: EmbeddedServer<NettyApplicationEngine, NettyApplicationEngine.Configuration>? = null

/**
 * Has internal visibility, so other files in the same module can log through this named logger as
 * well as main and module.
 */
internal val logger: Logger = LoggerFactory.getLogger("snr.keikopos.server.Main")

/**
 * KeikoPOS Ktor Server — standalone headless entry point.
 *
 * A single RegistryService serves all tenants, selected by the email path parameter.
 */
fun main(args: Array<String>) {
    // The value following "--port"; without that flag the first argument is tried.
    val port = args.getOrNull(args.indexOf("--port") + 1)?.toIntOrNull() ?: 8080

    logger.info("====================================================")
    logger.info("   KeikoPOS Ktor Server (Headless Mode)")
    // Logs the port as it was resolved, so it shows 8080 when no usable port argument was given.
    logger.info("   Starting on port: {}", port)
    logger.info("====================================================")

    logger.info("Press Ctrl+C to stop the server.")
    embeddedServer(Netty, port = port, host = "0.0.0.0", module = Application::module).start(wait = true)
}

fun Application.module() {
    // Installed before routing, so handlers can receive and respond with typed bodies.
    // ignoreUnknownKeys lets clients send fields that the data classes lack without a decode
    // error, and isLenient accepts JSON that is not strictly formed.
    install(ContentNegotiation) {
        json(Json { ignoreUnknownKeys = true; isLenient = true })
    }

    // The path is relative to the process's working directory, so where tenant data lands depends
    // on where the server is launched from.
    val baseDir = File("tenants").apply { if (!exists()) mkdirs() }
    // Each service is created once per application. Every route below shares the same instances,
    // so any state they keep is common to all requests and tenants.
    val registryService = RegistryService(baseDir)
    val otpService = OtpService()
    // Launched in the Application's coroutine scope and not awaited, so routing is installed and
    // requests may arrive before the repair finishes. The catch keeps a failure to a logged error
    // instead of letting it escape the coroutine.
    launch {
        try { registryService.repairEmptyDbPaths() } catch (e: Exception) { logger.error("Failed to run repairEmptyDbPaths", e) }
    }

    // Ktor ranks literal path segments above parameters when it resolves a request. That is why
    // /api/... requests reach the global routes and not the /{email} tenant block.
    routing {
        // ────────────────────────────────────────────────────
        // Index
        // ────────────────────────────────────────────────────
        get("/", indexHandler())

        // ────────────────────────────────────────────────────
        // Database upload
        // ────────────────────────────────────────────────────
        post("/api/upload-database", uploadDatabaseHandler(baseDir, registryService))

        // ────────────────────────────────────────────────────
        // UsersMaster & Auth
        // ────────────────────────────────────────────────────
        route("/api/UsersMaster") {
            // Uses only the OTP service and does no registry lookup here.
            post("/send-otp", usersMasterSendOtpHandler(otpService))
            get("/Sync", usersMasterSyncHandler(registryService))
            get("/Email/{email}", usersMasterEmailHandler(registryService))
            post("/verify-otp", usersMasterVerifyOtpHandler(otpService))
            // The only UsersMaster route given both services, since registration needs the OTP
            // state and the tenant registry together.
            post("/register-with-otp", usersMasterRegisterWithOtpHandler(otpService, registryService))
        }

        route("/api/Auth") {
            // Login goes through the registry alone, with no OTP step.
            post("/login", authLoginHandler(registryService))
            // The two reset factories take their services in opposite orders: registry then OTP
            // here, OTP then registry below. Keep this in mind when editing either call.
            post("/reset-password-request", authResetPasswordRequestHandler(registryService, otpService))
            post("/reset-password", authResetPasswordHandler(otpService, registryService))
        }

        // ────────────────────────────────────────────────────
        // Tenant endpoints (/{email}/api/...)
        // ────────────────────────────────────────────────────
        route("/{email}") {
            get("/status", statusHandler(registryService))

            // Each route inside receives the {email} value from the enclosing path, and that value
            // chooses the tenant. Literal names such as /Barang outrank the {entity} parameter
            // below. So /Barang/Paged goes to its own handler, and a GET on /{entity}/Sync serves
            // any entity that has no matching literal Sync route.
            route("/api") {
                get("/Users", getUsersHandler(registryService))
                get("/Perusahaan", getPerusahaanHandler(registryService))
                get("/HakAkses", getHakAksesHandler(registryService))
                // /HakAkses and /Perusahaan each answer GET and POST on the same path, told apart
                // only by method.
                post("/HakAkses", postHakAksesHandler(registryService))
                post("/Perusahaan", postPerusahaanHandler(registryService))
                // A single POST that carries several entity types at once, separate from the
                // per-resource /Batch routes below.
                post("/SyncBatch", postSyncBatchHandler(registryService))

                // Generic sync
                route("/{entity}") {
                    get("/Sync", getEntitySyncHandler(registryService))
                }

                // Barang
                route("/Barang") {
                    get(barangGetHandler(registryService))
                    get("/VList", barangVListHandler(registryService))
                    get("/VByKode/{kode}", barangVByKodeHandler(registryService))
                    get("/Paged", barangPagedHandler(registryService))
                    get("/Filtered", barangFilteredHandler(registryService))
                    get("/Count", barangCountHandler(registryService))
                    get("/TotalCount", barangTotalCountHandler(registryService))
                    get("/Kode/{kode}", barangKodeHandler(registryService))
                    // With no path argument this handles POST on /Barang itself. The Batch and
                    // {id} routes are separate children.
                    post(barangPostHandler(registryService))
                    post("/Batch", barangBatchHandler(registryService))
                    // Registered for DELETE only, so it never captures the POST /Batch path even
                    // though {id} would match "Batch".
                    delete("/{id}", barangDeleteHandler(registryService))
                }

                // BarangMultiPrice
                route("/BarangMultiPrice") {
                    get("/Barang/{kode}", barangMultiPriceKodeHandler(registryService))
                    // The only write for multi-price rows is this POST. Reads are keyed by the
                    // item code, not by a price id.
                    post(barangMultiPricePostHandler(registryService))
                }

                // Customer
                route("/Customer") {
                    get(customerGetHandler(registryService))
                    get("/Paged", customerPagedHandler(registryService))
                    get("/Filtered", customerFilteredHandler(registryService))
                    get("/Count", customerCountHandler(registryService))
                    get("/Kode/{kode}", customerKodeHandler(registryService))
                    post(customerPostHandler(registryService))
                    post("/Batch", customerBatchHandler(registryService))
                    // Same layout as Barang: create, batch create and delete by id, with no update
                    // route of its own.
                    delete("/{id}", customerDeleteHandler(registryService))
                }

                // Supplier
                route("/Supplier") {
                    get(supplierGetHandler(registryService))
                    get("/Paged", supplierPagedHandler(registryService))
                    get("/Filtered", supplierFilteredHandler(registryService))
                    get("/Count", supplierCountHandler(registryService))
                    get("/Kode/{kode}", supplierKodeHandler(registryService))
                    post(supplierPostHandler(registryService))
                    post("/Batch", supplierBatchHandler(registryService))
                    delete("/{id}", supplierDeleteHandler(registryService))
                }

                // Jual
                route("/Jual") {
                    get(jualGetHandler(registryService))
                    post(jualPostHandler(registryService))
                    post("/Batch", jualBatchHandler(registryService))
                    // The detail and paged-head GET routes that follow sit outside this block, so
                    // their paths are /api/JualDetail and /api/JualHead/Paged rather than under
                    // /api/Jual.
                    delete("/{id}", jualDeleteHandler(registryService))
                }
                get("/JualDetail", jualDetailHandler(registryService))
                get("/JualHead/Paged", jualHeadPagedHandler(registryService))

                // Beli
                route("/Beli") {
                    get(beliGetHandler(registryService))
                    post(beliPostHandler(registryService))
                    post("/Batch", beliBatchHandler(registryService))
                    // As with Jual, the BeliDetail and BeliHead/Paged routes below are siblings of
                    // this block, not children of /Beli.
                    delete("/{id}", beliDeleteHandler(registryService))
                }
                get("/BeliDetail", beliDetailHandler(registryService))
                get("/BeliHead/Paged", beliHeadPagedHandler(registryService))

                // User
                route("/User") {
                    get(userGetHandler(registryService))
                    get("/Active", userActiveHandler(registryService))
                    // /User is a separate literal path from /Users above, and each has its own
                    // handlers.
                    post(userPostHandler(registryService))
                    post("/Batch", userBatchHandler(registryService))
                }

                // Biaya
                route("/Biaya") {
                    get(biayaGetHandler(registryService))
                    get("/Filtered", biayaFilteredHandler(registryService))
                    // Biaya accepts single and batch writes but has no delete route.
                    post(biayaPostHandler(registryService))
                    post("/Batch", biayaBatchHandler(registryService))
                }

                // jenis & lokasi & edc
                route("/jenis") { get(jenisGetHandler(registryService)) }
                // Like /jenis, the /lokasi and /EDC blocks expose reads only.
                route("/lokasi") { get(lokasiGetHandler(registryService)) }
                route("/EDC") { get(edcGetHandler(registryService)) }

                // BiayaOperasional
                route("/BiayaOperasional") {
                    get("/Paged", biayaOperasionalPagedHandler(registryService))
                    // BiayaOperasional exposes only a paged read alongside its writes.
                    post(biayaOperasionalPostHandler(registryService))
                    post("/Batch", biayaOperasionalBatchHandler(registryService))
                }

                // StockUse
                route("/StockUse") {
                    get("/Paged", stockUsePagedHandler(registryService))
                    post(stockUsePostHandler(registryService))
                    post("/Batch", stockUseBatchHandler(registryService))
                    delete("/{id}", stockUseDeleteHandler(registryService))
                    // Pairs with the DELETE above. Undelete is a POST to a path that carries the
                    // same id.
                    post("/Undelete/{id}", stockUseUndeleteHandler(registryService))
                }

                // ReturJual
                route("/ReturJual") {
                    get("/Paged", returJualPagedHandler(registryService))
                    // Retur and debt resources (ReturJual, ReturBeli, Hutang, Piutang) share one
                    // shape: paged read, single write and batch write.
                    post(returJualPostHandler(registryService))
                    post("/Batch", returJualBatchHandler(registryService))
                }

                // ReturBeli
                route("/ReturBeli") {
                    get("/Paged", returBeliPagedHandler(registryService))
                    post(returBeliPostHandler(registryService))
                    post("/Batch", returBeliBatchHandler(registryService))
                }

                // Hutang
                route("/Hutang") {
                    get("/Paged", hutangPagedHandler(registryService))
                    post(hutangPostHandler(registryService))
                    post("/Batch", hutangBatchHandler(registryService))
                }

                // Piutang
                route("/Piutang") {
                    get("/Paged", piutangPagedHandler(registryService))
                    post(piutangPostHandler(registryService))
                    post("/Batch", piutangBatchHandler(registryService))
                }

                // StockOpname
                route("/StockOpname") {
                    get("/Paged", stockOpnamePagedHandler(registryService))
                    post(stockOpnamePostHandler(registryService))
                    post("/Batch", stockOpnameBatchHandler(registryService))
                    delete("/{id}", stockOpnameDeleteHandler(registryService))
                    // Like StockUse, StockOpname offers delete and a POST undelete for the same
                    // id.
                    post("/Undelete/{id}", stockOpnameUndeleteHandler(registryService))
                }

                // BarangStok
                route("/BarangStok") {
                    get("/PagedStokAkhir", barangStokPagedStokAkhirHandler(registryService))
                }

                // BoundedDevice
                route("/BoundedDevice") {
                    get(boundedDeviceGetHandler(registryService))
                    get("/Check/{deviceId}", boundedDeviceCheckHandler(registryService))
                    // Devices are registered here and checked by their deviceId through the GET
                    // above.
                    post(boundedDevicePostHandler(registryService))
                }

                // R_Sales_DailyUser
                route("/R_Sales_DailyUser") {
                    get(rSalesDailyUserGetHandler(registryService))
                    // Unlike the other resources, the write here takes an id in the path rather
                    // than posting to the collection root.
                    post("/{id}", rSalesDailyUserPostIdHandler(registryService))
                }

                // Dashboard
                get("/Dashboard", dashboardHandler(registryService))
            }
        }
    }
}
