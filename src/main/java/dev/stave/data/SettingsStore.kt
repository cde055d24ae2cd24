/*
 * Settings are read once at construction, with absent, malformed or out-of-range values falling
 * back to each flow's default or being clamped. After that, the flows are the source of truth, and
 * disk is only written, never re-read. Each setter normalizes or clamps its input the same way
 * loading does, so a value is in range whether it came from a caller or from the file. Because
 * every save snapshots all flows under one lock, the file written last holds the latest value of
 * every setting, whichever setter ran it.
 */
package dev.stave.data

import dev.stave.domain.model.MetadataField
import java.io.File
import java.io.FileInputStream
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Persists app preferences in `config.properties` and exposes each one as a `StateFlow`.
 *
 * Every setter updates its flow and then rewrites the whole file on [Dispatchers.IO].
 */
class SettingsStore(configDir: File = StavePaths.configDir) {

    /**
     * Temp files are created in the same directory under TMP_PREFIX, which is how loadFromDisk
     * finds and deletes them.
     */
    private val configFile = File(configDir, "config.properties")
    /**
     * Kotlin runs initializers in declaration order, so the directory is prepared before the later
     * init block loads from it and deletes stale temps in it.
     */
    init {
        // Keep the config dir private to its owner.
        StavePaths.ensurePrivateDir(configDir)
    }

    /**
     * A blank UDN is normalized to null by both the setter and the loader, so null is the only "no
     * server" value.
     */
    private val _preferredServerUdn = MutableStateFlow<String?>(null)
    val preferredServerUdn: StateFlow<String?> = _preferredServerUdn.asStateFlow()

    /**
     * Persisted by ordinal, so reordering ReplayGainMode entries changes what stored numbers mean.
     */
    private val _replayGainMode = MutableStateFlow(ReplayGainMode.OFF)
    val replayGainMode: StateFlow<ReplayGainMode> = _replayGainMode.asStateFlow()

    /**
     * Kept within -15..15 dB on both load and set; for example, 20 becomes 15.
     */
    private val _replayGainPreAmpDb = MutableStateFlow(3.0f)
    val replayGainPreAmpDb: StateFlow<Float> = _replayGainPreAmpDb.asStateFlow()

    /**
     * Being internal, code in this module can change this flow directly, and that change is not
     * written until some later saveToDisk.
     */
    internal val _randomExcludedGenres = MutableStateFlow<Set<String>>(emptySet())
    val randomExcludedGenres: StateFlow<Set<String>> = _randomExcludedGenres.asStateFlow()

    /**
     * Clamped to 1..100 on load and set, so a step of 0 becomes 1.
     */
    private val _volumeScrollStep = MutableStateFlow(5)
    val volumeScrollStep: StateFlow<Int> = _volumeScrollStep.asStateFlow()

    private val _volumePercent = MutableStateFlow(100)
    val volumePercent: StateFlow<Int> = _volumePercent.asStateFlow()

    /**
     * Clamped to -1000..1000 ms; for example, 2500 becomes 1000.
     */
    private val _lyricsOffsetMs = MutableStateFlow(0)
    val lyricsOffsetMs: StateFlow<Int> = _lyricsOffsetMs.asStateFlow()

    /**
     * On load, any case of "true" gives true and any other stored text gives false; an absent key
     * keeps true.
     */
    private val _allowExternalCalls = MutableStateFlow(true)
    val allowExternalCalls: StateFlow<Boolean> = _allowExternalCalls.asStateFlow()

    private val _rendererBroadcastEnabled = MutableStateFlow(false)
    val rendererBroadcastEnabled: StateFlow<Boolean> = _rendererBroadcastEnabled.asStateFlow()

    private val _rendererFriendlyName = MutableStateFlow<String?>(null)
    val rendererFriendlyName: StateFlow<String?> = _rendererFriendlyName.asStateFlow()

    // UPnP identity of the local renderer; `null` until one is stored.
    internal val _rendererUdn = MutableStateFlow<String?>(null)
    /**
     * Unlike the other nullable IDs, this one cannot be cleared through its setter, which ignores
     * blank input.
     */
    val rendererUdn: StateFlow<String?> = _rendererUdn.asStateFlow()

