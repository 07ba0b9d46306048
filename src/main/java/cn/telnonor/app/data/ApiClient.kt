/*
 * Sends the app's backend calls for auth, feedback threads, synced app state, AI chat and the
 * version manifest. Each endpoint builds a JSON body and goes through request or requestRaw on the
 * IO dispatcher. It returns decoded data or throws an ApiError whose code names the failure kind:
 * NETWORK, HTTP_<status>, DECODE, or a code from the server's error body. Both OkHttp clients
 * share one cookie jar, so the session set at login also travels with AI calls. Logout and account
 * deletion clear that jar.
 */
package cn.telnonor.app.data

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import okhttp3.CacheControl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Endpoint paths are appended right after "r=", so the route travels as a query value, e.g. BASE +
 * "/auth/login".
 */
private const val BASE = "https://service.example/api.php?r="
internal val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

/** Shared Json: unknown keys from the server or stored state are skipped, not fatal. */
val bbJson = Json { ignoreUnknownKeys = true }

/** The JVM property `telnonor.server` (e.g. http://127.0.0.1:8765), when set, is the base of both addresses. */
private val server: String? get() = System.getProperty("telnonor.server")

/**
 * Talks to the backend with OkHttp; session cookies are kept in [BbCookieJar].
 */
class ApiClient(context: Context) : FeedbackService {

  // aiClient is built with newBuilder, so it shares this jar.
  val cookieJar = BbCookieJar(context)

  // The 25 s call timeout caps the whole exchange, which is tighter than connect plus read (40 s).
  private val client: OkHttpClient = OkHttpClient.Builder()
      .cookieJar(cookieJar)
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(20, TimeUnit.SECONDS)
      .callTimeout(25, TimeUnit.SECONDS)
      .build()

  /** AI calls get longer read and call timeouts. */
  private val aiClient: OkHttpClient = client.newBuilder()
      .readTimeout(45, TimeUnit.SECONDS)
      .callTimeout(50, TimeUnit.SECONDS)
      .build()

  // A non-GET call with a null body sends an empty string body, because OkHttp rejects POST and
  // PUT without one. The JSON Content-Type header is set even on GET.
  private fun buildRequest(method: String, path: String, bodyJson: String?): Request {
    val builder = Request.Builder()
        .url(server?.let { "$it/api.php?r=$path" } ?: BASE + path)
        .header("Content-Type", "application/json")
    if (method == "GET") {
      builder.get()
    } else {
      builder.method(method, (bodyJson ?: "").toRequestBody(JSON_MEDIA))
    }
    return builder.build()
  }

  /** Perform a call and return the raw body on 2xx, else throw a typed [ApiError]. */
  private suspend fun requestRaw(method: String, path: String, bodyJson: String?, ai: Boolean = false): String =
      withContext(Dispatchers.IO) {
        val httpClient = if (ai) aiClient else client
        // Timeouts and connection failures are IOExceptions and become NETWORK, which aiChat
        // treats as retryable.
        val response = try {
          httpClient.newCall(buildRequest(method, path, bodyJson)).execute()
        } catch (e: IOException) {
          throw ApiError("NETWORK", "无法连接服务器，请检查网络")
        }
        response.use {
          // The body is read before the status check so that error bodies can be parsed; a missing
          // body reads as "".
          val text = it.body?.string().orEmpty()
          if (!it.isSuccessful) {
            // This matches only sub-paths such as "/feedback/threads". A 404 on "/feedback" itself
            // falls through to the general handling below.
            if (it.code == 404 && path.startsWith("/feedback/")) {
              throw ApiError("HTTP_404", "接口不存在")
            }
            // A body matching ApiErrorBody supplies the server's own code and message. Otherwise a
            // 502, for example, becomes HTTP_502 with " (502)" appended to the translated message.
            val parsed = runCatching { bbJson.decodeFromString(ApiErrorBody.serializer(), text) }.getOrNull()
            if (parsed != null) throw ApiError(parsed.error.code, parsed.error.message)
            throw ApiError("HTTP_${it.code}", "请求失败".tr + " (${it.code})")
          }
          text
        }
      }

