/*
 * Robolectric tests of the startup path against a MockWebServer. The hosts property points every
 * app request at the server, whose dispatcher answers by path from answers, records each full path
 * in paths, and returns 404 for anything not registered. Tests register answers, start an
 * activity, drive it with clicks, and poll the main looper with waitFor, because network work
 * finishes on other threads. Together they cover the splash call, the activation screen, the web
 * page, manual login and trial, routing to intro or home, validator refusals, the app-info fetcher
 * and the Retrofit helpers.
 */
package app.startup

import android.content.Intent
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.vod.ui.WebPlayerFragment
import device.DeviceMac
import com.example.unitv.R
import com.example.unitv.activities.*
import com.example.unitv.models.AppInfoModel
import com.example.unitv.models.UserInfo
import com.example.unitv.network.RetrofitClient
import com.example.unitv.utils.AppInfoFetcher
import com.example.unitv.utils.CacheManager
import com.example.unitv.utils.Constants
import com.example.unitv.utils.SettingsManager
import device.DeviceInfoProvider
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StartupTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    /**
     * Keyed by encoded path without the query, so one answer serves every query string on that
     * path.
     */
    private val answers = mutableMapOf<String, MockResponse>()
    /**
     * A copy-on-write list, because the dispatcher appends from the server's threads while the
     * test reads it.
     */
    private val paths = CopyOnWriteArrayList<String>()
    private val refusal = ok("""{"status":"denied"}""") // the panel's answer without a seal

    private fun ok(body: String) = MockResponse().setBody(body)
    /**
     * Advances the paused main looper's clock by ms and runs the posted tasks that fall due in
     * that window.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, alternating looper idling with real sleeps so background
        // calls can finish. The final assert fails the test if the condition never held.
        while (!cond() && System.currentTimeMillis() < end) { idle(50); Thread.sleep(50) }
        assertTrue(cond())
    }
    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    /**
     * Consumes the next started intent, so repeated calls return successive intents, and an empty
     * queue gives null.
     */
    private fun started() = shadowOf(app).nextStartedActivity

    @Before fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                paths += request.path!!
                // The recorded path includes the query, which lets tests check parameters such as
                // username and password.
                return answers[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
            }
        }
        server.start()
        // Set before any activity starts so the app's hosts resolve to this server; tearDown
        // clears it so the setting does not carry over into other tests.
        System.setProperty(Constants.HOSTS_PROPERTY, server.url("/").toString())
    }

    @After fun tearDown() {
        System.clearProperty(Constants.HOSTS_PROPERTY)
        server.shutdown()
    }

    @Test fun launchAsksPanelWithDeviceIdAndTypeThenOpensActivation() {
        answers["/ibo4/api/auth"] = refusal
        // Started as the launcher starts it: the manifest's MAIN/LAUNCHER activity, its logo showing
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        assertTrue(splash.findViewById<View>(R.id.iv_splash_logo).isShown)
        // The body is JSON whose data field holds Base64 of an inner JSON object carrying the
        // device id and type.
        val body = JSONObject(server.takeRequest(5, java.util.concurrent.TimeUnit.SECONDS)!!.body.readUtf8()).getString("data")
        val inner = JSONObject(String(Base64.decode(body, Base64.NO_WRAP)))
        assertEquals(splash.encodedDeviceId, inner.getString("app_device_id"))
        assertEquals("mobile", inner.getString("device_type"))
        // The activation screen opens only after the auth call returns off the main thread, hence
        // the wait.
        waitFor { shadowOf(app).peekNextStartedActivity() != null }
        assertEquals(ChangePlaylistActivity::class.java.name, started().component!!.className)
        assertTrue(splash.isFinishing)
    }

    /**
     * Saved panel summary: one playlist whose URL has an empty username and password, and one
     * unnamed playlist that the next test gives a full URL.
     */
    private val saved = AppInfoModel(
        device_key = "KEY-1", note_title = "Aviso", note_content = "Bem-vindo",
        result = listOf(
            AppInfoModel.UrlModel(1, "Sem login", "http://h/get.php?username=&password="),
            AppInfoModel.UrlModel(2, null, "PLAYLIST")
        )
    )

    @Test fun activationScreenShowsSavedInfoRegistersAndRefusesPlaylists() {
        val full = server.url("/get.php?username=u&password=p").toString()
        // Row 1 gets the server's URL with u and p, and row 2 has no URL, so the three rows cover
        // no login, a full login and no URL.
        val info = saved.copy(result = listOf(saved.result[0], saved.result[1].copy(url = full), AppInfoModel.UrlModel(3, "Sem URL")))
        DeviceInfoProvider(app).saveAppInfo(info)
        answers["/ibo4/api/auth"] = refusal
        // An Expired status makes the later login through row 1 fail.
        answers["/player_api.php"] = ok("""{"user_info":{"status":"Expired"}}""")
        val a = Robolectric.buildActivity(ChangePlaylistActivity::class.java).setup().get()
        assertEquals(DeviceMac.formatted(app), text(a, R.id.txt_mac))
        assertEquals(listOf("KEY-1", "Aviso", "Bem-vindo"), listOf(R.id.txt_key, R.id.noti_title, R.id.noti_content).map { text(a, it) })
        // StartupBlock registers and ends loading; "Atualizar" registers again
        waitFor { paths.size == 1 && a.findViewById<View>(R.id.progress_bar).visibility == View.GONE }
        a.findViewById<Button>(R.id.btn_pay).performClick()
        waitFor { paths.size == 2 }
        // RegisterCallback: a changed summary is shown, an equal one is not applied again
        RegisterCallback(false, a)(info.copy(device_key = "KEY-2"))
        val shown = a.appInfo
        RegisterCallback(false, a)(info.copy(device_key = "KEY-2"))
        assertEquals("KEY-2", text(a, R.id.txt_key))
        // assertSame rather than assertEquals: the second, equal summary must not replace the
        // stored object.
        assertSame(shown, a.appInfo)

        val rv = a.findViewById<RecyclerView>(R.id.recyclerPlaylist)
        fun row(pos: Int): View {
            // Robolectric performs no layout on its own, so the list is measured and laid out at
            // 800 by 800 first; otherwise the holder lookup returns null.
            val spec = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY)
            rv.measure(spec, spec); rv.layout(0, 0, 800, 800)
            return rv.findViewHolderForAdapterPosition(pos)!!.itemView
        }
        fun choose(pos: Int, blankNotes: Boolean = false) {
            // Restores the panel notes before each choice, so one choice's message does not carry
            // over into the next check.
            a.showAppInfo(info)
            if (blankNotes) listOf(R.id.noti_title, R.id.noti_content).forEach { a.findViewById<TextView>(it).text = "" }
            row(pos).performClick()
        }
        assertEquals("Sem login", (row(0) as TextView).text)
        choose(0, blankNotes = true) // a message fills blank notes
        assertEquals("Playlist inválida. Use login manual.", text(a, R.id.noti_content))
        // Still two requests: a URL with empty credentials is refused without any network call.
        assertEquals(2, paths.size)
        choose(2) // no URL: over the panel's notes the message is a toast
        assertEquals("URL vazia.", ShadowToast.getTextOfLatestToast())
        choose(1)
        waitFor { ShadowToast.getTextOfLatestToast() == "Falha ao autenticar lista de reproducao, Consulte seu suporte." }
        // The login for row 1 used the u and p taken from the chosen URL's query.
        assertEquals("/player_api.php?username=u&password=p", paths.last())
        // The panel notes survive a failed login, because the failure is reported in a toast.
        assertEquals("Bem-vindo", text(a, R.id.noti_content))
        assertEquals(3, rv.adapter!!.itemCount) // another playlist can still be chosen
        assertNull(started())
    }

    @Test fun activationScreenWithoutAppInfoAndItsButtons() {
        val a = Robolectric.buildActivity(ChangePlaylistActivity::class.java).setup().get()
        // With nothing saved, the notes area shows an instruction instead of panel notes.
        assertEquals("Sem AppInfo salvo. Ative pelo MAC ou faça login manual.", text(a, R.id.noti_content))
        a.findViewById<Button>(R.id.btn_whatsapp).performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        // The support button opens a VIEW intent to a messaging link; only the link's prefix is
        // checked.
        assertTrue(view.dataString!!.startsWith("https://api.whatsapp.com/send?phone="))
        a.findViewById<Button>(R.id.btn_login).performClick()
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test fun siteShowsWebPage() {
        val a = Robolectric.buildActivity(ChangePlaylistActivity::class.java).setup().get()
        a.findViewById<Button>(R.id.btn_website).performClick()
        // Runs the pending fragment transaction, so the web fragment is attached before it is
        // looked up.
        idle()
        val f = a.supportFragmentManager.findFragmentById(R.id.web_container) as WebPlayerFragment
        assertEquals(server.url("/api/webview.php").toString(), shadowOf(f.webView).lastLoadedUrl)
        // A blank URL is refused with a toast, and the last loaded URL stays the same.
        f.edtUrl.setText(" ")
        f.btnCarregar.performClick()
        assertEquals("Digite uma URL válida.", ShadowToast.getTextOfLatestToast())
        f.edtUrl.setText("http://example.org/p")
        f.btnCarregar.performClick()
        assertEquals("http://example.org/p", shadowOf(f.webView).lastLoadedUrl)
        // 2900 ms after the load the loading overlay is still up; at 3000 ms it is hidden.
        idle(2900)
        assertEquals(View.VISIBLE, f.layoutContainer.visibility)
        idle(100)
        assertEquals(View.GONE, f.layoutContainer.visibility)
    }

    @Test fun manualLoginAndTrialAreRefused() {
        // Saved credentials prefill the form; commit() writes them before the activity reads them.
        app.getSharedPreferences("UnitVPrefs", 0).edit().putString("baseUrl", server.url("/").toString())
            .putString("username", "ana").putString("password", "pw").commit()
        // A plain-text body that is not JSON makes the login fail.
        answers["/player_api.php"] = ok("User blocked")
        answers["/api/json/registro_testes.json"] = ok("[]")
        // alreadyExists set to true makes the trial request be refused.
        answers["/api/registrar_teste.php"] = ok("""{"alreadyExists":true}""")
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val password = a.findViewById<EditText>(R.id.edt_password)
        assertEquals("ana", text(a, R.id.edt_username))
        password.setText("")
        a.findViewById<Button>(R.id.btn_entrar).performClick()
        // An empty password is caught before any request, so paths stays empty until the next
        // click.
        assertEquals("Preencha servidor, usuário e senha.", ShadowToast.getTextOfLatestToast())
        password.setText("pw")
        a.findViewById<Button>(R.id.btn_entrar).performClick()
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("Falha ao autenticar") == true }
        // Exactly one request, the login itself, with the credentials in the query.
        assertEquals(listOf("/player_api.php?username=ana&password=pw"), paths)
        assertTrue(ShadowLog.getLogs().none { "password=pw" in it.msg }) // the login stays out of the log
        assertNull(started())
        a.findViewById<Button>(R.id.btn_trial).performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Teste grátis recusado: este dispositivo já foi registrado." }
        // The trial path first reads the test registry, then posts a registration, and it does not
        // repeat the login request.
        assertEquals(listOf("/api/json/registro_testes.json", "/api/registrar_teste.php"), paths.drop(1))
    }

    @Test fun routingOpensIntroThenHomeOrTheLoginScreenOfTheLayout() {
        // A cached user with an expiry makes MainActivity route to the intro screen first.
        CacheManager.saveUserInfo(app, UserInfo(username = "ana", exp_date = 1767225600L))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        val toIntro = started()
        assertEquals(IntroActivity::class.java.name, toIntro.component!!.className)
        val intro = Robolectric.buildActivity(IntroActivity::class.java, toIntro).setup().get()
        assertTrue(text(intro, R.id.txt_intro_name).contains("ana"))
        // Formatted the same way the screen formats it: seconds times 1000, as a pt-BR
        // day/month/year date.
        val date = SimpleDateFormat("dd/MM/yyyy", Locale("pt", "BR")).format(Date(1767225600000L))
        assertTrue(text(intro, R.id.txt_intro_expiry).contains(date))
        assertNull(started())
        // The intro waits two seconds on the looper clock, then opens home with EXTRA_OPEN_HOME.
        idle(2000)
        assertTrue(started().getBooleanExtra(MainActivity.EXTRA_OPEN_HOME, false))
        assertTrue(intro.isFinishing)

        // With the splash flag set and layout 2 chosen, MainActivity routes to UniTVActivity
        // instead.
        CacheManager.setShowSplash(app, true)
        SettingsManager(app).layoutPrincipal = 2
        Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(UniTVActivity::class.java.name, started().component!!.className)
    }

    @Test fun validatorsRefuseAndLeaveSavedLoginUntouched() {
        val prefs = app.getSharedPreferences("UnitVPrefs", 0)
        prefs.edit().putString("baseUrl", "http://old/").putString("username", "old").putBoolean("isLoggedIn", true).commit()
        // A snapshot of every saved pref, compared at the end to show that no refusal wrote
        // anything.
        val before = prefs.all.toString()
        // Built without setup, so its startup flow does not run; it is only passed to XcValidator.
        val splash = Robolectric.buildActivity(SplashActivity::class.java).get()
        // One day ahead in seconds, so for that answer only the Banned status can cause the
        // refusal.
        val future = System.currentTimeMillis() / 1000 + 86400
        val refusals = listOf(
            MockResponse().setResponseCode(500), ok("User blocked"), ok("<html></html>"), ok("{oops"),
            ok("""{"user_info":{"status":"Banned","exp_date":$future}}"""),
            ok("""{"user_info":{"status":"Active","exp_date":1}}""") // expired
        )
        // Six server answers plus one base that is not a URL, and each case runs both validators.
        for ((base, answer) in refusals.map { server.url("/").toString() to it } + ("not a url" to ok(""))) {
            answers["/player_api.php"] = answer
            assertFalse(runBlocking { XcValidator(base, "u", "p", splash).validate() })
            assertFalse(runBlocking { ChangePlaylistValidator(base, "u", "p", app).execute() })
        }
        // 12 is 6 answers times 2 validators; the base that is not a URL sends nothing.
        assertEquals(12, paths.size)
        assertEquals(before, prefs.all.toString())
        assertNull(CacheManager.loadUserInfo(app))
    }

    @Test fun appInfoFetcherNullPathsKeepStorageAndNoSealWritesNull() {
        val panel = app.getSharedPreferences("PREF_PANEL", 0)
        panel.edit().putString("APP_INFO_MODEL", "KEPT").commit()
        // Reset to a non-null value before each fetch, so assertNull proves the callback ran, with
        // null, before fetchAppInfo returned.
        var got: AppInfoModel? = AppInfoModel()
        fun fetch(answer: MockResponse?) {
            if (answer != null) answers["/ibo4/api/auth"] = answer
            got = AppInfoModel()
            AppInfoFetcher.fetchAppInfo(app, "ZGV2", "tv") { got = it }
            assertNull(got)
        }
        // A server error, an empty body and broken JSON each call back with null and leave the
        // stored model as it was.
        for (answer in listOf(MockResponse().setResponseCode(500), ok(""), ok("not json {"))) {
            fetch(answer)
            assertEquals("KEPT", panel.getString("APP_INFO_MODEL", null))
        }
        // Points at a loopback address where nothing answers, covering the path where no reply
        // arrives.
        System.setProperty(Constants.HOSTS_PROPERTY, "http://127.0.0.1:1") // no answer
        fetch(null)
        assertEquals("KEPT", panel.getString("APP_INFO_MODEL", null))
        System.setProperty(Constants.HOSTS_PROPERTY, server.url("/").toString())
        // A reply whose data lacks the seal still calls back with null. Unlike the failures above,
        // it overwrites the stored model with the string "null".
        fetch(ok("""{"data":"{\"device_key\":\"K\"}"}"""))
        assertEquals("null", panel.getString("APP_INFO_MODEL", null))
    }

    @Test fun retrofitBaseUrlAndCookieJarRules() {
        // A blank input falls back to localhost; surrounding spaces are trimmed and a single
        // trailing slash is ensured.
        assertEquals("http://localhost/", RetrofitClient.normalizeBaseUrl("  "))
        assertEquals("http://h:8080/x/", RetrofitClient.normalizeBaseUrl(" http://h:8080/x "))
        assertEquals("http://h/", RetrofitClient.normalizeBaseUrl("http://h/"))
        val jar = RetrofitClient.MemoryCookieJar()
        val url = "http://h/".toHttpUrl()
        val later = System.currentTimeMillis() + 60_000
        fun c(n: String, v: String, p: String = "/", exp: Long = later) =
            Cookie.Builder().name(n).value(v).domain("h").path(p).expiresAt(exp).build()
        // later - 120000 is a minute in the past, so the cookie named old is dropped when saved.
        jar.saveFromResponse(url, listOf(c("a", "1"), c("old", "1", exp = later - 120_000)))
        // The same name and path replaces the earlier cookie (a=1 becomes a=2); the same name on
        // /x is a separate cookie.
        jar.saveFromResponse(url, listOf(c("a", "2"), c("a", "3", "/x")))
        assertEquals(setOf("a=2 /", "a=3 /x"), jar.loadForRequest(url).map { "${it.name}=${it.value} ${it.path}" }.toSet())
        // A request's cookies stay as they were while another call saves (OkHttp's threads)
        for (cookie in jar.loadForRequest(url)) jar.saveFromResponse(url, listOf(c("b", cookie.value)))
        assertEquals(3, jar.loadForRequest(url).size)
    }
}
