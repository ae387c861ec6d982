package com.selrivan.rumima

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/** AudioRecorder - App-side audio recorder.
 * AAC in an MP4 container, written under filesDir/recordings. */
object AudioRecorder {
    private var recorder: MediaRecorder? = null
    private var outFile: File? = null
    var startedMs: Long = 0; private set
    // Set when the recorder reports an error or a size/time limit stops it.
    var failure: String? = null
        private set

    val isRecording get() = recorder != null
    fun lastSizeBytes(): Long = outFile?.takeIf { it.exists() }?.length() ?: 0
    /**
     * Whole seconds, rounded down; 2,900 ms after start gives 2.
     */
    fun elapsedSecs(): Long = if (recorder == null || startedMs == 0L) 0L else (System.currentTimeMillis() - startedMs) / 1000

    @Suppress("DEPRECATION")
    fun start(ctx: Context): Boolean {
        // A second start while recording is a no-op that reports success.
        if (recorder != null) return true
        failure = null
        val dir = File(ctx.filesDir, "recordings").apply { mkdirs() }
        val f = File(dir, "audio_" + System.currentTimeMillis() + ".m4a")
        // Keep a local so a partially-configured recorder can be released on failure.
        val rec = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(ctx) else MediaRecorder()
        return try {
            rec.setAudioSource(MediaRecorder.AudioSource.MIC)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioEncodingBitRate(96_000)
            rec.setAudioSamplingRate(44_100)
            rec.setOutputFile(f.absolutePath)
            // The listener only records the message; the recorder stays set until stop() is
            // called.
            rec.setOnErrorListener { _, what, extra -> failure = "recorder error $what/$extra — capture stopped" }
            rec.setOnInfoListener { _, what, extra ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ||
                    what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED)
                    failure = "recorder stopped by the system ($what/$extra)"
            }
            rec.prepare(); rec.start()
            // State is published only after start() succeeds, so isRecording never sees a
            // half-built recorder.
            recorder = rec; outFile = f; startedMs = System.currentTimeMillis(); true
        } catch (e: Exception) {
            failure = e.message ?: "could not start the recorder"
            // Release failures are swallowed so the original failure message is kept.
            runCatching { rec.release() }
            false
        }
    }

    /** Stop and return the finished file (null if nothing was captured). Always releases. */
    fun stop(): File? {
        val rec = recorder ?: return null
        // State is cleared before stop() runs, so a throwing stop still leaves the object ready
        // for another start.
        recorder = null
        startedMs = 0
        val f = outFile
        outFile = null
        try {
            rec.stop(); rec.release()
        } catch (e: Exception) {
            // An earlier listener failure is kept; otherwise this one is recorded.
            failure = failure ?: e.message ?: "recorder failed to finalise"
            runCatching { rec.release() }
        }
        // An empty or absent file counts as nothing captured, though it may still lie on disk.
        return f?.takeIf { it.exists() && it.length() > 0 }
    }
}
