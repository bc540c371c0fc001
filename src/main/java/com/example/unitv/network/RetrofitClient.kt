/*
 * Builds one shared OkHttp client and the Retrofit services that use it, with cookies kept per
 * host in memory for all of them. On the way out, each request first gets browser-style headers.
 * The response then returns through the logger and a check for HTML 403 block pages.
 * configureRetrofit sets the long-lived api for one base URL and must run before getApiService.
 * The other factory methods build a fresh Retrofit on each call from the same client and Gson, and
 * leave api unchanged.
 */
package com.example.unitv.network

import android.util.Log
import com.example.unitv.models.Series
import com.example.unitv.models.SeriesTypeAdapter
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.jvm.Volatile
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    private const val TAG_NET = "NET_DEBUG"

    private const val USER_AGENT_HEADER_VALUE =
        "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /**
     * Cookies are held only in memory and keyed by exact host. They are lost when the process ends
     * and are not shared between subdomains. OkHttp calls the jar from several threads, so both
     * methods hold its lock and a request gets a copy of the host's list.
     */
    class MemoryCookieJar : CookieJar {
        /**
         * Maps an exact host name to its mutable cookie list. Each list is read and changed only
         * inside the synchronized methods below.
         */
        private val store = ConcurrentHashMap<String, MutableList<Cookie>>()

        @Synchronized
        override fun loadForRequest(url: HttpUrl): List<Cookie> {
            val host = url.host
            // If the host has no list, an empty one is used but not stored. Expired cookies are
            // removed from the stored list in place, so a cookie whose expiresAt is before now is
            // gone for later requests too.
            val cookies = store[host] ?: mutableListOf()
            val now = System.currentTimeMillis()
            cookies.removeAll { it.expiresAt < now }
            return cookies.toList()
        }

        @Synchronized
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
            val host = url.host
            val existing = store[host] ?: mutableListOf()
            for (c in cookies) {
                // A new cookie replaces any stored cookie with the same name and path. A cookie
                // with the same name under a different path is kept beside it.
                existing.removeAll { it.name == c.name && it.path == c.path }
                existing.add(c)
            }
            store[host] = existing
            if (cookies.isNotEmpty()) {
                Log.d(TAG_NET, "CookieJar save host=$host cookies=${cookies.joinToString { it.name }}")
            }
        }
    }

    private val cookieJar: CookieJar = MemoryCookieJar()

    private val browserHeadersInterceptor = Interceptor { chain ->
        val req = chain.request()
        val host = req.url.host

        val newReq = req.newBuilder()
            .header("User-Agent", USER_AGENT_HEADER_VALUE)
            .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            .header("Accept-Language", "pt-BR,pt;q=0.9,en-US;q=0.8,en;q=0.7")
            .header("Connection", "keep-alive")
            .header("Upgrade-Insecure-Requests", "1")
            .header("Referer", "https://$host/")
            .build()

        chain.proceed(newReq)
    }

    private val cloudflareDetectInterceptor = Interceptor { chain ->
        val req = chain.request()
        val res = chain.proceed(req)
        try {
            val code = res.code
            val ct = res.header("content-type").orEmpty()
            val server = res.header("server").orEmpty()

            // Only a 403 with an HTML content type or a matching server header is inspected. The
            // body must then contain one of three markers before anything is logged.
            if (code == 403 && (ct.contains("text/html", ignoreCase = true) || server.contains("cloudflare", ignoreCase = true))) {
                // peekBody reads at most 2048 bytes without using up the body, so the converter
                // still gets the full response.
                val preview = res.peekBody(2048).string()
                if (preview.contains("Cloudflare", ignoreCase = true) ||
                    preview.contains("Attention Required", ignoreCase = true) ||
                    preview.contains("/cdn-cgi/", ignoreCase = true)
                ) {
                    Log.e(TAG_NET, "Cloudflare/WAF detectado (403) host=${req.url.host}")
                    Log.e(TAG_NET, "HTML preview: ${preview.take(600)}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG_NET, "CloudflareDetectInterceptor error: ${e.message}")
        }
        res
    }

    private val loggingInterceptor: HttpLoggingInterceptor by lazy {
        val logger = HttpLoggingInterceptor.Logger { message ->
            if (message.length > 2000) {
                Log.d(TAG_NET, message.take(2000) + "…(cut)")
            } else {
                Log.d(TAG_NET, message)
            }
        }
        // Requests carry the login in their URL and cookies in their headers, so they are logged
        // only where the NET_DEBUG tag is set loggable at DEBUG (setprop log.tag.NET_DEBUG DEBUG).
        HttpLoggingInterceptor(logger).apply {
            // The level is chosen once, when okHttpClient is built and first reads this lazy
            // value. Changing the log property later has no effect.
            level = if (Log.isLoggable(TAG_NET, Log.DEBUG)) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }
    }

    /**
     * Interceptors run in the order added for the request and in reverse order for the response.
     * OkHttp requires HTTP_1_1 to be in the protocol list.
     */
    val okHttpClient: OkHttpClient =
        OkHttpClient.Builder()
            .cookieJar(cookieJar)
            .addInterceptor(browserHeadersInterceptor)
            .addInterceptor(cloudflareDetectInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(25, TimeUnit.SECONDS)
            .writeTimeout(25, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build()

    /**
     * Lenient mode accepts JSON that strict parsing would reject. Every Series value is read
     * through SeriesTypeAdapter.
     */
    private val gson: Gson by lazy {
        GsonBuilder()
            .setLenient()
            .registerTypeAdapter(Series::class.java, SeriesTypeAdapter())
            .create()
    }

    /**
     * Volatile, so the check outside the lock reads the URL most recently written.
     */
    @Volatile
    private var lastBaseUrl: String? = null

    internal fun normalizeBaseUrl(url: String): String {
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return "http://localhost/"
        return if (trimmed.endsWith("/")) trimmed else "$trimmed/"
    }

    /**
     * Stays null until configureRetrofit first succeeds.
     */
    private var retrofit: Retrofit? = null

    lateinit var api: ApiService

    /**
     * Builds a new service only when the normalized URL differs from the last one. The check is
     * repeated inside the lock, so two threads passing the same URL build it once.
     */
    fun configureRetrofit(baseUrl: String) {
        val normalized = normalizeBaseUrl(baseUrl)

        // verificação dupla: evita o lock quando já configurado para esta URL
        if (retrofit != null && lastBaseUrl == normalized) return

        synchronized(this) {
            if (retrofit != null && lastBaseUrl == normalized) return
            Log.d(TAG_NET, "configureRetrofit() baseUrl=$normalized")

            val r = Retrofit.Builder()
                .baseUrl(normalized)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build()

            retrofit = r
            api = r.create(ApiService::class.java)
            // Written last, after api is assigned.
            lastBaseUrl = normalized
        }
    }

    /**
     * Builds a new Retrofit on every call with nothing cached. It shares cookies and connections
     * through okHttpClient.
     */
    fun getApiForUrl(baseUrl: String): ApiService {
        val normalized = normalizeBaseUrl(baseUrl)
        Log.d(TAG_NET, "getApiForUrl() baseUrl=$normalized")

        return Retrofit.Builder()
            .baseUrl(normalized)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(ApiService::class.java)
    }

    /**
     * Throws UninitializedPropertyAccessException if configureRetrofit has not run yet.
     */
    fun getApiService(): ApiService {
        return api
    }

    /**
     * Built the same way as getApiForUrl, and it also leaves api untouched.
     */
    fun getDnsApi(dnsUrl: String): ApiService {
        val normalized = normalizeBaseUrl(dnsUrl)
        Log.d(TAG_NET, "getDnsApi() baseUrl=$normalized")

        val r = Retrofit.Builder()
            .baseUrl(normalized)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return r.create(ApiService::class.java)
    }

    fun getPanelApi(): PanelApiService {

        // The base URL comes from Constants.url applied to a fixed address and is then normalized.
        val baseUrl = normalizeBaseUrl(com.example.unitv.utils.Constants.url("https://panel.example/ibo4/api/"))

        Log.d(TAG_NET, "getPanelApi() baseUrl=$baseUrl")

        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(PanelApiService::class.java)
    }
}
