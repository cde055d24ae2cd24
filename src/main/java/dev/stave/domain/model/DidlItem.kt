package dev.stave.domain.model

import kotlin.time.Duration

/**
 * One music entity parsed out of a UPnP DIDL-Lite `<item>` or `<container>` element.
 *
 * Sealed so callers can render with `when (item) { is Track -> ...; is Container -> ... }`
 * and get exhaustive checking. Every concrete subtype carries [extras] — optional metadata
 * that some DMS servers populate but isn't part of the canonical UPnP music schema.
 * Empty map by default.
 *
 * Hierarchy note: DIDL trees vary from server to server. Rather than model a fixed
 * taxonomy (Artist/Album/Song/Genre/...), every container is a [Container] with the
 * literal upnp:class string from the wire so the UI can decide how to label it.
 * Recursion just becomes tree-walking; you stop when you reach a [Track].
 */
sealed class DidlItem {
    abstract val id: String
    abstract val parentId: String
    abstract val title: String
    /**
     * Concrete subtypes default this to an empty map, never null.
     */
    abstract val extras: Map<String, String>

    /**
     * Only resourceUrl is required beyond the ids and title. Every other tag may be absent and
     * stays null. As a data class, equality also compares extras.
     */
    data class Track(
        override val id: String,
        override val parentId: String,
        override val title: String,
        val artist: String? = null,
        val albumArtist: String? = null,
        val album: String? = null,
        val composer: String? = null,
        val genre: String? = null,
        val date: String? = null,
        val trackNumber: Int? = null,
        val discNumber: Int? = null,
        val duration: Duration? = null,
        val albumArtUri: String? = null,
        val resourceUrl: String,
        val mimeType: String? = null,
        val sampleFrequency: Int? = null,
        val bitsPerSample: Int? = null,
        val channels: Int? = null,
        val bitrate: Int? = null,
        val size: Long? = null,
        override val extras: Map<String, String> = emptyMap(),
    ) : DidlItem() {
        /** Heuristic for "this track is lossless", based on the MIME type. */
        val isLossless: Boolean get() = mimeType?.let {
            // Matching is case-sensitive substring search, so "audio/x-flac" counts but
            // "audio/FLAC" does not. A null MIME type yields false.
            it.contains("flac") ||
            it.contains("wav") ||
            it.contains("alac") ||
            it.contains("aiff")
        } ?: false
    }

    /**
     * Any non-Track DIDL element. Real servers don't agree on hierarchy depth, so this
     * is a single variant carrying whatever `upnp:class` the server actually emitted.
     * UI inspects [upnpClass] (or [isAlbum] / [isGenre]) for labeling.
     */
    data class Container(
        override val id: String,
        override val parentId: String,
        override val title: String,
        val childCount: Int?,
        /** `upnp:albumArtURI` for this container, if present. */
        val albumArtUri: String?,
        /** Literal upnp:class string from the wire.
         *  Examples: "object.container.album.musicAlbum", "object.container.genre.musicGenre",
         *  "object.container.storageFolder", "object.container". */
        val upnpClass: String,
        /** `upnp:artist` given directly on the container, when present. */
        val artist: String?,
        /** True when the container was synthesized rather than read from the server. */
        val isSynthetic: Boolean,
        override val extras: Map<String, String> = emptyMap(),
    ) : DidlItem() {
        /**
         * Case is ignored, so "object.container.album.MusicAlbum" also counts as an album.
         */
        val isAlbum: Boolean get() = upnpClass.contains("musicAlbum", ignoreCase = true)
        /**
         * This matches "genre" anywhere in the class string, so
         * "object.container.genre.musicGenre" qualifies. It is checked independently of isAlbum,
         * so a class string containing both words makes both true.
         */
        val isGenre: Boolean get() = upnpClass.contains("genre", ignoreCase = true)
    }
}
