/*
 * Sits between MainActivity and a BrowserController: the activity passes menu preparation and menu
 * selections here, and the presenter either works directly on the WebView it looks up by id or
 * hands off to the controller. attachView must run before attachActivity, which calls into mView;
 * until both lateinit fields are set, any other method throws
 * UninitializedPropertyAccessException. Private browsing is not kept in a field but inferred from
 * the WebView's cache mode, which setPrivateBrowsing writes and updateMenu reads. Quick access
 * saves and removals run in a background coroutine, and the view refreshes on the UI thread only
 * after they finish.
 */
package torvivex.nammabrowser.webview

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.support.v7.app.AlertDialog
import android.view.Menu
import android.view.MenuItem
import android.webkit.CookieManager
import android.webkit.CookieSyncManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import torvivex.nammabrowser.R
import torvivex.nammabrowser.quickaccess.QuickAccessStore
import torvivex.nammabrowser.utils.BrowserUtils
import torvivex.nammabrowser.utils.ImageCache

/**
 * Presenter to handle interaction between the controller and the view
 */
class WebViewPresenter(private val router: Router) {
    /**
     * Set by attachActivity and used for every WebView lookup, dialog and intent.
     */
    lateinit var mActivity: MainActivity
    /**
     * Set by attachView, and needed by attachActivity, so it must be assigned first.
     */
    lateinit var mView: BrowserController

