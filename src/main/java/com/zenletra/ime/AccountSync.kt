/*
 * Signs a user in to an account service over HTTPS JSON and syncs personas, favourites and styles
 * with a cloud document that carries a revision. Each network request made by the public methods
 * runs under the process-wide accountMutex, and call sends one request and turns failures into
 * AccountApiError, ending the session on a 401. The session, the last synced revision and
 * snapshot, and the status text live in the "account_sync" preferences. Signing in clears them and
 * schedules periodic background sync; signing out clears them and cancels it. sync compares local
 * content with the last snapshot to decide whether to download or upload.
 */
package com.zenletra.ime

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

private const val ACCOUNT_API = "https://accounts.example/api"

// 中文：同一进程同时只执行一次账户操作，未完成时排队。
// English: Serializes account operations within the process.
private val accountMutex = Mutex()

/**
 * ignoreUnknownKeys lets responses with extra fields still decode; encodeDefaults writes
 * default-valued fields into request bodies and the stored snapshot.
 */
private val accountJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
}

/**
 * This unique work name lets sign-in keep an existing schedule and lets endSession cancel it.
 */
private const val SYNC_WORK = "account-customization-sync"

private const val CONFLICT_STATUS = "同步冲突：本机和云端都有修改"

/** The part of AiCustomizationState that is synced: personas, favourites and styles. */
@Serializable
private data class SyncedCustomization(
    val personas: List<AiPersona>,
    val favoritePersonaIds: List<String>,
    val styles: List<AiCustomStyle>,
)

/**
 * The defaults let an empty response body "{}" decode as revision 0 with no state, which sync
 * treats as nothing to take.
 */
@Serializable
private data class CustomizationDocument(val revision: Long = 0, val state: SyncedCustomization? = null)

@Serializable
private data class AccountSession(val token: String, val email: String, val name: String)

@Serializable
private data class CodeRequest(val email: String)

@Serializable
private data class LoginRequest(val email: String, val password: String)

@Serializable
private data class RegisterRequest(val email: String, val password: String, val name: String, val code: String)

@Serializable
private data class UploadRequest(val baseRevision: Long, val state: SyncedCustomization)

@Serializable
private data class AccountErrorBody(val message: String = "")

/**
 * Keeps only the synced fields; anything else in the state stays device-local.
 */
private fun AiCustomizationState.synced() = SyncedCustomization(personas, favoritePersonaIds, styles)

/**
 * The signed-in account on this device and the sync of the AI customization with it. The session
 * (token, e-mail, name), the last synced revision and content, and the last status are kept in
 * preferences, so every instance sees the same account.
 */
class AccountSync(context: Context) {
    /**
     * Holding the application context keeps the instance from retaining a shorter-lived one.
     */
    private val app = context.applicationContext
    private val preferences = app.getSharedPreferences("account_sync", Context.MODE_PRIVATE)
    private val store = AiCustomizationStore(app)

    /**
     * Being signed in means only that a token is stored.
     */
    val signedIn: Boolean get() = preferences.getString("token", null) != null
    val displayName: String get() = preferences.getString("name", null).orEmpty()
    val email: String get() = preferences.getString("email", null).orEmpty()
    /**
     * A stored status wins; otherwise the text depends on whether a token exists.
     */
    val status: String get() = preferences.getString("status", null) ?: if (signedIn) "尚未同步" else "未登录"

    suspend fun sendCode(email: String) = sendRegistrationCode(email)

    // 服务器把 6 位验证码发到邮箱，10 分钟内有效。
    suspend fun sendRegistrationCode(email: String) {
        // The email is trimmed and the response body is ignored; failures propagate as
        // AccountApiError or IOException.
        accountMutex.withLock { call("POST", "/auth/code", accountJson.encodeToString(CodeRequest.serializer(), CodeRequest(email.trim()))) }
    }

    suspend fun authenticate(email: String, password: String, name: String, register: Boolean, code: String) =
        if (register) register(email, password, name, code) else login(email, password)

    suspend fun login(email: String, password: String) =
        signIn("/auth/login", accountJson.encodeToString(LoginRequest.serializer(), LoginRequest(email.trim(), password)))

    suspend fun register(email: String, password: String, name: String, code: String) = signIn(
        "/auth/register",
        accountJson.encodeToString(RegisterRequest.serializer(), RegisterRequest(email.trim(), password, name.trim(), code)),
    )

