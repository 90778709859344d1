/*
 * Declares the row classes that Table turns into SQLite tables, one column per property in
 * declaration order, along with toModel conversions for some of them. Every property has a
 * default, so a row read from a table that lacks a column, or a model converted in without a
 * field, still decodes using that default. Most entities carry updatedAt, which selectAfter
 * compares, and an isSynced field that no model declares, so it is dropped on the way to a model
 * and reset to 0 on the way back.
 */
package snr.keikopos.db.entities

import kotlinx.serialization.Serializable
import snr.keikopos.db.convert
import snr.keikopos.models.*

fun UserEntity.toModel(): UserModel = convert()
/**
 * Like every toModel here, this is a JSON round trip through convert: fields match by name, and
 * fields that exist only on the entity, such as isSynced, are dropped.
 */
fun PerusahaanEntity.toModel(): PerusahaanModel = convert()
fun LokasiEntity.toModel(): LokasiModel = convert()
fun JenisEntity.toModel(): JenisModel = convert()
fun BiayaEntity.toModel(): BiayaModel = convert()
fun EdcEntity.toModel(): EdcModel = convert()
fun HakAksesEntity.toModel(): HakAksesModel = convert()
fun SupplierEntity.toModel(): SupplierModel = convert()
fun CustomerEntity.toModel(): CustomerModel = convert()
fun BarangEntity.toModel(): BarangModel = convert()
fun BarangMultiPriceEntity.toModel(): BarangMultiPriceModel = convert()
fun BoundedDeviceEntity.toModel(): BoundedDeviceModel = convert()
fun StockEntity.toModel(): StockModel = convert()
fun DailyUserEntity.toModel(): DailyUserModel = convert()
/**
 * The model has no password property, so this conversion leaves it out.
 */
fun UsersMasterEntity.toModel(): UsersMasterModel = convert()

/**
 * Stored in the users table, which is keyed on userId instead of id; aktif and isSynced are
 * INTEGER columns.
 */
@Serializable
data class UserEntity(val userId: String = "", val nama: String = "", val password: String = "", val level: String = "", val aktif: Int = 0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class PerusahaanEntity(val id: String = "", val nama: String = "", val alamat: String = "", val telp: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class LokasiEntity(val id: String = "", val nama: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class JenisEntity(val id: String = "", val nama: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class BiayaEntity(val id: String = "", val nama: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class EdcEntity(val id: String = "", val nama: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class HakAksesEntity(val id: String = "", val level: String = "", val akses: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * kode is the value that hutang entries match on when they change this hutang balance.
 */
@Serializable
data class SupplierEntity(val id: String = "", val kode: String = "", val nama: String = "", val alamat: String = "", val telp: String = "", val hutang: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * piutang is raised or lowered by piutang entries matched through kode.
 */
@Serializable
data class CustomerEntity(val id: String = "", val kode: String = "", val nama: String = "", val alamat: String = "", val telp: String = "", val piutang: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class BarangEntity(val id: String = "", val kode: String = "", val nama: String = "", val jenis: String = "", val satuan: String = "", val hargaBeli: Double = 0.0, val hargaJual: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class BarangMultiPriceEntity(val id: String = "", val kodeBarang: String = "", val qtyMin: Double = 0.0, val harga: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class BoundedDeviceEntity(val id: String = "", val nama: String = "", val userId: String = "", val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * id holds the item code that detail and opname rows carry as kodeBarang; qty can go below zero,
 * because updates only add deltas to it.
 */
@Serializable
data class StockEntity(val id: String = "", val qty: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * sisa moves with each piutang entry whose jualId equals this id, while total, tunai, nonTunai and
 * kredit are summed per tanggal and userId by DailyUserDao.
 */
@Serializable
data class JualHeadEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeCustomer: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val kredit: Double = 0.0, val sisa: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * sisa follows hutang entries linked through beliId in the same way.
 */
@Serializable
data class BeliHeadEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeSupplier: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val kredit: Double = 0.0, val sisa: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class ReturJualHeadEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class ReturBeliHeadEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * Stored as stock_use_head; deleting a head id through the stock-use path also removes its detail
 * rows.
 */
@Serializable
data class StockUseHeadEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val keterangan: String = "", val isDeleted: Int = 0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * Detail rows have no updatedAt or isSynced, so selectAfter does not apply to them, and they are
 * reached through jualId.
 */
@Serializable
data class JualDetailEntity(val id: String = "", val jualId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class BeliDetailEntity(val id: String = "", val beliId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class ReturJualDetailEntity(val id: String = "", val returJualId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class ReturBeliDetailEntity(val id: String = "", val returBeliId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

/**
 * stockUseId is the column that detailsOf filters on.
 */
@Serializable
data class StockUseDetailEntity(val id: String = "", val stockUseId: String = "", val kodeBarang: String = "", val qty: Double = 0.0)

/**
 * beliId points at a beli head id and kodeSupplier at a supplier kode, and total is the amount the
 * triggers move on both.
 */
@Serializable
data class HutangEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val beliId: String = "", val kodeSupplier: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class PiutangEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val jualId: String = "", val kodeCustomer: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

@Serializable
data class BiayaOperasionalEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeBiaya: String = "", val keterangan: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * isDeleted gates the stock effect: only a value of 0 applies qtyFisik minus qtySistem.
 */
@Serializable
data class StockOpnameEntity(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeBarang: String = "", val qtySistem: Double = 0.0, val qtyFisik: Double = 0.0, val isDeleted: Int = 0, val updatedAt: Long = 0, val isSynced: Int = 0)

/**
 * modal and setoran are nullable, so they stay NULL in their REAL columns until set, while every
 * other money field defaults to 0.0.
 */
@Serializable
data class DailyUserEntity(
    val id: String = "", val tanggal: String = "", val userId: String = "", val modal: Double? = null, val setoran: Double? = null,
    val jual: Double = 0.0, val jualTunai: Double = 0.0, val jualNonTunai: Double = 0.0, val jualKredit: Double = 0.0,
    val piutang: Double = 0.0, val piutangTunai: Double = 0.0, val piutangNonTunai: Double = 0.0,
    val returJual: Double = 0.0, val returJualTunai: Double = 0.0,
    val beli: Double = 0.0, val beliTunai: Double = 0.0, val beliNonTunai: Double = 0.0,
    val hutang: Double = 0.0, val hutangTunai: Double = 0.0, val hutangNonTunai: Double = 0.0,
    val boOp: Double = 0.0, val boOpTunai: Double = 0.0, val boOpNonTunai: Double = 0.0,
    val returBeli: Double = 0.0, val returBeliTunai: Double = 0.0,
    val totalTunai: Double = 0.0, val totalNonTunai: Double = 0.0, val selisih: Double = 0.0
)

/**
 * Has no updatedAt, so selectAfter cannot be used on tenant_info.
 */
@Serializable
data class TenantInfoEntity(val id: String = "", val email: String = "", val nama: String = "")

/**
 * Has no id property, so a Table for it must be given another key column.
 */
@Serializable
data class UsersMasterEntity(val email: String = "", val nama: String = "", val password: String = "", val dbPath: String = "", val updatedAt: Long = 0)
