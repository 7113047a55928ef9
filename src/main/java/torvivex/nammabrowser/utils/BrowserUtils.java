/*
 * Two stateless helpers reached through one shared instance: one hides the on-screen keyboard for
 * a view, and the other tests whether a URL is exactly about:blank.
 */
package torvivex.nammabrowser.utils;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class BrowserUtils {
    public static final BrowserUtils instance = new BrowserUtils();

    private BrowserUtils() {
    }

    /**
     * Does nothing if the view is null, has no context, or the service is not an
     * InputMethodManager; otherwise it hides the soft input for the view's window.
     */
    public final void hideKeyboard(View currentView) {
        Context context;
        Object systemService = (currentView == null || (context = currentView.getContext()) == null) ? null : context.getSystemService(Context.INPUT_METHOD_SERVICE);
        InputMethodManager imm = systemService instanceof InputMethodManager ? (InputMethodManager) systemService : null;

        if (imm != null) {
            imm.hideSoftInputFromWindow(currentView.getWindowToken(), 0);
        }
    }

    /**
     * The comparison is exact and case-sensitive, so "About:Blank" or "about:blank/" gives false.
     */
    public final boolean isAboutBlank(String url) {
        Intrinsics.checkParameterIsNotNull(url, "url");
        return Intrinsics.areEqual(url, "about:blank");
    }
}
