/*
 * Runs a locked-down exam: the home screen starts a session that shows a WebView limited to https
 * on one host, pins the task and hides system bars, while lifecycle callbacks, key events and
 * touch flags detect leaving the app, split screen and overlays. Each detection goes through
 * ExamSecurityLog, whose returned count sets jumlahPelanggaran and, at batasPelanggaran, a
 * critical state that blocks every exit until a technician PIN matches the stored SHA-256 digest.
 * Shared flags let the callbacks tell the app's own screens and sanctioned exits apart from
 * violations. A network callback and halamanTerakhir resume the last page when connectivity
 * returns.
 */
package com.milarix.smpn28exam

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.SafeBrowsingResponse
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import java.security.MessageDigest

class MainActivity : AppCompatActivity() {

    /**
     * Starting page of the exam, and the fallback whenever there is no current or remembered URL.
     */
    private val cbtUrl = "https://exam.school.example"
    /**
     * validasiNavigasi allows only https URLs whose lowercased host equals this string exactly, so
     * subdomains fail the comparison.
     */
    private val cbtHost = "exam.school.example"

    /**
     * Count at which perbaruiStatusKritis switches to critical: with 3, counts 0 to 2 still allow
     * leaving and the third violation locks the student in.
     */
    private val batasPelanggaran = 3
    // Only the PIN's SHA-256 digest ships, so unpacking the app does not give the PIN away.
    private val sidikPinTeknisi = "957b0b81027f27cb2b07c34acdd57c74ad75f8933fb1656734be7d3b6b700913"
    /**
     * Debounce window for catatPelanggaranOverlay, so a burst of obscured touches from one overlay
     * is counted once per 2.5 s rather than once per touch.
     */
    private val jedaOverlayMs = 2500L
    /*
     * Sentuhan obscured yang muncul dalam jeda ini setelah tombol volume
     * ditekan tidak dihitung sebagai pelanggaran overlay.
     */
    private val jedaVolumeOverlayMs = 1800L

    private lateinit var homeContainer: ScrollView
    private lateinit var webContainer: FrameLayout
    private lateinit var offlineContainer: LinearLayout

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var textOfflineStatus: TextView
    private lateinit var buttonCobaLagi: Button
    private lateinit var buttonNavBack: Button
    private lateinit var buttonNavForward: Button
    private lateinit var buttonNavReload: Button
    private lateinit var buttonNavFinish: Button

    private lateinit var connectivityManager: ConnectivityManager
    private lateinit var securityLog: ExamSecurityLog

    /**
     * Mirrors the count returned by securityLog and is reloaded from it in onCreate and bukaCbt,
     * so the log holds the authoritative total.
     */
    private var jumlahPelanggaran: Int = 0
    /**
     * Set only through perbaruiStatusKritis, or reset to false when a session starts or ends;
     * while true, every exit path shows tampilkanDialogKritis instead.
     */
    private var pelanggaranKritis: Boolean = false

    /**
     * True from bukaCbt until tampilkanHome, the supervisor ending the session, or app exit; every
     * violation detector checks it, so nothing is counted on the home screen.
     */
    private var modeUjianAktif = false
    /**
     * Set just before the app itself opens another screen (scanner, system settings) so that
     * onUserLeaveHint does not count it as leaving; onResume clears it.
     */
    private var navigasiInternal = false
    /**
     * Marks a sanctioned exit so that the leave which follows is ignored by onUserLeaveHint;
     * bukaCbt sets it back to false.
     */
    private var keluarResmi = false
    /**
     * onUserLeaveHint runs while the activity is going to the background, so it only sets this
     * flag and onResume shows the warning when the student returns.
     */
    private var pelanggaranMenungguPeringatan = false
    private var koneksiTersedia = true
    /**
     * Networks with internet that networkCallback has reported as available; the connection counts
     * as lost only when this set becomes empty.
     */
    private val jaringanTersedia = mutableSetOf<Network>()

    private var waktuPelanggaranOverlayTerakhir = 0L
    /**
     * Time of the last volume key press, read by the WebView touch listener to excuse obscured
     * touches that follow it within jedaVolumeOverlayMs.
     */
    private var waktuTombolVolumeTerakhir = 0L
    /**
     * Kept so it can be released before the next alarm and in onDestroy.
     */
    private var generatorAlarm: ToneGenerator? = null

