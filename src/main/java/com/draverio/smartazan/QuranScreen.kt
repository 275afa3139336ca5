/*
 * Hosts web content in a Compose screen through one WebView that keeps navigation on a list of
 * allowed hosts and hands every other link to an external ACTION_VIEW activity. BrowserScreen
 * builds and remembers the WebView. Its client callbacks write into Compose state (progress,
 * title, back availability, current URL), and the toolbar and progress bar read that state on
 * recomposition. Each history change to an allowed host is saved to shared preferences under the
 * caller's key, so the next launch reopens that URL instead of the home page. HadithScreen is a
 * preset of BrowserScreen, and QuranScreen forwards its exit callback to QuranApp.
 */
package com.draverio.smartazan

import android.graphics.Bitmap
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/** Quran screen: shows the in-app Quran reader. */
@Composable
fun QuranScreen(onExit: () -> Unit) = QuranApp(onExit)

/** Hadith screen: sunnah.com in the in-app browser; other links open externally. */
@Composable
fun HadithScreen(onExit: () -> Unit) = BrowserScreen(
    homeUrl = "https://sunnah.com/",
    hosts = listOf("sunnah.com"),
    lastUrlKey = "hadithLastUrl",
    homeIcon = AppIcons.hadith,
    onExit = onExit,
)

/**
 * WebView browser: only the allowed hosts load inside the app, everything
 * else opens in the device browser. Remembers the last URL, shows page
 * progress, supports back/home/reload/open-externally, and releases the
 * WebView on dispose.
 */
@Composable
fun BrowserScreen(
    homeUrl: String,
    hosts: List<String>,
    lastUrlKey: String,
    homeIcon: ImageVector,
    onExit: () -> Unit,
) {
    val context = LocalContext.current
    // The preference file name is fixed, so screens share one file and are kept apart only by the
    // lastUrlKey each one passes in.
    val prefs = remember { context.getSharedPreferences("smart_azan", Context.MODE_PRIVATE) }
    var progress by remember { mutableFloatStateOf(0f) }
    // Until a page reports a title, the toolbar shows the home URL's host, for example
    // "sunnah.com" for the hadith preset, or an empty string if there is no host.
    var title by remember { mutableStateOf(Uri.parse(homeUrl).host ?: "") }
    var canGoBack by remember { mutableStateOf(false) }
    // Holds the saved URL if one exists and the home URL otherwise; the elvis operator covers a
    // null return from getString.
    var currentUrl by remember { mutableStateOf(prefs.getString(lastUrlKey, homeUrl) ?: homeUrl) }

    // Local wrapper so the client callbacks below check against this screen's host list.
    fun isAllowedSite(uri: Uri?): Boolean = uri.isSite(hosts)

    // Keyed on homeUrl, so a new home URL builds a fresh WebView; otherwise the same instance
    // survives recomposition and keeps its page and history.
    val webView = remember(homeUrl) {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.databaseEnabled = true
            settings.mediaPlaybackRequiresUserGesture = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val uri = request.url
                    // Returning false lets the WebView load the URL itself; returning true cancels
                    // the load after it is handed off.
                    return if (isAllowedSite(uri)) {
                        false // keep allowed domains (and their subdomains) in-app
                    } else {
                        // If no activity can be started, for example because no app handles the
                        // scheme, the exception is swallowed and the link simply does not open.
                        try { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) } catch (_: Exception) {}
                        true
                    }
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    // Refreshed here and in doUpdateVisitedHistory so that BackHandler follows the
                    // WebView's history as pages change.
                    canGoBack = view.canGoBack()
                }

                override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                    canGoBack = view.canGoBack()
                    if (url != null && isAllowedSite(Uri.parse(url))) {
                        currentUrl = url
                        prefs.edit().putString(lastUrlKey, url).apply()
                    }
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    // WebView reports progress from 0 to 100; for example, 45 becomes 0.45f for
                    // the indicator.
                    progress = newProgress / 100f
                }

                override fun onReceivedTitle(view: WebView, t: String?) {
                    if (!t.isNullOrBlank()) title = t
                }
            }
            // Starts loading the restored or home URL as soon as the WebView is created, before it
            // is attached to the layout.
            loadUrl(currentUrl)
        }
    }

    // Keyed on Unit, so the teardown runs once, when the screen leaves composition.
    DisposableEffect(Unit) {
        onDispose {
            webView.stopLoading()
            webView.destroy()
        }
    }

    // Enabled only while the WebView has history; otherwise system back falls through to the next
    // handler.
    BackHandler(canGoBack) { webView.goBack() }

    Column(Modifier.fillMaxSize()) {
        // --- Toolbar -----------------------------------------------------
        Box(
            Modifier.fillMaxWidth().background(navyDeep),
            contentAlignment = Alignment.TopStart,
        ) {
            StarPattern(Modifier.matchParentSize(), alpha = 0.08f, cell = 40f)
            Row(
                Modifier.statusBarsPadding().padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The chevron is rotated 90 degrees. At the start of history this button calls
                // onExit instead of navigating back.
                ToolButton(AppIcons.chevron, "Back", rotation = 90f) {
                    if (webView.canGoBack()) webView.goBack() else onExit()
                }
                // Always loads the fixed home URL and ignores the saved last URL.
                ToolButton(homeIcon, "Home page") { webView.loadUrl(homeUrl) }
                Text(
                    title,
                    Modifier.weight(1f).padding(horizontal = 4.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    softWrap = false,
                    overflow = TextOverflow.Ellipsis,
                )
                ToolButton(AppIcons.refresh, "Reload") { webView.reload() }
                // Opens currentUrl, which is the last allowed-host URL recorded and not
                // necessarily the page on screen.
                ToolButton(AppIcons.external, "Open in browser") {
                    try {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)))
                    } catch (_: Exception) {}
                }
            }
        }
        // --- Progress bar --------------------------------------------------
        if (progress in 0.01f..0.99f) {
            LinearProgressIndicator(
                progress = { progress },
                Modifier.fillMaxWidth().height(2.dp),
                color = gold,
                trackColor = Color.Transparent,
            )
        } else {
            Box(Modifier.fillMaxWidth().height(2.dp))
        }
        // --- Web content -----------------------------------------------------
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxWidth().weight(1f))
    }
}

/** True when the URI's host is one of [hosts] or a subdomain of one. */
private fun Uri?.isSite(hosts: List<String>): Boolean {
    // A null URI, or one without a host, never matches.
    val h = this?.host ?: return false
    // With "sunnah.com", the host "m.sunnah.com" matches but "notsunnah.com" does not, because the
    // suffix check needs the leading dot.
    return hosts.any { h == it || h.endsWith(".$it") }
}

/**
 * A circular 36 dp tap target with a 20 dp icon. When disabled, clicks are ignored and the icon is
 * dimmed to 30% alpha, and the label serves as the content description.
 */
@Composable
private fun ToolButton(icon: ImageVector, label: String, enabled: Boolean = true, rotation: Float = 0f, onClick: () -> Unit) {
    Box(
        Modifier
            .size(36.dp)
            .clip(CircleShape)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            label,
            Modifier.size(20.dp).rotate(rotation),
            tint = if (enabled) gold else gold.copy(alpha = 0.3f),
        )
    }
}
