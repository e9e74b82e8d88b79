// Stand-in for Play services' shortened SafeParcel helpers and the sign-in request options they
// carry: a header-framed parcel layout with numbered fields, written by ParcelWriter and read back
// by the kind-switched ParcelCreator.
package unnamed

import android.os.BadParcelableException
import android.os.Parcel
import android.os.Parcelable

/**
 * A long header's size is written as 0 by beginHeader and patched by finishHeader, and
 * ParcelCreator reads each field whose id is 1 to 7 into one slot per id before building the
 * object.
 */
interface SafeParcel : Parcelable

abstract class SafeParcelableBase : SafeParcel {
    override fun describeContents() = 0
}

object ObjectUtil {
    @JvmStatic fun equal(a: Any?, b: Any?): Boolean = a == b
}

/**
 * A header is an int, (size << 16) | id, or 0xFFFF0000 | id followed by the size as an int. An
 * object is a header with the magic id around its fields.
 */
object ParcelWriter {
    /** Writes a long header with a size to patch; returns where the content starts. */
    @JvmStatic
    fun beginHeader(id: Int, parcel: Parcel): Int {
        parcel.writeInt(-0x10000 or id)
        parcel.writeInt(0)
        return parcel.dataPosition()
    }

    @JvmStatic
    fun finishHeader(start: Int, parcel: Parcel) {
        val end = parcel.dataPosition()
        parcel.setDataPosition(start - 4)
        parcel.writeInt(end - start)
        parcel.setDataPosition(end)
    }

    @JvmStatic
    fun writeFieldHeader(parcel: Parcel, id: Int, size: Int) {
        if (size >= 0xFFFF) {
            parcel.writeInt(-0x10000 or id)
            parcel.writeInt(size)
        } else {
            parcel.writeInt(size shl 16 or id)
        }
    }

    @JvmStatic
    fun writeParcelable(parcel: Parcel, id: Int, value: Parcelable?, flags: Int) {
        if (value == null) return
        val start = beginHeader(id, parcel)
        value.writeToParcel(parcel, flags)
        finishHeader(start, parcel)
    }

    @JvmStatic
    fun writeString(parcel: Parcel, id: Int, value: String?) {
        if (value == null) return
        val start = beginHeader(id, parcel)
        parcel.writeString(value)
        finishHeader(start, parcel)
    }
}

/** Reads kind 0 TimeRange, 2 SavedState and 7 ParcelableConfig; fields it does not know are skipped. */
@Suppress("UNCHECKED_CAST")
class ParcelCreator<T>(private val kind: Int) : Parcelable.ClassLoaderCreator<T> {
    override fun createFromParcel(source: Parcel): T = createFromParcel(source, null)

    override fun createFromParcel(source: Parcel, loader: ClassLoader?): T {
        if (kind == 2) return SavedState(source, loader) as T
        val fields = readFields(source)
        return when (kind) {
            0 -> TimeRange(fields[1] as Long? ?: 0L, fields[2] as Long? ?: 0L)
            else -> ParcelableConfig(fields[1] as PrimaryOptions?, fields[2] as SecondaryOptions?, fields[3] as String?,
                fields[4] as Boolean? ?: false, fields[5] as Int? ?: 0, fields[6] as ExtraOptions?, fields[7] as AdditionalOptions?)
        } as T
    }

    override fun newArray(size: Int): Array<T> = when (kind) {
        0 -> arrayOfNulls<TimeRange>(size)
        2 -> arrayOfNulls<SavedState>(size)
        else -> arrayOfNulls<ParcelableConfig>(size)
    } as Array<T>

    private fun readFields(parcel: Parcel): Array<Any?> {
        val fields = arrayOfNulls<Any>(8)
        val header = parcel.readInt()
        if (header and 0xFFFF != 20293) throw BadParcelableException("Expected object header. Got 0x" + Integer.toHexString(header))
        val end = parcel.dataPosition() + sizeOf(header, parcel)
        if (end < parcel.dataPosition() || end > parcel.dataSize()) throw BadParcelableException("Size read is invalid start=${parcel.dataPosition()} end=$end")
        while (parcel.dataPosition() < end) {
            val field = parcel.readInt()
            val size = sizeOf(field, parcel)
            val start = parcel.dataPosition()
            val id = field and 0xFFFF
            if (id in 1..7) fields[id] = when {
                // The long is read without checking that the field's size is 8, whereas Play
                // services' SafeParcelReader throws when the size differs.
                kind == 0 -> if (id <= 2) parcel.readLong() else null
                id == 1 -> PrimaryOptions.CREATOR.createFromParcel(parcel)
                id == 2 -> SecondaryOptions.CREATOR.createFromParcel(parcel)
                id == 3 -> parcel.readString()
                id == 4 -> parcel.readInt() != 0
                id == 5 -> parcel.readInt()
                id == 6 -> ExtraOptions.CREATOR.createFromParcel(parcel)
                else -> AdditionalOptions.CREATOR.createFromParcel(parcel)
            }
            parcel.setDataPosition(start + size)
        }
        // Nothing checks that reading stopped exactly at the object's end, whereas Play services'
        // creators throw when the position differs from it.
        return fields
    }

    private fun sizeOf(header: Int, parcel: Parcel): Int = if (header ushr 16 == 0xFFFF) parcel.readInt() else header ushr 16
}

private inline fun <reified T> creator(crossinline read: (Parcel) -> T) = object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = read(source)

    override fun newArray(size: Int): Array<T?> = arrayOfNulls(size)
}

/** Password sign-in options. */
data class PrimaryOptions(@JvmField val supported: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(if (supported) 1 else 0)

    companion object {
        @JvmField val CREATOR = creator { PrimaryOptions(it.readInt() != 0) }
    }
}

/** ID token sign-in options. */
data class SecondaryOptions(@JvmField val supported: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeInt(if (supported) 1 else 0)

    companion object {
        @JvmField val CREATOR = creator { SecondaryOptions(it.readInt() != 0) }
    }
}

/** Passkey options: a challenge and a relying party id. */
class ExtraOptions(@JvmField val supported: Boolean, @JvmField val challenge: ByteArray?, @JvmField val rpId: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (supported) 1 else 0)
        dest.writeByteArray(challenge)
        dest.writeString(rpId)
    }

    override fun equals(other: Any?) = other is ExtraOptions && other.supported == supported &&
        challenge.contentEquals(other.challenge) && other.rpId == rpId

    override fun hashCode() = arrayOf<Any?>(supported, challenge.contentHashCode(), rpId).contentHashCode()

    companion object {
        @JvmField val CREATOR = creator { ExtraOptions(it.readInt() != 0, it.createByteArray(), it.readString()) }
    }
}

/** Passkey options given as request JSON. */
data class AdditionalOptions(@JvmField val supported: Boolean, @JvmField val requestJson: String?) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (supported) 1 else 0)
        dest.writeString(requestJson)
    }

    companion object {
        @JvmField val CREATOR = creator { AdditionalOptions(it.readInt() != 0, it.readString()) }
    }
}
