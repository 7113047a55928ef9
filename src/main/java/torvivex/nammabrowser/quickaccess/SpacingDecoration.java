/*
 * Adds equal spacing around the items of a RecyclerView by filling in each item's offset
 * rectangle.
 */
package torvivex.nammabrowser.quickaccess;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class SpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public SpacingDecoration(int spacing) {
        this.spacing = spacing;
    }

    /**
     * With spacing 8, every item gets 8 on its left, right and bottom, and only position 0 also
     * gets 8 on top, so neighbouring items are 8 apart rather than 16.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = this.spacing;
        outRect.right = this.spacing;
        outRect.bottom = this.spacing;
        // Only the first item gets spacing above it.
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = this.spacing;
        } else {
            outRect.top = 0;
        }
    }
}
