/*
 * An ImageView that replaces each bitmap it is given with a rounded-corner drawable whose radius
 * scales with the bitmap's width.
 */
package torvivex.nammabrowser.utils

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory
import android.util.AttributeSet
import android.widget.ImageView

class RoundCornerImageView : ImageView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Only a BitmapDrawable is accepted; any other drawable fails the cast. When it holds no
     * bitmap, the image is cleared.
     */
    override fun setImageDrawable(drawable: Drawable?) {
        val bitmap = (drawable as BitmapDrawable).bitmap
        if(bitmap != null) {
            val roundDrawable = RoundedBitmapDrawableFactory.create(resources, bitmap)
            // The corner radius is a tenth of the width, so a 64-pixel-wide bitmap gets corners
            // with a radius of 6.4 pixels.
            roundDrawable.cornerRadius = 0.1f * bitmap.width.toFloat()
            super.setImageDrawable(roundDrawable)
        } else super.setImageDrawable(null)
    }
}
