// Stand-in for CameraX's use cases (androidx.camera.core), which no registry here serves: only the
// members that ScannerActivity calls. The stand-in camera in ProcessCameraProvider feeds ImageAnalysis.
package androidx.camera.core

import android.media.Image
import java.util.concurrent.Executor

class CameraSelector private constructor() {
    companion object {
        @JvmField
        val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

abstract class UseCase

class Preview private constructor() : UseCase() {

    /** Where the preview is drawn; the stand-in camera draws none. */
    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val image: Image?
    val imageInfo: ImageInfo

    /** Hands the frame back to the camera, which sends the next one only after this. */
    override fun close()
}

class ImageAnalysis private constructor() : UseCase() {

    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        // The stand-in camera always waits for the last frame to close, as KEEP_ONLY_LATEST does.
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    @Volatile
    internal var analyzerExecutor: Executor? = null

    @Volatile
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        this.analyzerExecutor = executor
        this.analyzer = analyzer
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
