/*
 * Keeps at most 64 bitmaps by key, evicting the least recently used.
 */
package com.syrotro.app

import android.graphics.Bitmap
import android.util.LruCache

class AvatarCache : LruCache<String, Bitmap>(64)
