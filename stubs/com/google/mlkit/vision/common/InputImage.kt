// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): ML Kit's decoder is a native
// Android library that cannot load on this JVM. It keeps the frame's luminance (its first plane).
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(
    internal val width: Int,
    internal val height: Int,
    internal val luminance: ByteArray
) {
    companion object {
        /** A QR code reads the same way round at any rotation, so the rotation is not applied. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            val plane = image.planes[0]
            val buffer = plane.buffer
            val luminance = ByteArray(image.width * image.height) { i ->
                buffer.get((i / image.width) * plane.rowStride + (i % image.width) * plane.pixelStride)
            }
            return InputImage(image.width, image.height, luminance)
        }
    }
}
