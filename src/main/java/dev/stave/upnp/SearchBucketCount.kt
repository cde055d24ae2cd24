package dev.stave.upnp

/**
 * Counts the matches of [query] for one [kind] bucket.
 */
internal suspend fun searchBucketCount(
    client: ContentDirectoryClient,
    kind: SearchBucketKind,
    udn: String,
    query: String,
): Long? = client.countFor(udn, query, kind)