    /**
     * Last URL reported by the WebView client; Retry, reconnection and bukaCbt load it, so the
     * student returns to the same page.
     */
    private var halamanTerakhir = cbtUrl
    private var mediaPlayerKeluar: MediaPlayer? = null
    /**
     * True from the start of the exit sound until completion, error or onDestroy; dispatchKeyEvent
     * swallows volume-down and mute while it is set.
     */
    private var suaraKeluarSedangDiputar = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Perkuat perlindungan terhadap screenshot, screen sharing, dan perekaman layar.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        // Keeps the screen from timing out during the exam; onUserLeaveHint only counts a leave
        // while the screen is interactive.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Android 12+ dapat menyembunyikan window overlay sebagai penguatan lapisan proteksi.
        // Jika perangkat/Android tertentu menolak opsi ini, aplikasi tidak dibuat crash.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                window.setHideOverlayWindows(true)
            } catch (_: Exception) {
            }
        }

        setContentView(R.layout.activity_main)

        // Created before any view is bound so the stored session can restore the count and
        // critical state before a button can act.
        securityLog = ExamSecurityLog(this)

        // If the log still reports an active session, for example after the activity is recreated,
        // the count and critical flag are restored here, so the back and exit handlers see the
        // critical state before bukaCbt runs.
        if (securityLog.isSessionActive()) {
            jumlahPelanggaran = securityLog.getViolationCount()
            perbaruiStatusKritis()
        }

        homeContainer = findViewById(R.id.homeContainer)
        webContainer = findViewById(R.id.webContainer)
        offlineContainer = findViewById(R.id.offlineContainer)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        textOfflineStatus = findViewById(R.id.textOfflineStatus)
        buttonCobaLagi = findViewById(R.id.buttonCobaLagi)
        buttonNavBack = findViewById(R.id.buttonNavBack)
        buttonNavForward = findViewById(R.id.buttonNavForward)
        buttonNavReload = findViewById(R.id.buttonNavReload)
        buttonNavFinish = findViewById(R.id.buttonNavFinish)

        val buttonCbt: Button = findViewById(R.id.buttonCbt)
        val buttonScanQr: Button = findViewById(R.id.buttonScanQr)
        val buttonPanduan: Button = findViewById(R.id.buttonPanduan)
        val buttonKeluar: Button = findViewById(R.id.buttonKeluar)
        val buttonBackHome: Button = findViewById(R.id.buttonBackHome)

        connectivityManager =
            getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Must run after webView and progressBar are bound, because the clients it installs use
        // both.
        setupWebView()

        buttonCbt.setOnClickListener {
            bukaCbt()
        }

        // navigasiInternal is set before launching the scanner, so the resulting onUserLeaveHint
        // is not counted as leaving the app.
        buttonScanQr.setOnClickListener {
            navigasiInternal = true
            startActivity(Intent(this, ScannerActivity::class.java))
        }

        buttonPanduan.setOnClickListener {
            tampilkanPanduan()
        }

        buttonKeluar.setOnClickListener {
            konfirmasiKeluarAplikasi()
        }

        // In the critical state leaving is refused and the critical dialog appears; otherwise the
        // user has to confirm.
        buttonBackHome.setOnClickListener {
            if (pelanggaranKritis) {
                tampilkanDialogKritis()
            } else {
                konfirmasiKeluarModeUjian()
            }
        }

        // Refreshing right after goBack shows the state at click time; onPageStarted and
        // onPageFinished refresh again once the navigation actually happens.
        buttonNavBack.setOnClickListener {
            if (webView.canGoBack()) {
                webView.goBack()
            } else {
                Toast.makeText(this, "Tidak ada halaman sebelumnya.", Toast.LENGTH_SHORT).show()
            }
            updateNavigationButtons()
        }

        buttonNavForward.setOnClickListener {
            if (webView.canGoForward()) {
                webView.goForward()
            } else {
                Toast.makeText(this, "Tidak ada halaman berikutnya.", Toast.LENGTH_SHORT).show()
            }
            updateNavigationButtons()
        }

        // Reload keeps the current page and remembers it; with no current URL it starts again from
        // cbtUrl. When offline it shows the offline panel instead of attempting a load.
        buttonNavReload.setOnClickListener {
            if (cekInternetAktif()) {
                val urlAktif = webView.url
                if (!urlAktif.isNullOrBlank()) {
                    halamanTerakhir = urlAktif
                    webView.reload()
                } else {
                    halamanTerakhir = cbtUrl
                    webView.loadUrl(cbtUrl)
                }
            } else {
                tampilkanOffline()
            }
        }

        buttonNavFinish.setOnClickListener {
            konfirmasiSelesaiUjian()
        }

        updateNavigationButtons()

        // Retry proceeds only when a network with internet is active right now, then reloads
        // halamanTerakhir; otherwise the panel stays up and a toast explains why.
        buttonCobaLagi.setOnClickListener {
            if (cekInternetAktif()) {
                koneksiTersedia = true
                sembunyikanOffline()
                webView.loadUrl(halamanTerakhir)
            } else {
                Toast.makeText(
                    this,
                    "Internet masih belum tersedia.",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // An intent with OPEN_CBT set to true enters the exam directly, through the same sound
        // check as the button.
        if (intent.getBooleanExtra("OPEN_CBT", false)) {
            bukaCbt()
        }

        // In exam mode Back walks the WebView history first; on the first page it becomes a leave
        // request, which is refused in the critical state. On the home screen it asks to close the
        // app.
        onBackPressedDispatcher.addCallback(
            this,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    if (webContainer.visibility == View.VISIBLE) {
                        if (webView.canGoBack()) {
                            webView.goBack()
                            updateNavigationButtons()
                        } else if (pelanggaranKritis) {
                            tampilkanDialogKritis()
                        } else {
                            konfirmasiKeluarModeUjian()
                        }
                    } else {
                        konfirmasiKeluarAplikasi()
                    }
                }
            }
        )

        // The initial state comes from the active network; registering the callback afterwards
        // keeps it current.
        koneksiTersedia = cekInternetAktif()
        daftarMonitoringInternet()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val tombolVolume =
            event.keyCode == KeyEvent.KEYCODE_VOLUME_UP ||
                event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE

        // Only key-down times are recorded, and all three volume keys count, so pressing any of
        // them briefly excuses obscured touches.
        if (event.action == KeyEvent.ACTION_DOWN && tombolVolume) {
            waktuTombolVolumeTerakhir = SystemClock.elapsedRealtime()
        }

        /*
         * Selama audio keluar CBT diputar, tombol pengurang volume dan mute
         * diserap dan volume Alarm dikembalikan ke maksimum.
         */
        if (
            suaraKeluarSedangDiputar &&
            (event.keyCode == KeyEvent.KEYCODE_VOLUME_DOWN ||
                event.keyCode == KeyEvent.KEYCODE_VOLUME_MUTE)
        ) {
            // Both down and up events of these keys are consumed, so the system never lowers the
            // volume while the exit sound plays; volume up still reaches super.
            paksaVolumeAlarmMaksimum()
            return true
        }

        return super.dispatchKeyEvent(event)
    }

    /**
     * Uses PowerManager.isInteractive, so a leave that happens while the screen is off is not
     * counted as a violation.
     */
    private fun layarSedangAktif(): Boolean {
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isInteractive
    }

    /**
     * Returns early while the views are not bound yet, so callers such as the WebView client need
     * no check of their own.
     */
    private fun updateNavigationButtons() {
        if (!::webView.isInitialized || !::buttonNavBack.isInitialized || !::buttonNavForward.isInitialized) {
            return
        }

        val bisaMundur = webView.canGoBack()
        val bisaMaju = webView.canGoForward()

        buttonNavBack.isEnabled = bisaMundur
        buttonNavForward.isEnabled = bisaMaju
        // Disabled buttons are dimmed to 42% opacity, while Reload and Finish always stay enabled
        // and fully opaque.
        buttonNavBack.alpha = if (bisaMundur) 1f else 0.42f
        buttonNavForward.alpha = if (bisaMaju) 1f else 0.42f

        buttonNavReload.isEnabled = true
        buttonNavFinish.isEnabled = true
        buttonNavReload.alpha = 1f
        buttonNavFinish.alpha = 1f
    }

    /**
     * Example: with batasPelanggaran 3, a count of 2 gives false and a count of 3 or more gives
     * true.
     */
    private fun perbaruiStatusKritis() {
        pelanggaranKritis = jumlahPelanggaran >= batasPelanggaran
    }

    /**
     * Not cancelable, so it can only be left by returning to the exam or asking for technician
     * access, and it never ends the session itself. Immersive mode is applied both before it shows
     * and on return.
     */
    private fun tampilkanDialogKritis() {
        aktifkanImmersiveMode()

        AlertDialog.Builder(this)
            .setTitle("BATAS PELANGGARAN TERCAPAI")
            .setMessage(
                """
                Perangkat telah mencapai batas pelanggaran ujian.

                Pelanggaran:
                $jumlahPelanggaran

                Siswa tidak diperbolehkan keluar dari CBT.

                Panggil teknisi atau pengawas ujian untuk pemeriksaan.

                Jawaban ujian tetap dipertahankan dan halaman CBT tidak akan ditutup.
                """.trimIndent()
            )
            .setCancelable(false)
            .setNegativeButton("AKSES TEKNISI") { _, _ ->
                tampilkanInputPinTeknisi()
            }
            .setPositiveButton("KEMBALI KE UJIAN") { _, _ ->
                aktifkanImmersiveMode()
            }
            .show()
    }

    /**
     * The positive button gets a null handler and its real listener is attached in onShow, because
     * the builder's own handler would dismiss the dialog on any click, including after a wrong
     * PIN.
     */
    private fun tampilkanInputPinTeknisi() {
        val inputPin = EditText(this).apply {
            hint = "Masukkan PIN teknisi"
            inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            isSingleLine = true
            setPadding(48, 24, 48, 24)
        }

        val dialog = AlertDialog.Builder(this)
            .setTitle("Akses Teknisi")
            .setMessage("Masukkan PIN teknisi untuk membuka kontrol sesi ujian.")
            .setView(inputPin)
            .setCancelable(false)
            .setNegativeButton("BATAL") { _, _ ->
                tampilkanDialogKritis()
            }
            .setPositiveButton("VERIFIKASI", null)
            .create()

        dialog.setOnShowListener {
            inputPin.requestFocus()

            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val pinMasukan = inputPin.text.toString()

                // The typed text is hashed as UTF-8 bytes and formatted as lowercase hex, two
                // digits per byte, giving 64 characters for the 32-byte digest to match the stored
                // string. Nothing is trimmed, so a trailing space produces a different digest.
                val sidikMasukan = MessageDigest.getInstance("SHA-256")
                    .digest(pinMasukan.toByteArray())
                    .joinToString("") { "%02x".format(it) }

                if (sidikMasukan == sidikPinTeknisi) {
                    dialog.dismiss()
                    // Dismissing only leads to a second confirmation; the session is not changed
                    // until that dialog is confirmed.
                    konfirmasiAkhiriSesiKritis()
                } else {
                    // On a mismatch the field is cleared and the dialog stays open for another
                    // attempt.
                    inputPin.text.clear()
                    inputPin.error = "PIN teknisi salah"
                    Toast.makeText(
                        this,
                        "Akses ditolak. PIN teknisi salah.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        dialog.show()
    }

    /**
     * Second confirmation after the PIN; Cancel returns to the critical dialog, not to the exam.
     */
    private fun konfirmasiAkhiriSesiKritis() {
        AlertDialog.Builder(this)
            .setTitle("Akhiri Sesi Ujian?")
            .setMessage(
                """
                PIN teknisi berhasil diverifikasi.

                Mengakhiri sesi akan:

                • keluar dari mode CBT,
                • menghentikan Screen Pinning,
                • menutup sesi keamanan aktif,
                • mereset hitungan pelanggaran untuk sesi berikutnya.

                Pastikan kondisi siswa sudah diperiksa sebelum melanjutkan.
                """.trimIndent()
            )
            .setCancelable(false)
            .setNegativeButton("BATAL") { _, _ ->
                tampilkanDialogKritis()
            }
            .setPositiveButton("AKHIRI SESI") { _, _ ->
                akhiriSesiKritisOlehPengawas()
            }
            .show()
    }

    /**
     * keluarResmi is set before pinning stops, so this transition is not counted as leaving.
     * Clearing history and resetting halamanTerakhir make the next bukaCbt start at cbtUrl, and
     * that call starts a new log session if the log no longer reports one as active.
     */
    private fun akhiriSesiKritisOlehPengawas() {
        keluarResmi = true
        modeUjianAktif = false
        pelanggaranMenungguPeringatan = false

        if (securityLog.isSessionActive()) {
            securityLog.finishSession()
        }

        jumlahPelanggaran = 0
        pelanggaranKritis = false

        nonaktifkanLockTaskMode()
        nonaktifkanImmersiveMode()

        webView.clearHistory()
        halamanTerakhir = cbtUrl

        webContainer.visibility = View.GONE
        offlineContainer.visibility = View.GONE
        homeContainer.visibility = View.VISIBLE

        Toast.makeText(
            this,
            "Sesi ujian telah diakhiri oleh pengawas.",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE lets a swipe reveal the bars only temporarily;
     * onWindowFocusChanged and onResume hide them again.
     */
    private fun aktifkanImmersiveMode() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)

        controller.hide(WindowInsetsCompat.Type.systemBars())
        controller.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }

    private fun nonaktifkanImmersiveMode() {
        val controller = WindowInsetsControllerCompat(window, window.decorView)

        controller.show(WindowInsetsCompat.Type.systemBars())
    }

    /**
     * Without a lock-task allowlist, startLockTask asks the user to confirm screen pinning. On
     * failure only a toast appears and the exam continues unpinned.
     */
    private fun aktifkanLockTaskMode() {
        try {
            startLockTask()
        } catch (_: Exception) {
            Toast.makeText(
                this,
                "Screen Pinning tidak dapat diaktifkan pada perangkat ini.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Called on every exit path, even when pinning never started, so any exception is ignored.
     */
    private fun nonaktifkanLockTaskMode() {
        try {
            stopLockTask()
        } catch (_: Exception) {
        }
    }

    /**
     * Example: a violation is counted at 10000 ms; an obscured touch at 11000 ms is ignored (1000
     * < 2500), while one at 12600 ms is counted. Each counted one sounds the alarm and shows
     * either the critical dialog or a warning with the count.
     */
    private fun catatPelanggaranOverlay() {
        val sekarang = SystemClock.elapsedRealtime()

        if (sekarang - waktuPelanggaranOverlayTerakhir < jedaOverlayMs) {
            return
        }

        waktuPelanggaranOverlayTerakhir = sekarang

        // The value returned by addViolation replaces the local count, so the dialog shows the
        // log's total.
        jumlahPelanggaran = securityLog.addViolation(
            "OVERLAY / FLOATING WINDOW TERDETEKSI"
        )

        perbaruiStatusKritis()
        bunyikanAlarm()

        if (pelanggaranKritis) {
            tampilkanDialogKritis()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Overlay Terdeteksi")
            .setMessage(
                """
                    Aplikasi lain terdeteksi menutupi layar ujian.

                    Pelanggaran:
                    $jumlahPelanggaran dari $batasPelanggaran

                    Tutup floating window, bubble chat, atau overlay lainnya.
                    """.trimIndent()
            )
            .setCancelable(false)
            .setPositiveButton("MENGERTI") { _, _ ->
            }
            .show()
    }

    /**
     * Only networks with the INTERNET capability trigger the callback, which is unregistered again
     * in onDestroy.
     */
    private fun daftarMonitoringInternet() {
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    /**
     * Reports the capability, not verified reachability: a network that advertises INTERNET counts
     * as online even if the host cannot be reached.
     */
    private fun cekInternetAktif(): Boolean {
        val network = connectivityManager.activeNetwork
            ?: return false

        val capabilities =
            connectivityManager.getNetworkCapabilities(network)
                ?: return false

        return capabilities.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )
    }

    /**
     * A property initialized when the activity is constructed, so it already exists when onCreate
     * registers it. Callbacks arrive on a ConnectivityManager thread, which is why all view and
     * set access goes through runOnUiThread.
     */
    private val networkCallback = object :
        ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            super.onAvailable(network)

            runOnUiThread {
                jaringanTersedia.add(network)
                koneksiTersedia = true
                sembunyikanOffline()

                // In exam mode every newly available network reloads halamanTerakhir, including a
                // second network that appears while the first is still up.
                if (modeUjianAktif && ::webView.isInitialized) {
                    val urlLanjut =
                        if (halamanTerakhir.isNotBlank()) {
                            halamanTerakhir
                        } else {
                            cbtUrl
                        }

                    webView.loadUrl(urlLanjut)
                }
            }
        }

        override fun onLost(network: Network) {
            super.onLost(network)

            runOnUiThread {
                // Another network with internet may still be up.
                jaringanTersedia.remove(network)
                // Example: Wi-Fi and mobile data are both in the set and Wi-Fi is lost; mobile
                // remains, so koneksiTersedia stays true and no offline panel appears.
                koneksiTersedia = jaringanTersedia.isNotEmpty()

                // Outside exam mode a loss only updates the flag.
                if (modeUjianAktif && !koneksiTersedia) {
                    tampilkanOffline()
                }
            }
        }
    }

    /**
     * Only changes visibility and text; loading resumes through networkCallback.onAvailable or the
     * Retry button.
     */
    private fun tampilkanOffline() {
        offlineContainer.visibility = View.VISIBLE

        textOfflineStatus.text =
            "Koneksi internet terputus. Periksa Wi-Fi atau data seluler. Aplikasi akan mencoba menyambung kembali otomatis."
    }

    private fun sembunyikanOffline() {
        offlineContainer.visibility = View.GONE
    }

    /**
     * Returns with the meaning shouldOverrideUrlLoading expects: false lets the WebView load, true
     * cancels the load. Example: an https URL on cbtHost loads, while http on the same host or any
     * other host is cancelled with a toast; scheme and host are lowercased before comparing.
     */
    private fun validasiNavigasi(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase()
        val host = uri.host?.lowercase()

        val diizinkan =
            scheme == "https" && host == cbtHost

        return if (diizinkan) {
            false
        } else {
            Toast.makeText(
                this,
                "Akses ke situs di luar CBT SMPN28 diblokir.",
                Toast.LENGTH_LONG
            ).show()

            true
        }
    }

    /**
     * Same test as the start of periksaModeSuaraSebelumCbt but without a dialog, so onResume can
     * check quietly before deciding to prompt.
     */
    private fun modeSuaraMemenuhiSyarat(): Boolean {
        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val suaraNormal =
            audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL

        val dndNonaktif =
            notificationManager.currentInterruptionFilter ==
                    NotificationManager.INTERRUPTION_FILTER_ALL

        return suaraNormal && dndNonaktif
    }

    /**
     * Returns true only with ringer mode NORMAL and interruption filter ALL. Otherwise it shows a
     * blocking dialog and returns false, which stops bukaCbt, and PERIKSA LAGI runs bukaCbt again,
     * repeating this check.
     */
    private fun periksaModeSuaraSebelumCbt(): Boolean {
        val audioManager =
            getSystemService(Context.AUDIO_SERVICE) as AudioManager

        val notificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val suaraNormal =
            audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL

        val dndNonaktif =
            notificationManager.currentInterruptionFilter ==
                    NotificationManager.INTERRUPTION_FILTER_ALL

        if (suaraNormal && dndNonaktif) {
            return true
        }

        // The message depends on the two flags: both wrong, ringer only, or else DND only, which
        // is reached only when the ringer is normal.
        val pesanDetail = when {
            !suaraNormal && !dndNonaktif ->
                """
                Perangkat masih menggunakan mode Senyap/Getar dan Do Not Disturb.

                Aktifkan MODE SUARA dan matikan DO NOT DISTURB sebelum masuk CBT.

                Setelah selesai, kembali ke SMPN28 Exam lalu tekan PERIKSA LAGI.
                """.trimIndent()

            !suaraNormal ->
                """
                Perangkat masih menggunakan mode Senyap atau Getar.

                Aktifkan MODE SUARA sebelum masuk CBT.

                Setelah selesai, kembali ke SMPN28 Exam lalu tekan PERIKSA LAGI.
                """.trimIndent()

            else ->
                """
                Do Not Disturb masih aktif.

                Matikan DO NOT DISTURB sebelum masuk CBT.

                Setelah selesai, kembali ke SMPN28 Exam lalu tekan PERIKSA LAGI.
                """.trimIndent()
        }

        AlertDialog.Builder(this)
            .setTitle("MODE SUARA WAJIB DIAKTIFKAN")
            .setMessage(pesanDetail)
            .setCancelable(false)
            .setNegativeButton("BUKA PENGATURAN") { _, _ ->
                navigasiInternal = true

                // navigasiInternal, set above, keeps this trip to Settings from being counted. A
                // DND problem opens notification-policy access settings, otherwise sound settings,
                // and if starting that fails, general Settings opens instead.
                try {
                    val intentPengaturan = if (!dndNonaktif) {
                        Intent(
                            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS
                        )
                    } else {
                        Intent(
                            Settings.ACTION_SOUND_SETTINGS
                        )
                    }

                    startActivity(intentPengaturan)
                } catch (_: Exception) {
                    startActivity(
                        Intent(Settings.ACTION_SETTINGS)
                    )
                }
            }
            .setPositiveButton("PERIKSA LAGI") { _, _ ->
                bukaCbt()
            }
            .show()

        return false
    }

    /**
     * Raises STREAM_ALARM to its maximum with flags 0, so no volume UI appears; exceptions from
     * the volume change are swallowed.
     */
    private fun paksaVolumeAlarmMaksimum() {
        try {
            val audioManager =
                getSystemService(Context.AUDIO_SERVICE) as AudioManager

            val volumeMaksimum =
                audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM)

            audioManager.setStreamVolume(
                AudioManager.STREAM_ALARM,
                volumeMaksimum,
                0
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Any earlier player is released first so only one exit sound exists at a time. Alarm-usage
     * attributes route playback through the alarm stream, whose volume is forced both before
     * creation and again once the player exists.
     */
    private fun putarSuaraKeluarCbt() {
        try {
            mediaPlayerKeluar?.release()
            mediaPlayerKeluar = null

            paksaVolumeAlarmMaksimum()

            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()

            val mediaPlayer = MediaPlayer.create(
                this,
                R.raw.keluar_cbt,
                attributes,
                AudioManager.AUDIO_SESSION_ID_GENERATE
            )

            // MediaPlayer.create returns null when the resource cannot be prepared; in that case
            // nothing plays and the playing flag stays false.
            if (mediaPlayer == null) {
                Toast.makeText(
                    this,
                    "Audio keluar CBT tidak dapat diputar.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            mediaPlayerKeluar = mediaPlayer
            suaraKeluarSedangDiputar = true

            paksaVolumeAlarmMaksimum()

            // Completion and error both clear the flag and release the player; the identity check
            // avoids clearing the field when it already holds a newer player.
            mediaPlayer.setOnCompletionListener { player ->
                suaraKeluarSedangDiputar = false
                player.release()

                if (mediaPlayerKeluar === player) {
                    mediaPlayerKeluar = null
                }
            }

            mediaPlayer.setOnErrorListener { player, _, _ ->
                suaraKeluarSedangDiputar = false
                player.release()

                if (mediaPlayerKeluar === player) {
                    mediaPlayerKeluar = null
                }

                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }

            mediaPlayer.start()
        } catch (_: Exception) {
            suaraKeluarSedangDiputar = false
            mediaPlayerKeluar?.release()
            mediaPlayerKeluar = null

            Toast.makeText(
                this,
                "Audio keluar CBT gagal diputar.",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * The sound check runs first, so a refused check starts no session and no pinning. An active
     * log session is resumed with its stored count, possibly already critical; otherwise a new
     * session starts at zero.
     */
    private fun bukaCbt() {
        if (!periksaModeSuaraSebelumCbt()) {
            return
        }

        keluarResmi = false

        if (!securityLog.isSessionActive()) {
            securityLog.startNewSession()

            jumlahPelanggaran = 0
            pelanggaranKritis = false
        } else {
            jumlahPelanggaran = securityLog.getViolationCount()
            perbaruiStatusKritis()
        }

        homeContainer.visibility = View.GONE
        webContainer.visibility = View.VISIBLE

        modeUjianAktif = true

        aktifkanImmersiveMode()
        aktifkanLockTaskMode()

        // Entering while offline still shows the exam container with the offline panel;
        // networkCallback loads the page once a network appears.
        if (cekInternetAktif()) {
            sembunyikanOffline()
            webView.loadUrl(halamanTerakhir)
        } else {
            tampilkanOffline()
        }

        updateNavigationButtons()
    }

    /**
     * Refused while critical in exam mode, so no route reaches the home screen past the critical
     * state. Otherwise it marks the exit as sanctioned, finishes the log session, unpins and shows
     * the home screen.
     */
    private fun tampilkanHome() {
        if (pelanggaranKritis && modeUjianAktif) {
            tampilkanDialogKritis()
            return
        }

        keluarResmi = true
        modeUjianAktif = false

        if (securityLog.isSessionActive()) {
            securityLog.finishSession()
        }

        nonaktifkanLockTaskMode()
        nonaktifkanImmersiveMode()

        webContainer.visibility = View.GONE
        homeContainer.visibility = View.VISIBLE
        offlineContainer.visibility = View.GONE
    }

    private fun konfirmasiSelesaiUjian() {
        if (pelanggaranKritis) {
            tampilkanDialogKritis()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Selesai Ujian?")
            .setMessage(
                """
                Pastikan semua jawaban ujian sudah disimpan atau dikirim.

                Gunakan tombol SELESAI hanya jika ujian benar-benar sudah selesai dan sudah mendapat izin dari pengawas.

                Apakah kamu ingin kembali ke halaman utama SMPN28 Exam?
                """.trimIndent()
            )
            .setCancelable(false)
            .setNegativeButton("LANJUT UJIAN") { _, _ ->
            }
            .setPositiveButton("SELESAI") { _, _ ->
                tampilkanHome()
                // Runs after tampilkanHome, so keluarResmi is already set and the sound plays over
                // the home screen.
                putarSuaraKeluarCbt()
            }
            .show()
    }

    private fun konfirmasiKeluarModeUjian() {
        if (pelanggaranKritis) {
            tampilkanDialogKritis()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Tinggalkan CBT?")
            .setMessage(
                """
                Kamu sedang berada dalam mode ujian.

                Yakin ingin kembali ke halaman utama aplikasi?

                Pastikan ujian sudah selesai atau sudah mendapat izin dari pengawas.
                """.trimIndent()
            )
            .setCancelable(false)
            .setNegativeButton("TETAP DI CBT") { _, _ ->
            }
            .setPositiveButton("KEMBALI") { _, _ ->
                tampilkanHome()
            }
            .show()
    }

    /**
     * onUserLeaveHint also fires for the app's own startActivity calls, which navigasiInternal
     * excludes. Each qualifying leave counts one violation and sounds the alarm at once, while the
     * warning waits for onResume.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (
            modeUjianAktif &&
            !navigasiInternal &&
            !keluarResmi &&
            layarSedangAktif()
        ) {
            jumlahPelanggaran = securityLog.addViolation(
                "MENINGGALKAN APLIKASI"
            )

            perbaruiStatusKritis()
            bunyikanAlarm()

            pelanggaranMenungguPeringatan = true
        }
    }

    /**
     * Regaining focus, for example after a dialog closes, hides the system bars again.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)

        if (hasFocus && modeUjianAktif) {
            aktifkanImmersiveMode()
        }
    }

    /**
     * navigasiInternal is cleared on return, so the next unsanctioned leave is counted. In exam
     * mode the sound settings are checked on every resume, and the dialog reappears if they are no
     * longer met.
     */
    override fun onResume() {
        super.onResume()

        if (navigasiInternal) {
            navigasiInternal = false
        }

        if (modeUjianAktif) {
            aktifkanImmersiveMode()

            if (!modeSuaraMemenuhiSyarat()) {
                periksaModeSuaraSebelumCbt()
            }
        }

        // Split screen found on resume only shows a warning; the counting happens in
        // onMultiWindowModeChanged.
        if (isInMultiWindowMode) {
            Toast.makeText(
                this,
                "Split screen tidak diperbolehkan selama ujian.",
                Toast.LENGTH_LONG
            ).show()
        }

        // Shows the warning that onUserLeaveHint deferred; the count was already recorded there,
        // so only the dialog appears now.
        if (
            pelanggaranMenungguPeringatan &&
            modeUjianAktif
        ) {
            pelanggaranMenungguPeringatan = false

            if (pelanggaranKritis) {
                tampilkanDialogKritis()
            } else {
                tampilkanPeringatanPelanggaran()
            }
        }

        if (::webView.isInitialized) {
            updateNavigationButtons()
        }
    }

    /**
     * Counts one violation each time multi-window mode is entered during the exam, with no
     * debounce; leaving multi-window does nothing.
     */
    override fun onMultiWindowModeChanged(isInMultiWindowMode: Boolean) {
        super.onMultiWindowModeChanged(isInMultiWindowMode)

        if (isInMultiWindowMode && modeUjianAktif) {
            jumlahPelanggaran = securityLog.addViolation(
                "SPLIT SCREEN TERDETEKSI"
            )

            perbaruiStatusKritis()
            bunyikanAlarm()

            if (pelanggaranKritis) {
                tampilkanDialogKritis()
            } else {
                tampilkanPeringatanPelanggaran()
            }
        }
    }

    /**
     * The tone plays on STREAM_ALARM at MAX_VOLUME for 2500 ms in the critical state and 1500 ms
     * otherwise. Failures are swallowed so detection continues without sound.
     */
    private fun bunyikanAlarm() {
        try {
            // The previous generator is released before a new one is made, the last one at destroy.
            generatorAlarm?.release()
            val generator = ToneGenerator(
                AudioManager.STREAM_ALARM,
                ToneGenerator.MAX_VOLUME
            )
            generatorAlarm = generator

            generator.startTone(
                ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD,
                if (pelanggaranKritis) 2500 else 1500
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Checks the critical state again, because onResume can reach this after the count has
     * changed.
     */
    private fun tampilkanPeringatanPelanggaran() {
        if (pelanggaranKritis) {
            tampilkanDialogKritis()
            return
        }

        AlertDialog.Builder(this)
            .setTitle("Pelanggaran Ujian")
            .setMessage(
                """
                Aktivitas yang tidak diperbolehkan terdeteksi.

                Pelanggaran:
                $jumlahPelanggaran dari $batasPelanggaran

                Jangan membuka aplikasi lain atau menggunakan fitur yang dilarang selama ujian.
                """.trimIndent()
            )
            .setCancelable(false)
            .setPositiveButton("MENGERTI") { _, _ ->
            }
            .show()
    }

    /**
     * Static text; item 12 states the limit as a literal 3, so changing batasPelanggaran does not
     * update it.
     */
    private fun tampilkanPanduan() {
        AlertDialog.Builder(this)
            .setTitle("Panduan Singkat")
            .setMessage(
                """
1. Pastikan perangkat terhubung ke internet.

2. Tekan CBT SMPN28 atau Scan QR Code.

3. Jika Android meminta Screen Pinning, izinkan.

4. Login menggunakan akun CBT sekolah.

5. Pilih ujian sesuai mata pelajaran.

6. Masukkan token dari pengawas.

7. Gunakan panel Kembali, Maju, Reload, dan Selesai untuk navigasi CBT.

8. Tombol volume boleh digunakan dan tidak dihitung sebagai pelanggaran.

9. Tombol Power boleh digunakan untuk mematikan/menyalakan layar selama aplikasi tetap berada di CBT.

10. Jangan membuka aplikasi lain selama ujian.

11. Tutup floating window, bubble chat, atau overlay lain.

12. Maksimal pelanggaran adalah 3 kali.

13. Jika batas pelanggaran tercapai, panggil pengawas.

14. Teknisi/pengawas dapat membuka AKSES TEKNISI dengan PIN untuk mengakhiri sesi Mode Kritis.

15. Jika ada kendala, hubungi pengawas.
                """.trimIndent()
            )
            .setPositiveButton("TUTUP", null)
            .show()
    }

    /**
     * Unpins and ends the whole task with finishAffinity without calling finishSession, so
     * onCreate can later find the session still active.
     */
    private fun konfirmasiKeluarAplikasi() {
        AlertDialog.Builder(this)
            .setTitle("Keluar Aplikasi")
            .setMessage(
                "Apakah kamu yakin ingin keluar dari SMPN28 Exam?"
            )
            .setNegativeButton("BATAL", null)
            .setPositiveButton("KELUAR") { _, _ ->
                keluarResmi = true
                modeUjianAktif = false

                nonaktifkanLockTaskMode()
                nonaktifkanImmersiveMode()

                finishAffinity()
            }
            .show()
    }

    private fun setupWebView() {
        val webSettings = webView.settings

        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadsImagesAutomatically = true
        webSettings.useWideViewPort = true
        webSettings.loadWithOverviewMode = true
        webSettings.setSupportZoom(false)
        webSettings.builtInZoomControls = false
        webSettings.displayZoomControls = false
        // File and content URLs are disabled, and JavaScript cannot open windows automatically,
        // since multiple-window support is off.
        webSettings.allowFileAccess = false
        webSettings.allowContentAccess = false
        webSettings.setSupportMultipleWindows(false)
        webSettings.javaScriptCanOpenWindowsAutomatically = false
        // MIXED_CONTENT_NEVER_ALLOW blocks http subresources on the https exam page.
        webSettings.mixedContentMode =
            WebSettings.MIXED_CONTENT_NEVER_ALLOW

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webSettings.safeBrowsingEnabled = true
        }

        // Appends a marker the server can use to recognise requests from this app.
        webView.settings.userAgentString =
            webView.settings.userAgentString +
            " SMPN28-EXAM-ANDROID"

        val cookieManager = CookieManager.getInstance()

        cookieManager.setAcceptCookie(true)

        // Only first-party cookies are accepted, which keeps the exam login session.
        cookieManager.setAcceptThirdPartyCookies(
            webView,
            false
        )

        webView.isLongClickable = false
        webView.isHapticFeedbackEnabled = false

        // Consuming long clicks suppresses the WebView's own selection and link menus; the
        // injected script does the same inside the page.
        webView.setOnLongClickListener {
            true
        }

        webView.filterTouchesWhenObscured = true

        /*
         * Sentuhan yang tertutup jendela lain (overlay) dicatat sebagai
         * pelanggaran selama mode ujian aktif.
         */
        webView.setOnTouchListener { _, event ->
            val obscuredByWindow =
                (event.flags and
                        MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0

            // The partial-obscure flag exists only from API 29, hence the version check before
            // reading it.
            val obscuredPartially =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                        (event.flags and
                                MotionEvent
                                    .FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0

            if (
                (obscuredByWindow || obscuredPartially) &&
                modeUjianAktif
            ) {
                // Example: a volume key is pressed at 5000 ms; an obscured touch at 6800 ms (1800
                // <= 1800) passes through uncounted, while one at 6801 ms is counted.
                val sedangMenekanTombolVolume =
                    SystemClock.elapsedRealtime() -
                        waktuTombolVolumeTerakhir <=
                        jedaVolumeOverlayMs

                if (sedangMenekanTombolVolume) {
                    /*
                     * Jangan hitung pelanggaran dan jangan consume event.
                     */
                    return@setOnTouchListener false
                }

                catatPelanggaranOverlay()

                // Counted touches are consumed, so they never reach the page.
                true
            } else {
                false
            }
        }

        // The download is only answered with a toast; this listener starts nothing.
        webView.setDownloadListener { _, _, _, _, _ ->
            Toast.makeText(
                this,
                "Download file tidak diperbolehkan selama ujian.",
                Toast.LENGTH_LONG
            ).show()
        }

        webView.webViewClient =
            object : WebViewClient() {

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val uri = request?.url

                    // A request without a URL is cancelled (true).
                    return if (uri != null) {
                        validasiNavigasi(uri)
                    } else {
                        true
                    }
                }

                // The string overload is kept so the same rule applies where the WebView calls the
                // older method.
                @Suppress("DEPRECATION")
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    url: String?
                ): Boolean {
                    if (url == null) {
                        return true
                    }

                    return validasiNavigasi(Uri.parse(url))
                }

                override fun onPageStarted(
                    view: WebView?,
                    url: String?,
                    favicon: Bitmap?
                ) {
                    super.onPageStarted(view, url, favicon)

                    // Remembered at start and again at finish, so after a redirect halamanTerakhir
                    // holds the final URL.
                    if (!url.isNullOrBlank()) {
                        halamanTerakhir = url
                    }

                    updateNavigationButtons()
                }

                override fun onPageFinished(
                    view: WebView?,
                    url: String?
                ) {
                    super.onPageFinished(view, url)

                    if (!url.isNullOrBlank()) {
                        halamanTerakhir = url
                    }

                    updateNavigationButtons()

                    // Runs on every finished page: the CSS turns off selection and the touch
                    // callout, and contextmenu events are cancelled. The try/catch stops a page
                    // without document.head from throwing.
                    val javascript =
                        """
                        (function() {
                            try {

                                var style =
                                    document.createElement('style');

                                style.innerHTML =
                                    '* {' +
                                    '-webkit-touch-callout: none !important;' +
                                    '-webkit-user-select: none !important;' +
                                    'user-select: none !important;' +
                                    '}';

                                document.head.appendChild(style);

                                document.addEventListener(
                                    'contextmenu',
                                    function(e) {
                                        e.preventDefault();
                                    }
                                );

                            } catch(e) {}
                        })();
                        """.trimIndent()

                    view?.evaluateJavascript(
                        javascript,
                        null
                    )
                }

                override fun onSafeBrowsingHit(
                    view: WebView?,
                    request: WebResourceRequest?,
                    threatType: Int,
                    callback: SafeBrowsingResponse?
                ) {
                    // backToSafety(true) leaves the flagged page and sends a report; the method
                    // exists from API 27, hence the check.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                        callback?.backToSafety(true)
                    } else {
                        super.onSafeBrowsingHit(
                            view,
                            request,
                            threatType,
                            callback
                        )
                    }
                }
            }

        webView.webChromeClient =
            object : WebChromeClient() {

                override fun onProgressChanged(
                    view: WebView?,
                    newProgress: Int
                ) {
                    progressBar.progress = newProgress

                    // The bar is hidden once progress reaches 100.
                    progressBar.visibility =
                        if (newProgress < 100) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                }

                override fun onShowFileChooser(
                    webView: WebView?,
                    filePathCallback:
                        ValueCallback<Array<Uri>>?,
                    fileChooserParams:
                        FileChooserParams?
                ): Boolean {
                    // Passing null tells the WebView the chooser was cancelled; the page cannot
                    // open a chooser again until the callback is answered. Returning true means
                    // the request was handled here.
                    filePathCallback?.onReceiveValue(null)

                    Toast.makeText(
                        this@MainActivity,
                        "Upload file tidak diperbolehkan selama ujian.",
                        Toast.LENGTH_LONG
                    ).show()

                    return true
                }
            }
    }

    /**
     * Unregistering throws if the callback was never registered, so it is wrapped. Players and the
     * generator are released and the WebView destroyed, only if bound, before super.onDestroy.
     */
    override fun onDestroy() {
        try {
            connectivityManager.unregisterNetworkCallback(
                networkCallback
            )
        } catch (_: Exception) {
        }

        suaraKeluarSedangDiputar = false

        generatorAlarm?.release()
        generatorAlarm = null

        mediaPlayerKeluar?.release()
        mediaPlayerKeluar = null

        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.destroy()
        }

        super.onDestroy()
    }
}
