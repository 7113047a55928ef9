/*
 * Exercises the quick-access grid through MainActivity: seeding the six default entries, reading
 * the store on later starts, opening an entry, adding the current page with its favicon, showing
 * saved favicons, and removing entries in edit mode. Favicons go through the ImageCache singleton,
 * whose memory cache is emptied before each test, and are saved as PNG files named after the entry
 * in the app's files directory. The store is a SharedPreferences file that maps each entry's name
 * to its url. Grid work is partly asynchronous, so tests wait with Engine.idleUntil instead of a
 * single idle.
 */
package torvivex.nammabrowser.quickaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import torvivex.nammabrowser.Engine;
import torvivex.nammabrowser.R;
import torvivex.nammabrowser.utils.ImageCache;
import torvivex.nammabrowser.webview.MainActivity;

/**
 * Engine is the WebView shadow in every test here, so loads enter history and fire the client
 * callbacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class QuickAccessTest {

    static SharedPreferences store(Context context) {
        return context.getSharedPreferences(context.getString(R.string.quick_access_file), Context.MODE_PRIVATE);
    }

    /**
     * A 16 by 16 bitmap of a single colour; the colour only tells the tests' icons apart.
     */
    static Bitmap icon(int color) {
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The grid's cell that shows the name. */
    static View cell(Activity activity, String name) {
        RecyclerView grid = activity.findViewById(R.id.quick_load_view);
        // Only cells currently laid out as children are searched, and null means that no cell
        // shows the name.
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (name.equals(((TextView) grid.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    static void awaitEntries(Activity activity, int count) throws Exception {
        RecyclerView grid = activity.findViewById(R.id.quick_load_view);
        // Both counts must match, because the adapter's data changes first and the children change
        // only after layout; waiting on either one alone could pass too early.
        Engine.idleUntil(() -> grid.getAdapter().getItemCount() == count && grid.getChildCount() == count);
    }

    @Before
    public void forgetFavicons() {
        // The cache belongs to a singleton that outlives each test, so without this step a favicon
        // from one test could show in the next.
        ImageCache.Companion.getInstance().getCache().evictAll();
    }

    @Test
    public void firstRunSeedsGridAndLaterStartReadsStore() throws Exception {
        MainActivity first = Engine.start(null).get();
        // A first start writes the six defaults to the store.
        assertEquals(6, store(first).getAll().size());
        View google = cell(first, "Google");
        assertEquals("G", ((TextView) google.findViewById(R.id.first_letter)).getText().toString());
        // No favicon is cached, so the cell keeps its first letter and the grey placeholder
        // background.
        assertTrue(google.findViewById(R.id.favicon).getBackground() instanceof GradientDrawable);

        // commit writes synchronously, so the second start reads a store without Facebook and
        // shows five cells instead of seeding again.
        store(first).edit().remove("Facebook").commit();
        MainActivity later = Engine.start(null).get();
        assertEquals(5, ((RecyclerView) later.findViewById(R.id.quick_load_view)).getChildCount());
        assertNull(cell(later, "Facebook"));
    }

    @Test
    public void tapOpensEntry() throws Exception {
        MainActivity activity = Engine.start(null).get();
        // A tap on the News cell loads its url and swaps the grid for the WebView.
        cell(activity, "News").performClick();
        Engine.idle();
        WebView web = activity.findViewById(R.id.webView);
        assertEquals("https://news.google.com/", web.getUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }

    @Test
    public void addCurrentPageWithItsFavicon() throws Exception {
        MainActivity activity = Engine.start(null).get();
        WebView web = activity.findViewById(R.id.webView);
        // Title and favicon are set on the shadow before the load, so the page that quick_access
        // adds reports them.
        Engine.of(web).title = "Example";
        Engine.of(web).setFavicon(icon(Color.RED));
        Engine.enter(activity, "https://example.com/");
        assertTrue(Engine.select(activity, R.id.quick_access));
        // The favicon file is named after the title, which gives Example.png in the files
        // directory.
        File png = new File(activity.getFilesDir(), "Example.png");
        RecyclerView grid = activity.findViewById(R.id.quick_load_view);
        // The seventh entry and the file both come from background work, so the test waits for
        // both.
        Engine.idleUntil(() -> grid.getAdapter().getItemCount() == 7 && png.exists());
        assertEquals("https://example.com/", store(activity).getString("Example", null));

        // Stop returns to the home grid, where the new cell binds and finds the saved favicon.
        activity.findViewById(R.id.stop).performClick();
        Engine.idleUntil(() -> cell(activity, "Example") != null);
        View example = cell(activity, "Example");
        assertEquals("", ((TextView) example.findViewById(R.id.first_letter)).getText().toString());
        assertTrue(((ImageView) example.findViewById(R.id.favicon)).getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void savedFaviconShowsInPlaceOfLetter() throws Exception {
        // The favicon is saved to disk before the start while the memory cache is empty, so
        // binding Youtube takes the background-read path.
        ImageCache.Companion.getInstance().saveBitmap(RuntimeEnvironment.getApplication(), "Youtube", icon(Color.BLUE));
        MainActivity activity = Engine.start(null).get();
        TextView letter = cell(activity, "Youtube").findViewById(R.id.first_letter);
        Engine.idleUntil(() -> letter.getText().length() == 0);
        ImageView favicon = cell(activity, "Youtube").findViewById(R.id.favicon);
        assertTrue(favicon.getDrawable() instanceof RoundedBitmapDrawable);
        // News has no saved favicon and keeps its letter.
        assertEquals("N", ((TextView) cell(activity, "News").findViewById(R.id.first_letter)).getText().toString());

        // A cell reused for Facebook before Youtube's favicon is read from disk does not take it.
        RecyclerView grid = activity.findViewById(R.id.quick_load_view);
        QuickAccessGridAdapter adapter = (QuickAccessGridAdapter) grid.getAdapter();
        // In the seeded order, position 2 is Youtube and position 3 is Facebook; one holder is
        // bound to both in turn.
        QuickAccessGridAdapter.QuickAccessHolder holder = (QuickAccessGridAdapter.QuickAccessHolder) grid.findViewHolderForAdapterPosition(2);
        ImageCache cache = ImageCache.Companion.getInstance();
        // The cache is emptied again so that binding Youtube starts a new disk read instead of
        // getting a memory hit.
        cache.getCache().evictAll();
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 3);
        // The memory cache holding Youtube marks the disk read as done; the sleep and the idle
        // then let the posted result run on the main looper.
        Engine.idleUntil(() -> cache.getCache().get("Youtube") != null);
        Thread.sleep(100);
        Engine.idle();
        // The late Youtube result saw the name Facebook and was dropped, so the cell keeps
        // Facebook's letter and no image.
        assertEquals("F", holder.getFirstLetterView().getText().toString());
        assertNull(holder.getFaviconView().getDrawable());
    }

    @Test
    public void editModeRemovesByTapOrDeleteButtonAndBackLeavesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File png = new File(context.getFilesDir(), "Google.png");
        ImageCache.Companion.getInstance().saveBitmap(context, "Google", icon(Color.GREEN));
        MainActivity activity = Engine.start(null).get();
        // A long press on any cell turns on edit mode for every cell.
        cell(activity, "News").performLongClick();
        Engine.idle();
        assertEquals(View.VISIBLE, cell(activity, "Youtube").findViewById(R.id.delete).getVisibility());

        // In edit mode a plain tap removes the entry, its store key and its saved favicon file,
        // instead of opening it.
        cell(activity, "Google").performClick();
        awaitEntries(activity, 5);
        Engine.idleUntil(() -> !png.exists());
        assertFalse(store(activity).contains("Google"));
        cell(activity, "News").findViewById(R.id.delete).performClick();
        awaitEntries(activity, 4);
        assertFalse(store(activity).contains("News"));
        // Neither removal opened a page.
        assertEquals("about:blank", ((WebView) activity.findViewById(R.id.webView)).getUrl());

        // Back first leaves edit mode instead of closing the activity.
        Engine.back(activity);
        assertFalse(activity.isFinishing());
        assertEquals(View.GONE, cell(activity, "Youtube").findViewById(R.id.delete).getVisibility());
    }

    @Test
    public void storeKeepsOneEntryPerTitle() {
        // The store is used here without MainActivity; reading its empty file yields the six
        // defaults.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        assertEquals(6, QuickAccessStore.INSTANCE.getQuickAccessItems(activity).size());
        // Saving under an existing title replaces that entry's url, so the count stays at six.
        QuickAccessStore.INSTANCE.saveQuickAccess(activity, "News", "https://news.example/");
        ArrayList<QuickAccess> later = QuickAccessStore.INSTANCE.getQuickAccessItems(activity);
        assertEquals(6, later.size());
        assertTrue(later.contains(new QuickAccess("https://news.example/", "News")));
    }

    @Test
    public void imageCacheRejectsNamesOutsideFilesDir() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        ImageCache cache = ImageCache.Companion.getInstance();
        // The name "../outside" would resolve one level above the files directory.
        File outside = new File(activity.getFilesDir().getParentFile(), "outside.png");
        // Saving under that name must not write outside the files directory.
        cache.saveBitmap(activity, "../outside", icon(Color.RED));
        assertFalse(outside.exists());
        cache.saveBitmap(activity, "inside", icon(Color.RED));
        // A real file is now placed at the escaped path, so the next two calls show that loading
        // and deleting stay inside the files directory as well.
        Files.copy(new File(activity.getFilesDir(), "inside.png").toPath(), outside.toPath());
        assertNull(cache.loadBitmap(activity, "../outside"));
        cache.deleteBitmap(activity, "../outside");
        assertTrue(outside.exists());
    }
}
