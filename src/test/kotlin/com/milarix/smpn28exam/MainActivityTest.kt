/*
 * Robolectric tests drive MainActivity through its exam flow: the home screen, the sound check,
 * the locked CBT WebView and its navigation, violation logging with warnings and a critical mode,
 * the offline panel, and surviving recreation. Each helper acts on the activity and then idles the
 * main looper, so posted work and new dialogs are in place before the next assertion. The dialog,
 * title, message and answer helpers all read or press the most recently shown AlertDialog.
 * ExamSecurityLog is rebuilt from the application context for each check, so assertions see the
 * state the activity left behind. The start helper, or startExam, must run before any helper that
 * touches the activity, because it is what sets the controller.
 */
package com.milarix.smpn28exam

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.time.Duration

/** The phone's active network, with or without internet. */
internal fun online(connected: Boolean) {
    val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    // A new capabilities object starts empty and gets INTERNET only when connected, so "offline"
    // here means an active network that lacks internet, not a missing network.
    val capabilities = ShadowNetworkCapabilities.newInstance()
    if (connected) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * A fresh ExamSecurityLog is built on this context at every log() call, so assertions see what
     * the activity recorded rather than anything the test kept.
     */
    private val app: Context = RuntimeEnvironment.getApplication()
    /**
     * Tests build page paths on this base and expect it as the first URL loaded; other hosts and
     * plain http must be refused.
     */
    private val cbtUrl = "https://exam.school.example"
    /**
     * This is set only by start(); touching activity, webView or any click helper before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * These getters re-read the controller on each access, so after controller.recreate() they
     * follow the new activity instance.
     */
    private val activity get() = controller.get()
    private val webView get() = activity.findViewById<WebView>(R.id.webView)

    @Before
    fun setUp() {
        // Every test starts online; a test that needs no internet calls online(false) itself,
        // before or after start.
        online(true)
        // A phone's clock has run long since boot; Robolectric's starts near zero.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) {
        // setup() runs create, start, resume and the visible step, so the layout and window flags
        // are in place when start returns.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * This runs every task now due on the main looper but does not move the clock, so delayed work
     * still waits for idleFor or advanceBy.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /**
     * This returns the last dialog shown even after it was dismissed, which lets a test check
     * isShowing afterwards.
     */
    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun title() = shadowOf(dialog()).title.toString()

    private fun message() = shadowOf(dialog()).message.toString()

    private fun answer(text: String) {
        val dialog = dialog()
        // Only the positive and negative buttons are searched, and the label must match exactly;
        // no match makes first() throw NoSuchElementException.
        listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE)
            .map { dialog.getButton(it) }.first { it.text == text }.performClick()
        idle()
    }

    private fun back() {
        // Going through the dispatcher runs the activity's registered back callbacks, as a system
        // back gesture would.
        activity.onBackPressedDispatcher.onBackPressed()
        idle()
    }

    private fun visible(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    private fun startExam() {
        start()
        click(R.id.buttonCbt)
    }

    private fun log() = ExamSecurityLog(app)

    private fun leaveWithHome() {
        // userLeaving, pause and stop followed by restart, start and resume imitate pressing Home
        // and coming back to the app.
        controller.userLeaving().pause().stop()
        controller.restart().start().resume()
        idle()
    }

    private fun splitScreen() {
        // The shadow flag is set before the callback, so isInMultiWindowMode already reads true
        // inside the activity's handler.
        shadowOf(activity).setInMultiWindowMode(true)
        activity.onMultiWindowModeChanged(true, Configuration())
        idle()
    }

    /** The page's own link, as the WebView reports it. */
    private fun visit(url: String) {
        // Adding the URL to history is what makes canGoBack true after two visits; onPageStarted
        // gives the activity its chance to refresh the navigation buttons.
        shadowOf(webView).pushEntryToHistory(url)
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        idle()
    }

    /**
     * This builds a single-pointer ACTION_DOWN whose last argument holds the given flags;
     * FLAG_WINDOW_IS_PARTIALLY_OBSCURED marks a touch passing under an overlay. The result says
     * whether the dispatch consumed the touch.
     */
    private fun touch(flags: Int): Boolean = webView.dispatchTouchEvent(
        MotionEvent.obtain(
            0, 0, MotionEvent.ACTION_DOWN, 1, arrayOf(MotionEvent.PointerProperties()),
            arrayOf(MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, flags
        )
    )

    /**
     * The clock moves to an absolute elapsedRealtime value: at 60000 ms, advanceTo(62499) advances
     * it by 2499 ms.
     */
    private fun advanceTo(elapsedRealtime: Long) =
        ShadowSystemClock.advanceBy(Duration.ofMillis(elapsedRealtime - SystemClock.elapsedRealtime()))

    /**
     * The request looks like a user-initiated main-frame GET, so only its URL decides how the
     * client answers.
     */
    private fun request(link: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(link)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun ringer(mode: Int) {
        app.getSystemService(AudioManager::class.java).ringerMode = mode
    }

    private fun doNotDisturb(on: Boolean) {
        val notifications = app.getSystemService(NotificationManager::class.java)
        // Policy access is granted first because the platform lets only apps with notification
        // policy access call setInterruptionFilter.
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(
            if (on) NotificationManager.INTERRUPTION_FILTER_NONE
            else NotificationManager.INTERRUPTION_FILTER_ALL
        )
    }

    // Job 1
    @Test
    fun startShowsHomeButtonsInASecureWindowThatStaysOn() {
        // Starting from the package's launch intent also checks that the manifest names
        // MainActivity as the launcher.
        start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

        // Hidden buttons are filtered out before the texts are read, so the list comparison checks
        // visibility and order as well as the labels.
        val texts = listOf(R.id.buttonCbt, R.id.buttonScanQr, R.id.buttonPanduan, R.id.buttonKeluar)
            .filter { visible(it) }.map { activity.findViewById<Button>(it).text.toString() }
        assertEquals(listOf("CBT SMPN28", "Scan QR Code", "Panduan", "Keluar"), texts)
        val flags = activity.window.attributes.flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        assertTrue(flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    // Job 2
    @Test
    fun guideOpensAndCloses() {
        start()
        click(R.id.buttonPanduan)
        assertEquals("Panduan Singkat", title())

        answer("TUTUP")
        // The dismissed guide dialog is still the latest one, so isShowing proves that TUTUP
        // closed it.
        assertFalse(dialog().isShowing)
    }

    // Job 3
    @Test
    fun leavingTheAppAsksFirst() {
        start()
        click(R.id.buttonKeluar)
        // BATAL must leave the activity running; the back gesture must then lead to the same
        // confirmation dialog.
        answer("BATAL")
        assertFalse(activity.isFinishing)

        back()
        assertEquals("Keluar Aplikasi", title())
        answer("KELUAR")
        assertTrue(activity.isFinishing)
    }

    // Job 4
    @Test
    fun openingTheExamChecksTheSoundThenLocksIntoTheCbtPage() {
        ringer(AudioManager.RINGER_MODE_VIBRATE)
        start()
        click(R.id.buttonCbt)
        assertEquals("MODE SUARA WAJIB DIAKTIFKAN", title())
        answer("BUKA PENGATURAN")
        // The settings intent is only recorded by the shadow, so the activity stays on the home
        // screen for the next click.
        assertEquals(Settings.ACTION_SOUND_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        click(R.id.buttonCbt)
        // The ringer mode is changed while the dialog is open, so PERIKSA LAGI passes only if the
        // check reads the current mode rather than the earlier result.
        ringer(AudioManager.RINGER_MODE_NORMAL)
        answer("PERIKSA LAGI")

        assertTrue(visible(R.id.webContainer))
        assertFalse(visible(R.id.homeContainer))
        assertFalse(visible(R.id.offlineContainer))
        assertTrue(log().isSessionActive())
        assertTrue(shadowOf(activity).isLockTask)
        // Exam mode hides the system bars but lets a swipe bring them back for a moment.
        assertEquals(
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
            activity.window.insetsController!!.systemBarsBehavior
        )
        assertEquals(cbtUrl, shadowOf(webView).lastLoadedUrl)
    }

    // Job 4, from an intent, without internet
    @Test
    fun openCbtIntentWithoutInternetShowsTheOfflinePanel() {
        online(false)
        // The OPEN_CBT extra enters exam mode directly from start, without a button click; with no
        // internet the offline panel shows and no URL is loaded.
        start(Intent(app, MainActivity::class.java).putExtra("OPEN_CBT", true))

        assertTrue(visible(R.id.webContainer))
        assertTrue(visible(R.id.offlineContainer))
        assertNull(shadowOf(webView).lastLoadedUrl)
    }

    // Job 5
    @Test
    fun browsingIsRestrictedToTheCbtSite() {
        start()
        // The page-load callbacks run before the exam starts; the progress bar is expected to stay
        // hidden afterwards until a progress value arrives.
        shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
        click(R.id.buttonCbt)
        val client = shadowOf(webView).webViewClient
        val chrome = shadowOf(webView).webChromeClient

        // false lets the WebView load a deeper page on the CBT host; true blocks the other host
        // and shows the toast.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("$cbtUrl/soal/2")))
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://other.example/")))
        assertEquals("Akses ke situs di luar CBT SMPN28 diblokir.", ShadowToast.getTextOfLatestToast())

        // Even a file served from the CBT host itself is refused as a download.
        shadowOf(webView).downloadListener.onDownloadStart("$cbtUrl/a.pdf", "", "", "application/pdf", 1)
        assertEquals("Download file tidak diperbolehkan selama ujian.", ShadowToast.getTextOfLatestToast())
        // chosen starts non-null, so assertNull proves the chooser callback was called with null,
        // which cancels the pick, while true reports the request as handled.
        var chosen: Array<Uri>? = arrayOf()
        assertTrue(chrome.onShowFileChooser(webView, ValueCallback { chosen = it }, null))
        assertNull(chosen)

        // Returning true consumes the long click, and the injected script turns off text
        // selection.
        assertTrue(shadowOf(webView).onLongClickListener.onLongClick(webView))
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("user-select: none"))
        assertTrue(webView.settings.userAgentString.endsWith("SMPN28-EXAM-ANDROID"))
        val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar)
        assertEquals(View.GONE, progressBar.visibility)
        // A progress value of 40 makes the hidden bar appear and shows that value.
        chrome.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
    }

    // Job 6
    @Test
    fun navigationPanelMovesThroughHistory() {
        startExam()
        val back = activity.findViewById<Button>(R.id.buttonNavBack)
        assertFalse(back.isEnabled)
        // With no history the back button is disabled and drawn at 0.42 alpha.
        assertEquals(0.42f, back.alpha)
        // performClick runs the listener even on a disabled button, so the toast comes from the
        // handler's own no-history branch.
        click(R.id.buttonNavBack)
        assertEquals("Tidak ada halaman sebelumnya.", ShadowToast.getTextOfLatestToast())
        click(R.id.buttonNavForward)
        assertEquals("Tidak ada halaman berikutnya.", ShadowToast.getTextOfLatestToast())

        visit(cbtUrl)
        visit("$cbtUrl/soal/2")
        // Two visits make canGoBack true, which restores full alpha.
        assertTrue(back.isEnabled)
        assertEquals(1f, back.alpha)
        click(R.id.buttonNavBack)
        assertEquals(1, shadowOf(webView).goBackInvocations)
        // After one step back the shadow history allows going forward, so the forward button turns
        // enabled.
        assertTrue(activity.findViewById<Button>(R.id.buttonNavForward).isEnabled)
        click(R.id.buttonNavForward)
        assertEquals(1, shadowOf(webView).goForwardInvocations)

        click(R.id.buttonNavReload)
        assertEquals(1, shadowOf(webView).reloadInvocations)
        // A reload while offline must show the offline panel.
        online(false)
        click(R.id.buttonNavReload)
        assertTrue(visible(R.id.offlineContainer))
    }

    // Job 7
    @Test
    fun finishingTheExamGoesHomeAndPlaysTheExitSoundAtFullAlarmVolume() {
        // Every media source gets a 1000 ms duration so the shadow player can prepare and play;
        // the create listener captures the player for the isPlaying check.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }
        startExam()
        click(R.id.buttonNavFinish)
        answer("SELESAI")

        assertTrue(visible(R.id.homeContainer))
        assertFalse(log().isSessionActive())
        assertTrue(log().getLastSessionLog().endsWith("SESI UJIAN SELESAI"))
        assertTrue(player!!.isPlaying)
        val audio = app.getSystemService(AudioManager::class.java)
        // The alarm volume is lowered to 1; the volume-down and mute keys must both be consumed,
        // and the volume must be back at the stream maximum.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 1, 0)
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
        assertTrue(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_MUTE)))
        assertEquals(
            audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
            audio.getStreamVolume(AudioManager.STREAM_ALARM)
        )

        // Two seconds of looper time runs past the 1000 ms clip, after which the volume keys are
        // no longer consumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertFalse(activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)))
    }

    // Job 8
    @Test
    fun backStepsThroughPagesThenAsksBeforeLeavingExamMode() {
        startExam()
        click(R.id.buttonBackHome)
        assertEquals("Tinggalkan CBT?", title())
        answer("TETAP DI CBT")

        // With two pages in history, back steps the WebView back without asking and stays in exam
        // mode.
        visit(cbtUrl)
        visit("$cbtUrl/soal/2")
        back()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertTrue(visible(R.id.webContainer))

        // After the earlier back moved the shadow's history index, this back has no page to return
        // to, so it asks before leaving; KEMBALI ends the session.
        back()
        assertEquals("Tinggalkan CBT?", title())
        answer("KEMBALI")
        assertTrue(visible(R.id.homeContainer))
        assertFalse(log().isSessionActive())
    }

    // Job 9
    @Test
    fun leavingSplitScreenAndOverlaysAreLoggedWithAnAlarmAndAWarning() {
        startExam()
        // The first violation gives a count of 1, a warning that reads "1 dari 3" and one alarm
        // tone.
        leaveWithHome()
        assertEquals(1, log().getViolationCount())
        assertEquals("Pelanggaran Ujian", title())
        assertTrue(message().contains("1 dari 3"))
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)

        // A touch from under an overlay is consumed, so it never reaches the page.
        assertTrue(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED))
        assertEquals("Overlay Terdeteksi", title())
        assertTrue(message().contains("2 dari 3"))

        splitScreen()
        // drop(1) skips the session-start line, and substringAfter("] ") cuts the bracketed
        // prefix, leaving only each entry's text.
        val entries = log().getCurrentLog().lines().drop(1).map { it.substringAfter("] ") }
        assertEquals(
            listOf("MENINGGALKAN APLIKASI", "OVERLAY / FLOATING WINDOW TERDETEKSI", "SPLIT SCREEN TERDETEKSI"),
            entries
        )
        // Each of the three violations played its own tone.
        assertEquals(3, ShadowToneGenerator.getPlayedTones().size)
    }

    // Job 9: what is not a violation
    @Test
    fun screenOffAndTheAppsOwnScreensAreNotViolations() {
        startExam()
        // Leaving while the screen is off, meaning not interactive, must not count.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(false)
        leaveWithHome()
        shadowOf(app.getSystemService(PowerManager::class.java)).setIsInteractive(true)

        // The Scan QR button opens the app's own scanner, and leaving for it must not count
        // either.
        click(R.id.buttonScanQr)
        leaveWithHome()
        assertEquals(0, log().getViolationCount())
    }

    // Job 10
    @Test
    fun criticalModeEndsOnlyWithTheTechnicianPin() {
        startExam()
        // The third split-screen event reaches the limit of three and opens a dialog that cannot
        // be cancelled.
        repeat(3) { splitScreen() }
        assertEquals("BATAS PELANGGARAN TERCAPAI", title())
        assertFalse(shadowOf(dialog()).isCancelable)

        answer("AKSES TEKNISI")
        val pinDialog = dialog()
        val pin = shadowOf(pinDialog).view as EditText
        // Near misses (empty, different case, trailing space) must each keep the dialog open with
        // the error set, so the comparison neither trims nor ignores case.
        for (wrong in listOf("", "technician_pin", "TECHNICIAN_PIN ")) {
            pin.setText(wrong)
            answer("VERIFIKASI")
            assertTrue(pinDialog.isShowing)
            assertEquals("PIN teknisi salah", pin.error)
        }

        pin.setText("TECHNICIAN_PIN")
        answer("VERIFIKASI")
        // Unpacking the app must not give the PIN away.
        val bytes = MainActivity::class.java.getResourceAsStream("MainActivity.class")!!.readBytes()
        assertFalse(String(bytes, Charsets.ISO_8859_1).contains("TECHNICIAN_PIN"))
        assertEquals("Akhiri Sesi Ujian?", title())
        answer("AKHIRI SESI")

        assertTrue(visible(R.id.homeContainer))
        assertFalse(log().isSessionActive())
        // The finished session keeps its count of 3, while the new session starts at 0 and its
        // next violation gives an ordinary warning.
        assertEquals(3, log().getLastSessionViolationCount())
        click(R.id.buttonCbt)
        assertEquals(0, log().getViolationCount())
        splitScreen()
        assertEquals("Pelanggaran Ujian", title())
    }

    // Job 11
    @Test
    fun lostNetworkShowsTheOfflinePanelAndItsReturnReloadsTheLastPage() {
        startExam()
        visit("$cbtUrl/soal/5")
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // single() fails unless the activity registered exactly one network callback.
        val callback = shadowOf(connectivity).networkCallbacks.single()

        online(false)
        callback.onLost(connectivity.activeNetwork!!)
        assertTrue(visible(R.id.offlineContainer))
        click(R.id.buttonCobaLagi)
        assertEquals("Internet masih belum tersedia.", ShadowToast.getTextOfLatestToast())

        // loadUrl resets lastLoadedUrl, so the later check proves the activity reloaded the last
        // exam page itself.
        webView.loadUrl(cbtUrl)
        online(true)
        callback.onAvailable(connectivity.activeNetwork!!)
        assertFalse(visible(R.id.offlineContainer))
        assertEquals("$cbtUrl/soal/5", shadowOf(webView).lastLoadedUrl)

        // Losing one of two networks leaves the exam online.
        val wifi = ShadowNetwork.newInstance(2)
        callback.onAvailable(wifi)
        callback.onLost(connectivity.activeNetwork!!)
        assertFalse(visible(R.id.offlineContainer))

        // The last tracked network is lost while the capabilities still report internet. The retry
        // must then leave the panel hidden and reload the last page, which the loadUrl reset makes
        // visible.
        callback.onLost(wifi)
        webView.loadUrl(cbtUrl)
        click(R.id.buttonCobaLagi)
        assertFalse(visible(R.id.offlineContainer))
        assertEquals("$cbtUrl/soal/5", shadowOf(webView).lastLoadedUrl)
    }

    // Job 12
    @Test
    fun anActiveSessionSurvivesRecreation() {
        startExam()
        splitScreen()
        // Recreation must keep the active session and its violation count, so the next warning
        // reads "2 dari 3".
        controller.recreate()
        idle()
        click(R.id.buttonCbt)
        splitScreen()
        assertTrue(message().contains("2 dari 3"))
        assertEquals(2, log().getViolationCount())

        splitScreen()
        // After another recreation the critical state must still hold, so the finish button brings
        // the critical dialog.
        controller.recreate()
        idle()
        click(R.id.buttonNavFinish)
        assertEquals("BATAS PELANGGARAN TERCAPAI", title())
    }

    @Test
    fun securityLogKeepsTheLastFinishedSessionWhileANewOneStarts() {
        val log = log()
        // addViolation returns the new count; finishSession closes the session, and the next
        // startNewSession keeps it as the last session.
        log.startNewSession()
        assertEquals(0, log.getViolationCount())
        assertTrue(log.getCurrentLog().endsWith("] SESI UJIAN DIMULAI"))
        log.addViolation("MENINGGALKAN APLIKASI")
        assertEquals(2, log.addViolation("SPLIT SCREEN TERDETEKSI"))
        log.finishSession()

        log.startNewSession()
        assertTrue(log.isSessionActive())
        assertEquals(0, log.getViolationCount())
        assertEquals(2, log.getLastSessionViolationCount())
        val summary = log.getLastSessionLog().lines()
        // The four summary lines are the session start, two violations and the finish.
        assertEquals(4, summary.size)
        assertTrue(summary[1].endsWith("MENINGGALKAN APLIKASI"))
        assertTrue(summary[3].endsWith("SESI UJIAN SELESAI"))
    }

    @Test
    fun theThirdViolationIsCriticalAndBlocksEveryWayOut() {
        startExam()
        repeat(2) { splitScreen() }
        assertEquals("Pelanggaran Ujian", title())
        splitScreen()
        assertEquals("BATAS PELANGGARAN TERCAPAI", title())
        answer("KEMBALI KE UJIAN")

        // Before each way out the dialog is dismissed, so isShowing proves that the attempt itself
        // showed the critical dialog again.
        for (attempt in listOf({ click(R.id.buttonNavFinish) }, { click(R.id.buttonBackHome) }, { back() })) {
            dialog().dismiss()
            attempt()
            assertEquals("BATAS PELANGGARAN TERCAPAI", title())
            assertTrue(dialog().isShowing)
        }
        assertTrue(visible(R.id.webContainer))
    }

    @Test
    fun anOverlayCountsOnceIn2500msAndNotJustAfterAVolumeKey() {
        startExam()
        val counted = SystemClock.elapsedRealtime()
        assertTrue(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED))
        // At 2499 ms the obscured touch is still consumed but not counted; at 2500 ms it counts,
        // so a gap of exactly 2500 ms is enough.
        advanceTo(counted + 2499)
        assertTrue(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED))
        assertEquals(1, log().getViolationCount())
        advanceTo(counted + 2500)
        touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED)
        assertEquals(2, log().getViolationCount())

        // Five seconds clears the overlay window left by the count before.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5))
        val volumeKey = SystemClock.elapsedRealtime()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        // Within 1800 ms after a volume key, an obscured touch is neither consumed nor counted.
        advanceTo(volumeKey + 1800)
        assertFalse(touch(MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED))
        assertEquals(2, log().getViolationCount())
        // A touch without the obscured flag is not consumed and not counted.
        assertFalse(touch(0))
        assertEquals(2, log().getViolationCount())
    }

    @Test
    fun soundCheckNamesWhatIsWrongAndOpensTheMatchingSettings() {
        doNotDisturb(true)
        start()
        click(R.id.buttonCbt)
        // Do Not Disturb alone gives its own message and opens the notification policy settings.
        assertTrue(message().startsWith("Do Not Disturb masih aktif."))
        answer("BUKA PENGATURAN")
        assertEquals(
            Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS,
            shadowOf(activity).nextStartedActivity.action
        )

        ringer(AudioManager.RINGER_MODE_SILENT)
        click(R.id.buttonCbt)
        // Silent ringer together with DND gives the combined message; once DND is off, the recheck
        // names only the ringer mode, and exam mode still does not open.
        assertTrue(message().contains("Senyap/Getar dan Do Not Disturb"))

        doNotDisturb(false)
        answer("PERIKSA LAGI")
        assertTrue(message().startsWith("Perangkat masih menggunakan mode Senyap atau Getar."))
        assertFalse(visible(R.id.webContainer))
    }

    @Test
    fun onlyHttpsOnTheCbtHostMayLoad() {
        startExam()
        val client = shadowOf(webView).webViewClient

        // Plain http on the CBT host and null requests in either overload are blocked, while a
        // scheme and host in upper case are accepted, so that check ignores case.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://exam.school.example/")))
        assertTrue(client.shouldOverrideUrlLoading(webView, null as WebResourceRequest?))
        @Suppress("DEPRECATION")
        assertTrue(client.shouldOverrideUrlLoading(webView, null as String?))
        @Suppress("DEPRECATION")
        assertFalse(client.shouldOverrideUrlLoading(webView, "HTTPS://EXAM.SCHOOL.EXAMPLE/x"))
    }
}
