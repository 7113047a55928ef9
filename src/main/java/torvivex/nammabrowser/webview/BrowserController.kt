/*
 * Drives the browser screen by binding a WebView, address field, progress bar and quick access
 * grid, all found in a MainActivity, and switching between a home grid and web content. attach
 * must run first, because every other method reads the lateinit activity it sets. Home is the page
 * about:blank: when it commits, the WebView is hidden and the grid is shown, and when any other
 * page commits, a posted swap shows the WebView again. Quick access items are read off the main
 * thread with coroutines, and taps and removals on them are forwarded to the interactor.
 */
package torvivex.nammabrowser.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.Patterns
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ProgressBar
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import java.net.URISyntaxException
import java.net.URLEncoder
import torvivex.nammabrowser.R
import torvivex.nammabrowser.quickaccess.QuickAccessGridAdapter
import torvivex.nammabrowser.quickaccess.QuickAccessStore
import torvivex.nammabrowser.quickaccess.SpacingDecoration
import torvivex.nammabrowser.utils.BrowserUtils

/**
 * The interactor receives quick access opens and removals, and is told when the home page is
 * ready.
 */
class BrowserController(val interactor: WebViewPresenter) {

    /**
     * Set only by attach, so calling anything else before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: MainActivity
    private lateinit var progressBar: ProgressBar

    fun setupToolbar() {
        activity.setSupportActionBar(activity.findViewById<Toolbar>(R.id.toolbar_container))
    }

    fun loadUrl(input: String) {
        activity.findViewById<WebView>(R.id.webView).loadUrl(buildUrl(input))
    }

    /**
     * Does nothing when the history has no forward entry.
     */
    fun goForward() {
        if (activity.findViewById<WebView>(R.id.webView).canGoForward()) {
            activity.findViewById<WebView>(R.id.webView).goForward()
        }
    }

    /**
     * activity and progressBar must be assigned before setupWebView, because the WebView callbacks
     * and showHome read them; a null url leads to the home page.
     */
    fun attach(activity: MainActivity, url: String?) {
        this.activity = activity
        this.progressBar = activity.findViewById(R.id.progressBar)
        setupWebView(url)
        setupUrlKeyListener()
        setupToolbar()
    }

    /** Sets up the quick access grid once and fills it with the stored items. */
    fun setupQuickLoad() {
        val recyclerView = activity.findViewById<RecyclerView>(R.id.quick_load_view)
        // A non-null adapter means the grid is already built, and returning here keeps repeated
        // calls from stacking another SpacingDecoration and layout manager.
        if (recyclerView.adapter != null) return

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = GridLayoutManager(
            activity,
            activity.resources.getInteger(R.integer.quick_access_column_count)
        )

        recyclerView.addItemDecoration(
            SpacingDecoration(activity.resources.getDimensionPixelSize(R.dimen.spacing_btwn_grids))
        )

        // Items are read off the main thread, the adapter is set on it
        launch(UI) {
            // async runs the store read away from the UI thread, and await suspends the UI
            // coroutine without blocking it.
            val items = async {
                QuickAccessStore.getQuickAccessItems(activity)
            }.await()

            val adapter = QuickAccessGridAdapter(items, object : QuickLoadListener {
                override fun openQuickAccess(url: String) {
                    interactor.loadUrl(url)
                }

                override fun removeQuickAccess(name: String) {
                    interactor.removeFromQuickAccess(name)
                }
            })

            recyclerView.adapter = adapter
        }
    }

    /** Reloads the stored quick access items into the current adapter. */
    fun refreshQuickAccess() {
        launch(UI) {
            val updatedItems = async {
                QuickAccessStore.getQuickAccessItems(activity)
            }.await()
            // The as? cast gives null when setupQuickLoad has not set an adapter yet, so the
            // refreshed items are then dropped.
            val adapter = activity.findViewById<RecyclerView>(R.id.quick_load_view).adapter as? QuickAccessGridAdapter
            adapter?.replaceItems(updatedItems)
        }
    }

    /** Clears the address bar and returns to the home page. */
    fun clearUrl() {
        activity.findViewById<EditText>(R.id.txtUrl).text.clear()
        showHome()
    }

