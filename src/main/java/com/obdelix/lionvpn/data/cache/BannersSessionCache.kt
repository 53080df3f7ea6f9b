package com.obdelix.lionvpn.data.cache

// Banners shown this session: none are kept, so AppCache.clearAll's reset has nothing to clear.
object BannersSessionCache {
    fun reset() {}
}
