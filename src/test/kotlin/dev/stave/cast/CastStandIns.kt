package dev.stave.cast

import dev.stave.stubs.cast.OtherSender
import dev.stave.testing.Stubs
import java.io.File
import kotlin.test.fail
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

const val CAST_STUB = "dev.stave.stubs.cast.CastReceiverStub"
const val RADIO_STUB = "dev.stave.stubs.radio.RadioStatusStub"

/**
 * Starts a stand-in of stubs/ in its own JVM, its output kept in target/<log>.log. A Cast stand-in is awaited until it
 * has announced itself, as a speaker already on the network has: the Cast library reads a device's name once, when it
 * first sees it, and a device met while it is still announcing can come without its name.
 */
fun startStandIn(log: String, mainClass: String, vararg args: String): Process {
    val output = File("target/$log.log")
    val process = Stubs.start(mainClass, *args, output = output)
    val until = System.currentTimeMillis() + 20_000
    while (mainClass == CAST_STUB && "announced as" !in output.readText()) {
        // Fails if the process died or 20 s passed without the line "announced as" in the log.
        check(process.isAlive && System.currentTimeMillis() < until) { "the Cast stand-in of target/$log.log never announced itself" }
        Thread.sleep(100)
    }
    return process
}

/** Stops a stand-in and waits until it has left the network and freed its ports. */
fun Process.stop() {
    destroy()
    waitFor()
}

/** The Cast device named [name] once discovery has listed it. */
fun StateFlow<List<CastDevice>>.awaitDevice(name: String): CastDevice = runBlocking {
    // The first list that contains the name is taken, then the device with that name within it,
    // all within 30 s.
    withTimeout(30_000) { first { list -> list.any { it.friendlyName == name } }.first { it.friendlyName == name } }
}

/** The stand-in's media status (asked as another sender would) once [test] holds for it. */
fun CastDevice.awaitMedia(what: String, timeoutMs: Long = 15_000, test: (JSONObject) -> Boolean): JSONObject =
    awaitStatus(what, timeoutMs) { (_, media) -> media?.takeIf(test) }

/** The stand-in's receiver status once [test] holds for it. */
fun CastDevice.awaitReceiver(what: String, test: (JSONObject) -> Boolean): JSONObject =
    awaitStatus(what, 15_000) { (receiver, _) -> receiver.takeIf(test) }

private fun <T> CastDevice.awaitStatus(what: String, timeoutMs: Long, pick: (Pair<JSONObject, JSONObject?>) -> T?): T {
    val end = System.currentTimeMillis() + timeoutMs
    var last: Pair<JSONObject, JSONObject?>? = null
    while (System.currentTimeMillis() < end) {
        // Any failure, including a null host, counts as no status for this round.
        last = runCatching { OtherSender.status(host!!, port) }.getOrNull()
        // Returns as soon as pick gives a non-null value. Otherwise the loop sleeps and asks
        // again.
        last?.let(pick)?.let { return it }
        Thread.sleep(200)
    }
    fail("$friendlyName never showed $what; last status $last")
}

/**
 * Returns an empty string when there is no media object or no contentId, so comparisons simply
 * fail instead of throwing.
 */
fun JSONObject.contentId(): String = optJSONObject("media")?.optString("contentId").orEmpty()
