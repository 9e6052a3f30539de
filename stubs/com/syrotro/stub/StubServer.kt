/*
 * Stand-in for the app's backend (the hosts service.example and api.example), on OkHttp's
 * MockWebServer, listening on 127.0.0.1. Tests and the start point the app at it through the
 * system property ApiService.SERVER_PROPERTY. It speaks the protocol the client reads:
 * - POST /api/init/session: issues a shared key (see ApiSecurityConfig in the app);
 * - POST /half-turn/...: body {"data": AES-CBC(params)} under one of the issued keys, reply
 *   {code, message, requestId, result, data: AES-CBC(json)} under the same key; code 1 success,
 *   40001 expired token, negative codes for refused requests;
 * - POST /api/file/common-upload: multipart "file", files served back at GET /files/{id};
 * - the chat WebSocket at /half-turn/chat/{accessToken}.
 * Every reply is computed from the request and the state earlier requests made.
 */
package com.syrotro.stub

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.MultipartReader
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/** A refused request: the envelope carries this code and message. */
class StubFailure(val code: Int, message: String) : Exception(message)

/** One decrypted API call. */
class StubCall(val server: StubServer, val path: String, val params: JsonObject, private val headerToken: String?) {
    val token: String? get() = headerToken ?: params.get("accessToken")?.takeIf { it.isJsonPrimitive }?.asString

    /** The signed-in caller; an unknown or expired token is refused with 40001. */
    val user: StubUser by lazy { server.state.userForToken(token) ?: throw StubFailure(40001, "登录已过期") }

    fun str(key: String): String = params.get(key)?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
    fun int(key: String, default: Int = 0): Int = str(key).toIntOrNull() ?: default
    fun long(key: String, default: Long = 0): Long = str(key).toLongOrNull() ?: default
    fun ints(key: String): List<Int> =
        params.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.mapNotNull { it.asString.toIntOrNull() }.orEmpty()
}

class StubServer {
    val state = StubState()
    private val web = MockWebServer()
    private val gson = Gson()
    private val random = SecureRandom()
    private val keys = CopyOnWriteArrayList<String>()
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val routes = ConcurrentHashMap<String, (StubCall) -> Any?>()

    /** Base URL of the server, e.g. http://127.0.0.1:41234 */
    val baseUrl: String get() = "http://127.0.0.1:${web.port}"

    init {
        AuthRoutes(this)
        UserRoutes(this)
    }
    val membership = MembershipRoutes(this)
    val planet = PlanetRoutes(this)
    val feed = FeedRoutes(this)
    val friends = FriendRoutes(this)
    val chat = ChatRoutes(this)
    val account = AccountRoutes(this)
    val remind = RemindRoutes(this)

    /** Registers the handler of /half-turn/{path}; its return value becomes the reply's data. */
    fun route(path: String, handler: (StubCall) -> Any?) {
        routes["/half-turn/$path"] = handler
    }

    fun start(): StubServer {
        web.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        web.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() = web.shutdown()

    /** Serves bytes at {baseUrl}/files/{name}, as uploaded files are served. */
    fun putFile(name: String, type: String, bytes: ByteArray) {
        files[name] = type to bytes
    }

    fun log(message: String) = println("[stub] $message")

    /** A time as the replies carry it (createTime, msgTime, ...). */
    fun formatTime(ms: Long, pattern: String = "yyyy-MM-dd HH:mm:ss"): String =
        SimpleDateFormat(pattern, Locale.getDefault()).format(Date(ms))

    /** One page of the list by the call's pageNum (or page) and pageSize, with the paging meta the client reads. */
    fun <T> page(call: StubCall, all: List<T>, defaultSize: Int = 20, row: (T) -> Any?): Map<String, Any> {
        val size = call.int("pageSize", defaultSize).coerceIn(1, 100)
        val current = call.int("pageNum", call.int("page", 1)).coerceAtLeast(1)
        return mapOf(
            "records" to all.drop((current - 1) * size).take(size).map(row),
            "current" to current,
            "size" to size,
            "total" to all.size,
            "pages" to maxOf(1, (all.size + size - 1) / size)
        )
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        return try {
            when {
                path == "/api/init/session" -> plain(JsonObject().apply {
                    addProperty("code", 0)
                    addProperty("msg", "ok")
                    addProperty("sharedKey", issueKey())
                })
                path == "/api/file/common-upload" -> upload(request)
                path.startsWith("/files/") -> files[path.removePrefix("/files/")]
                    ?.let { (type, bytes) -> MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(bytes)) }
                    ?: MockResponse().setResponseCode(404)
                path.startsWith("/half-turn/chat/") && request.getHeader("Upgrade").equals("websocket", true) ->
                    chat.socket(path.removePrefix("/half-turn/chat/"))
                path.startsWith("/half-turn/") -> api(path, request)
                else -> MockResponse().setResponseCode(404)
            }
        } catch (e: Exception) {
            log("error on $path: $e")
            MockResponse().setResponseCode(500)
        }
    }