    // Last-used renderer, persisted across restarts.
    private val _activeRendererUdn = MutableStateFlow<String?>(null)
    /**
     * The setter stores a `cast:`-prefixed value, but loading skips it, so such a value lasts only
     * until restart.
     */
    val activeRendererUdn: StateFlow<String?> = _activeRendererUdn.asStateFlow()

    // Id of the Google Cast receiver being followed, if any.
    private val _followedCastId = MutableStateFlow<String?>(null)
    val followedCastId: StateFlow<String?> = _followedCastId.asStateFlow()

    // Last known address of each Google Cast receiver, keyed by device id, together with its friendly name.
    internal val _lastKnownHosts = MutableStateFlow<Map<String, LastKnownCastHost>>(emptyMap())
    /**
     * Iteration order is oldest to newest; setLastKnownHost and the loader rely on it to trim to
     * MAX_LAST_KNOWN_HOSTS.
     */
    val lastKnownHosts: StateFlow<Map<String, LastKnownCastHost>> = _lastKnownHosts.asStateFlow()

    // Display typeface: "fraunces" (the default) or "inter".
    private val _displayFontFamily = MutableStateFlow(DEFAULT_DISPLAY_FONT_FAMILY)
    val displayFontFamily: StateFlow<String> = _displayFontFamily.asStateFlow()

    private val _musicnowStatusUrl = MutableStateFlow(DEFAULT_MUSICNOW_STATUS_URL)
    val musicnowStatusUrl: StateFlow<String> = _musicnowStatusUrl.asStateFlow()

    // Base address of the LRCLIB lyrics service; `/api/get` is asked below it.
    private val _lyricsBaseUrl = MutableStateFlow(DEFAULT_LYRICS_BASE_URL)
    val lyricsBaseUrl: StateFlow<String> = _lyricsBaseUrl.asStateFlow()

    // Global UI text scale, as a whole percent (100 = the default).
    private val _fontScalePercent = MutableStateFlow(DEFAULT_FONT_SCALE_PERCENT)
    val fontScalePercent: StateFlow<Int> = _fontScalePercent.asStateFlow()

    // Optional metadata fields that are enabled; starts with the default set.
    private val _enabledMetadataFields = MutableStateFlow<Set<MetadataField>>(MetadataField.defaults)
    /**
     * An empty set is a real stored choice, distinct from the defaults; see how saveToDisk writes
     * it.
     */
    val enabledMetadataFields: StateFlow<Set<MetadataField>> = _enabledMetadataFields.asStateFlow()

    /**
     * Serializes saveToDisk, because setters run concurrently on IO threads and would otherwise
     * race on the config file.
     */
    private val saveLock = Any()

    /**
     * Must follow every flow declaration: initializers run top to bottom, and loading earlier
     * would write into flows not yet created.
     */
    init {
        loadFromDisk()
    }

    /**
     * Each setter suspends on the IO dispatcher until its save has finished; a failed save still
     * leaves the new value in the flow.
     */
    suspend fun setPreferredServer(udn: String?): Unit = withContext(Dispatchers.IO) {
        _preferredServerUdn.value = udn?.takeIf { it.isNotBlank() }
        saveToDisk()
    }

    suspend fun setReplayGainMode(mode: ReplayGainMode): Unit = withContext(Dispatchers.IO) {
        _replayGainMode.value = mode
        saveToDisk()
    }

    suspend fun setReplayGainPreAmpDb(db: Float): Unit = withContext(Dispatchers.IO) {
        // Same clamp as on load, so the file never holds a gain outside -15..15.
        _replayGainPreAmpDb.value = db.coerceIn(-15.0f, 15.0f)
        saveToDisk()
    }

    suspend fun addExcludedGenre(genre: String): Unit = withContext(Dispatchers.IO) {
        val trimmed = genre.trim()
        // A blank genre is ignored without a save; adding an existing genre leaves the set
        // unchanged but still rewrites the file.
        if (trimmed.isEmpty()) return@withContext
        _randomExcludedGenres.update { it + trimmed }
        saveToDisk()
    }

    suspend fun removeExcludedGenre(genre: String): Unit = withContext(Dispatchers.IO) {
        // The removal matches exactly: unlike addExcludedGenre, the argument is not trimmed first.
        _randomExcludedGenres.update { it - genre }
        saveToDisk()
    }