    fun isQuickAccessEditMode(): Boolean {
        val qaView = activity.findViewById<RecyclerView>(R.id.quick_load_view)
        // With no adapter yet, the grid cannot be in edit mode.
        if (qaView.adapter == null) return false
        val adapter = qaView.adapter as QuickAccessGridAdapter
        return adapter.isEditMode()
    }

    fun resetQuickAccess() {
        // Leaves edit mode when the grid has a QuickAccessGridAdapter, and otherwise does nothing.
        val adapter = activity.findViewById<RecyclerView>(R.id.quick_load_view).adapter as? QuickAccessGridAdapter
        adapter?.exitEditMode()
    }

    private fun setupWebView(url: String?) {
        activity.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        activity.findViewById<WebView>(R.id.webView).isVerticalScrollBarEnabled = false
        activity.findViewById<WebView>(R.id.webView).isHorizontalScrollBarEnabled = false
        activity.findViewById<WebView>(R.id.webView).settings.setSupportZoom(true)
        activity.findViewById<WebView>(R.id.webView).settings.builtInZoomControls = true
        activity.findViewById<WebView>(R.id.webView).settings.setSupportMultipleWindows(true)

        activity.findViewById<WebView>(R.id.webView).webViewClient = object : WebViewClient() {
            // Non-web schemes are handed to other apps, with the fallback URL or the store as alternatives
            override fun shouldOverrideUrlLoading(
                webView: WebView,
                url: String
            ): Boolean {
                // The default implementation returns false, so the WebView loads http and https
                // pages itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return super.shouldOverrideUrlLoading(webView, url)
                }
                val uri = Uri.parse(url)

                val packageManager =
                    activity.packageManager
                // Other schemes, such as mailto:, go first to an app that handles ACTION_VIEW;
                // resolveActivity is checked first because startActivity with no handler throws
                // ActivityNotFoundException.
                val intent = Intent(Intent.ACTION_VIEW).setData(uri)
                if (intent.resolveActivity(packageManager) != null) {
                    activity.startActivity(intent)
                    return true
                } else if (url.startsWith("intent:")) {
                    try {
                        // Adding BROWSABLE and clearing the component and selector means only
                        // activities that accept browsable intents are matched, not the exact
                        // target named in the page's URI.
                        val parsedIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        parsedIntent.addCategory(Intent.CATEGORY_BROWSABLE)
                        parsedIntent.setComponent(null)
                        parsedIntent.setSelector(null)
                        if (parsedIntent.resolveActivity(activity.packageManager) != null) {
                            activity.startActivity(parsedIntent)
                            return true
                        }
                        // Fallback order: the browser_fallback_url extra is loaded in the WebView,
                        // then the store page for the intent's package; with no package it returns
                        // true and stays on the current page.
                        val fallbackUrl = parsedIntent.getStringExtra("browser_fallback_url")
                        if (fallbackUrl != null) {
                            activity.findViewById<WebView>(R.id.webView).loadUrl(fallbackUrl)
                            return true
                        }
                        val marketIntent = Intent(Intent.ACTION_VIEW).setData(
                            Uri.parse("market://details?id=" + (parsedIntent.getPackage() ?: return true))
                        )
                        if (marketIntent.resolveActivity(packageManager) != null) {
                            activity.startActivity(marketIntent)
                            return true
                        }
                    } catch (e: URISyntaxException) {
                        // A malformed intent URI goes to default handling.
                        return super.shouldOverrideUrlLoading(webView, url)
                    }
                }
                // Unhandled non-web URLs return true, so the WebView never tries to load the
                // scheme itself.
                return true
            }

            override fun onPageCommitVisible(webView: WebView, url: String?) {
                super.onPageCommitVisible(webView, url)
                // Runs as new content is about to be drawn, so the grid or the WebView is swapped
                // in at that point rather than after the whole page finishes.
                onUrlChanged(url)
                BrowserUtils.instance.hideKeyboard(webView)
            }

            override fun onPageFinished(webView: WebView, url: String) {
                super.onPageFinished(webView, url)
                // The home page shows an empty address bar instead of the literal about:blank.
                if (url.isEmpty() || url == "about:blank") {
                    activity.findViewById<EditText>(R.id.txtUrl).text?.clear()
                }
                // selectAll followed by setSelection(0) leaves the cursor at the start, so a long
                // URL shows its beginning.
                activity.findViewById<EditText>(R.id.txtUrl).selectAll()
                activity.findViewById<EditText>(R.id.txtUrl).setSelection(0)
                progressBar.visibility = View.GONE
                // Shows a finished real page whose WebView is still hidden.
                if (!BrowserUtils.instance.isAboutBlank(url)) {
                    if (!activity.findViewById<WebView>(R.id.webView).isShown) {
                        showWebAfterLayout()
                    }
                }
            }

            override fun onPageStarted(webView: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(webView, url, favicon)
                progressBar.visibility = View.VISIBLE
                // Progress resets to 0 on each start, so the bar never shows the previous page's
                // value.
                progressBar.progress = 0
                activity.findViewById<EditText>(R.id.txtUrl).setText(url)
            }
        }
        activity.findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
                super.onProgressChanged(webView, newProgress)
                progressBar.progress = newProgress
            }
        }
        // With no starting url, the home page is shown.
        url?.let {
            activity.findViewById<WebView>(R.id.webView).loadUrl(it)
        } ?: showHome()
    }

    private fun showHome() {
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Already blank means home is showing, so the interactor is notified. Otherwise
        // about:blank is loaded, and its commit runs onUrlChanged, then toggleWebVisibility(true),
        // then showHome again, and this second call notifies.
        if (webView.url == "about:blank") {
            interactor.notifyViewReady()
        } else {
            activity.findViewById<WebView>(R.id.webView).loadUrl("about:blank")
        }
    }

    private fun onUrlChanged(url: String?) {
        // true here means home is showing and the web content is hidden.
        val aboutBlank = url == "about:blank"
        toggleWebVisibility(aboutBlank)
    }

    private fun toggleWebVisibility(visible: Boolean) {
        if (visible) {
            activity.findViewById<WebView>(R.id.webView).visibility = View.GONE
            activity.findViewById<RecyclerView>(R.id.quick_load_view).visibility = View.VISIBLE
            showHome()
        } else {
            // Leaving home ends any quick access edit mode.
            resetQuickAccess()
            showWebAfterLayout()
        }
    }

    private fun showWebAfterLayout() {
        // post runs the swap on a later turn of the UI message queue, not inside the current
        // callback; onPageCommitVisible and onPageFinished can both queue it, and both runs set
        // the same values.
        activity.findViewById<WebView>(R.id.webView).post {
            activity.findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            activity.findViewById<RecyclerView>(R.id.quick_load_view).visibility = View.GONE
        }
    }

    private fun setupUrlKeyListener() {
        activity.findViewById<EditText>(R.id.txtUrl)
            .setOnKeyListener(object : View.OnKeyListener {
                override fun onKey(view: View, keyCode: Int, keyEvent: KeyEvent): Boolean {
                    // Only the Enter key-down loads the page; every other key, and the Enter
                    // key-up, return false so the EditText handles them normally.
                    if (keyCode != KeyEvent.KEYCODE_ENTER || keyEvent.action != KeyEvent.ACTION_DOWN) {
                        return false
                    }
                    loadUrl(activity.findViewById<EditText>(R.id.txtUrl).text.toString())
                    hideKeyboard()
                    return true
                }
            })
    }

    private fun hideKeyboard() {
        (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)?.hideSoftInputFromWindow(
            activity.currentFocus?.windowToken,
            0
        )
    }

    /** Turns address bar input into a URL; anything that is not a web address becomes a search. */
    private fun buildUrl(input: String): String {
        return if (Patterns.WEB_URL.matcher(input).matches()) {
            when {
                input.startsWith("http://") -> input
                input.startsWith("https://") -> input
                else -> "http://$input"
            }
        } else {
            "https://www.google.com/search?q=" + URLEncoder.encode(input, "UTF-8")
        }
    }

    /**
     * Callbacks passed to the grid adapter; the implementation in setupQuickLoad forwards both to
     * the interactor.
     */
    interface QuickLoadListener {
        fun openQuickAccess(url: String)
        fun removeQuickAccess(name: String)
    }
}
