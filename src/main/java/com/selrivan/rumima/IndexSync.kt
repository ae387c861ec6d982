package com.selrivan.rumima

import android.content.Context
import java.io.File

/**
 * Cross-device sync of the search index. Each device publishes its index as a
 * small JSON shard to /.rumima/index/<dev>.json, then pulls and imports every
 * other device's shard.
 */
object IndexSync {
    const val CLOUD_DIR = "/.rumima/index"
    private fun shardName(dev: String) = "$dev.json"

    /** Publish this device's index state. */
    fun publish(ctx: Context, onDone: (String) -> Unit = {}) {
        val token = Dropbox.token(ctx) ?: return onDone("no Dropbox")
        val dev = runCatching { Native.deviceId() }.getOrDefault("")
        // Without a device id the shard name would be just ".json", shared by every device.
        if (dev.isBlank()) return onDone("no device id")
        val json = runCatching { Native.exportIndex() }.getOrDefault("")
        if (json.isBlank()) return onDone("nothing to publish")
        val local = File(ctx.cacheDir, "index_out.json").apply { writeText(json) }
        Dropbox.upload(token, "$CLOUD_DIR/${shardName(dev)}", local, force = true, onResult = { _ ->
            local.delete(); onDone("published")
        }, onErr = { e -> local.delete(); onDone("publish failed: $e") })
    }

    /** Pull + import every OTHER device's shard into the local index. */
    fun pull(ctx: Context, onDone: (Int, Int) -> Unit = { _, _ -> }) {
        val token = Dropbox.token(ctx) ?: return onDone(0, 0)
        // A blank device id yields ".json", so every real shard still counts as another device's
        // and is pulled.
        val myShard = shardName(runCatching { Native.deviceId() }.getOrDefault(""))
        Dropbox.listBlobs(token, CLOUD_DIR, onOk = { names, _ ->
            val entries = names.map { Dropbox.Node(it, "$CLOUD_DIR/$it", false) }
            val others = entries.filter { !it.isFolder && it.name.endsWith(".json") && it.name != myShard }
            if (others.isEmpty()) return@listBlobs onDone(0, 0)
            var rows = 0; var pending = others.size
            for (e in others) {
                // Each shard gets its own cache file so parallel downloads never overwrite one
                // another.
                val local = File(ctx.cacheDir, "index_in_${e.name}")
                Dropbox.download(token, e.path, local, onOk = { _ ->
                    val dev = e.name.removeSuffix(".json")
                    rows += runCatching { Native.importIndex(dev, local.readText()).toInt() }.getOrDefault(0)
                    local.delete()
                    if (--pending == 0) onDone(others.size, rows)
                }, onErr = { _ -> local.delete(); if (--pending == 0) onDone(others.size, rows) })
            }
        }, onErr = { onDone(0, 0) })
    }

    /** Publish then pull; reports how many other-device rows were merged. */
    fun sync(ctx: Context, onDone: (String) -> Unit = {}) {
        // Pull runs after publish whatever its outcome; the publish message only shows up when no
        // other shard was found.
        publish(ctx) { pub ->
            pull(ctx) { devices, rows ->
                onDone(if (devices == 0) "🔍 Index published ($pub)" else "🔍 Index synced — $rows rows from $devices device(s)")
            }
        }
    }
}
