/*
 * Runs the server module in Ktor's test engine and checks whole request flows over HTTP. Each test
 * instance makes a random email, registers it with a code read back from captured log output, and
 * then works under /<email>/api with JSON bodies. Results are read back through the same API,
 * mostly the Sync endpoint, so stock, balances and sync behaviour are checked as a client sees
 * them. Data lands on disk under tenants, which the first test also reads directly.
 */
package snr.keikopos.server

import ch.qos.logback.classic.Logger
import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.core.read.ListAppender
import io.ktor.client.HttpClient
import io.ktor.client.request.forms.formData
import io.ktor.client.request.forms.submitFormWithBinaryData
import io.ktor.client.request.get
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.server.testing.testApplication
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.slf4j.LoggerFactory
import java.io.File
import java.sql.DriverManager
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ServerTest {
    /**
     * Captures everything logged by the server's Main logger. otp reads codes from this list, so
     * the appender has to be attached before any request.
     */
    private val log = ListAppender<ILoggingEvent>().apply {
        start()
        (LoggerFactory.getLogger("snr.keikopos.server.Main") as Logger).addAppender(this)
    }
    /**
     * Eight UUID characters give each test instance its own tenant, so tests do not share data on
     * disk.
     */
    private val email = "toko${UUID.randomUUID().toString().take(8)}@example.com"
    private val base = "/$email/api"

    /**
     * Takes the newest matching log line, so a resent code wins; the code is that line's last six
     * characters.
     */
    private fun otp(of: String = email): String = log.list.last { it.formattedMessage.startsWith("OTP for $of:") }.formattedMessage.takeLast(6)

    /**
     * Has no status check, for requests that are expected to fail.
     */
    private suspend fun HttpClient.send(method: HttpMethod, path: String, body: String): HttpResponse = request(path) {
        this.method = method
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /**
     * Fails the test on any status other than 200, with the response body in the message.
     */
    private suspend fun HttpClient.post(path: String, body: String = "{}") = send(HttpMethod.Post, path, body).also {
        assertEquals(HttpStatusCode.OK, it.status, "$path: ${it.bodyAsText()}")
    }

    private suspend fun HttpClient.json(path: String): JsonElement = Json.parseToJsonElement(get(path).bodyAsText())

    /**
     * A missing field reads as 0.0.
     */
    private fun JsonElement.num(field: String) = jsonObject[field]?.jsonPrimitive?.double ?: 0.0

    /**
     * Fetches every row of one entity through Sync with version 0 and an age limit of 100000 days,
     * then picks the row by id. It throws if no row matches.
     */
    private suspend fun HttpClient.row(entity: String, id: String): JsonObject =
        json("$base/$entity/Sync?lastVersion=0&maxAgeDays=100000").jsonArray.first { it.jsonObject["id"]?.jsonPrimitive?.content == id }.jsonObject

    private suspend fun HttpClient.stock(kode: String) = row("stock", kode).num("qty")

    private suspend fun HttpClient.register(who: String = email): HttpClient {
        post("/api/UsersMaster/send-otp", """{"email":"$who"}""")
        post("/api/UsersMaster/register-with-otp", """{"email":"$who","password":"rahasia","nama":"Toko","otp":"${otp(who)}"}""")
        return this
    }

    private fun tenantTest(block: suspend HttpClient.() -> Unit) = testApplication {
        application { module() }
        client.register().block()
    }

    /**
     * Builds a sale with total 50, tunai 20, kredit 30 and sisa 30, and one detail whose id is the
     * sale id plus -1. Reposting the same sale id therefore hits the same detail row.
     */
    private fun jual(id: String, kode: String, qty: Double, tanggal: String = "2026-12-01") =
        """{"head":{"id":"$id","tanggal":"$tanggal","userId":"u1","kodeCustomer":"C1","total":50,"tunai":20,"kredit":30,"sisa":30},
           "details":[{"id":"$id-1","jualId":"$id","kodeBarang":"$kode","qty":$qty}]}"""

    @Test
    fun `register, login and reset password run on real codes`() = testApplication {
        application { module() }
        client.post("/api/UsersMaster/send-otp", """{"email":"$email"}""")
        // A wrong code fails with 400 and creates no tenant, so status is still 404.
        val wrong = client.send(HttpMethod.Post, "/api/UsersMaster/register-with-otp", """{"email":"$email","password":"a","nama":"T","otp":"x"}""")
        assertEquals(HttpStatusCode.BadRequest, wrong.status)
        assertEquals(HttpStatusCode.NotFound, client.get("/$email/status").status)
        // verify-otp does not consume the code, but register() sends a new one anyway.
        assertTrue(client.post("/api/UsersMaster/verify-otp", """{"email":"$email","otp":"${otp()}"}""").bodyAsText().contains("true"))
        client.register()
        // The email is now taken, so 409 comes back before the code is even checked.
        val again = client.send(HttpMethod.Post, "/api/UsersMaster/register-with-otp", """{"email":"$email","password":"a","nama":"T","otp":"${otp()}"}""")
        assertEquals(HttpStatusCode.Conflict, again.status)
        assertEquals(HttpStatusCode.OK, client.get("/$email/status").status)
        assertTrue(client.get("/api/UsersMaster/Email/$email").bodyAsText().contains("\"dbPath\""))

        // A second tenant whose email differs only by _ in place of . has its own database, so the
        // first tenant's Kopi stays invisible to it. Its stored hash also differs even though both
        // used the same password, because the salts are random.
        val twin = email.replace("@example.", "@example_")
        client.register(twin)
        client.post("$base/Barang", """{"id":"b1","kode":"K1","nama":"Kopi"}""")
        assertEquals("[]", client.get("/$twin/api/Barang").bodyAsText())
        val stored = DriverManager.getConnection("jdbc:sqlite:tenants/registry.db").use { conn ->
            listOf(email, twin).map { conn.prepareStatement("SELECT password FROM users_master WHERE email = ?").apply { setString(1, it) }.executeQuery().getString(1) }
        }
        assertTrue(stored[0] != stored[1], "same password, same hash: $stored")

        client.post("/api/Auth/login", """{"email":"$email","password":"rahasia"}""")
        client.post("/api/Auth/reset-password-request", """{"email":"$email"}""")
        val reset = """{"email":"$email","otp":"${otp()}","newPassword":"baru"}"""
        client.post("/api/Auth/reset-password", reset)
        // The reset code was consumed, so the replay fails.
        assertEquals(HttpStatusCode.BadRequest, client.send(HttpMethod.Post, "/api/Auth/reset-password", reset).status)
        assertEquals(HttpStatusCode.Unauthorized, client.send(HttpMethod.Post, "/api/Auth/login", """{"email":"$email","password":"rahasia"}""").status)
        client.post("/api/Auth/login", """{"email":"$email","password":"baru"}""")

        client.post("/api/Auth/reset-password-request", """{"email":"$email"}""")
        val code = otp()
        // Five wrong guesses delete the pending code, so the right code is refused afterwards.
        repeat(5) { client.post("/api/UsersMaster/verify-otp", """{"email":"$email","otp":"000000"}""") }
        val guessed = client.send(HttpMethod.Post, "/api/Auth/reset-password", """{"email":"$email","otp":"$code","newPassword":"c"}""")
        assertEquals(HttpStatusCode.BadRequest, guessed.status)
    }

    @Test
    fun `upload refuses a file that is not a database and swaps in one that is`() = tenantTest {
        post("$base/Barang", """{"id":"b1","kode":"K1","nama":"Kopi"}""")
        val tenantDb = File(json("/api/UsersMaster/Email/$email").jsonObject["dbPath"]!!.jsonPrimitive.content)
        // Keeps a byte copy of the database while it holds only b1. After b2 is added, uploading
        // this copy leaves only b1, which shows the live file was replaced.
        val copy = tenantDb.readBytes()
        suspend fun upload(bytes: ByteArray) = submitFormWithBinaryData("/api/upload-database?email=$email", formData {
            append("file", bytes, Headers.build { append(HttpHeaders.ContentDisposition, "filename=\"keikopos.db\"") })
        }).status
        assertEquals(HttpStatusCode.BadRequest, upload("not a database".repeat(100).toByteArray()))
        post("$base/Barang", """{"id":"b2","kode":"K2","nama":"Teh"}""")
        assertEquals(HttpStatusCode.OK, upload(copy))
        assertEquals(listOf("b1"), json("$base/Barang").jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })
    }

    @Test
    fun `master data is searched, paged, counted and deleted`() = tenantTest {
        post("$base/Barang/Batch", """[{"id":"b1","kode":"K1","nama":"Kopi"},{"id":"b2","kode":"K2","nama":"Teh"},{"id":"b3","kode":"G1","nama":"Gula"}]""")
        // Buying 4 of K1 gives it stock, while K2 has none.
        post("$base/Beli", """{"head":{"id":"B1","tanggal":"2026-12-01"},"details":[{"id":"d1","beliId":"B1","kodeBarang":"K1","qty":4}]}""")
        // search=k matches K1 and K2 by kode, because LIKE ignores ASCII case; Gula/G1 contains no
        // k.
        assertEquals("2", get("$base/Barang/Count?search=k").bodyAsText())
        assertEquals("3", get("$base/Barang/TotalCount").bodyAsText())
        // Rows are ordered by nama, so the first page of two is Gula and Kopi.
        assertEquals(listOf("Gula", "Kopi"), json("$base/Barang/Paged?page=1&pageSize=2").jsonArray.map { it.jsonObject["nama"]!!.jsonPrimitive.content })
        assertEquals(1, json("$base/Barang/Filtered?search=te").jsonArray.size)
        assertEquals(4.0, json("$base/Barang/VByKode/K1").num("stok"))
        assertEquals(0.0, json("$base/Barang/VByKode/K2").num("stok"))
        // K matches Kopi and Teh, ordered by name, with stock 4 and 0.
        assertEquals(listOf(4.0, 0.0), json("$base/BarangStok/PagedStokAkhir?search=K").jsonArray.map { it.num("stok") })
        send(HttpMethod.Delete, "$base/Barang/b2", "")
        assertEquals(HttpStatusCode.NotFound, get("$base/Barang/Kode/K2").status)
        // An unregistered tenant has no database, so the answer is 404.
        assertEquals(HttpStatusCode.NotFound, get("/nobody@example.com/api/Barang").status)
    }

    @Test
    fun `sales and purchases move stock once per detail, and deleting gives it back`() = tenantTest {
        post("$base/Beli/Batch", """[{"head":{"id":"B1","tanggal":"2026-12-01"},"details":[{"id":"d1","beliId":"B1","kodeBarang":"K1","qty":10}]}]""")
        post("$base/Jual", jual("J1", "K1", 3.0))
        // Reposting J1 with the same detail id replaces its 3 with 4, so stock is 10 − 4 = 6, not
        // 10 − 7.
        post("$base/Jual/Batch", "[${jual("J1", "K1", 4.0)}]")
        assertEquals(6.0, stock("K1"))
        assertEquals(1, json("$base/JualDetail?id=J1").jsonArray.size)
        send(HttpMethod.Delete, "$base/Jual/J1", "")
        // Deleting the sale returns its 4 units.
        assertEquals(10.0, stock("K1"))
        assertEquals(0, json("$base/JualDetail?id=J1").jsonArray.size)
        send(HttpMethod.Delete, "$base/Beli/B1", "")
        assertEquals(0.0, stock("K1"))
    }

    @Test
    fun `returns, stock counts and payments apply their triggers`() = tenantTest {
        post("$base/ReturJual", """{"head":{"id":"R1","tanggal":"2026-12-01"},"details":[{"id":"r1","returJualId":"R1","kodeBarang":"K1","qty":5}]}""")
        post("$base/ReturBeli/Batch", """[{"head":{"id":"R2","tanggal":"2026-12-01"},"details":[{"id":"r2","returBeliId":"R2","kodeBarang":"K1","qty":2}]}]""")
        // ReturJual adds 5 and ReturBeli takes away 2: 0 + 5 − 2 = 3.
        assertEquals(3.0, stock("K1"))
        post("$base/StockOpname", """{"id":"O1","tanggal":"2026-12-01","kodeBarang":"K1","qtySistem":3,"qtyFisik":7}""")
        // The count sets stock to qtyFisik 7. Deleting it restores 3, and undeleting sets 7 again.
        assertEquals(7.0, stock("K1"))
        send(HttpMethod.Delete, "$base/StockOpname/O1", "")
        assertEquals(3.0, stock("K1"))
        post("$base/StockOpname/Undelete/O1")
        assertEquals(7.0, stock("K1"))

        post("$base/Customer", """{"id":"c1","kode":"C1","nama":"Budi","piutang":30}""")
        post("$base/Jual", jual("J1", "K1", 1.0))
        post("$base/Piutang", """{"entry":{"id":"P1","tanggal":"2026-12-01","jualId":"J1","kodeCustomer":"C1","total":10}}""")
        post("$base/Piutang/Batch", """[{"entry":{"id":"P1","tanggal":"2026-12-01","jualId":"J1","kodeCustomer":"C1","total":12}}]""")
        // P1 reposted with total 12 replaces the 10, so both balances fall from 30 to 18 and not
        // to 8.
        assertEquals(18.0, row("jual", "J1").num("sisa"))
        assertEquals(18.0, row("customer", "c1").num("piutang"))
        post("$base/Supplier", """{"id":"s1","kode":"S1","nama":"Agen","hutang":100}""")
        post("$base/Beli", """{"head":{"id":"B1","tanggal":"2026-12-01","sisa":100},"details":[]}""")
        post("$base/Hutang", """{"entry":{"id":"H1","tanggal":"2026-12-01","beliId":"B1","kodeSupplier":"S1","total":40}}""")
        // A payment of 40 against sisa 100 and hutang 100 leaves 60 on both.
        assertEquals(60.0, row("beli", "B1").num("sisa"))
        assertEquals(60.0, row("supplier", "s1").num("hutang"))
    }

    @Test
    fun `every saved kind reaches sync, by version and cutoff`() = tenantTest {
        post("$base/HakAkses", """{"id":"h1","level":"KASIR","akses":"jual"}""")
        post("$base/Barang", """{"id":"b1","kode":"K1","nama":"Kopi"}""")
        post("$base/Jual", jual("OLD", "K1", 1.0, tanggal = "2020-01-01"))
        // Rows saved before this mark must not come back from SyncBatch. The 5 ms sleep puts every
        // later updatedAt strictly above the mark.
        val version = System.currentTimeMillis()
        Thread.sleep(5)
        post("$base/Jual", jual("J1", "K1", 1.0))
        post("$base/Hutang", """{"entry":{"id":"H1","tanggal":"2026-12-01"}}""")
        post("$base/Hutang/Batch", """[{"entry":{"id":"H2","tanggal":"2026-12-01"}}]""")
        post("$base/Piutang", """{"entry":{"id":"P1","tanggal":"2026-12-01"}}""")
        post("$base/Piutang/Batch", """[{"entry":{"id":"P2","tanggal":"2026-12-01"}}]""")
        post("$base/BiayaOperasional", """{"entry":{"id":"O1","tanggal":"2026-12-01"}}""")
        post("$base/BiayaOperasional/Batch", """[{"entry":{"id":"O2","tanggal":"2026-12-01"}}]""")
        post("$base/StockUse", """{"head":{"id":"S1","tanggal":"2026-12-01"},"details":[]}""")
        post("$base/StockUse/Batch", """[{"head":{"id":"S2","tanggal":"2026-12-01"},"details":[]}]""")
        post("$base/ReturBeli", """{"head":{"id":"R1","tanggal":"2026-12-01"},"details":[]}""")
        post("$base/ReturJual/Batch", """[{"head":{"id":"R2","tanggal":"2026-12-01"},"details":[]}]""")
        send(HttpMethod.Delete, "$base/StockUse/S2", "")

        val kinds = listOf("hutang", "piutang", "biayaoperasional", "stockuse", "returbeli", "returjual", "jual", "stock", "hakakses")
        // One request asks for every kind newer than the mark.
        val batch = post("$base/SyncBatch?maxAgeDays=100000", kinds.joinToString(",", "{", "}") { "\"$it\":$version" })
        val ids = Json.parseToJsonElement(batch.bodyAsText()).jsonObject.mapValues { (_, rows) -> rows.jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content } }
        assertEquals(listOf("H1", "H2"), ids["hutang"])
        assertEquals(listOf("P1", "P2"), ids["piutang"])
        assertEquals(listOf("O1", "O2"), ids["biayaoperasional"])
        assertEquals(listOf("S1", "S2"), ids["stockuse"])
        assertEquals(listOf("R1"), ids["returbeli"])
        assertEquals(listOf("R2"), ids["returjual"])
        assertEquals(listOf("J1"), ids["jual"])
        // K1's stock row changed when J1 was saved after the mark.
        assertEquals(listOf("K1"), ids["stock"])
        // HakAkses was saved before the mark, so that kind is absent from the reply.
        assertEquals(null, ids["hakakses"])
        // The deleted S2 still syncs, carrying isDeleted 1.
        assertEquals(1, row("stockuse", "S2").num("isDeleted").toInt())
        assertEquals(1, json("$base/hakakses/Sync?lastVersion=0").jsonArray.size)
        // Without maxAgeDays, the sale dated 2020 is left out even from version 0.
        assertEquals(listOf("J1"), json("$base/jual/Sync?lastVersion=0").jsonArray.map { it.jsonObject["id"]!!.jsonPrimitive.content })
    }

    @Test
    fun `daily cashier report sums the day's rows of each user`() = tenantTest {
        post("$base/User/Batch", """[{"userId":"u1","nama":"Kasir","aktif":1},{"userId":"u2","nama":"Lain","aktif":1}]""")
        // J1 and J2 fall on 2026-12-02 and J3 on the next day, so J3 stays out of the report.
        post("$base/Jual", jual("J1", "K1", 1.0, tanggal = "2026-12-02"))
        post("$base/Jual", jual("J2", "K1", 1.0, tanggal = "2026-12-02"))
        post("$base/Jual", jual("J3", "K1", 1.0, tanggal = "2026-12-03"))
        post("$base/Piutang", """{"entry":{"id":"P1","tanggal":"2026-12-02","userId":"u1","total":5,"tunai":5}}""")
        post("$base/Beli", """{"head":{"id":"B1","tanggal":"2026-12-02","userId":"u1","total":8,"tunai":8},"details":[]}""")
        post("$base/Hutang", """{"entry":{"id":"H1","tanggal":"2026-12-02","userId":"u1","total":3,"tunai":3}}""")
        post("$base/BiayaOperasional", """{"entry":{"id":"O1","tanggal":"2026-12-02","userId":"u1","total":6,"tunai":2,"nonTunai":4}}""")
        post("$base/ReturJual", """{"head":{"id":"R1","tanggal":"2026-12-02","userId":"u1","total":1,"tunai":1},"details":[]}""")
        post("$base/ReturBeli", """{"head":{"id":"R2","tanggal":"2026-12-02","userId":"u1","total":4,"tunai":4},"details":[]}""")
        post("$base/BiayaOperasional", """{"entry":{"id":"O2","tanggal":"2026-12-02","userId":"u2","total":7,"tunai":7}}""")
        post("$base/R_Sales_DailyUser/20261202u1", """{"tanggal":"2026-12-02","userId":"u1","modal":100,"setoran":150}""")

        val reports = json("$base/R_Sales_DailyUser?date=2026-12-02&calculate=true").jsonArray.associateBy { it.jsonObject["userId"]!!.jsonPrimitive.content }
        // u2 has no sales and no daily row, so its one operating cost with tunai 7 gives −7.
        assertEquals(-7.0, reports["u2"]?.num("totalTunai"))
        val report = reports.getValue("u1")
        // Two sales, each with total 50 and kredit 30, give jual 100 and jualKredit 60.
        assertEquals(100.0, report.num("jual"))
        assertEquals(60.0, report.num("jualKredit"))
        assertEquals(2.0, report.num("boOpTunai"))
        assertEquals(100.0 + 40 + 5 + 4 - 8 - 3 - 2 - 1, report.num("totalTunai"))
        // Expects setoran 150 from the daily row minus the 135 computed above.
        assertEquals(150.0 - 135, report.num("selisih"))
        val dashboard = json("$base/Dashboard?date=2026-12-02")
        // The dashboard for the same day shows jual 100, beli 8, operating costs 6 + 7 = 13 across
        // both users, and 2 sales.
        assertEquals(listOf(100.0, 8.0, 13.0, 2.0), listOf("jual", "beli", "biayaOperasional", "transaksi").map { dashboard.num(it) })
    }
}