    suspend fun setVolumeScrollStep(step: Int): Unit = withContext(Dispatchers.IO) {
        _volumeScrollStep.value = step.coerceIn(1, 100)
        saveToDisk()
    }

    suspend fun setVolumePercent(percent: Int): Unit = withContext(Dispatchers.IO) {
        _volumePercent.value = percent.coerceIn(0, 100)
        saveToDisk()
    }

    suspend fun setLyricsOffsetMs(ms: Int): Unit = withContext(Dispatchers.IO) {
        _lyricsOffsetMs.value = ms.coerceIn(-1_000, 1_000)
        saveToDisk()
    }

    suspend fun setAllowExternalCalls(enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        _allowExternalCalls.value = enabled
        saveToDisk()
    }

    suspend fun setRendererBroadcastEnabled(enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        _rendererBroadcastEnabled.value = enabled
        saveToDisk()
    }

    suspend fun setRendererFriendlyName(name: String?): Unit = withContext(Dispatchers.IO) {
        // Surrounding whitespace is trimmed, and a blank result clears the name to null.
        _rendererFriendlyName.value = name?.trim()?.takeIf { it.isNotBlank() }
        saveToDisk()
    }

    suspend fun setRendererUdn(udn: String): Unit = withContext(Dispatchers.IO) {
        val trimmed = udn.trim()
        if (trimmed.isBlank()) return@withContext
        _rendererUdn.value = trimmed
        saveToDisk()
    }

    suspend fun setActiveRendererUdn(udn: String?): Unit = withContext(Dispatchers.IO) {
        _activeRendererUdn.value = udn?.trim()?.takeIf { it.isNotBlank() }
        saveToDisk()
    }

    suspend fun setFollowedCastId(id: String?): Unit = withContext(Dispatchers.IO) {
        _followedCastId.value = id?.trim()?.takeIf { it.isNotBlank() }
        saveToDisk()
    }

    /**
     * Example: with 24 entries stored, adding a new id makes 25 and takeLast drops the oldest one;
     * re-adding an existing id moves it to the end, and the count stays the same.
     */
    suspend fun setLastKnownHost(id: String, friendlyName: String, host: String, port: Int): Unit =
        withContext(Dispatchers.IO) {
            // Re-insert the entry so it becomes the newest, then keep only the most recent ones.
            _lastKnownHosts.update { current ->
                (current - id + (id to LastKnownCastHost(friendlyName = friendlyName, host = host, port = port)))
                    .entries.toList()
                    .takeLast(MAX_LAST_KNOWN_HOSTS)
                    .associate { it.key to it.value }
            }
            // The save runs after the update, so the written map already has the new entry at the
            // end.
            saveToDisk()
        }

    suspend fun setDisplayFontFamily(family: String): Unit = withContext(Dispatchers.IO) {
        // Any value other than FONT_FAMILY_INTER, including a typo, is stored as
        // FONT_FAMILY_FRAUNCES.
        _displayFontFamily.value = if (family == FONT_FAMILY_INTER) FONT_FAMILY_INTER else FONT_FAMILY_FRAUNCES
        saveToDisk()
    }

    suspend fun setMusicnowStatusUrl(url: String): Unit = withContext(Dispatchers.IO) {
        // Only trimmed, not checked; an empty value is stored as is.
        _musicnowStatusUrl.value = url.trim()
        saveToDisk()
    }

    suspend fun setLyricsBaseUrl(url: String): Unit = withContext(Dispatchers.IO) {
        _lyricsBaseUrl.value = url.trim()
        saveToDisk()
    }

    suspend fun setFontScalePercent(percent: Int): Unit = withContext(Dispatchers.IO) {
        // Example: 200 is stored as 150, and 50 as 70.
        _fontScalePercent.value = percent.coerceIn(FONT_SCALE_MIN_PERCENT, FONT_SCALE_MAX_PERCENT)
        saveToDisk()
    }

    suspend fun setMetadataFieldEnabled(field: MetadataField, enabled: Boolean): Unit = withContext(Dispatchers.IO) {
        _enabledMetadataFields.update { current -> if (enabled) current + field else current - field }
        saveToDisk()
    }

    suspend fun setEnabledMetadataFields(fields: Set<MetadataField>): Unit = withContext(Dispatchers.IO) {
        // The set is stored exactly as given; saveToDisk later writes it in enum order, whatever
        // the set's order.
        _enabledMetadataFields.value = fields
        saveToDisk()
    }

