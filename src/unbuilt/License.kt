/*
 * Manages a tester licence key: it sends the key and a hashed device fingerprint to a pass server,
 * stores the returned token and expiry, and reports status from the native verdict on that token.
 * enter and recheck both go through request, which runs post on a background thread guarded by
 * busy. post writes the token, expiry, check time and refusal message that status later reads. Key
 * and token go through read and write, which encrypt them under ALIAS; the numeric fields and
 * message are stored in plain preferences.
 */
package com.selrivan.rumima

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject

/**
 * Rumima tester pass.
 *
 * SHA-256 device fingerprint, POST /v1/tester/pass {key, device, platform,
 * device_name, app_version}. The pass token and key are stored encrypted
 * with CredCrypto.
 */
object License {

    private const val PREFS = "rumima_license"
    private const val KEY_KEY = "tester_key"
    private const val KEY_PASS = "tester_pass"
    private const val KEY_UNTIL = "until_s"
    private const val KEY_CHECKED = "checked_ms"
    private const val KEY_MSG = "message"
    private const val ALIAS = "rumima_license_v1"
    /**
     * Six hours, i.e. 21,600,000 ms, between silent rechecks.
     */
    private const val RECHECK_MS = 6 * 3_600_000L

    const val PLATFORM = "rumima.android"
    // An empty override falls back to the default gateway.
    val API_BASE: String = "".ifEmpty { "https://pass-api.example" }

