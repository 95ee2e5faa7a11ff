// Stand-in for ML Kit's barcode scanner (com.google.mlkit.vision.barcode), whose decoder is a native
// Android library that cannot load on this JVM: it decodes the frame's luminance with ZXing. The
// result comes as a play-services Task, whose listeners run on the main thread.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
    @JvmStatic
    fun getClient(): BarcodeScanner = BarcodeScanner()
}

class BarcodeScanner internal constructor() {

    /** A frame with no readable code gives an empty list. */
    fun process(image: InputImage): Task<List<Barcode>> {
        val source = PlanarYUVLuminanceSource(
            image.luminance, image.width, image.height, 0, 0, image.width, image.height, false
        )
        return try {
            val result = MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)))
            Tasks.forResult(listOf(Barcode(result.text)))
        } catch (_: ReaderException) {
            Tasks.forResult(emptyList())
        }
    }

    /** ZXing's reader holds no native detector, so there is nothing to release. */
    fun close() {}
}
