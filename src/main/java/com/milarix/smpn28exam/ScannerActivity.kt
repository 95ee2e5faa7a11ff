/*
 * Shows a back-camera preview and feeds frames to an ML Kit barcode detector until a QR value
 * parses as an https URL on one fixed host, then opens MainActivity with an OPEN_CBT extra. The
 * camera permission is checked first and requested through the result launcher when missing, and
 * mulaiKamera binds the preview and the analysis once the camera provider is ready. Frames are
 * analysed on one background thread, and the flag qrSedangDiproses holds back later frames while a
 * value is validated on the UI thread. An invalid value shows a message and reopens scanning after
 * a short delay.
 */
package com.milarix.smpn28exam

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ScannerActivity : AppCompatActivity() {

    private lateinit var previewView: PreviewView
    private lateinit var textScannerStatus: TextView
    private lateinit var cameraExecutor: ExecutorService
    // One detector client serves every frame; it is closed in onDestroy.
    private val scanner = BarcodeScanning.getClient()

    /**
     * Set when a non-blank value is taken and cleared only by qrTidakValid after its delay; on a
     * valid QR the activity finishes instead, so the flag stays set.
     */
    private var qrSedangDiproses = false

    // Hanya QR berisi URL https dengan host ini yang diterima.
    private val hostCbt = "cbt.sekolah-contoh.example"

    /**
     * Registered as a property initializer so the launcher exists before the activity starts, as
     * the result API requires; on denial no camera runs and only the status text changes.
     */
    private val cameraPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
            if (isGranted) {
                mulaiKamera()
            } else {
                Toast.makeText(
                    this,
                    "Izin kamera diperlukan untuk Scan QR Code.",
                    Toast.LENGTH_LONG
                ).show()
                textScannerStatus.text = "Izin kamera belum diberikan."
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanner)

        previewView = findViewById(R.id.previewView)
        textScannerStatus = findViewById(R.id.textScannerStatus)

        val buttonBack = findViewById<Button>(R.id.buttonScannerBack)
        buttonBack.setOnClickListener {
            finish()
        }

        // Created before the permission check because the analyzer set up in mulaiKamera runs on
        // it; onDestroy shuts it down only if it was initialized.
        cameraExecutor = Executors.newSingleThreadExecutor()
        cekIzinKamera()
    }

    private fun cekIzinKamera() {
        val izinSudahAda = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

        if (izinSudahAda) {
            mulaiKamera()
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    private fun mulaiKamera() {
        textScannerStatus.text = "Arahkan kamera ke QR Code CBT Sekolah Contoh"

        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        // The listener runs on the main executor, so the view updates in the catch block run on
        // the UI thread.
        cameraProviderFuture.addListener({
            try {
                val cameraProvider = cameraProviderFuture.get()

                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)

                // Keeping only the latest frame drops older ones while the detector is busy, so
                // each scan works on the newest image rather than a queue.
                val imageAnalysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()

                imageAnalysis.setAnalyzer(cameraExecutor) { imageProxy ->
                    val mediaImage = imageProxy.image

                    // Skipped frames must still be closed, because an ImageProxy left open stops
                    // the analyzer from getting further frames.
                    if (mediaImage == null || qrSedangDiproses) {
                        imageProxy.close()
                        return@setAnalyzer
                    }

                    val image = InputImage.fromMediaImage(
                        mediaImage,
                        imageProxy.imageInfo.rotationDegrees
                    )

                    // Detection is asynchronous, so the frame is closed in the complete listener,
                    // which runs after either success or failure, not when process returns.
                    scanner.process(image)
                        .addOnSuccessListener { barcodes ->
                            prosesBarcode(barcodes)
                        }
                        .addOnFailureListener {
                            // Tidak menampilkan pesan teknis ke siswa.
                        }
                        .addOnCompleteListener {
                            imageProxy.close()
                        }
                }

                // Clears use cases bound earlier, so a second run of mulaiKamera does not bind
                // them twice.
                cameraProvider.unbindAll()

                cameraProvider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    imageAnalysis
                )

            } catch (e: Exception) {
                Toast.makeText(
                    this,
                    "Kamera tidak dapat dijalankan.",
                    Toast.LENGTH_LONG
                ).show()
                textScannerStatus.text = "Kamera tidak tersedia."
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * Takes the first barcode whose raw value is neither null nor blank and ignores the rest;
     * validation is posted to the UI thread because it changes views and may start an activity.
     */
    private fun prosesBarcode(barcodes: List<Barcode>) {
        if (qrSedangDiproses) return

        for (barcode in barcodes) {
            val nilaiQr = barcode.rawValue

            if (!nilaiQr.isNullOrBlank()) {
                qrSedangDiproses = true
                runOnUiThread {
                    validasiQr(nilaiQr)
                }
                break
            }
        }
    }

    /**
     * Compares only the lowercased scheme and host, so an uppercase https link to hostCbt with any
     * path passes, while an http link or plain text with no scheme fails; any exception while
     * parsing is also treated as invalid.
     */
    private fun validasiQr(nilaiQr: String) {
        try {
            val uri = Uri.parse(nilaiQr.trim())

            val scheme = uri.scheme?.lowercase()
            val host = uri.host?.lowercase()

            // Path, query and port play no part in this check.
            val qrCbtValid = scheme == "https" && host == hostCbt

            if (qrCbtValid) {
                textScannerStatus.text = "QR valid. Membuka CBT Sekolah Contoh..."
                bukaCbt()
            } else {
                qrTidakValid()
            }
        } catch (e: Exception) {
            qrTidakValid()
        }
    }

    private fun qrTidakValid() {
        Toast.makeText(
            this,
            "QR Code tidak valid. Hanya QR CBT Sekolah Contoh yang diperbolehkan.",
            Toast.LENGTH_LONG
        ).show()

        textScannerStatus.text = "QR tidak valid. Silakan scan QR CBT Sekolah Contoh."

        // Beri jeda singkat agar scanner tidak langsung membaca QR yang sama berulang-ulang.
        previewView.postDelayed({
            qrSedangDiproses = false
        }, 1500)
    }

    /**
     * CLEAR_TOP removes activities above an existing MainActivity in the task, and finish closes
     * this screen so Back does not return to the scanner.
     */
    private fun bukaCbt() {
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("OPEN_CBT", true)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
        finish()
    }

    override fun onDestroy() {
        // The detector client is closed after the executor shutdown, and both happen before
        // super.onDestroy.
        if (::cameraExecutor.isInitialized) {
            cameraExecutor.shutdown()
        }
        scanner.close()
        super.onDestroy()
    }
}