    private fun prefs(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A stored value that decrypts to blank text is treated as absent.
     */
    private fun read(ctx: Context, k: String): String? =
        prefs(ctx).getString(k, null)?.let { CredCrypto.decrypt(it, ALIAS) }
            ?.takeIf { it.isNotBlank() }

    /**
     * Null or blank removes the entry rather than storing an encrypted empty value.
     */
    private fun write(ctx: Context, k: String, v: String?) {
        prefs(ctx).edit().apply {
            if (v.isNullOrBlank()) remove(k) else putString(k, CredCrypto.encrypt(v, ALIAS))
        }.apply()
    }

    /**
     * Set before the worker thread starts and cleared on it, so statusJson can report an in-flight
     * request.
     */
    @Volatile
    var busy = false
        private set

    /**
     * Uses ANDROID_ID, then a persisted fallback_id, then a new random UUID that is saved for
     * later calls. The chosen value is prefixed with PLATFORM, hashed with SHA-256 and returned as
     * 64 lowercase hex characters.
     */
    fun device(ctx: Context): String {
        val base = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?: prefs(ctx).getString("fallback_id", null)
            ?: UUID.randomUUID().toString().also {
                prefs(ctx).edit().putString("fallback_id", it).apply()
            }
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest("$PLATFORM:$base".toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    class Status(
        val hasKey: Boolean,
        val keyHint: String,
        val active: Boolean,
        val passExp: Long,
        val until: Long,
        val daysLeft: Long,
        val email: String,
        val message: String,
        val checkedMs: Long,
    )

    // Pass acceptance and expiry are decided by the native core; Kotlin only
    // reports its verdict.
    fun status(ctx: Context): Status {
        val key = read(ctx, KEY_KEY)
        val nowS = Tester.now(ctx) / 1000
        val verdict = runCatching {
            JSONObject(
                Native.licenseEvaluate(
                    read(ctx, KEY_PASS).orEmpty(), device(ctx), nowS, "",
                )
            )
        }.getOrDefault(JSONObject())
        /**
         * A missing or unparseable verdict falls back to an empty object, which reads as inactive
         * with no expiry.
         */
        val rustActive = verdict.optBoolean("premium", false)
        val rustExp = if (verdict.isNull("exp")) 0L else verdict.optLong("exp", 0L)
        val until = prefs(ctx).getLong(KEY_UNTIL, 0L)
        /**
         * A server-supplied until overrides the token expiry for the day count only; the reported
         * passExp stays the native exp.
         */
        val passExp = if (until > 0) until else rustExp
        /**
         * Rounds partial days up: 90,000 s remaining gives (90,000 + 86,399) / 86,400 = 2.
         */
        val daysLeft =
            if (rustActive && passExp > nowS) (passExp - nowS + 86_399) / 86_400 else 0L
        return Status(
            hasKey = key != null,
            keyHint = key?.filter { it.isLetterOrDigit() }?.takeLast(5).orEmpty(),
            active = rustActive,
            passExp = if (rustActive) rustExp else 0L,
            until = until,
            daysLeft = daysLeft,
            email = if (verdict.isNull("sub")) "" else verdict.optString("sub"),
            message = prefs(ctx).getString(KEY_MSG, "") ?: "",
            checkedMs = prefs(ctx).getLong(KEY_CHECKED, 0L),
        )
    }

    fun statusJson(ctx: Context): String {
        val s = status(ctx)
        return JSONObject()
            .put("hasKey", s.hasKey)
            .put("keyHint", s.keyHint)
            .put("active", s.active)
            .put("passExp", s.passExp)
            .put("until", s.until)
            .put("daysLeft", s.daysLeft)
            .put("email", s.email)
            .put("message", s.message)
            .put("checkedMs", s.checkedMs)
            .put("busy", busy)
            .put("device", device(ctx).take(12))
            .put("platform", PLATFORM)
            .put("testerBuild", Tester.isBuild())
            .put("buildDaysLeft",
                if (Tester.isBuild() && !Tester.expired(ctx)) Tester.daysLeft(ctx) else 0L)
            .toString()
    }

    fun enter(ctx: Context, key: String, done: (Boolean, String) -> Unit) {
        val k = key.trim()
        if (k.isEmpty()) {
            done(false, "Enter the licence key you were sent.")
            return
        }
        // When request accepts the call, done runs on the worker thread, not the caller's thread.
        val app = ctx.applicationContext
        request(app, k) { result ->
            when (result) {
                is Answer.Pass -> {
                    // The key is saved only after the server accepts it; post has already stored
                    // the token.
                    write(ctx, KEY_KEY, k)
                    done(true, "✅ Licence key accepted — every feature is on.")
                }
                is Answer.No -> done(false, result.message)
                is Answer.Offline -> done(
                    false,
                    "Could not reach the licence server (${result.message}). Check the connection and try again.",
                )
            }
        }
    }

    /** Silent recheck of the saved key; keeps it on network failures. */
    fun recheck(ctx: Context, force: Boolean = false, done: () -> Unit = {}) {
        val app = ctx.applicationContext
        // Does nothing without a saved key, or when the last check is under six hours old unless
        // forced. Offline answers leave stored state untouched.
        val k = read(app, KEY_KEY) ?: return
        if (!force && System.currentTimeMillis() - prefs(app).getLong(KEY_CHECKED, 0L) < RECHECK_MS) return
        request(app, k) { done() }
    }

    fun forget(ctx: Context) {
        // Clears every entry in the file, including fallback_id. A device without ANDROID_ID then
        // gets a new fingerprint.
        prefs(ctx).edit().clear().apply()
    }

    private sealed class Answer {
        object Pass : Answer()
        class No(val message: String) : Answer()
        class Offline(val message: String) : Answer()
    }

    private fun request(app: Context, key: String, done: (Answer) -> Unit) {
        // If a request is already running, this returns without calling done.
        if (busy) return
        busy = true
        Thread {
            val answer = try {
                post(app, key)
            } catch (e: Throwable) {
                // Any exception, including timeouts and JSON errors, becomes Offline with its
                // message or class name.
                Answer.Offline(e.message ?: e.javaClass.simpleName)
            }
            busy = false
            done(answer)
        }.start()
    }

    private fun post(app: Context, key: String): Answer {
        val body = JSONObject()
            .put("key", key)
            .put("device", device(app))
            .put("platform", PLATFORM)
            .put("device_name", (Build.MANUFACTURER + " " + Build.MODEL).take(100))
            .put("app_version", "0.1.0-tester")
            .toString()
            .toByteArray(Charsets.UTF_8)

        // Connection waits up to 10 s and reading up to 15 s before post throws, which request
        // turns into Offline.
        val conn = URL("$API_BASE/v1/tester/pass").openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body) }
            val code = conn.responseCode
            // Non-2xx bodies come from errorStream, which may be null; raw then stays null and
            // json parses as null.
            val raw = (if (code in 200..299) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            val prefs = prefs(app)
            val json = runCatching { JSONObject(raw ?: "") }.getOrNull()
            when {
                // Success needs both HTTP 200 and a non-blank token. A 200 without a token falls
                // through to the Offline branch.
                code == 200 && json != null && json.optString("token").isNotBlank() -> {
                    (json.optLong("server_time", 0L)).takeIf { it > 0 }?.let {
                        Tester.seen(app, it * 1000)
                    }
                    write(app, KEY_PASS, json.optString("token"))
                    // An ISO-8601 offset timestamp becomes epoch seconds. Blank, the text "null"
                    // or an unparseable value stores 0, which status treats as no override.
                    val untilS = json.optString("until").let {
                        if (it.isBlank() || it == "null") 0L
                        else runCatching { OffsetDateTime.parse(it).toEpochSecond() }.getOrDefault(0L)
                    }
                    prefs.edit()
                        .putLong(KEY_UNTIL, untilS)
                        .putLong(KEY_CHECKED, System.currentTimeMillis())
                        .remove(KEY_MSG)
                        .apply()
                    return Answer.Pass
                }
                // A refusal drops the token and until and records the server's error text. The key
                // itself stays stored.
                code == 403 -> {
                    val msg = json?.optString("error")?.takeIf { it.isNotBlank() }
                        ?: "the licence key was refused"
                    write(app, KEY_PASS, null)
                    prefs.edit()
                        .remove(KEY_UNTIL)
                        .putLong(KEY_CHECKED, System.currentTimeMillis())
                        .putString(KEY_MSG, msg)
                        .apply()
                    return Answer.No(msg)
                }
                else -> return Answer.Offline("HTTP $code")
            }
        } finally {
            // Runs on every path, including exceptions thrown while reading.
            conn.disconnect()
        }
    }
}