  /** Perform a call and decode the 2xx body as [T]. */
  private suspend fun <T> request(method: String, path: String, bodyJson: String?, ser: KSerializer<T>, ai: Boolean = false): T {
    val text = requestRaw(method, path, bodyJson, ai)
    // Any decode failure, including a non-JSON 2xx body, becomes DECODE. Errors from requestRaw
    // are thrown before this try and pass through unchanged.
    return try {
      bbJson.decodeFromString(ser, text)
    } catch (e: Throwable) {
      throw ApiError("DECODE", "数据解析失败")
    }
  }

  // ------------------------------------------------------------------ Auth

  suspend fun register(identifier: String, password: String, nickname: String, ageGroup: String, code: String): User {
    val body = buildJsonObject {
      put("identifier", identifier)
      put("password", password)
      put("nickname", nickname)
      put("ageGroup", ageGroup)
      put("code", code)
    }.toString()
    // A 2xx response without a user still counts as a failure, reported as NO_USER.
    return request("POST", "/auth/register", body, UserResponse.serializer()).user
        ?: throw ApiError("NO_USER", "注册失败")
  }

  suspend fun sendCode(identifier: String, purpose: String): SendCodeResult {
    val body = buildJsonObject {
      put("identifier", identifier)
      put("purpose", purpose)
    }.toString()
    return request("POST", "/auth/send-code", body, SendCodeResult.serializer())
  }

  suspend fun resetPassword(identifier: String, code: String, password: String): User {
    val body = buildJsonObject {
      put("identifier", identifier)
      put("code", code)
      put("password", password)
    }.toString()
    return request("POST", "/auth/reset-password", body, UserResponse.serializer()).user
        ?: throw ApiError("NO_USER", "重置失败")
  }

  suspend fun login(identifier: String, password: String): User {
    val body = buildJsonObject {
      put("identifier", identifier)
      put("password", password)
    }.toString()
    return request("POST", "/auth/login", body, UserResponse.serializer()).user
        ?: throw ApiError("NO_USER", "登录失败")
  }

  suspend fun logout() {
    // Cookies are cleared locally even when the server call fails; the error still propagates to
    // the caller.
    try {
      requestRaw("POST", "/auth/logout", "{}")
    } finally {
      cookieJar.clear()
    }
  }

  suspend fun deleteAccount(password: String) {
    val body = buildJsonObject { put("password", password) }.toString()
    requestRaw("POST", "/auth/delete", body)
    // This runs only after the server accepts the deletion, so a failed request leaves the session
    // cookies in place.
    cookieJar.clear()
  }

  /** The signed-in user, or null. */
  suspend fun me(): User? = request("GET", "/auth/me", null, UserResponse.serializer()).user

  /** Send feedback to the server. */
  suspend fun sendFeedback(message: String, diagnostics: String, images: List<String>, clientKey: String?) {
    // More than three images throws IllegalArgumentException, not ApiError, before any request is
    // made.
    require(images.size <= 3)
    val body = buildJsonObject {
      // Only this message is trimmed; sendFeedbackReply sends its message as given.
      put("message", message.trim())
      put("diagnostics", diagnostics)
      put("platform", "android")
      // A null clientKey is left out of the body entirely rather than sent as JSON null.
      if (clientKey != null) put("clientKey", clientKey)
      put("images", JsonArray(images.map { JsonPrimitive(it) }))
    }.toString()
    requestRaw("POST", "/feedback", body)
  }

  override suspend fun feedbackThreads(clientKey: String?): FeedbackThreadsResponse {
    // With no clientKey the body is "{}".
    val body = buildJsonObject {
      if (clientKey != null) put("clientKey", clientKey)
    }.toString()
    return request("POST", "/feedback/threads", body, FeedbackThreadsResponse.serializer())
  }

