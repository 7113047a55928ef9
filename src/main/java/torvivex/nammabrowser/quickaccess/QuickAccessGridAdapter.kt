/*
 * Binds quick-access entries to grid cells: each cell shows the entry's name, either a
 * first-letter placeholder or a favicon, and a delete button while edit mode is on. A tap opens
 * the entry's url through the listener, or in edit mode asks the listener to remove the entry.
 * Favicons come from ImageCache's memory cache when present. Otherwise a disk read runs off the
 * main thread, and its result is applied only if the cell still shows the same name. editMode is
 * shared by all cells: a long press turns it on and rebinds everything, and exitEditMode turns it
 * off the same way.
 */
package torvivex.nammabrowser.quickaccess

import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.async
import kotlinx.coroutines.experimental.launch
import torvivex.nammabrowser.R
import torvivex.nammabrowser.utils.ImageCache
import torvivex.nammabrowser.utils.RoundCornerImageView
import torvivex.nammabrowser.webview.BrowserController

/**
 * The list passed in is the same object that replaceItems clears and refills, so the caller's
 * reference sees those changes too.
 */
class QuickAccessGridAdapter(private val mDataset: ArrayList<QuickAccess>, private val quickAccessItemCallback: BrowserController.QuickLoadListener) : RecyclerView.Adapter<QuickAccessGridAdapter.QuickAccessHolder>() {

    companion object

    /**
     * 1 shows the delete button on every item and 0 hides it. A long press sets it and
     * exitEditMode clears it.
     */
    private var editMode: Int = 0

    override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int) : QuickAccessHolder {
        val v = LayoutInflater.from(parent?.context).inflate(R.layout.home_grid_item, parent, false)
        return QuickAccessHolder(v)
    }

    override fun onBindViewHolder(holder: QuickAccessHolder, position: Int) {
        val url = mDataset[position].url
        if(mDataset[position].name.isNotEmpty())
            // Only the first character is shown, so "Google" gives "G".
            holder.firstLetterView.text = mDataset[position].name[0].toString()
        // Both branches are needed because a recycled holder keeps the previous item's visibility.
        if(editMode == 1)
            holder.deleteButton.visibility = View.VISIBLE
        else holder.deleteButton.visibility = View.GONE

        // Favicons are keyed by item name. A hit replaces the first-letter placeholder.
        val bitmap = ImageCache.instance.cache[mDataset[position].name]
        if(bitmap != null) {
            holder.faviconView.setBackgroundColor(Color.TRANSPARENT)
            holder.firstLetterView.text = ""
            holder.faviconView.setImageBitmap(bitmap)
        }else {
            // Reset to the grey placeholder so a recycled holder does not keep another item's
            // favicon.
            holder.faviconView.setBackgroundDrawable(holder.itemView.context.resources.getDrawable(R.drawable.grey_rounded_corner))
            holder.faviconView.setImageBitmap(null)
            // Load the favicon from disk in the background, then show it on the view's thread,
            // unless the holder has since been bound to another item
            val name = mDataset[position].name
            // launch(UI) runs the coroutine on the main thread, while async moves the disk read to
            // a background pool and await suspends until it returns, so the main thread never
            // blocks on the file.
            launch(UI) {
                val loaded = async {
                    ImageCache.instance.loadCachedBitmap(holder.itemView.context, name)
                }.await()
                // nameView is set further down in this bind and overwritten by any later bind, so
                // binding Youtube and then Facebook to one holder makes Youtube's late result fail
                // this check.
                holder.faviconView.post({
                    if(loaded != null && holder.nameView.text.toString() == name) {
                        holder.faviconView.setBackgroundColor(Color.TRANSPARENT)
                        holder.firstLetterView.text = ""
                        holder.faviconView.setImageBitmap(loaded)
                    }
                })
            }
        }

        holder.nameView.text = mDataset[position].name
        // Each bind replaces the previous listeners, so a recycled cell never acts for its old
        // item.
        holder.itemView.setOnClickListener {
            // While delete buttons are shown, tapping an item removes it instead of opening it.
            if(holder.deleteButton.isShown)
                quickAccessItemCallback.removeQuickAccess(mDataset[position].name)
            else
                quickAccessItemCallback.openQuickAccess(url)
        }
        holder.deleteButton.setOnClickListener {
            quickAccessItemCallback.removeQuickAccess(mDataset[position].name)
        }
        // A long press puts every item into edit mode, so all are rebound. Returning true consumes
        // the press so no click follows.
        holder.itemView.setOnLongClickListener {
            editMode = 1
            notifyDataSetChanged()

            true
        }
    }

    override fun getItemCount(): Int = mDataset.size

    /**
     * it must not be mDataset itself, because clearing first would empty both.
     */
    fun replaceItems(it: ArrayList<QuickAccess>) {
        mDataset.clear()
        mDataset.addAll(it)
        this.notifyDataSetChanged()
    }

    /**
     * True from a long press until exitEditMode runs.
     */
    fun isEditMode() = editMode == 1

    /**
     * Rebinds only when the mode actually changes.
     */
    fun exitEditMode() {
        if (editMode == 1) {
            editMode = 0
            notifyDataSetChanged()
        }
    }

    /**
     * The four child views are looked up once per inflated cell, so binds only reassign their
     * contents.
     */
    class QuickAccessHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var firstLetterView: TextView = itemView.findViewById(R.id.first_letter)
        var nameView: TextView = itemView.findViewById(R.id.name)
        var deleteButton: ImageView = itemView.findViewById(R.id.delete)
        val faviconView: RoundCornerImageView = itemView.findViewById(R.id.favicon)
    }
}
