/*
 * Robolectric tests drive ScannerActivity against the ProcessCameraProvider under stubs, which
 * reads a picture file named by a system property when the camera is bound. showCamera renders a
 * QR code to a temporary PNG and names it there, so it must run before scan(). scan() destroys the
 * previous scanner before building a new one, so only one camera runs at a time. Frames are
 * decoded off the main thread, so results are awaited with waitFor. tearDown clears the property
 * so later tests get no frames.
 */
package com.milarix.smpn28exam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import java.awt.image.BufferedImage
import java.time.Duration
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ScannerActivityTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val app = RuntimeEnvironment.getApplication()
    private var controller: ActivityController<ScannerActivity>? = null

    @After
    fun tearDown() {
        // Destroying the scanner lets it unbind the camera, and clearing the property means the
        // next bind finds no picture.
        controller?.pause()?.stop()?.destroy()
        System.clearProperty(ProcessCameraProvider.PICTURE_PROPERTY)
    }

    /** Points the stand-in camera at a picture of a QR code holding [text]. */
    private fun showCamera(text: String) {
        // The code is 240 by 240 pixels: black where a module is set, white elsewhere.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        val picture = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
            picture.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        }
        val file = folder.newFile()
        ImageIO.write(picture, "png", file)
        // The property is read when the camera is bound, so it must be set before scan().
        System.setProperty(ProcessCameraProvider.PICTURE_PROPERTY, file.path)
    }

    private fun scan(intent: Intent = Intent(app, ScannerActivity::class.java)): ScannerActivity {
        // The earlier scanner is shut down first, so its camera thread stops feeding frames.
        controller?.pause()?.stop()?.destroy()
        controller = Robolectric.buildActivity(ScannerActivity::class.java, intent).setup()
        return controller!!.get()
    }

    private fun scanWithCamera(text: String): ScannerActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        showCamera(text)
        return scan()
    }

    /** The camera runs on its own threads; the main looper is run until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        // The loop gives up after 10 s. Each pass sleeps 10 ms and then idles the main looper, so
        // results posted from the camera threads get to run.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun status(scanner: ScannerActivity) =
        scanner.findViewById<TextView>(R.id.textScannerStatus).text.toString()

    // Job 13
    @Test
    fun scanningTheCbtQrOpensTheExam() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.buttonScanQr).performClick()
        // The scanner is started from the intent the Scan QR button sent, and without permission
        // it asks for the camera only.
        val denied = scan(shadowOf(main).nextStartedActivity)
        val request = shadowOf(denied).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        denied.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED)
        )
        assertEquals("Izin kamera diperlukan untuk Scan QR Code.", ShadowToast.getTextOfLatestToast())
        assertEquals("Izin kamera belum diberikan.", status(denied))
        denied.findViewById<View>(R.id.buttonScannerBack).performClick()
        assertTrue(denied.isFinishing)

        // A valid CBT code finishes the scanner and starts MainActivity with CLEAR_TOP set.
        val scanner = scanWithCamera("https://cbt.sekolah-contoh.example/ujian")
        waitFor { scanner.isFinishing }
        val opened = shadowOf(scanner).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component!!.className)
        assertTrue(opened.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        online(true)
        // The returned intent, started online, goes straight into exam mode and loads the CBT
        // page.
        val exam = Robolectric.buildActivity(MainActivity::class.java, opened).setup().get()
        assertEquals(View.VISIBLE, exam.findViewById<View>(R.id.webContainer).visibility)
        assertEquals("https://exam.school.example", shadowOf(exam.findViewById<android.webkit.WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun otherQrCodesAreRefusedAndScanningResumesWhileBlankOnesAreIgnored() {
        val scanner = scanWithCamera("https://lain.example/ujian")
        waitFor { ShadowToast.shownToastCount() == 1 }
        assertEquals(
            "QR Code tidak valid. Hanya QR CBT Sekolah Contoh yang diperbolehkan.",
            ShadowToast.getTextOfLatestToast()
        )
        // 300 ms later there is still one toast, so an invalid code is not reported again at once.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, ShadowToast.shownToastCount())
        // After 1500 ms of looper time scanning resumes and the same code is refused a second
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        waitFor { ShadowToast.shownToastCount() == 2 }
        assertNull(shadowOf(scanner).nextStartedActivity)

        // An http link on the CBT host is refused as well.
        val http = scanWithCamera("http://cbt.sekolah-contoh.example/ujian")
        waitFor { ShadowToast.shownToastCount() == 3 }
        assertEquals("QR tidak valid. Silakan scan QR CBT Sekolah Contoh.", status(http))

        val blank = scanWithCamera(" ")
        // A blank code is ignored: the status keeps its prompt and nothing is started.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Arahkan kamera ke QR Code CBT Sekolah Contoh", status(blank))
        assertNull(shadowOf(blank).nextStartedActivity)
    }
}
