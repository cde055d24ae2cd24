package dev.stave.upnp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Asks a MinimServer to rescan its library. This is not a UPnP action: a plain-text `rescan` command is
 * POSTed to the server's own HTTP origin. [Result] lets the call site branch on Success/Failure without
 * leaking HTTP details.
 */
class MinimServerControl(private val holder: UpnpServiceHolder) {

    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    sealed class Result {
        data object Success : Result()
        data class Failure(val message: String) : Result()
    }

    /** POST a `rescan` command to [udn]'s MinimServer web port. Never throws on HTTP/IO failures;
     *  those come back as [Result.Failure]. */
    suspend fun rescanLibrary(udn: String): Result = withContext(Dispatchers.IO) {
        val device = holder.findDevice(udn)
            ?: return@withContext Result.Failure("Server is no longer on the network")
        val descriptor = device.identity.descriptorURL
            ?: return@withContext Result.Failure("Server didn't say where its control page is")
        val host = descriptor.host
            ?: return@withContext Result.Failure("Server didn't say where its control page is")

        // Prefer the port the server's descriptor advertised, but fall back to MinimServer's default
        // web port so a descriptor without a usable port doesn't strand the request.
        val descriptorPort = descriptor.port.takeIf { it > 0 } ?: 80
        // The set keeps the descriptor port first and drops the duplicate when it already equals
        // 9790. A descriptor with no port (-1) tries 80, then 9790.
        val portsToTry = linkedSetOf(descriptorPort, MINIMSERVER_DEFAULT_HTTP_PORT)

        var lastError: String? = null
        for (port in portsToTry) {
            val baseUrl = "http://$host:$port/"
            val request = Request.Builder()
                .url(baseUrl)
                .post(
                    "rescan\n".toRequestBody(TEXT_PLAIN),
                )
                .build()
            try {
                // `use` closes each response before the next port is tried. Only a 2xx answer ends
                // the loop early.
                http.newCall(request).execute().use { response ->
                    if (response.isSuccessful) return@withContext Result.Success
                    lastError = "server answered HTTP ${response.code}"
                }
            } catch (e: IOException) {
                // Only IOException is turned into a message; any other exception escapes to the
                // caller.
                lastError = "couldn't reach it" + (e.message?.let { " ($it)" } ?: "")
            }
        }
        // Every pass that doesn't return sets lastError, so the fallback text is never used.
        Result.Failure(lastError ?: "the request failed")
    }

    companion object {
        /** MinimServer's default web port, tried when the descriptor's port doesn't answer. */
        private const val MINIMSERVER_DEFAULT_HTTP_PORT = 9790
        private val TEXT_PLAIN = "text/plain; charset=utf-8".toMediaType()
    }
}
