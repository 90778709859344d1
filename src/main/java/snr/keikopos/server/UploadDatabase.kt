package snr.keikopos.server

import io.ktor.http.HttpStatusCode
import io.ktor.http.content.PartData
import io.ktor.http.content.forEachPart
import io.ktor.server.request.receiveMultipart
import io.ktor.server.response.respond
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.File
import java.net.URLEncoder
import snr.keikopos.db.getDatabaseBuilder
import snr.keikopos.models.GenericResponse

suspend fun RoutingContext.uploadDatabase(baseDir: File, registryService: RegistryService) {
    val email = call.request.queryParameters["email"]
    // Only an absent parameter is rejected; an empty email still passes.
    if (email == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(GenericResponse(false, "Email is required"))
        return
    }

    val sanitizedEmail = URLEncoder.encode(email, Charsets.UTF_8).replace(".", "%2E")
    val tenantFolder = File(baseDir, sanitizedEmail)
    if (!tenantFolder.exists()) {
        tenantFolder.mkdirs()
    }

    // 1. Fresh Staging File (delete leftover from any previous failed attempt)
    val stagingFile = File(tenantFolder, "keikopos_staging.db")
    if (stagingFile.exists()) {
        stagingFile.delete()
    }

    try {
        // Receive as MultiPartData with the default form field limit (50 MB)
        val multipart = call.receiveMultipart()

        var fileReceived = false
        // Every file part goes to the same staging file, and outputStream truncates it, so only
        // the last file part survives.
        multipart.forEachPart { part ->
            if (part is PartData.FileItem) {
                // Write incoming stream to Staging file ONLY
                val input = part.provider().toInputStream()
                val output = stagingFile.outputStream()
                input.use { inputStream ->
                    output.use { outputStream ->
                        inputStream.copyTo(outputStream)
                    }
                }
                fileReceived = true
            }
            // Non-file parts are disposed too, releasing their resources.
            part.dispose()
        }

        if (!fileReceived) {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "No file found in multipart request"))
            return
        }

        // 2. The "Integrity" Check (Gate Check)
        val fileSize = stagingFile.length()
        // SQLite opens a 0-byte file as a new empty database, so the query below would not reject
        // it.
        if (fileSize == 0L) {
            stagingFile.delete()
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Uploaded file is empty (0 bytes)"))
            return
        }

        // Try to open it using the database builder directly on the Staging file
        try {
            val builder = getDatabaseBuilder(stagingFile.absolutePath)
            val db = builder.build()
            // Force an actual SQLite query to verify file integrity.
            db.tenantInfoDao().selectAll()
            // Closing releases the staging file before it is renamed.
            db.close()
        } catch (e: Exception) {
            val errorMsg = e.message ?: "Unknown error during integrity check"
            logger.warn("Integrity check failed for {}: {}", email, errorMsg)
            stagingFile.delete()
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(GenericResponse(false, "Database integrity check failed: $errorMsg"))
            return
        }

        // 3. The "Swap"
        // Release any open handles on the tenant's database before moving files
        registryService.closeTenantDb(email)

        val liveFile = File(tenantFolder, "keikopos.db")
        if (liveFile.exists()) {
            // Rename current keikopos.db to backup before swapping
            val backupFile = File(tenantFolder, "keikopos_backup_${System.currentTimeMillis()}.db")
            if (!liveFile.renameTo(backupFile)) {
                // If renameTo fails (cross-volume or locked), try copy+delete
                liveFile.copyTo(backupFile, overwrite = true)
                liveFile.delete()
            }
        }

        // Rename Staging to keikopos.db
        val swapped = stagingFile.renameTo(liveFile)
        if (!swapped) {
            // renameTo can fail on cross-volume moves; try copy+delete as fallback
            stagingFile.copyTo(liveFile, overwrite = true)
            stagingFile.delete()
        }

        // Integer division rounds down: 1500 bytes reports 1 KB, and anything under 1024 bytes
        // reports 0 KB.
        logger.info("[{}] DB Swapped ({} KB)", email, fileSize / 1024)
        call.response.status(HttpStatusCode.OK)
        call.respond(GenericResponse(true, "Database uploaded and swapped successfully (${fileSize / 1024} KB)"))

    } catch (e: Exception) {
        logger.error("Critical upload failure for {}: {}", email, e.message)
        logger.error("Upload failure details:", e)
        // DO NOT rename Staging to keikopos.db here.
        call.response.status(HttpStatusCode.InternalServerError)
        call.respond(GenericResponse(false, "Upload failed: ${e.message}"))
    }
}
