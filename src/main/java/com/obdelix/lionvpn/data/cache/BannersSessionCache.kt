package com.obdelix.lionvpn.data.cache

// Banners shown this session; AppCache.clearAll resets it (the only member called).
object BannersSessionCache {
    fun reset() {}
}
