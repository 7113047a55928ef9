/*
 * Keeps the browser's quick-access shortcuts in a private SharedPreferences file, with each title
 * as a key and its URL as the string value. On the first run, reading the list seeds it with six
 * default sites and stores them. Later reads turn every stored entry back into a QuickAccess.
 * Removing an entry also deletes the cached thumbnail stored under the same title, so titles must
 * stay the keys in both places.
 */
package torvivex.nammabrowser.quickaccess

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager

import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch

import torvivex.nammabrowser.R
import torvivex.nammabrowser.utils.ImageCache

object QuickAccessStore {
    fun getQuickAccessItems(appCompatActivity: Activity): ArrayList<QuickAccess> {

        val quickAccessMenu = ArrayList<QuickAccess>()
        val sharedPrefs = appCompatActivity.getSharedPreferences(
            appCompatActivity.getString(R.string.quick_access_file),
            Context.MODE_PRIVATE
        )
        // This snapshot is taken before seeding, so on the first run it is ignored and the
        // hard-coded list is returned instead.
        val startupList = sharedPrefs.all

        val preferences = PreferenceManager.getDefaultSharedPreferences(appCompatActivity)
        // The flag defaults to true and is cleared before seeding, so the defaults are written
        // only once per install.
        if(preferences.getBoolean("app_first_run", true)) {
            preferences.edit().putBoolean("app_first_run", false).apply()

            quickAccessMenu.add(QuickAccess("https://www.google.com/", "Google"))
            quickAccessMenu.add(QuickAccess("https://news.google.com/", "News"))
            quickAccessMenu.add(QuickAccess("https://www.youtube.com/", "Youtube"))
            quickAccessMenu.add(QuickAccess("https://www.facebook.com/", "Facebook"))
            quickAccessMenu.add(QuickAccess("http://www.kannadaprabha.com/", "ಕನ್ನಡ ಪ್ರಭಾ"))
            quickAccessMenu.add(QuickAccess("https://www.udayavani.com", "ಉದಯವಾಣಿ"))

            val sharedPrefEdit = sharedPrefs.edit()
            // The name is the key, so two entries with the same title would keep only the later
            // URL.
            quickAccessMenu.forEach { it ->
                sharedPrefEdit.putString(it.name, it.url)
            }
            sharedPrefEdit.apply()
            return quickAccessMenu
        }

        for ((key, value) in startupList) {
            // Values are stringified through the template, so a non-string value is turned into
            // text rather than rejected.
            quickAccessMenu.add(QuickAccess("$value", key))
        }
        return quickAccessMenu
    }

    fun removeQuickAccess(appCompatActivity: Activity, title: String) {
        val removeSharedPref = appCompatActivity.getSharedPreferences(appCompatActivity.getString(R.string.quick_access_file), Context.MODE_PRIVATE).edit()
        removeSharedPref.remove(title)
        // commit writes synchronously, so the entry is gone before the thumbnail deletion starts.
        removeSharedPref.commit()
        // Drop the cached thumbnail of the removed entry in the background
        launch {
            async {
                // The bitmap is looked up by the same title that keyed the preference entry.
                ImageCache.sInstance.deleteBitmap(appCompatActivity, title)
            }
        }
    }

    fun saveQuickAccess(appCompatActivity: Activity, title: String, url: String) {
        val editor = appCompatActivity.getSharedPreferences(appCompatActivity.getString(R.string.quick_access_file), Context.MODE_PRIVATE).edit()
        // Saving under an existing title replaces its URL rather than adding a second entry.
        editor.putString(title, url)
        editor.commit()
    }
}
