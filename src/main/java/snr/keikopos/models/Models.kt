/*
 * Declares the serializable shapes that are passed outside the database layer, together with the
 * conversions between them and entities. Each model mirrors an entity with the same property names
 * but without isSynced, and UsersMasterModel also leaves out password. Transaction DTOs pair a
 * head model with its detail models, while entry DTOs wrap single-row records. Every conversion
 * goes through convert, which encodes a value to a JSON tree and decodes it into the target,
 * matching fields by name.
 */
package snr.keikopos.models

import kotlinx.serialization.Serializable
import snr.keikopos.db.convert
import snr.keikopos.db.entities.*

@Serializable
data class GenericResponse(val success: Boolean, val message: String = "")
/**
 * Unlike UsersMasterModel, this model keeps password, so password passes through both toModel and
 * toEntity.
 */
@Serializable
data class UserModel(val userId: String = "", val nama: String = "", val password: String = "", val level: String = "", val aktif: Int = 0, val updatedAt: Long = 0)

@Serializable
data class PerusahaanModel(val id: String = "", val nama: String = "", val alamat: String = "", val telp: String = "", val updatedAt: Long = 0)

@Serializable
data class LokasiModel(val id: String = "", val nama: String = "", val updatedAt: Long = 0)

@Serializable
data class JenisModel(val id: String = "", val nama: String = "", val updatedAt: Long = 0)

@Serializable
data class BiayaModel(val id: String = "", val nama: String = "", val updatedAt: Long = 0)

@Serializable
data class EdcModel(val id: String = "", val nama: String = "", val updatedAt: Long = 0)

@Serializable
data class HakAksesModel(val id: String = "", val level: String = "", val akses: String = "", val updatedAt: Long = 0)

/**
 * hutang carries the entity balance that applied hutang entries lower.
 */
