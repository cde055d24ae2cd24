package dev.stave.data

import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.SerializationException
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Recently-typed search queries, newest first, capped at [MAX_HISTORY],
 * persisted to `<dataDir>/search_history.json`.
 *
 * [recent] is a plain [StateFlow] the UI can collect.
 *
 * Dedup is case-sensitive exact (typing "Radio" and "radio" keeps both).
 * An absent file is normal; a corrupt or unreadable one is reported on
 * `stderr` (prefix `SearchHistoryStore:`) and treated as empty.
 */
class SearchHistoryStore(dir: File = StavePaths.dataDir) {
    private val file = File(dir, FILE_NAME)
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(String.serializer())

    // limitedParallelism(1) runs the disk writes one at a time, in order.
    private val io = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))
    private val lock = Any()

    /**
     * Read synchronously during construction, so it has to stay below file, json and
     * listSerializer, which it uses.
     */
    private val _recent = MutableStateFlow(readFromDisk())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()

    /**
     * Records a query: trims it, ignores empties, moves duplicates to the
     * front, keeps the newest [MAX_HISTORY]. Synchronous (memory) + an
     * async persist, so the caller never blocks on disk.
     */
    fun add(query: String) {
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        synchronized(lock) {
            // Example: ["a","b","c"] plus "b" gives ["b","a","c"], and the oldest entry falls off
            // past MAX_HISTORY.
            val next = (listOf(trimmed) + _recent.value.filterNot { it == trimmed })
                .take(MAX_HISTORY)
            _recent.value = next
            // Queued inside the lock, so the single-lane writes run in the same order as the
            // memory updates and the last write holds the newest list.
            io.launch { writeToDisk(next) }
        }
    }

    /** Drops all history — memory first, then the file best-effort. */
    fun clear() {
        synchronized(lock) {
            _recent.value = emptyList()
            // Goes on the same serial queue, so it runs after any write already queued, and that
            // write cannot bring the file back.
            io.launch { file.delete() }
        }
    }

    private fun readFromDisk(): List<String> {
        // A missing file is normal, so nothing is logged.
        if (!file.isFile) return emptyList()
        return try {
            json.decodeFromString(listSerializer, file.readText(Charsets.UTF_8))
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinct()
                .take(MAX_HISTORY)
        } catch (e: IOException) {
            System.err.println("SearchHistoryStore: can't read ${file.path}, starting empty: ${e.message}")
            emptyList()
        } catch (e: SerializationException) {
            System.err.println("SearchHistoryStore: ${file.path} is corrupt, starting empty: ${e.message}")
            emptyList()
        } catch (e: IllegalArgumentException) {
            System.err.println("SearchHistoryStore: ${file.path} is corrupt, starting empty: ${e.message}")
            emptyList()
        }
    }

    private fun writeToDisk(entries: List<String>) {
        try {
            val bytes = json.encodeToString(listSerializer, entries).toByteArray(Charsets.UTF_8)
            // Written through a temp file so a crash can't leave a truncated history.
            StavePaths.writeAtomically(file, TMP_PREFIX) {
                it.write(bytes)
            }
        } catch (e: IOException) {
            System.err.println("SearchHistoryStore: couldn't save ${file.path}: ${e.message}")
        }
    }

    companion object {
        /** Maximum retained queries (newest first). */
        const val MAX_HISTORY = 10

        private const val FILE_NAME = "search_history.json"
        private const val TMP_PREFIX = "$FILE_NAME."
    }
}
