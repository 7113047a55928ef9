/*
 * Drives MainActivity with the Engine shadow through many behaviours: the home screen, how the
 * address bar turns text into a url, links from other apps and after recreation, progress and
 * visibility during a load, and Back and Forward through history. It also covers Refresh and Stop,
 * handing non-web and intent links to installed apps, clearing data, rating, private browsing and
 * the menu's enabled items. Tests take the WebView's client objects from the shadow and call them
 * directly when the order of stages matters. installHandler adds apps that handle a scheme to
 * Robolectric's package manager, so the same link can be tried before and after an app can take
 * it.
 */
package torvivex.nammabrowser.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import torvivex.nammabrowser.Engine;
import torvivex.nammabrowser.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class MainActivityTest {

    /** Installs an app whose activity views links of the scheme. */
    static void installHandler(Context context, String pkg, String scheme) {
        // A VIEW filter with the DEFAULT and BROWSABLE categories matches a link intent, so the
        // activity resolves for any url of the scheme.
        ComponentName app = new ComponentName(pkg, pkg + ".View");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    @Test
    public void startShowsHomeGrid() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        RecyclerView grid = activity.findViewById(R.id.quick_load_view);
        // With no intent, the WebView stays on about:blank and hidden while the grid shows.
        assertEquals("about:blank", web.getUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The six defaults appear in store order, two of them with Kannada names.
        String[] names = {"Google", "News", "Youtube", "Facebook", "ಕನ್ನಡ ಪ್ರಭಾ", "ಉದಯವಾಣಿ"};
        assertEquals(names.length, grid.getChildCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString());
        }
    }

    @Test
    public void addressBarLoadsAddressHostOrSearch() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        EditText url = activity.findViewById(R.id.txtUrl);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so the test can see that Enter hides it.
        keyboard.showSoftInput(url, 0);
        Engine.enter(activity, "https://example.com/a");
        assertEquals("https://example.com/a", web.getUrl());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
        Engine.enter(activity, "example.com");
        assertEquals("http://example.com", web.getUrl());
        // Text that is not an address becomes a Google search with a form-encoded query: spaces
        // become +, & becomes %26 and # becomes %23, which gives +%231 at the end.
        Engine.enter(activity, "kannada news & sports #1");
        assertEquals("https://www.google.com/search?q=kannada+news+%26+sports+%231", web.getUrl());
        // An empty address bar searches for nothing.
        Engine.enter(activity, "");
        assertEquals("https://www.google.com/search?q=", web.getUrl());
    }

    @Test
    public void linksFromOtherAppsAreLoaded() throws Exception {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/"));
        ActivityController<MainActivity> controller = Engine.start(link);
        // The manifest makes MainActivity the activity that resolves https VIEW links.
        assertEquals(MainActivity.class.getName(), controller.get().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        WebView web = controller.get().findViewById(R.id.webView);
        assertEquals("https://example.com/", web.getUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://kannada.example/")));
        assertEquals("https://kannada.example/", web.getUrl());
        // An intent with no data leaves the current page alone.
        controller.newIntent(new Intent());
        assertEquals("https://kannada.example/", web.getUrl());
    }

    @Test
    public void pageIsLoadedAgainAfterRestart() throws Exception {
        ActivityController<MainActivity> controller = Engine.start(null);
        Engine.enter(controller.get(), "https://example.com/");
        // recreate destroys and rebuilds the activity, and the idle lets the reload of the saved
        // page run.
        controller.recreate();
        Engine.idle();
        assertEquals("https://example.com/", ((WebView) controller.get().findViewById(R.id.webView)).getUrl());
    }

    @Test
    public void progressFollowsThePage() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        WebChromeClient chrome = shadowOf(web).getWebChromeClient();
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // The client callbacks are called by hand so that each stage can be checked on its own.
        client.onPageStarted(web, "https://example.com/", null);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // onPageStarted shows the bar at zero and writes the page's url into the address bar.
        assertEquals(0, bar.getProgress());
        assertEquals("https://example.com/", ((EditText) activity.findViewById(R.id.txtUrl)).getText().toString());
        chrome.onProgressChanged(web, 60);
        assertEquals(60, bar.getProgress());
        client.onPageCommitVisible(web, "https://example.com/");
        // The swap from grid to WebView happens on commit, and the idle lets any work that this
        // posts finish.
        Engine.idle();
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.quick_load_view).getVisibility());
        client.onPageFinished(web, "https://example.com/");
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void backAndForwardStepThroughHistory() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        Engine.enter(activity, "https://one.example/");
        Engine.enter(activity, "https://two.example/");
        // At the newest page there is nothing ahead, so Forward is disabled.
        assertFalse(Engine.menu(activity).findItem(R.id.forward).isEnabled());
        Engine.back(activity);
        assertEquals("https://one.example/", web.getUrl());
        assertTrue(Engine.select(activity, R.id.forward));
        assertEquals("https://two.example/", web.getUrl());
        Engine.back(activity);
        Engine.back(activity);
        // about:blank is the first history entry, reached by two Backs from two.example.
        assertEquals("about:blank", web.getUrl());
        assertFalse(activity.isFinishing());
        // With no history left, Back closes the activity.
        Engine.back(activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void refreshReloadsPageAndStopGoesHome() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        activity.findViewById(R.id.refresh).performClick();
        // On the home screen Refresh does not reload anything.
        assertEquals(0, Engine.of(web).getReloadInvocations());
        Engine.enter(activity, "https://example.com/");
        activity.findViewById(R.id.refresh).performClick();
        assertEquals(1, Engine.of(web).getReloadInvocations());

        activity.findViewById(R.id.stop).performClick();
        // The test waits for Stop's return to the grid; then the WebView is back on about:blank
        // with an empty address bar.
        Engine.idleUntil(() -> activity.findViewById(R.id.quick_load_view).isShown());
        assertEquals("about:blank", web.getUrl());
        assertEquals("", ((EditText) activity.findViewById(R.id.txtUrl)).getText().toString());
        assertEquals(View.GONE, web.getVisibility());
    }

    @Test
    public void nonWebLinksGoToApps() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        // false lets the WebView load http and https pages itself.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/"));
        // A tel: link is taken from the WebView even when no app can handle it, and in that case
        // nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        installHandler(activity, "com.phone", "tel");
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:123"));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void intentLinksFallBackToPageThenStore() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String scan = "intent://scan/#Intent;scheme=zxing;package=com.scan;";
        // The intent: url names the scheme zxing and the package com.scan. With no app for zxing,
        // the percent-encoded browser_fallback_url is decoded and loaded in the WebView.
        assertTrue(client.shouldOverrideUrlLoading(web, scan + "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"));
        assertEquals("https://scan.example/", web.getUrl());
        // With no fallback and no store app, the link is still claimed but nothing starts.
        assertTrue(client.shouldOverrideUrlLoading(web, scan + "end"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        installHandler(activity, "com.store", "market");
        assertTrue(client.shouldOverrideUrlLoading(web, scan + "end"));
        // Once an app handles market:, the store page for the package named in the link opens.
        assertEquals("market://details?id=com.scan", shadowOf(activity).getNextStartedActivity().getDataString());
        installHandler(activity, "com.scan", "zxing");
        // With the app itself installed, it wins over the fallback: the started intent carries the
        // link's scheme and host and is limited to that package.
        assertTrue(client.shouldOverrideUrlLoading(web, scan + "S.browser_fallback_url=https%3A%2F%2Fscan.example%2F;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("zxing://scan/", started.getDataString());
        assertEquals("com.scan", started.getPackage());
    }

    @Test
    public void clearDataAsksFirst() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        Engine.enter(activity, "https://example.com/");
        CookieManager.getInstance().setCookie("https://example.com/", "user=kannada");
        assertTrue(Engine.select(activity, R.id.clear));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the clear-data message from the resources.
        assertEquals(activity.getString(R.string.clear_data_message), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Cancelling closes the dialog and clears nothing, including the cookie.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Engine.idle();
        assertFalse(dialog.isShowing());
        assertFalse(Engine.of(web).wasClearHistoryCalled());
        assertEquals("user=kannada", CookieManager.getInstance().getCookie("https://example.com/"));

        assertTrue(Engine.select(activity, R.id.clear));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Engine.idle();
        // Confirming clears the history, the cache with its disk files, the form data and the
        // cookies.
        assertTrue(Engine.of(web).wasClearHistoryCalled());
        assertTrue(Engine.of(web).didClearCacheIncludeDiskFiles());
        assertTrue(Engine.of(web).wasClearFormDataCalled());
        assertNull(CookieManager.getInstance().getCookie("https://example.com/"));
    }

    @Test
    public void rateOpensStoreElseWeb() throws Exception {
        MainActivity activity = Engine.start(null).get();
        // With checkActivities on, starting an intent that no activity resolves fails as it would
        // on a device, so the first tap, with no market: handler, ends on the web listing.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(Engine.select(activity, R.id.rateme));
        assertEquals("http://play.google.com/store/apps/details?id=torvivex.nammabrowser", shadowOf(activity).getNextStartedActivity().getDataString());
        installHandler(activity, "com.store", "market");
        assertTrue(Engine.select(activity, R.id.rateme));
        // Once a market: app exists, the store link is used.
        assertEquals("market://details?id=torvivex.nammabrowser", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void privateBrowsingOnAndOff() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        WebSettings settings = web.getSettings();
        Menu menu = Engine.menu(activity);
        assertTrue(menu.findItem(R.id.private_browsing).isVisible());
        assertFalse(menu.findItem(R.id.disable_private_browsing).isVisible());
        assertTrue(Engine.select(activity, R.id.private_browsing));
        // Turning private browsing on stops caching, clears history, cache and form data, and
        // stops saving forms.
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(Engine.of(web).wasClearHistoryCalled());
        assertTrue(Engine.of(web).didClearCacheIncludeDiskFiles());
        assertTrue(Engine.of(web).wasClearFormDataCalled());
        assertFalse(settings.getSaveFormData());
        // The menu is read again to see which of the two toggles is now shown; only one is visible
        // at a time.
        menu = Engine.menu(activity);
        assertFalse(menu.findItem(R.id.private_browsing).isVisible());
        assertTrue(menu.findItem(R.id.disable_private_browsing).isVisible());
        assertTrue(Engine.select(activity, R.id.disable_private_browsing));
        // Turning private browsing off restores form saving and the default cache mode.
        assertTrue(settings.getSaveFormData());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
        assertTrue(Engine.menu(activity).findItem(R.id.private_browsing).isVisible());
    }

    @Test
    public void menuFollowsThePage() throws Exception {
        MainActivity activity = Engine.start(null).get();
        Menu menu = Engine.menu(activity);
        // On the home screen there is no page to add and nothing to go forward to.
        assertFalse(menu.findItem(R.id.quick_access).isEnabled());
        assertFalse(menu.findItem(R.id.forward).isEnabled());
        Engine.enter(activity, "https://one.example/");
        Engine.enter(activity, "https://two.example/");
        Engine.back(activity);
        menu = Engine.menu(activity);
        // After two pages and one Back, the current page can be added and Forward leads to
        // two.example.
        assertTrue(menu.findItem(R.id.quick_access).isEnabled());
        assertTrue(menu.findItem(R.id.forward).isEnabled());
    }
}
