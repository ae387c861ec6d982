package com.selrivan.rumima

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs
import org.opencv.android.OpenCVLoader
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfRect
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import org.opencv.objdetect.CascadeClassifier

/**
 * Gaze-vector eye tracking from the FRONT (selfie) camera + on-device OpenCV.
 *
 *   Preview + ImageAnalysis → Y (grayscale) plane → detect face → detect
 *   eyes → estimate pupil centre per eye → average → a normalised
 *   gaze offset:
 *       x,y  roughly in [-1, 1]
 *   plus a blink event when the eyes disappear after having been seen
 *   (the "click a button" gesture).
 *
 * Coordinate orientation is built for the FRONT camera held upright
 * facing the user. invertX / invertY / swapAxes can flip or swap the axes
 * if the user's eyes feel mirrored.
 */
class EyeTracker(
    private val activity: AppCompatActivity,
    private val previewView: PreviewView?,
    private val listener: Listener
) {

    interface Listener {
        fun onGaze(dx: Float, dy: Float)         // image-normalised offset
        fun onBlink()
        fun onStatus(text: String)
    }

    companion object {
        fun isCameraAvailable(ctx: Context): Boolean =
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    // tunables — adjust at runtime if the axes feel off
    var invertX: Boolean = true          // looking right should push right
    var invertY: Boolean = false         // y offset is already image-down = +, so false
    var swapAxes: Boolean = false
    var deadZone: Float = 0.14f
    var smoothing: Float = 0.6f          // EMA weight of the previous value, 0 = no smoothing

    private val analysisExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null
    private var running: Boolean = false

    private var faceCascade: CascadeClassifier? = null
    private var eyeCascade: CascadeClassifier? = null

    // EMA state in image-normalised space
    private var emaX = 0f
    private var emaY = 0f

    // blink state machine — once both eyes were seen for 2+ frames, frames
    // with no eyes count as closed; a blink fires while closed for 1..4
    // frames, debounced so blinks are at least 800 ms apart.
    private var eyesStreak = 0
    private var closedFrames = 0
    private var lastBlinkMs = 0L

    fun start() {
        if (running) return
        if (!OpenCVLoader.initLocal()) {
            listener.onStatus("OpenCV failed to load")
            return
        }
        if (faceCascade == null) {
            faceCascade = loadCascade("haarcascade_frontalface_default.xml")
            eyeCascade = loadCascade("haarcascade_eye.xml")
        }
        if (faceCascade == null || eyeCascade == null) {
            listener.onStatus("Eye/face cascade missing")
            return
        }
        // Set before the async provider lookup, so a second start() returns early; it is reset if
        // binding fails.
        running = true
        val f = ProcessCameraProvider.getInstance(activity)
        f.addListener({
            try {
                if (!running) return@addListener   // stop() came before the provider
                provider = f.get()
                bind(provider!!)
                listener.onStatus("👁 eye tracking on — look around to pan, blink to select")
            } catch (e: Exception) {
                listener.onStatus("Camera error: ${e.message}")
                running = false
            }
        }, ContextCompat.getMainExecutor(activity))
    }

    fun stop() {
        running = false
        try { provider?.unbindAll() } catch (_: Exception) {}
        provider = null
        // Resetting the EMA makes a restart begin from the centre rather than the last gaze.
        emaX = 0f; emaY = 0f
        eyesStreak = 0; closedFrames = 0
    }

    fun release() {
        stop()
        analysisExecutor.shutdown()
    }

    private fun bind(cp: ProcessCameraProvider) {
        cp.unbindAll()
        val front = CameraSelector.DEFAULT_FRONT_CAMERA

        val preview = Preview.Builder().build().also {
            previewView?.let { pv -> it.setSurfaceProvider(pv.surfaceProvider) }
        }
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build().also { ia ->
                ia.setAnalyzer(analysisExecutor) { frame -> analyze(frame) }
            }
        cp.bindToLifecycle(activity, front, preview, analysis)
    }

    private fun loadCascade(asset: String): CascadeClassifier? {
        return try {
            val out = File(activity.filesDir, asset)
            // CascadeClassifier needs a file path, so the asset is copied into filesDir; an empty
            // file left by a failed copy is copied again.
            if (!out.exists() || out.length() == 0L) {
                activity.assets.open(asset).use { ins ->
                    FileOutputStream(out).use { outs -> ins.copyTo(outs) }
                }
            }
            val cc = CascadeClassifier(out.absolutePath)
            // An empty classifier counts as a failed load.
            if (cc.empty()) null else cc
        } catch (e: Exception) {
            Log.e("EyeTracker", "cascade $asset load failed", e); null
        }
    }

    // runs on a background thread — NOT the UI thread
    private fun analyze(image: ImageProxy) {
        try {
            if (!running) return
            val y = yPlaneToGray(image)
            rotateUpright(y, image.imageInfo.rotationDegrees)

            // downscale so detection is fast; small frame is plenty for eyes
            val targetW = 320f
            // A 640-wide frame gives scale 0.5 and becomes 320 wide; frames 320 or narrower are
            // copied at full size.
            val scale = if (y.cols() > targetW) targetW / y.cols() else 1f
            val small = Mat()
            if (scale < 1f) Imgproc.resize(y, small, Size(), scale.toDouble(), scale.toDouble())
            else y.copyTo(small)

            Imgproc.equalizeHist(small, small)

            val faces = MatOfRect()
            faceCascade!!.detectMultiScale(
                small, faces, 1.1, 4, 0,
                Size((small.cols() * 0.28).toInt().toDouble(), (small.cols() * 0.28).toInt().toDouble()), Size()
            )
            val fa = faces.toArray()
            if (fa.isEmpty()) {
                post { listener.onStatus("no face — hold the phone at eye level") }
                y.release(); small.release(); faces.release()
                return
            }
            // pick the largest face
            var face = fa[0]; var bestArea = face.width * face.height
            for (i in 1 until fa.size) {
                val area = fa[i].width * fa[i].height
                if (area > bestArea) { bestArea = area; face = fa[i] }
            }
            // only search the upper part of the face for eyes
            val eyeRoi = clip(Rect(face.x, face.y, face.width, (face.height * 0.55).toInt()), small)
            val eyeGray = Mat(small, eyeRoi)
            val eyes = MatOfRect()
            eyeCascade!!.detectMultiScale(
                eyeGray, eyes, 1.1, 6, 0,
                Size((face.width * 0.18).toInt().toDouble(), (face.width * 0.18).toInt().toDouble()), Size()
            )
            val ea = eyes.toArray()

            // blink state update
            handleBlink(ea.size)

            // if at least one eye is visible, estimate pupil centre per eye (up to two) and average
            if (ea.size >= 1) {
                var sx = 0f; var sy = 0f; var n = 0
                for (r in ea.take(2)) {
                    // Eye boxes are relative to eyeRoi, so the ROI origin is added to map them
                    // into the small frame.
                    val eye = clip(Rect(eyeRoi.x + r.x, eyeRoi.y + r.y, r.width, r.height), small)
                    val centre = pupilOffset(small, eye) ?: continue
                    sx += centre.first; sy += centre.second; n++
                }
                if (n > 0) {
                    val rawX = sx / n; val rawY = sy / n
                    emitGaze(rawX, rawY)
                }
            }

            y.release(); small.release(); faces.release(); eyeGray.release(); eyes.release()
        } catch (e: Exception) {
            Log.e("EyeTracker", "analyze failed", e)
        } finally {
            // Closing in finally also covers the early returns and failures; ImageAnalysis
            // delivers no new frame until the current one is closed.
            image.close()
        }
    }

    /**
     * Take the darkest point of the blurred eye ROI as the pupil centre and
     * return its offset from the middle of the eye box, in roughly [-1, 1].
     * Returns null for eye boxes smaller than 6×6.
     */
    private fun pupilOffset(gray: Mat, eye: Rect): Pair<Float, Float>? {
        // Boxes under 6 px are skipped; the blur below uses a 5×5 kernel.
        if (eye.width < 6 || eye.height < 6) return null
        val eyeMat = Mat(gray, eye)
        val blurred = Mat(); Imgproc.GaussianBlur(eyeMat, blurred, Size(5.0, 5.0), 0.0)
        val mm = Core.minMaxLoc(blurred)
        // take the darkest pixel (pupil centre is the darkest point)
        val cx = mm.minLoc.x
        val cy = mm.minLoc.y
        // offset from middle of eye box, normalised to ±1
        val nx = ((cx / eye.width) - 0.5) * 2.0
        val ny = ((cy / eye.height) - 0.5) * 2.0
        eyeMat.release(); blurred.release()
        return Pair(nx.toFloat(), ny.toFloat())
    }

    private fun emitGaze(rawX0: Float, rawY0: Float) {
        var rawX = rawX0; var rawY = rawY0
        if (swapAxes) { val t = rawX; rawX = rawY; rawY = t }
        if (invertX) rawX = -rawX
        if (invertY) rawY = -rawY

        // With smoothing 0.6, emaX 0 and rawX 1, emaX becomes 0.4; smoothing 0 passes the raw
        // value through.
        emaX = smoothing * emaX + (1f - smoothing) * rawX
        emaY = smoothing * emaY + (1f - smoothing) * rawY

        // The dead zone applies only to the output, so the EMA state still keeps values below it.
        val dx = if (abs(emaX) < deadZone) 0f else emaX
        val dy = if (abs(emaY) < deadZone) 0f else emaY
        post { listener.onGaze(dx, dy) }
    }

    private fun handleBlink(eyeCount: Int) {
        if (eyeCount >= 2) {
            eyesStreak += 1; closedFrames = 0
        } else if (eyeCount == 0) {
            // Closed frames count only after two or more frames with both eyes, and a frame with
            // exactly one eye changes no blink state.
            if (eyesStreak >= 2) closedFrames++
            // while closed for 1..4 frames, fire one blink (debounced)
            if (closedFrames in 1..4) {
                val now = System.currentTimeMillis()
                // Debounce: blinks fire at least 800 ms apart.
                if (now - lastBlinkMs > 800) {
                    lastBlinkMs = now
                    // Clearing the streak and the closed count fires no further blink until both
                    // eyes are seen for two more frames.
                    eyesStreak = 0; closedFrames = 0
                    post { listener.onBlink() }
                }
            }
        }
    }

    // ---- frame helpers ---------------------------------------------------

    /** A fresh grayscale Mat built from the camera Y plane. Handles row stride. */
    private fun yPlaneToGray(image: ImageProxy): Mat {
        val plane = image.planes[0]
        val buf = plane.buffer
        val w = image.width; val h = image.height
        val rowStride = plane.rowStride
        val m = Mat(h, w, CvType.CV_8UC1)
        if (rowStride == w) {
            // A stride equal to the width means the rows are packed, so the whole plane is copied
            // in one read.
            val copy = ByteArray(w * h); buf.get(copy); m.put(0, 0, copy)
        } else {
            val row = ByteArray(w); var r = 0
            while (r < h) {
                // Each row starts at r * rowStride, so padding bytes past the width are skipped.
                buf.position(r * rowStride); buf.get(row, 0, w); m.put(r, 0, row); r++
            }
        }
        return m
    }

    private fun rotateUpright(m: Mat, deg: Int) {
        // Folds any degree value into 0..359, so -90 becomes 270; values other than 90, 180 and
        // 270 leave the frame unrotated.
        when (((deg % 360) + 360) % 360) {
            90 -> Core.rotate(m, m, Core.ROTATE_90_CLOCKWISE)
            180 -> Core.rotate(m, m, Core.ROTATE_180)
            270 -> Core.rotate(m, m, Core.ROTATE_90_COUNTERCLOCKWISE)
        }
    }

    private fun clip(r: Rect, m: Mat): Rect {
        val x = r.x.coerceIn(0, m.cols() - 1)
        val y = r.y.coerceIn(0, m.rows() - 1)
        val w = r.width.coerceAtMost(m.cols() - x)
        val h = r.height.coerceAtMost(m.rows() - y)
        // Width and height are held to at least 1, so the sub-matrix taken from this rect is never
        // empty.
        return Rect(x, y, w.coerceAtLeast(1), h.coerceAtLeast(1))
    }

    private fun post(block: () -> Unit) {
        // stop() can run between posting and execution, so running is checked again on the UI
        // thread and callbacks are dropped once tracking has stopped.
        if (running) activity.runOnUiThread { if (running) block() }
    }
}
