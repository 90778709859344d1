/*
 * Serves the account side of the server: sending and checking one-time codes, registration, login,
 * password reset, the registry listing and a tenant status probe. Registration and reset both need
 * a code from OtpService, which is consumed on success. Both write UsersMasterEntity rows through
 * RegistryService.usersMaster. Passwords are stored as salted PBKDF2 strings, and login also
 * accepts older plain SHA-256 entries through passwordMatches. Refusals go out through fail.
 */
package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.RoutingHandler
import snr.keikopos.db.entities.TenantInfoEntity
import snr.keikopos.db.entities.UsersMasterEntity
import snr.keikopos.db.entities.toModel
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.models.GenericResponse
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.HexFormat
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

/**
 * Gives the lowercase hex of the SHA-256 digest of the UTF-8 bytes. Each byte becomes two
 * characters, so the result is always 64 characters long.
 */
private fun sha256(text: String) =
    MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

/**
 * Builds "pbkdf2:<salt hex>:<key hex>" from PBKDF2-HMAC-SHA256 with 210,000 iterations and a
 * 256-bit key. A call without a salt draws 16 fresh random bytes, so equal passwords store
 * differently. Passing a stored salt back in reproduces the stored string, and passwordMatches
 * compares the two.
 */
private fun hashPassword(password: String, salt: ByteArray = ByteArray(16).also(SecureRandom()::nextBytes)): String {
    val spec = PBEKeySpec(password.toCharArray(), salt, 210_000, 256)
    val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
    return "pbkdf2:" + HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(key)
}

// Entries saved before salted hashes hold a plain SHA-256 hex, and still log in with it.
private fun passwordMatches(stored: String, password: String) = stored ==
    if (stored.startsWith("pbkdf2:")) hashPassword(password, HexFormat.of().parseHex(stored.split(":")[1])) else sha256(password)

/**
 * Sets the status first, so the GenericResponse body with a false flag goes out with it and not
 * with the default 200.
 */
private suspend fun RoutingContext.fail(status: HttpStatusCode, message: String) {
    call.response.status(status)
    call.respond(GenericResponse(false, message))
}

fun indexHandler(): RoutingHandler = { call.respondText("KeikoPOS Ktor Server is running") }

fun uploadDatabaseHandler(baseDir: File, registryService: RegistryService): RoutingHandler = {
    uploadDatabase(baseDir, registryService)
}

/**
 * Always answers "OTP sent", whether or not the email is registered. A missing email becomes the
 * empty string.
 */
fun usersMasterSendOtpHandler(otpService: OtpService): RoutingHandler = {
    otpService.send(call.receive<Map<String, String>>()["email"].orEmpty())
    call.respond(GenericResponse(true, "OTP sent"))
}

/**
 * Checks the code without consuming it (useUp = false), so the same code still works for
 * registration. A wrong guess here still counts toward OtpService's limit of five.
 */
fun usersMasterVerifyOtpHandler(otpService: OtpService): RoutingHandler = {
    val body = call.receive<Map<String, String>>()
    call.respond(GenericResponse(otpService.verify(body["email"].orEmpty(), body["otp"], useUp = false)))
}

/**
 * The duplicate check runs before the code check, so an email that is already registered gets 409
 * without spending a valid code.
 */
fun usersMasterRegisterWithOtpHandler(otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    val body = call.receive<Map<String, String>>()
    val email = body["email"].orEmpty()
    if (registryService.usersMaster.find(email) != null) {
        fail(HttpStatusCode.Conflict, "Email already registered")
    } else if (!otpService.verify(email, body["otp"], useUp = true)) {
        fail(HttpStatusCode.BadRequest, "Invalid or expired OTP")
    } else {
        val dbFile = registryService.tenantDbFile(email)
        // The per-tenant directory may not exist yet, and the database file is created inside it.
        dbFile.parentFile.mkdirs()
        val nama = body["nama"].orEmpty()
        // This database is opened only to seed the tenant-info row and is then closed, so it is
        // not in RegistryService's cache. The first tenant request reopens the file through
        // getTenantDb.
        val db = getDatabaseBuilder(dbFile.path).build()
        db.tenantInfoDao().upsert(TenantInfoEntity("1", email, nama))
        db.close()
        val entry = UsersMasterEntity(email, nama, hashPassword(body["password"].orEmpty()), dbFile.path, System.currentTimeMillis())
        registryService.usersMaster.upsert(entry)
        logger.info("[{}] Registered", email)
        call.respond(entry.toModel())
    }
}

fun usersMasterSyncHandler(registryService: RegistryService): RoutingHandler = {
    call.respond(registryService.usersMaster.selectAll().map { it.toModel() })
}

fun usersMasterEmailHandler(registryService: RegistryService): RoutingHandler = {
    respondFound(registryService.usersMaster.find(call.parameters["email"])?.toModel())
}

/**
 * An unknown email and a wrong password give the same 401 message.
 */
fun authLoginHandler(registryService: RegistryService): RoutingHandler = {
    val body = call.receive<Map<String, String>>()
    val entry = registryService.usersMaster.find(body["email"])
    if (entry != null && passwordMatches(entry.password, body["password"].orEmpty())) {
        call.respond(entry.toModel())
    } else {
        fail(HttpStatusCode.Unauthorized, "Invalid email or password")
    }
}

/**
 * Unlike send-otp, this refuses unregistered emails with 404 before any code is sent.
 */
fun authResetPasswordRequestHandler(registryService: RegistryService, otpService: OtpService): RoutingHandler = {
    val email = call.receive<Map<String, String>>()["email"].orEmpty()
    if (registryService.usersMaster.find(email) == null) {
        fail(HttpStatusCode.NotFound, "Email not registered")
    } else {
        otpService.send(email)
        call.respond(GenericResponse(true, "OTP sent"))
    }
}

/**
 * Checks the code against the stored email and consumes it, so replaying the same request fails
 * with 400. Only the password and updatedAt change in the copied entry.
 */
fun authResetPasswordHandler(otpService: OtpService, registryService: RegistryService): RoutingHandler = {
    val body = call.receive<Map<String, String>>()
    val entry = registryService.usersMaster.find(body["email"])
    if (entry == null) {
        fail(HttpStatusCode.NotFound, "Email not registered")
    } else if (!otpService.verify(entry.email, body["otp"], useUp = true)) {
        fail(HttpStatusCode.BadRequest, "Invalid or expired OTP")
    } else {
        val password = hashPassword(body["newPassword"].orEmpty())
        registryService.usersMaster.upsert(entry.copy(password = password, updatedAt = System.currentTimeMillis()))
        call.respond(GenericResponse(true, "Password updated"))
    }
}

/**
 * Answers 200 only when the tenant's database file exists; otherwise tenantHandler answers 404.
 */
fun statusHandler(registryService: RegistryService): RoutingHandler = tenantHandler(registryService) {
    call.respond(GenericResponse(true))
}
