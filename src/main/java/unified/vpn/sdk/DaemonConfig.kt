/*
 * Holds daemon class specs that Gson fills from the "daemons" key, and callers get only a
 * read-only view of them.
 */
package unified.vpn.sdk

import com.anchorfree.toolkit.clz.ClassSpec
import com.google.gson.annotations.SerializedName

import java.util.Collections

class DaemonConfig(daemons: List<ClassSpec<Daemon>>) {

    @SerializedName("daemons")
    private val daemons: List<ClassSpec<Daemon>> = daemons

    fun getDaemons(): List<ClassSpec<Daemon>> = Collections.unmodifiableList(daemons)
}
