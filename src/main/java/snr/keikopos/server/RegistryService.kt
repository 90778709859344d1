/*
 * Keeps the tenant registry table and lazily opens one database per registered email, caching each
 * one until closeTenantDb.
 */
package snr.keikopos.server

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.Table
import snr.keikopos.db.entities.UsersMasterEntity
import snr.keikopos.db.getDatabaseBuilder
import java.io.File
import java.net.URLEncoder
import java.sql.DriverManager

/** The registry of tenants (tenants/registry.db) and their open databases, one per email. */
class RegistryService(private val baseDir: File) {
    /**
     * Opens one JDBC connection to registry.db under baseDir at construction; its rows are keyed
     * by email.
     */
    val usersMaster = Table(
        DriverManager.getConnection("jdbc:sqlite:${File(baseDir, "registry.db").path}"),
        "users_master", UsersMasterEntity.serializer(), "email"
    )
    private val tenantDbs = mutableMapOf<String, KeikoDatabase>()

    fun tenantDbFile(email: String) = File(File(baseDir, URLEncoder.encode(email, Charsets.UTF_8).replace(".", "%2E")), "keikopos.db")

    /**
     * Returns null without creating anything when the file is missing. The lock keeps concurrent
     * first requests from opening two instances.
     */
    fun getTenantDb(email: String): KeikoDatabase? = synchronized(tenantDbs) {
        tenantDbs[email] ?: tenantDbFile(email).takeIf { it.exists() }
            ?.let { getDatabaseBuilder(it.path).build() }
            ?.also { tenantDbs[email] = it }
    }

    fun closeTenantDb(email: String) = synchronized(tenantDbs) { tenantDbs.remove(email)?.close() }

    fun repairEmptyDbPaths() = usersMaster.select("dbPath = ''").forEach {
        usersMaster.upsert(it.copy(dbPath = tenantDbFile(it.email).path))
    }
}