    private fun issueKey(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789"
        val key = (1..32).map { alphabet[random.nextInt(alphabet.length)] }.joinToString("")
        keys.add(0, key)
        return key
    }

    private fun api(path: String, request: RecordedRequest): MockResponse {
        val cipherText = JsonParser.parseString(request.body.readUtf8()).asJsonObject.get("data").asString
        // The wire names no key: the request is opened with the issued keys, newest first.
        val (key, plain) = keys.firstNotNullOfOrNull { k ->
            runCatching { k to JsonParser.parseString(aes(Cipher.DECRYPT_MODE, k, Base64.getDecoder().decode(cipherText)).toString(Charsets.UTF_8)).asJsonObject }.getOrNull()
        } ?: return MockResponse().setResponseCode(400).setBody("unknown key")
        val params = plain.get("params")?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val headerToken = request.getHeader("accessToken") ?: request.getHeader("Authorization")?.removePrefix("Bearer ")
        val handler = routes[path] ?: return MockResponse().setResponseCode(404)
        val envelope = JsonObject()
        envelope.addProperty("requestId", UUID.randomUUID().toString())
        try {
            val value = handler(StubCall(this, path, params, headerToken))
            envelope.addProperty("code", 1)
            envelope.addProperty("message", "success")
            envelope.addProperty("result", "success")
            if (value != null) {
                val json = if (value is JsonElement) value.toString() else gson.toJson(value)
                envelope.addProperty("data", Base64.getEncoder().encodeToString(aes(Cipher.ENCRYPT_MODE, key, json.toByteArray())))
            }
        } catch (f: StubFailure) {
            envelope.addProperty("code", f.code)
            envelope.addProperty("message", f.message)
            envelope.addProperty("result", "fail")
        }
        log("$path -> ${envelope.get("code")} ${envelope.get("message").asString}")
        return plain(envelope)
    }

    private fun upload(request: RecordedRequest): MockResponse {
        if (request.getHeader("sharedKey") !in keys) return MockResponse().setResponseCode(401)
        val boundary = request.getHeader("Content-Type")!!.substringAfter("boundary=").trim('"')
        var stored: String? = null
        MultipartReader(request.body, boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                if (part.headers["Content-Disposition"]?.contains("name=\"file\"") != true) continue
                val ext = part.headers["Content-Disposition"]!!.substringAfterLast('.', "bin").trim('"')
                val id = UUID.randomUUID().toString().replace("-", "") + "." + ext
                files[id] = (part.headers["Content-Type"] ?: "application/octet-stream") to part.body.readByteArray()
                stored = id
            }
        }
        val id = stored ?: return plain(JsonObject().apply { addProperty("code", 400); addProperty("msg", "缺少文件") })
        return plain(JsonObject().apply {
            addProperty("code", 20000)
            addProperty("msg", "ok")
            addProperty("data", "$baseUrl/files/$id")
        })
    }

    private fun plain(body: JsonObject) =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    /** AES-256-CBC with the shared key's bytes, IV = its first 16 bytes (as the client derives them). */
    private fun aes(mode: Int, key: String, input: ByteArray): ByteArray {
        val k = key.toByteArray(Charsets.UTF_8)
        return Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(mode, SecretKeySpec(k, "AES"), IvParameterSpec(k.copyOf(16)))
            doFinal(input)
        }
    }
}
