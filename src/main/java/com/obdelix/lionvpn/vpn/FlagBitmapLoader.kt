package com.obdelix.lionvpn.vpn

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import java.util.Locale

// Loads a country's flag as a square bitmap for the VPN notification (V2RayVpnService, AutoConnectManager):
// the app's drawable "flag_<code>", or null when there is none.
object FlagBitmapLoader {
    fun load(context: Context, code: String?, dimensionPx: Int): Bitmap? {
        val name = "flag_" + (code?.trim()?.lowercase(Locale.US)?.takeIf { it.isNotEmpty() } ?: return null)
        val id = context.resources.getIdentifier(name, "drawable", context.packageName)
        if (id == 0) return null
        val drawable = context.getDrawable(id) ?: return null
        return Bitmap.createBitmap(dimensionPx, dimensionPx, Bitmap.Config.ARGB_8888).also {
            drawable.setBounds(0, 0, dimensionPx, dimensionPx)
            drawable.draw(Canvas(it))
        }
    }
}
