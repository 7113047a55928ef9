package torvivex.nammabrowser.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torvivex.nammabrowser.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(5);
        }
    }

    @Test
    public void startShowsHomeGrid() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("about:blank", web.getUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, "about:blank", null);
        client.onPageCommitVisible(web, "about:blank");
        client.onPageFinished(web, "about:blank");
        RecyclerView grid = activity.findViewById(R.id.quick_load_view);
        idleUntil(() -> grid.getAdapter() != null && grid.getChildCount() == 6);
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals("Google", ((TextView) grid.getChildAt(0).findViewById(R.id.name)).getText().toString());
    }
}
