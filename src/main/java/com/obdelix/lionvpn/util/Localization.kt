package com.obdelix.lionvpn.util

// Translates the newer version's English UI texts (V2RayVpnService); the app ships them in English only, so a text is its own translation.
object Localization {
    fun tr(text: String): String = text
}