    /**
     * Without [side], local changes since the last sync are uploaded on the synced revision and
     * cloud changes are taken when nothing changed here; both changed is a conflict left in
     * [status]. "local" overwrites the cloud with this device's content, "cloud" takes the cloud's.
     * Returns whether both sides now hold the same content; failures are reported in [status].
     */
    suspend fun sync(side: String? = null): Boolean = accountMutex.withLock {
        if (!signedIn) {
            setStatus("请先登录")
            return@withLock false
        }
        try {
            val local = store.state.first()
            // Before any sync, the snapshot is the normalized default state, so a fresh session
            // with untouched local content counts as unchanged and downloads first.
            val lastSynced = preferences.getString("synced", null)
                ?.let { accountJson.decodeFromString(SyncedCustomization.serializer(), it) }
                ?: normalizeAiCustomization(AiCustomizationState()).synced()
            // "cloud" always downloads. With no side, it downloads only when local content equals
            // the snapshot; local edits, "local" or any other string upload.
            if (side == "cloud" || (side == null && local.synced() == lastSynced)) {
                val cloud = download()
                // A cloud with no state yet, or identical content, needs no local write, but the
                // revision is still recorded.
                if (cloud.state != null && cloud.state != local.synced()) {
                    // copy keeps the state's non-synced fields from the local value.
                    val taken = local.copy(personas = cloud.state.personas, favoritePersonaIds = cloud.state.favoritePersonaIds, styles = cloud.state.styles)
                    // If replaceIfUnchanged returns false, check throws, and the catch below shows
                    // this message as the status.
                    check(store.replaceIfUnchanged(local, taken)) { "本机设置刚刚改动，请再同步一次" }
                }
                // The store is re-read so the recorded snapshot matches what is now stored.
                record(cloud.revision, store.state.first().synced())
            } else {
                // "local" bases the upload on the cloud's current revision; otherwise the stored
                // one is used, which is 0 before any sync.
                val base = if (side == "local") download().revision else preferences.getLong("revision", 0)
                // conflict = true makes a 409 come back as a result instead of an exception.
                val (code, text) = call("PUT", "/customization", accountJson.encodeToString(UploadRequest.serializer(), UploadRequest(base, local.synced())), conflict = true)
                val cloud = accountJson.decodeFromString(CustomizationDocument.serializer(), text)
                // A 409 whose cloud content already equals local is recorded as synced, not as a
                // conflict.
                if (code == HttpURLConnection.HTTP_CONFLICT && cloud.state != local.synced()) {
                    setStatus(CONFLICT_STATUS)
                    return@withLock false
                }
                record(cloud.revision, local.synced())
            }
            true
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // Network, service, decoding and check failures all end here as a status and a false
            // result.
            setStatus(error.message ?: "同步失败，请稍后重试")
            false
        }
    }

    /** Settles a conflict: "local" keeps this device's content, "server" (or "cloud") takes the cloud's. */
    suspend fun resolve(choice: String): Boolean = sync(if (choice == "local") "local" else "cloud")

    // 退出时通知服务器作废令牌；网络不通也照样在本机退出。
    suspend fun signOut() = accountMutex.withLock {
        try {
            // Network and service errors from logout are swallowed so that the local session still
            // ends.
            call("POST", "/auth/logout")
        } catch (offline: IOException) {
        } catch (refused: AccountApiError) {
        }
        endSession()
        setStatus("已退出登录")
    }

    private suspend fun signIn(path: String, body: String) {
        accountMutex.withLock {
            // If the request or decoding fails, it throws before preferences are touched, so any
            // existing session stays.
            val session = accountJson.decodeFromString(AccountSession.serializer(), call("POST", path, body).second)
            // A new session starts with no synced revision, so its first sync compares with the cloud afresh.
            preferences.edit().clear()
                .putString("token", session.token)
                .putString("email", session.email)
                .putString("name", session.name)
                .putString("status", "已登录")
                .apply()
        }
        // 登录后约每 15 分钟在后台同步一次（需要联网）。
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(
            SYNC_WORK,
            ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<CustomizationSyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build(),
        )
    }

    /**
     * Must run under accountMutex, like every caller of call here.
     */
    private suspend fun download(): CustomizationDocument =
        accountJson.decodeFromString(CustomizationDocument.serializer(), call("GET", "/customization").second)

    /**
     * Revision, snapshot and status are written in one edit, so they stay consistent with each
     * other.
     */
    private fun record(revision: Long, synced: SyncedCustomization) {
        preferences.edit()
            .putLong("revision", revision)
            .putString("synced", accountJson.encodeToString(SyncedCustomization.serializer(), synced))
            .putString("status", "已同步")
            .apply()
    }

    private fun setStatus(status: String) = preferences.edit().putString("status", status).apply()

    /**
     * Clearing removes the token, so signedIn turns false at once.
     */
    private fun endSession() {
        preferences.edit().clear().apply()
        WorkManager.getInstance(app).cancelUniqueWork(SYNC_WORK)
    }

    /**
     * One request to the account service with the session's token. Answers other than 2xx (and 409
     * where [conflict] allows it) throw AccountApiError with the server's message; a 401 on a
     * session ends it.
     */
    private suspend fun call(method: String, path: String, body: String? = null, conflict: Boolean = false): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            // The token is read first, so a 401 ends the session only when one was actually sent.
            val token = preferences.getString("token", null)
            val connection = URL(ACCOUNT_API + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                // Both timeouts are in milliseconds: 15 seconds to connect and 15 seconds per
                // read.
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Accept", "application/json")
                if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
                val code = connection.responseCode
                // Codes below 400 read the normal stream, others the error stream; a missing
                // stream gives "".
                val text = (if (code < 400) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // With conflict set, a 409 returns (409, body); without it, the 409 falls through
                // and throws.
                if (code in 200..299 || (conflict && code == HttpURLConnection.HTTP_CONFLICT)) return@withContext code to text
                // A 401 without a token, such as a rejected login, takes the message path below
                // instead.
                if (code == HttpURLConnection.HTTP_UNAUTHORIZED && token != null) {
                    endSession()
                    throw AccountApiError(code, "登录已过期，请重新登录")
                }
                // An unparsable body or a blank message gives a generic text with the code, such
                // as "（503）".
                val message = runCatching { accountJson.decodeFromString(AccountErrorBody.serializer(), text).message }.getOrDefault("")
                throw AccountApiError(code, message.ifBlank { "账户服务暂时不可用（$code）" })
            } finally {
                // The connection is released on every path, including the early return and the
                // throws.
                connection.disconnect()
            }
        }
}
