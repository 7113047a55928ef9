/*
 * Runs the browser screen. It shows a layout that holds a WebView, builds a presenter through
 * WebComponentBuilder in onCreate, and gives the presenter this activity and a starting URL. Back,
 * menu, new-intent and stop events go to that presenter. Back navigation, reload and saving the
 * current URL act on the WebView directly. Views are found through a lookup cache keyed by id.
 * Handlers that use mInteractor throw while it is unset, so they depend on onCreate having run
 * first.
 */
package torvivex.nammabrowser.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;
import torvivex.nammabrowser.R;
import torvivex.nammabrowser.ResourceIds;
import torvivex.nammabrowser.utils.BrowserUtils;

public final class MainActivity extends AppCompatActivity {
    // Caches view lookups by id.
    public View findCachedViewById(int id) {
        // The map is created on first use. A null from findViewById is stored but reads back as a
        // miss, so ids that are not in the layout are searched again on every call.
        if (this.viewCache == null) {
            this.viewCache = new HashMap<>();
        }
        View view = this.viewCache.get(id);
        if (view != null) {
            return view;
        }
        view = findViewById(id);
        this.viewCache.put(id, view);
        return view;
    }

    private WebComponent mComponent;
    private WebViewPresenter mInteractor;
    private HashMap<Integer, View> viewCache;
    /**
     * Bundle key written by onSaveInstanceState and read back by onCreate, so both must use the
     * same value.
     */
    private final String urlKey = "loaded_url";
    
    @Override
    public void onBackPressed() {
        Intrinsics.checkExpressionValueIsNotNull((WebView) findCachedViewById(ResourceIds.Id.webView), "webView");
        // getUrl can return null before any page has loaded, and the check on the next line then
        // throws instead of passing null to isAboutBlank.
        String url = ((WebView) findCachedViewById(ResourceIds.Id.webView)).getUrl();
        Intrinsics.checkExpressionValueIsNotNull(url, "webView.url");
        // On about:blank with quick-access edit mode active, Back only resets quick access and
        // returns without navigating or closing.
        if (BrowserUtils.instance.isAboutBlank(url)) {
            if (this.mInteractor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
            }
            if (mInteractor.isQuickAccessEditMode()) {
                if (this.mInteractor == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
                }
                mInteractor.resetQuickAccess();
                return;
            }
        }
        // Otherwise Back steps through WebView history, and only with no history left does the
        // default handling close the activity.
        if (((WebView) findCachedViewById(ResourceIds.Id.webView)).canGoBack()) {
            ((WebView) findCachedViewById(ResourceIds.Id.webView)).goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_main);
        Intrinsics.checkExpressionValueIsNotNull(getIntent(), "intent");
        // A URL in the launching intent wins over the one saved in the bundle; url stays null when
        // neither exists.
        Uri data = getIntent().getData();
        String url = data != null ? data.toString() : null;
        if (url == null && bundle != null) {
            CharSequence savedUrl = bundle.getCharSequence(this.urlKey);
            if (savedUrl != null) {
                url = savedUrl.toString();
            } else {
                url = null;
            }
        }
        // A new component is built on every create, and its presenter already has a
        // BrowserController attached by the builder.
        mComponent = new WebComponentBuilder().build();
        if (mComponent == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mComponent");
        }
        mInteractor = mComponent.getInteractor();
        if (mInteractor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
        }
        // url may be null here when neither the intent nor the bundle supplied one.
        mInteractor.attachActivity(this, url);
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Intrinsics.checkParameterIsNotNull(menu, "menu");
        // Returning true lets the inflated menu be shown.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri data;
        String url;
        // Only intents that carry a data URI load a page; intents without data are ignored.
        if (intent != null && (data = intent.getData()) != null) {
            url = data.toString();
        } else {
            url = null;
        }
        if (url != null) {
            if (this.mInteractor == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
            }
            Intrinsics.checkExpressionValueIsNotNull(url, "it");
            mInteractor.loadUrl(url);
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intrinsics.checkParameterIsNotNull(menuItem, "item");
        if (this.mInteractor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
        }
        return mInteractor.onOptionsItemSelected(menuItem);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.mInteractor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
        }
        // The presenter adjusts the menu items before the default preparation runs.
        mInteractor.updateMenu(menu);
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        Intrinsics.checkParameterIsNotNull(bundle, "outState");
        Intrinsics.checkExpressionValueIsNotNull((WebView) findCachedViewById(ResourceIds.Id.webView), "webView");
        // A restart whose launch intent has no data URI restores this URL in onCreate.
        bundle.putCharSequence(this.urlKey, ((WebView) findCachedViewById(ResourceIds.Id.webView)).getUrl());
        super.onSaveInstanceState(bundle);
    }
    
    public final void refresh(View view) {
        Intrinsics.checkParameterIsNotNull(view, "v");
        Intrinsics.checkExpressionValueIsNotNull((WebView) findCachedViewById(ResourceIds.Id.webView), "webView");
        String url = ((WebView) findCachedViewById(ResourceIds.Id.webView)).getUrl();
        Intrinsics.checkExpressionValueIsNotNull(url, "webView.url");
        // Reload is skipped on about:blank, so refreshing the blank page does nothing.
        if (!BrowserUtils.instance.isAboutBlank(url)) {
            ((WebView) findCachedViewById(ResourceIds.Id.webView)).reload();
        }
    }
    
    public final void stop(View view) {
        if (this.mInteractor == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mInteractor");
        }
        // Stopping goes through the presenter rather than calling the WebView directly.
        mInteractor.stopLoading();
    }
}