  override suspend fun markFeedbackRead(id: Int, clientKey: String?) {
    val body = buildJsonObject {
      put("id", id)
      if (clientKey != null) put("clientKey", clientKey)
    }.toString()
    requestRaw("POST", "/feedback/read", body)
  }

  override suspend fun sendFeedbackReply(id: Int, message: String, clientKey: String?): FeedbackThread {
    val body = buildJsonObject {
      put("id", id)
      put("message", message)
      if (clientKey != null) put("clientKey", clientKey)
    }.toString()
    return request("POST", "/feedback/reply", body, FeedbackReplyResponse.serializer()).thread
  }

  // ----------------------------------------------------------------- State

  suspend fun loadState(): AppState {
    val text = requestRaw("GET", "/state", null)
    // A body that won't parse, or has no appState object, is decoded from an empty object instead
    // of failing.
    val root = runCatching { bbJson.parseToJsonElement(text) }.getOrNull() as? JsonObject
    val stateObj = root?.get("appState") as? JsonObject ?: JsonObject(emptyMap())
    return StateCodec.decode(stateObj)
  }

  suspend fun saveState(state: AppState) {
    // This mirrors loadState by wrapping the encoded state under "appState".
    val body = buildJsonObject { put("appState", StateCodec.encode(state)) }.toString()
    requestRaw("PUT", "/state", body)
  }

  // -------------------------------------------------------------------- AI

  suspend fun aiChat(message: String): String {
    var lastError = ApiError("AI_BUSY", "AI 暂时繁忙，请稍后再试")
    // At most three attempts, 600 ms apart. Example: a 503 gives HTTP_503 and a retry, a
    // "fallback" source retries again, and a third fallback throws AI_FALLBACK. DECODE or HTTP_400
    // throws at once.
    repeat(3) { attempt ->
      val isLast = attempt == 2
      try {
        val body = buildJsonObject {
          put("message", message)
          putJsonObject("context") {}
        }.toString()
        val response = request("POST", "/ai/chat", body, AIResponse.serializer(), ai = true)
        // A 2xx reply marked as fallback is still treated as a failed attempt.
        if (response.source == "fallback") {
          val fallback = ApiError("AI_FALLBACK", "AI 暂时繁忙，请稍后再试")
          // Thrown inside the try, this lands in the catch below, which rethrows it because
          // AI_FALLBACK isn't retryable.
          if (isLast) throw fallback
          lastError = fallback
          delay(600L)
          return@repeat
        }
        // Returns from aiChat itself, since repeat is inline.
        return response.reply
      } catch (e: ApiError) {
        // A 5xx status is retried only when it keeps its HTTP_ code. A parsed server error body
        // replaces that code, so such a failure is not retried.
        val retryable = e.code == "NETWORK" || e.code.startsWith("HTTP_5")
        if (!retryable || isLast) throw e
        lastError = e
        delay(600L)
      }
    }
    throw lastError
  }

  /** Public version manifest with a cache-busting client request. */
  suspend fun appVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
    // This call bypasses requestRaw: it uses its own URL and sends no JSON header.
    val request = Request.Builder()
        .url(server?.let { "$it/version-android.json" } ?: "https://api.example/version-android.json")
        .cacheControl(CacheControl.Builder().noCache().build())
        .build()
    client.newCall(request).execute().use {
      val text = it.body?.string().orEmpty()
      // Error bodies are not parsed here; any non-2xx status becomes HTTP_<status>.
      if (!it.isSuccessful) throw ApiError("HTTP_${it.code}", "无法获取版本信息")
      runCatching { bbJson.decodeFromString(AppVersionInfo.serializer(), text) }
          .getOrElse { throw ApiError("DECODE", "版本信息解析失败") }
    }
  }
}
