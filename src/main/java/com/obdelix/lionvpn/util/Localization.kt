package com.obdelix.lionvpn.util

// Translates V2RayVpnService's English UI texts; the app ships them in English only, so a text is its own translation.
object Localization {
    fun tr(text: String): String = text
}