@Serializable
data class SupplierModel(val id: String = "", val kode: String = "", val nama: String = "", val alamat: String = "", val telp: String = "", val hutang: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class CustomerModel(val id: String = "", val kode: String = "", val nama: String = "", val alamat: String = "", val telp: String = "", val piutang: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class BarangModel(val id: String = "", val kode: String = "", val nama: String = "", val jenis: String = "", val satuan: String = "", val hargaBeli: Double = 0.0, val hargaJual: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class BarangMultiPriceModel(val id: String = "", val kodeBarang: String = "", val qtyMin: Double = 0.0, val harga: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class BoundedDeviceModel(val id: String = "", val nama: String = "", val userId: String = "", val updatedAt: Long = 0)

/**
 * id is the item code, and qty is the running quantity kept by the stock triggers.
 */
@Serializable
data class StockModel(val id: String = "", val qty: Double = 0.0, val updatedAt: Long = 0)

/**
 * sisa is copied as is in both directions, so upserting a converted head writes the sisa it
 * carries.
 */
@Serializable
data class JualHeadModel(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeCustomer: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val kredit: Double = 0.0, val sisa: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class BeliHeadModel(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeSupplier: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val kredit: Double = 0.0, val sisa: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class ReturJualHeadModel(val id: String = "", val tanggal: String = "", val userId: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class ReturBeliHeadModel(val id: String = "", val tanggal: String = "", val userId: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class StockUseHeadModel(val id: String = "", val tanggal: String = "", val userId: String = "", val keterangan: String = "", val isDeleted: Int = 0, val updatedAt: Long = 0)

@Serializable
data class JualDetailModel(val id: String = "", val jualId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class BeliDetailModel(val id: String = "", val beliId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class ReturJualDetailModel(val id: String = "", val returJualId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class ReturBeliDetailModel(val id: String = "", val returBeliId: String = "", val kodeBarang: String = "", val qty: Double = 0.0, val harga: Double = 0.0)

@Serializable
data class StockUseDetailModel(val id: String = "", val stockUseId: String = "", val kodeBarang: String = "", val qty: Double = 0.0)

@Serializable
data class HutangModel(val id: String = "", val tanggal: String = "", val userId: String = "", val beliId: String = "", val kodeSupplier: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class PiutangModel(val id: String = "", val tanggal: String = "", val userId: String = "", val jualId: String = "", val kodeCustomer: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val updatedAt: Long = 0)

@Serializable
data class BiayaOperasionalModel(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeBiaya: String = "", val keterangan: String = "", val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0, val updatedAt: Long = 0)

/**
 * A value of 0 for isDeleted is the only one for which the stock opname path changes stock.
 */
@Serializable
data class StockOpnameModel(val id: String = "", val tanggal: String = "", val userId: String = "", val kodeBarang: String = "", val qtySistem: Double = 0.0, val qtyFisik: Double = 0.0, val isDeleted: Int = 0, val updatedAt: Long = 0)

/**
 * Matches DailyUserEntity field for field, so conversion in either direction loses nothing.
 */
@Serializable
data class DailyUserModel(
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
 * Has no password, so converting a UsersMasterEntity to this model drops it.
 */
@Serializable
data class UsersMasterModel(val email: String = "", val nama: String = "", val dbPath: String = "", val updatedAt: Long = 0)

/**
 * Holds the Barang fields plus stok, which BarangEntity lacks, so converting a BarangEntity into
 * this model would leave stok at 0.0.
 */
@Serializable
data class BarangStokModel(val id: String = "", val kode: String = "", val nama: String = "", val jenis: String = "", val satuan: String = "", val hargaBeli: Double = 0.0, val hargaJual: Double = 0.0, val updatedAt: Long = 0, val stok: Double = 0.0)

/**
 * details defaults to an empty list, so a body without a details key decodes to a head on its own.
 */
@Serializable
data class JualTransactionDto(val head: JualHeadModel, val details: List<JualDetailModel> = emptyList())

@Serializable
data class BeliTransactionDto(val head: BeliHeadModel, val details: List<BeliDetailModel> = emptyList())

@Serializable
data class ReturJualTransactionDto(val head: ReturJualHeadModel, val details: List<ReturJualDetailModel> = emptyList())

@Serializable
data class ReturBeliTransactionDto(val head: ReturBeliHeadModel, val details: List<ReturBeliDetailModel> = emptyList())

@Serializable
data class StockUseTransactionDto(val head: StockUseHeadModel, val details: List<StockUseDetailModel> = emptyList())

/**
 * Single-row records have no detail table, so their DTO carries just one entry.
 */
@Serializable
data class HutangTransactionDto(val entry: HutangModel)

@Serializable
data class PiutangTransactionDto(val entry: PiutangModel)

@Serializable
data class BiayaOperasionalTransactionDto(val entry: BiayaOperasionalModel)

@Serializable
data class StockOpnameTransactionDto(val entry: StockOpnameModel)

/**
 * The model has no isSynced, so the entity gets the default 0, and any other field the model lacks
 * also takes the entity's default instead of raising an error.
 */
fun UserModel.toEntity(): UserEntity = convert()
fun PerusahaanModel.toEntity(): PerusahaanEntity = convert()
fun HakAksesModel.toEntity(): HakAksesEntity = convert()
fun SupplierModel.toEntity(): SupplierEntity = convert()
fun CustomerModel.toEntity(): CustomerEntity = convert()
fun BarangModel.toEntity(): BarangEntity = convert()
fun BarangMultiPriceModel.toEntity(): BarangMultiPriceEntity = convert()
fun BoundedDeviceModel.toEntity(): BoundedDeviceEntity = convert()
fun BiayaModel.toEntity(): BiayaEntity = convert()
/**
 * Copies every head field including sisa, and the stored row is replaced outright when the result
 * is upserted.
 */
fun JualHeadModel.toEntity(): JualHeadEntity = convert()
/**
 * Detail models and entities have identical fields, so this round trip loses nothing.
 */
fun JualDetailModel.toEntity(): JualDetailEntity = convert()
fun BeliHeadModel.toEntity(): BeliHeadEntity = convert()
fun BeliDetailModel.toEntity(): BeliDetailEntity = convert()
fun ReturJualHeadModel.toEntity(): ReturJualHeadEntity = convert()
fun ReturJualDetailModel.toEntity(): ReturJualDetailEntity = convert()
fun ReturBeliHeadModel.toEntity(): ReturBeliHeadEntity = convert()
fun ReturBeliDetailModel.toEntity(): ReturBeliDetailEntity = convert()
fun StockUseHeadModel.toEntity(): StockUseHeadEntity = convert()
fun StockUseDetailModel.toEntity(): StockUseDetailEntity = convert()
fun HutangModel.toEntity(): HutangEntity = convert()
fun PiutangModel.toEntity(): PiutangEntity = convert()
fun BiayaOperasionalModel.toEntity(): BiayaOperasionalEntity = convert()
fun StockOpnameModel.toEntity(): StockOpnameEntity = convert()
/**
 * Both sides have the same fields, so nothing is dropped or filled with a default.
 */
fun DailyUserModel.toEntity(): DailyUserEntity = convert()

/**
 * Drops isSynced, the only field the entity has that the model lacks.
 */
fun JualHeadEntity.toModel(): JualHeadModel = convert()
fun JualDetailEntity.toModel(): JualDetailModel = convert()
fun BeliHeadEntity.toModel(): BeliHeadModel = convert()
fun BeliDetailEntity.toModel(): BeliDetailModel = convert()
fun ReturJualHeadEntity.toModel(): ReturJualHeadModel = convert()
fun ReturBeliHeadEntity.toModel(): ReturBeliHeadModel = convert()
fun StockUseHeadEntity.toModel(): StockUseHeadModel = convert()
fun HutangEntity.toModel(): HutangModel = convert()
fun PiutangEntity.toModel(): PiutangModel = convert()
fun BiayaOperasionalEntity.toModel(): BiayaOperasionalModel = convert()
/**
 * Drops isSynced but keeps isDeleted, so callers can see entries that no longer affect stock.
 */
fun StockOpnameEntity.toModel(): StockOpnameModel = convert()