    /**
     * Called only from init. Each key is applied on its own, so a missing or unparsable key keeps
     * that flow's default while the rest still load.
     */
    private fun loadFromDisk() {
        // Drop temp files a crash left behind mid-save.
        configFile.parentFile?.let { StavePaths.deleteStaleTemps(it, TMP_PREFIX) }
        // On a first run there is no file, so every flow keeps its default and nothing is written
        // until the first setter.
        if (!configFile.exists()) return
        // The file holds server and renderer UDNs, so restrict a pre-existing file to its owner;
        // `writeAtomically` only covers files it writes itself.
        StavePaths.restrictToOwner(configFile)
        runCatching {
            val props = Properties()
            // Properties.load undoes the escaping Properties.store applied, so tabs and newlines
            // packed into one value come back intact.
            FileInputStream(configFile).use { props.load(it) }
            _preferredServerUdn.value =
                props.getProperty(KEY_PREFERRED_SERVER)?.takeIf { it.isNotBlank() }
            // Example: "1" picks the second ReplayGainMode entry; "99" is out of range and gives
            // OFF; a non-number leaves the default.
            props.getProperty(KEY_RG_MODE)?.toIntOrNull()?.let { v ->
                _replayGainMode.value = ReplayGainMode.entries.getOrElse(v) { ReplayGainMode.OFF }
            }
            props.getProperty(KEY_RG_PREAMP)?.toFloatOrNull()?.let {
                _replayGainPreAmpDb.value = it.coerceIn(-15.0f, 15.0f)
            }
            // Example: "Rock; Jazz;;" yields {Rock, Jazz}; empty pieces are dropped.
            props.getProperty(KEY_RANDOM_EXCLUDED_GENRES)?.let { packed ->
                _randomExcludedGenres.value =
                    packed.split(';').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            }
            props.getProperty(KEY_VOLUME_SCROLL_STEP)?.toIntOrNull()?.let {
                _volumeScrollStep.value = it.coerceIn(1, 100)
            }
            props.getProperty(KEY_VOLUME_PERCENT)?.toIntOrNull()?.let {
                _volumePercent.value = it.coerceIn(0, 100)
            }
            props.getProperty(KEY_LYRICS_OFFSET_MS)?.toIntOrNull()?.let {
                _lyricsOffsetMs.value = it.coerceIn(-1_000, 1_000)
            }
            props.getProperty(KEY_ALLOW_EXTERNAL_CALLS)?.let {
                _allowExternalCalls.value = it.equals("true", ignoreCase = true)
            }
            props.getProperty(KEY_RENDERER_BROADCAST)?.let {
                _rendererBroadcastEnabled.value = it.equals("true", ignoreCase = true)
            }
            props.getProperty(KEY_RENDERER_FRIENDLY_NAME)?.trim()?.takeIf { it.isNotBlank() }?.let {
                _rendererFriendlyName.value = it
            }
            // A blank stored value is left null.
            props.getProperty(KEY_RENDERER_UDN)?.trim()?.takeIf { it.isNotBlank() }?.let {
                _rendererUdn.value = it
            }
            // A blank or `cast:`-tagged stored value is ignored.
            props.getProperty(KEY_ACTIVE_RENDERER_UDN)?.trim()?.takeIf { it.isNotBlank() && !it.startsWith("cast:") }?.let {
                _activeRendererUdn.value = it
            }
            props.getProperty(KEY_FOLLOWED_CAST_ID)?.trim()?.takeIf { it.isNotBlank() }?.let {
                _followedCastId.value = it
            }
            // One receiver per line: `id<TAB>host:port<TAB>friendlyName`.
            props.getProperty(KEY_LAST_KNOWN_HOSTS)?.let { field ->
                _lastKnownHosts.value = field.split('\n').mapNotNull { line ->
                    val parts = line.split('\t', limit = 3)
                    // A line needs at least an id and a host field; with limit 3, any tabs after
                    // the second stay inside the friendly name.
                    if (parts.size < 2 || parts[0].isBlank()) return@mapNotNull null
                    val hostPort = parts[1].trim()
                    val host = hostPort.substringBeforeLast(':').takeIf { it.isNotBlank() }
                        ?: return@mapNotNull null
                    val port = hostPort.substringAfterLast(':', "").toIntOrNull() ?: CAST_PORT
                    // A line without a third field gets an empty friendly name; a repeated id
                    // keeps its last occurrence after toMap.
                    parts[0] to LastKnownCastHost(friendlyName = parts.getOrElse(2) { "" }, host = host, port = port)
                }.takeLast(MAX_LAST_KNOWN_HOSTS).toMap()
            }
            props.getProperty(KEY_DISPLAY_FONT_FAMILY)?.trim()?.takeIf { it.isNotBlank() }?.let {
                _displayFontFamily.value = if (it == FONT_FAMILY_INTER) FONT_FAMILY_INTER else FONT_FAMILY_FRAUNCES
            }
            props.getProperty(KEY_MUSICNOW_STATUS_URL)?.let {
                _musicnowStatusUrl.value = it.trim()
            }
            props.getProperty(KEY_LYRICS_BASE_URL)?.let {
                _lyricsBaseUrl.value = it.trim()
            }
            // An absent key keeps the default.
            props.getProperty(KEY_FONT_SCALE_PERCENT)?.toIntOrNull()?.let {
                _fontScalePercent.value = it.coerceIn(FONT_SCALE_MIN_PERCENT, FONT_SCALE_MAX_PERCENT)
            }
            // A present but empty value loads as an empty set, unlike an absent key, which keeps
            // MetadataField.defaults; keys that fromKey does not recognize are dropped.
            props.getProperty(KEY_ENABLED_METADATA_FIELDS)?.let { packed ->
                _enabledMetadataFields.value = packed.split(';')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .mapNotNull { MetadataField.fromKey(it) }
                    .toSet()
            }
        }
        // A parse failure is ignored; values not loaded yet keep their defaults.
    }

