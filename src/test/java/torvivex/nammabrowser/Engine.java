/*
 * Gives the WebView shadow enough behaviour to drive MainActivity, and bundles the steps a test
 * needs: starting the activity, typing into the address bar, using the menu and pressing Back.
 * Every helper idles the main looper afterwards, so work that an action posts has run before the
 * test checks the result. idleUntil repeats that idling with short sleeps until a condition holds,
 * which covers results produced by background threads.
 */
package torvivex.nammabrowser;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import torvivex.nammabrowser.webview.MainActivity;

/**
 * Test stand-in for the web engine that Robolectric's WebView lacks: each load enters the
 * history and reports the client callbacks in a device's order; a test sets the page's title.
 */
@Implements(WebView.class)
public class Engine extends ShadowWebView {
    /**
     * While this is null, getTitle gives the shadow's own value; a test sets it before the load
     * whose title it should report.
     */
    public String title;

    @Implementation
    protected void loadUrl(String url) {
        // The entry enters history before the callbacks run, so a callback that reads back or
        // forward state already sees this page.
        pushEntryToHistory(url);
        performSuccessfulPageLoadClientCallbacks();
        super.loadUrl(url);
    }

    @Implementation
    protected String getTitle() {
        return title != null ? title : super.getTitle();
    }

    public static Engine of(WebView web) {
        return Shadow.extract(web);
    }

    public static void idle() {
        // Runs the tasks queued on the main looper, but does not wait for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the coroutines' background work has brought about done. */
    public static void idleUntil(Callable<Boolean> done) throws Exception {
        // The deadline is ten seconds from now. The condition is tested after each idle, so a
        // condition that already holds returns after one pass.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // The pause lets background threads finish and post their results for the next idle.
            Thread.sleep(5);
        }
    }

    /** Starts MainActivity with the intent and waits until its page, or its home grid, shows. */
    public static ActivityController<MainActivity> start(Intent intent) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView web = controller.get().findViewById(R.id.webView);
        RecyclerView grid = controller.get().findViewById(R.id.quick_load_view);
        // Waits until a page from the intent or a restore has replaced about:blank, or until the
        // home grid has laid out a cell for every entry; && binds before ||.
        idleUntil(() -> !"about:blank".equals(web.getUrl())
                || grid.getAdapter() != null && grid.getChildCount() == grid.getAdapter().getItemCount());
        return controller;
    }

    /** Types the text into the address bar and presses Enter. */
    public static void enter(Activity activity, String text) {
        EditText url = activity.findViewById(R.id.txtUrl);
        url.setText(text);
        url.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    /** Opens the options menu as a user does. */
    public static Menu menu(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar_container);
        // The overflow is shown and hidden as a user would, so the menu is read in the state a
        // user would see.
        toolbar.showOverflowMenu();
        idle();
        toolbar.hideOverflowMenu();
        return toolbar.getMenu();
    }

    /** Taps a menu item; false when the item is disabled. */
    public static boolean select(Activity activity, int id) {
        boolean done = menu(activity).performIdentifierAction(id, 0);
        idle();
        return done;
    }

    public static void back(Activity activity) {
        // Activity starts tracking Back on key-down and acts on the matching key-up, so both
        // events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }
}
