/*
 * Opens one SQLite connection for a tenant's file and wraps each of its tables in a Table or a DAO
 * built on Table, all sharing that connection. Constructing the class runs every table's creation
 * statement in field order, so building it is enough to prepare a new file. Callers reach the
 * tables through the accessor methods, which return the same instances each time, and call close
 * when done.
 */
package snr.keikopos.db

import kotlinx.serialization.serializer
import snr.keikopos.db.dao.DailyUserDao
import snr.keikopos.db.dao.TransactionDao
import snr.keikopos.db.dao.UserDao
import snr.keikopos.db.entities.*
import java.sql.Connection
import java.sql.DriverManager

/** A tenant's database: opening it creates every table that is missing. */
class KeikoDatabase(path: String) {
    /**
     * Every DAO below receives this connection, and Table serializes its statements by locking
     * this same object.
     */
    private val conn: Connection = DriverManager.getConnection("jdbc:sqlite:$path")

    /**
     * Reified so that serializer<T>() resolves for the entity type at each call site; the table is
     * keyed on its id column by default.
     */
    private inline fun <reified T> table(name: String) = Table(conn, name, serializer<T>())

    /**
     * Derives both table names from one stem: the stem retur_jual gives retur_jual_head and
     * retur_jual_detail, and detail rows link to their head through headColumn.
     */
    private inline fun <reified H, reified D> transaction(name: String, headColumn: String) =
        TransactionDao(conn, "${name}_head", serializer<H>(), "${name}_detail", serializer<D>(), headColumn)

    /**
     * UserDao and DailyUserDao set their own table names and keys instead of going through the
     * table helper.
     */
    private val users = UserDao(conn)
    private val perusahaan = table<PerusahaanEntity>("perusahaan")
    private val lokasi = table<LokasiEntity>("lokasi")
    private val jenis = table<JenisEntity>("jenis")
    private val biaya = table<BiayaEntity>("biaya")
    private val edc = table<EdcEntity>("edc")
    private val hakAkses = table<HakAksesEntity>("hak_akses")
    private val supplier = table<SupplierEntity>("supplier")
    private val customer = table<CustomerEntity>("customer")
    private val barang = table<BarangEntity>("barang")
    private val barangMultiPrice = table<BarangMultiPriceEntity>("barang_multi_price")
    private val boundedDevice = table<BoundedDeviceEntity>("bounded_device")
    private val stock = table<StockEntity>("stock")
    private val jual = transaction<JualHeadEntity, JualDetailEntity>("jual", "jualId")
    private val beli = transaction<BeliHeadEntity, BeliDetailEntity>("beli", "beliId")
    private val returJual = transaction<ReturJualHeadEntity, ReturJualDetailEntity>("retur_jual", "returJualId")
    private val returBeli = transaction<ReturBeliHeadEntity, ReturBeliDetailEntity>("retur_beli", "returBeliId")
    private val stockUse = transaction<StockUseHeadEntity, StockUseDetailEntity>("stock_use", "stockUseId")
    private val hutang = table<HutangEntity>("hutang")
    private val piutang = table<PiutangEntity>("piutang")
    private val biayaOperasional = table<BiayaOperasionalEntity>("biaya_operasional")
    private val stockOpname = table<StockOpnameEntity>("stock_opname")
    private val dailyUser = DailyUserDao(conn)
    private val tenantInfo = table<TenantInfoEntity>("tenant_info")

    fun userDao() = users
    fun perusahaanDao() = perusahaan
    fun lokasiDao() = lokasi
    fun jenisDao() = jenis
    fun biayaDao() = biaya
    fun edcDao() = edc
    fun hakAksesDao() = hakAkses
    fun supplierDao() = supplier
    fun customerDao() = customer
    fun barangDao() = barang
    fun barangMultiPriceDao() = barangMultiPrice
    fun boundedDeviceDao() = boundedDevice
    fun stockDao() = stock
    fun jualDao() = jual
    fun beliDao() = beli
    fun returJualDao() = returJual
    fun returBeliDao() = returBeli
    fun stockUseDao() = stockUse
    fun hutangDao() = hutang
    fun piutangDao() = piutang
    fun biayaOperasionalDao() = biayaOperasional
    fun stockOpnameDao() = stockOpname
    fun dailyUserDao() = dailyUser
    fun tenantInfoDao() = tenantInfo

    /**
     * Closes the shared connection, after which every DAO of this instance throws on use.
     */
    fun close() = conn.close()
}

class DatabaseBuilder(private val path: String) {
    /**
     * Each call opens a new connection and runs table creation again, which leaves existing tables
     * unchanged.
     */
    fun build() = KeikoDatabase(path)
}

fun getDatabaseBuilder(path: String) = DatabaseBuilder(path)