    /**
     * Clear cookies for the given context
     */
    @SuppressLint("NewApi")
    private fun clearCookies(context: Context) {
        // On API 22 and above, all cookies are removed with no completion callback, and flush
        // writes the removal to storage; older devices take the CookieSyncManager branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            CookieManager.getInstance().removeAllCookies(null)
            CookieManager.getInstance().flush()
        } else {
            // Sync is started before the removal and stopped afterwards, then sync() pushes the
            // cleared cookie store to storage.
            val cookieSyncMngr = CookieSyncManager.createInstance(context)
            cookieSyncMngr.startSync()
            val cookieManager = CookieManager.getInstance()
            cookieManager.removeAllCookie()
            cookieManager.removeSessionCookie()
            cookieSyncMngr.stopSync()
            cookieSyncMngr.sync()
        }
    }

    /**
     * Enable or disable private browsing mode
     *
     * @param enable whether to enable or disable
     */
    private fun setPrivateBrowsing(enable: Boolean) {
        // The WebView is looked up again on each call rather than cached, so it always reflects
        // the activity's current layout.
        val web = mActivity.findViewById<WebView>(R.id.webView)
        val settings = web.settings
        // Never load pages from the cache while private
        settings.cacheMode = if (enable) WebSettings.LOAD_NO_CACHE else WebSettings.LOAD_DEFAULT
        // The app cache is also turned off while private, so nothing new is written there.
        settings.setAppCacheEnabled(!enable)
        if (enable) {
            // Clear all remnants of browsing
            web.clearHistory()
            web.clearCache(true)
            web.clearFormData()
            // Password and form saving are turned off while private and turned back on when
            // private mode is left.
            web.settings.setSavePassword(false)
            web.settings.setSaveFormData(false)
        } else {
            web.settings.setSavePassword(true)
            web.settings.setSaveFormData(true)
        }
    }

    /**
     * Show dialog to confirm removal of cookies and browsing history
     */
    private fun showClearDataDialog() {
        val builder = AlertDialog.Builder(mActivity)
        builder.setMessage(mActivity.getString(R.string.clear_data_message))
        builder.setCancelable(true)
        // OK wipes the cache, form data, SSL decisions, back/forward history and cookies, then
        // dismisses the dialog.
        builder.setPositiveButton("OK") { dialog, _ ->
            val web = mActivity.findViewById<WebView>(R.id.webView)
            web.clearCache(true)
            web.clearFormData()
            web.clearSslPreferences()
            web.clearHistory()
            clearCookies(mActivity)
            dialog.cancel()
        }
        builder.setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
        val dialog = builder.create()
        dialog.show()

    }

    /**
     * Take user to rate app on play store
     */
    private fun rateApp() {
        try {
            // The market scheme opens the store app; if no activity handles it, the web store page
            // is tried instead.
            val rateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + mActivity.packageName))
            mActivity.startActivity(rateIntent)
        } catch (e: ActivityNotFoundException) {
            val rateIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + mActivity.packageName))
            mActivity.startActivity(rateIntent)
        }

    }

    /**
     * With a null menu, only the cache mode is read and every visibility change is skipped by the
     * safe calls.
     */
    fun updateMenu(menu: Menu?) {
        if (menu != null) {
            val addToQuickAccessMenuItem = menu.findItem(R.id.quick_access)
            if (addToQuickAccessMenuItem != null) {
                val web = mActivity.findViewById<WebView>(R.id.webView)
                // Disabled on a blank page, so about:blank can't be saved as a quick access entry.
                addToQuickAccessMenuItem.isEnabled = !BrowserUtils.instance.isAboutBlank(web.url)
            }
        }
        if (menu != null) {
            val forward = menu.findItem(R.id.forward)
            forward?.isEnabled = mActivity.findViewById<WebView>(R.id.webView).canGoForward()
        }
        val settings = mActivity.findViewById<WebView>(R.id.webView).settings
        // Private mode is inferred from the cache mode alone, so anything else that sets
        // LOAD_NO_CACHE also makes the menu show private mode.
        val privateBrowsingEnabled = settings.cacheMode == WebSettings.LOAD_NO_CACHE
        // The early return keeps exactly one of the two private browsing items visible at a time.
        if (privateBrowsingEnabled) {
            menu?.findItem(R.id.disable_private_browsing)?.isVisible = true
            menu?.findItem(R.id.private_browsing)?.isVisible = false
            return
        }
        menu?.findItem(R.id.disable_private_browsing)?.isVisible = false
        menu?.findItem(R.id.private_browsing)?.isVisible = true
    }

    fun loadUrl(url: String) { mView.loadUrl(url) }

    fun attachActivity(mainActivity: MainActivity, url: String?) {
        mActivity = mainActivity
        mView.attach(mActivity, url)
    }

    fun attachView(view: BrowserController) {
        mView = view
    }

    /**
     * Handled items return true; any other id falls through to the activity's own handler below.
     */
    fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.clear -> {
                showClearDataDialog()

                return true
            }

            R.id.forward -> {
                mView.goForward()

                return true
            }

            R.id.quick_access -> {
                addToQuickAccess()
                return true
            }

            R.id.rateme -> {
                rateApp()
                return true
            }

            R.id.private_browsing -> {
                setPrivateBrowsing(true)
                return true
            }

            R.id.disable_private_browsing -> {
                setPrivateBrowsing(false)
                return true
            }

        }
        return mActivity.onOptionsItemSelected(item)
    }

    fun removeFromQuickAccess(name: String) {
        // The store write runs on a background thread through async, and await suspends without
        // blocking the UI, so the refresh sees the removal.
        launch(UI) {
            async {
                QuickAccessStore.removeQuickAccess(mActivity, name)
            }.await()
            mView.refreshQuickAccess()
        }
    }

    /**
     * Add the current WebView as link to quickly access next time
     */
    private fun addToQuickAccess() {
        val web = mActivity.findViewById<WebView>(R.id.webView)
        // The URL and title are read on the UI thread before the coroutine starts, so the saved
        // entry matches the page shown when the item was chosen.
        val webAddress = web.url
        val webTitle = web.title
        if (web.favicon != null) {
            // The favicon is cached under the page title, and only when the page has one.
            ImageCache.instance.saveFavicon(mActivity.baseContext, webTitle, web.favicon)
        }
        launch(UI) {  //UI thread
            async {  //Background thread
                QuickAccessStore.saveQuickAccess(mActivity, webTitle, webAddress)
            }.await()
            mView.refreshQuickAccess()
        }

    }

    fun notifyViewReady() { mView.setupQuickLoad() }

    fun stopLoading() {
        val ref = mActivity.findViewById<ImageView>(R.id.refresh)
        if (ref != null) {
            // post defers the check until the view has processed pending updates; if the refresh
            // icon is showing, the URL field is cleared, otherwise loading stops.
            ref.post {
                if (ref.isShown()) {
                    mView.clearUrl()
                } else {
                    val web = mActivity.findViewById<WebView>(R.id.webView)
                    val curUrl = web.url
                    // Loading is not stopped when there is no URL or the page is about:blank.
                    if (!curUrl.isNullOrEmpty()) {
                        if (curUrl != "about:blank") {
                            web.stopLoading()
                        }
                    }
                }
            }
        }

    }

    fun isQuickAccessEditMode(): Boolean { return mView.isQuickAccessEditMode() }

    fun resetQuickAccess() { mView.resetQuickAccess() }

}