    /**
     * Builds the whole file from the current flow values each time, so one call also persists any
     * internal flow changed directly.
     */
    internal fun saveToDisk(): Unit = synchronized(saveLock) {
        runCatching {
            val props = Properties()
            // Nullable values are written only when set; absent key = no value.
            _preferredServerUdn.value?.let { props.setProperty(KEY_PREFERRED_SERVER, it) }
            // The ordinal written here is what the loader maps back with entries.getOrElse.
            props.setProperty(KEY_RG_MODE, _replayGainMode.value.ordinal.toString())
            props.setProperty(KEY_RG_PREAMP, _replayGainPreAmpDb.value.toString())
            // Empty set ⇒ omit the key entirely.
            val excluded = _randomExcludedGenres.value
            if (excluded.isNotEmpty()) {
                // The loader splits this value on ';', trims the pieces and drops empty ones.
                props.setProperty(KEY_RANDOM_EXCLUDED_GENRES, excluded.joinToString(";"))
            }
            props.setProperty(KEY_VOLUME_SCROLL_STEP, _volumeScrollStep.value.toString())
            props.setProperty(KEY_VOLUME_PERCENT, _volumePercent.value.toString())
            props.setProperty(KEY_LYRICS_OFFSET_MS, _lyricsOffsetMs.value.toString())
            props.setProperty(KEY_ALLOW_EXTERNAL_CALLS, _allowExternalCalls.value.toString())
            props.setProperty(KEY_RENDERER_BROADCAST, _rendererBroadcastEnabled.value.toString())
            _rendererFriendlyName.value?.let { props.setProperty(KEY_RENDERER_FRIENDLY_NAME, it) }
            // Only set when known (null ⇒ omit), like the friendly name.
            _rendererUdn.value?.let { props.setProperty(KEY_RENDERER_UDN, it) }
            // Only set when known (null ⇒ omit).
            _activeRendererUdn.value?.let { props.setProperty(KEY_ACTIVE_RENDERER_UDN, it) }
            // null is written as an absent key, which the loader reads back as null.
            _followedCastId.value?.let { props.setProperty(KEY_FOLLOWED_CAST_ID, it) }
            // Empty ⇒ omit.
            _lastKnownHosts.value.takeIf { it.isNotEmpty() }?.let { map ->
                props.setProperty(
                    KEY_LAST_KNOWN_HOSTS,
                    map.entries.joinToString("\n") { (id, v) -> "$id\t${v.host}:${v.port}\t${v.friendlyName}" },
                )
            }
            props.setProperty(KEY_DISPLAY_FONT_FAMILY, _displayFontFamily.value)
            props.setProperty(KEY_FONT_SCALE_PERCENT, _fontScalePercent.value.toString())
            props.setProperty(KEY_MUSICNOW_STATUS_URL, _musicnowStatusUrl.value)
            props.setProperty(KEY_LYRICS_BASE_URL, _lyricsBaseUrl.value)

            // Omit the optional-fields key when it equals the default so it reads as "unset"
            // and a later default change applies.
            val fields = _enabledMetadataFields.value
            // Example: enabling every field writes all keys; disabling every field writes an empty
            // value, which the loader reads back as an empty set.
            if (fields != MetadataField.defaults) {
                props.setProperty(
                    KEY_ENABLED_METADATA_FIELDS,
                    MetadataField.entries.filter { it in fields }.joinToString(";") { it.key },
                )
            }

            // Runs only after all keys are collected; an exception while building props skips the
            // write entirely.
            writeAtomically(props)
        }.onFailure { e ->
            // Best-effort persistence: a write failure is swallowed (the in-memory
            // value stays) and reported on stderr.
            System.err.println("[Midebex/Settings] save failed: ${e.message}")
        }
    }

