// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle) and for the camera itself,
// a device. Once an ImageAnalysis is bound, the camera shows its analyzer the picture file named by
// the system property camera.picture, as frames whose Y8 image holds the picture's luminance, one
// after another at a camera's pace, each only after the last was closed, until it is unbound or the
// analyzer's executor takes no more work. With no picture named, no frames come.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.ImageFormat
import android.media.Image
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {

    private var cameraRunning: AtomicBoolean? = null

    fun unbindAll() {
        cameraRunning?.set(false)
        cameraRunning = null
    }

    /**
     * Returns nothing and ignores the lifecycle owner and selector, unlike CameraX, whose
     * bindToLifecycle returns a Camera and unbinds the use cases when the owner's lifecycle is
     * destroyed; here frames stop only on unbindAll or when the executor rejects work.
     */
    fun bindToLifecycle(
        lifecycleOwner: LifecycleOwner,
        cameraSelector: CameraSelector,
        vararg useCases: UseCase
    ) {
        val imageAnalysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull() ?: return
        val picture = System.getProperty(PICTURE_PROPERTY) ?: return

        val running = AtomicBoolean(true)
        cameraRunning = running
        thread(isDaemon = true, name = "camera") {
            showPicture(File(picture), imageAnalysis, running)
        }
    }

    private fun showPicture(picture: File, imageAnalysis: ImageAnalysis, running: AtomicBoolean) {
        val bitmap = ImageIO.read(picture) ?: return
        val width = bitmap.width
        val luminance = ByteArray(width * bitmap.height) { i ->
            val rgb = bitmap.getRGB(i % width, i / width)
            ((299 * (rgb shr 16 and 0xFF) + 587 * (rgb shr 8 and 0xFF) + 114 * (rgb and 0xFF)) / 1000).toByte()
        }

        while (running.get()) {
            val closed = CountDownLatch(1)
            val frame = Frame(LuminanceImage(width, bitmap.height, luminance), closed)
            val analyzer = imageAnalysis.analyzer
            try {
                imageAnalysis.analyzerExecutor?.execute { analyzer?.analyze(frame) } ?: closed.countDown()
            } catch (_: RejectedExecutionException) {
                return
            }
            while (running.get() && !closed.await(100, TimeUnit.MILLISECONDS)) {
            }
            Thread.sleep(FRAME_INTERVAL_MS)
        }
    }

    private class Frame(override val image: Image, private val closed: CountDownLatch) : ImageProxy {
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees = 0
        }

        override fun close() {
            closed.countDown()
        }
    }

    private class LuminanceImage(
        private val imageWidth: Int,
        private val imageHeight: Int,
        private val luminance: ByteArray
    ) : Image() {
        private val takenAt = System.nanoTime()

        override fun getFormat() = ImageFormat.Y8
        override fun getWidth() = imageWidth
        override fun getHeight() = imageHeight
        override fun getTimestamp() = takenAt
        override fun getTransform() = 0
        override fun getScalingMode() = 0

        override fun getPlanes(): Array<Plane> = arrayOf(object : Plane() {
            override fun getRowStride() = imageWidth
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luminance)
        })

        override fun close() {
        }
    }

    companion object {
        const val PICTURE_PROPERTY = "camera.picture"
        private const val FRAME_INTERVAL_MS = 33L
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> =
            Futures.immediateFuture(instance)
    }
}
