package com.syrotro.app.network

import com.syrotro.app.BuildConfig

/**
 * init/session 下发的共享密钥。
 *
 * 加密接口的请求不带密钥，请求和响应都用双方共有的这一密钥加解密。
 * 应用第一次需要时向 api 主机 POST /api/init/session（请求头 appId），服务端在 JSON 字段
 * sharedKey 下发 32 个 ASCII 字符；它的 UTF-8 字节即 AES-256 密钥，前 16 字节作 IV
 * （见 EncryptionManager.generateEncryptionParams），同一个值也作为上传接口的 sharedKey 请求头。上传遇到 401 时重新同步一次
 * （TokenRefreshManager.doMiniProgramLoginForUpload）。密钥只在内存里，重进应用即重新同步。
 */
object ApiSecurityConfig {
    const val APP_ID_DEFAULT = BuildConfig.APPLICATION_ID

    @Volatile
    private var sharedKey = ""

    fun resolveSharedKeyUtf8OrEmpty(): String = sharedKey

    /** 向服务端领取新的共享密钥并保存；失败时保留原值并返回 null */
    @Synchronized
    fun syncSession(): String? = ApiService.requestInitSession()?.also { sharedKey = it }

    /** 还没有共享密钥时先同步一次；仍没有则返回 "" */
    fun ensureSharedKey(): String = sharedKey.ifEmpty { syncSession().orEmpty() }
}