    /**
     * Writes [props] to the config file through [StavePaths.writeAtomically].
     */
    private fun writeAtomically(props: Properties) {
        // Properties.store escapes the tab and newline separators, and Properties.load in
        // loadFromDisk reverses that escaping.
        StavePaths.writeAtomically(configFile, TMP_PREFIX) { out ->
            props.store(out, "Midebex preferences")
        }
    }

    companion object {
        // Prefix of the temp files written during an atomic save.
        private const val TMP_PREFIX = "config.properties."
        private const val KEY_PREFERRED_SERVER = "preferredServerUdn"
        private const val KEY_RG_MODE = "replayGainMode"
        private const val KEY_RG_PREAMP = "replayGainPreAmpDb"
        private const val KEY_RANDOM_EXCLUDED_GENRES = "randomExcludedGenres"
        private const val KEY_VOLUME_SCROLL_STEP = "volumeScrollStep"
        private const val KEY_VOLUME_PERCENT = "volumePercent"
        private const val KEY_LYRICS_OFFSET_MS = "lyricsOffsetMs"
        private const val KEY_ALLOW_EXTERNAL_CALLS = "allowExternalCalls"
        private const val KEY_RENDERER_BROADCAST = "rendererBroadcastEnabled"
        private const val KEY_RENDERER_FRIENDLY_NAME = "rendererFriendlyName"
        private const val KEY_RENDERER_UDN = "rendererUdn"
        private const val KEY_ACTIVE_RENDERER_UDN = "activeRendererUdn"
        private const val KEY_FOLLOWED_CAST_ID = "followedCastId"
        private const val KEY_LAST_KNOWN_HOSTS = "lastKnownHosts"
        /**
         * Both setLastKnownHost and the loader trim to this count by keeping the newest entries.
         */
        const val MAX_LAST_KNOWN_HOSTS = 24
        /**
         * Port used when a stored host has no parsable port.
         */
        private const val CAST_PORT = 8009
        private const val KEY_DISPLAY_FONT_FAMILY = "displayFontFamily"
        private const val KEY_FONT_SCALE_PERCENT = "fontScalePercent"
        private const val KEY_MUSICNOW_STATUS_URL = "musicnowStatusUrl"
        private const val KEY_LYRICS_BASE_URL = "lyricsBaseUrl"
        private const val KEY_ENABLED_METADATA_FIELDS = "enabledMetadataFields"
        const val DEFAULT_MUSICNOW_STATUS_URL = ""
        const val DEFAULT_LYRICS_BASE_URL = "https://lrclib.net"
        const val FONT_FAMILY_FRAUNCES = "fraunces"
        const val FONT_FAMILY_INTER = "inter"
        const val DEFAULT_DISPLAY_FONT_FAMILY = FONT_FAMILY_FRAUNCES
        /**
         * Bounds applied by both setFontScalePercent and the loader.
         */
        const val FONT_SCALE_MIN_PERCENT = 70
        const val FONT_SCALE_MAX_PERCENT = 150
        const val DEFAULT_FONT_SCALE_PERCENT = 100
    }
}
