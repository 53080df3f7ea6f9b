/*
 * Converts Parcelable objects and raw parcel contents to and from Base64 text. write marshalls a
 * parcel and encodes its bytes, while read and readData decode the text, unmarshall it into a
 * pooled Parcel and rewind it before reading. Each borrowed parcel is recycled afterward.
 */
package unified.vpn.sdk

import android.os.Parcel
import android.os.Parcelable
import android.util.Base64

object DataParcel {
    private val LOGGER = Logger.create("DataParcel")

    @JvmStatic
    fun <T : Parcelable> read(data: String, clz: Class<T>): T? {
        // Decoding runs before the try, so malformed Base64 throws to the caller instead of
        // returning null.
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            // Unmarshalling leaves the position at the end, so rewinding lets reads start from the
            // first byte.
            parcel.setDataPosition(0)
            parcel.readParcelable(clz.classLoader)
        } catch (tr: Throwable) {
            LOGGER.error(tr)
            null
        } finally {
            parcel.recycle()
        }
    }

    @JvmStatic
    fun <T> readData(data: String, reader: (Parcel) -> T): T? {
        val bytes = Base64.decode(data, Base64.DEFAULT)
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(bytes, 0, bytes.size)
            parcel.setDataPosition(0)
            reader(parcel)
        } catch (tr: Throwable) {
            LOGGER.error(tr)
            null
        } finally {
            parcel.recycle()
        }
    }

    @JvmStatic
    fun write(obj: Parcelable): String {
        val parcel = Parcel.obtain()
        parcel.writeParcelable(obj, 0)
        val bytes = parcel.marshall()
        parcel.recycle()
        return Base64.encode(bytes, Base64.DEFAULT).toString(Charsets.UTF_8)
    }
}
