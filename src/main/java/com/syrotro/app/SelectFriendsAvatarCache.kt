package com.syrotro.app

import android.graphics.Bitmap
import android.util.LruCache

/**
 * 头像缓存（LRU，最多 64 个）
 */
class SelectFriendsAvatarCache : LruCache<String, Bitmap>(64)
