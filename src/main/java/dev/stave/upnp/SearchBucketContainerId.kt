package dev.stave.upnp

// Encodes a search bucket as a container id: PREFIX, the kind's name, ':' and the query.
object SearchBucketContainerId {
    const val PREFIX = "midebex-search:"

    fun encode(kind: SearchBucketKind, query: String) = PREFIX + kind.name + ":" + query

    fun decode(id: String): Pair<SearchBucketKind, String>? {
        if (!id.startsWith(PREFIX)) return null
        val tail = id.removePrefix(PREFIX)
        // Splits at the first ':' after the prefix, so queries may contain colons:
        // "midebex-search:Artists:a:b" decodes to Artists and "a:b".
        val sep = tail.indexOf(':')
        if (sep < 0) return null
        val kind = SearchBucketKind.entries.firstOrNull { it.name == tail.substring(0, sep) } ?: return null
        return kind to tail.substring(sep + 1)
    }
}
