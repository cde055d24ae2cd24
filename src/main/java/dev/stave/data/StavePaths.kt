package dev.stave.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * The one place every XDG path description lives. Everything on disk goes under
 * the `midebex/` subdirectory;
 * which XDG variable that hangs off depends on what kind of data it is: config
 * → config dir, regenerable caches (lyrics, images) → cache dir, playlists
 * → data dir.
 *
 * All dirs resolve lazily on first use and are created `rwx------`.
 */
object StavePaths {
    /** XDG_CONFIG_HOME/midebex. */
    val configDir: File by lazy { xdgDir("XDG_CONFIG_HOME", ".config") }

    /** XDG_CACHE_HOME/midebex. */
    val cacheDir: File by lazy { xdgDir("XDG_CACHE_HOME", ".cache") }

    /** XDG_DATA_HOME/midebex. */
    val dataDir: File by lazy { xdgDir("XDG_DATA_HOME", ".local/share") }

    /** Disk image cache, under the cache dir. */
    val imageCacheDir: File get() = File(cacheDir, "images")
    /** Lyrics cache, under the cache dir. */
    val lyricsCacheDir: File get() = File(cacheDir, "lyrics")
    /** Playlist files directory, under the data dir. */
    val playlistsDir: File get() = File(dataDir, "playlists")

    /** Create [dir] if needed and force owner-only perms. Returns it for chaining. */
    fun ensurePrivateDir(dir: File): File {
        // mkdirs' result is ignored; setPosix also re-tightens a directory that already existed.
        dir.mkdirs()
        setPosix(dir, "rwx------")
        return dir
    }

    /** Force a file to owner-only (rw-------). No-op if it doesn't exist or FS has no POSIX perms. */
    fun restrictToOwner(file: File) = setPosix(file, "rw-------")

    /**
     * Atomically replace [target] with the bytes [write] streams out: write to a
     * temp file in the same directory, fsync, then move it over [target]. The temp
     * lives in the *same* dir so the move can be an atomic rename; where an atomic
     * move isn't supported, a plain replacing move is used instead.
     *
     * The final file is set owner-only via [restrictToOwner]. On success the temp
     * has become [target]; on failure the temp is deleted. Throws whatever
     * [write]/move does.
     */
    fun writeAtomically(target: File, tempPrefix: String, write: (OutputStream) -> Unit) {
        // absoluteFile makes parentFile non-null for a bare name like "x.json"; the "." fallback
        // covers only a filesystem root.
        val dir = target.absoluteFile.parentFile ?: File(".")
        ensurePrivateDir(dir)
        // The temp sits beside the target so the move stays on one filesystem and can be a rename.
        val tmp = Files.createTempFile(dir.toPath(), tempPrefix, ".tmp")
        try {
            FileOutputStream(tmp.toFile()).use { out ->
                write(out)
                out.flush()
                // Forces the bytes to disk before the rename publishes them, so a crash cannot
                // leave the target name pointing at an empty or partial file.
                out.fd.sync()
            }
            try {
                Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Atomic move unsupported here: fall back to a plain replacing move
                Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // Runs whichever move succeeded, so the final file ends up owner-only either way.
            restrictToOwner(target)
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failure it removes the partial temp.
            Files.deleteIfExists(tmp)
        }
    }

    /** Sweep leftover "[tempPrefix]*.tmp" files in [dir]. */
    fun deleteStaleTemps(dir: File, tempPrefix: String) {
        // A null listing, from a missing directory, sweeps nothing; failed deletes are ignored.
        dir.listFiles { f -> f.name.startsWith(tempPrefix) && f.name.endsWith(".tmp") }?.forEach { it.delete() }
    }

    /**
     * Set POSIX perms when supported; ignore when not.
     */
    private fun setPosix(f: File, perms: String) {
        try {
            // Best effort: a missing path, IOException or SecurityException leaves perms unchanged
            // without error.
            if (f.exists()) {
                Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString(perms))
            }
        } catch (_: UnsupportedOperationException) {
            // FS has no POSIX perms
        } catch (_: IOException) {
        } catch (_: SecurityException) {
        }
    }

    /**
     * Resolve and create the per-user dir for [envVar] with owner-only perms.
     * A non-blank env value is used as is, otherwise `$HOME/[homeRelative]`.
     */
    private fun xdgDir(envVar: String, homeRelative: String): File {
        val xdg = System.getenv(envVar)?.takeIf { it.isNotBlank() }
        // A blank variable counts as unset, e.g. home /home/u with XDG_CACHE_HOME unset gives
        // /home/u/.cache/midebex.
        val base = if (xdg != null) File(xdg) else File(System.getProperty("user.home"), homeRelative)
        return ensurePrivateDir(File(base, "midebex"))
    }
}
