/*
 * A text view that takes four compound images (left, top, right, bottom) from custom layout
 * attributes and shows them at their own size. Both constructors that receive attributes call init
 * after the superclass is built, and init does nothing when the attribute set is null. On API 21
 * and newer the images are read directly from the TypedArray. On older versions they are loaded by
 * resource id through AppCompatResources.
 */
package com.cybemex.schoolbell.custom

import android.content.Context
import android.content.res.TypedArray
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v7.content.res.AppCompatResources
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import com.cybemex.schoolbell.R

class DrawableTextView : AppCompatTextView {

    /**
     * Used when the view is created from code without attributes, so init is not called and no
     * compound images are applied.
     */
    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        init(attrs)
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(attrs)
    }

    fun init(attrs: AttributeSet?)
    {
        // Читаем атрибуты макета
        if (attrs != null) {
            // The attributes are resolved against the CustomTextView styleable. The array is
            // recycled only after all four images have been read and applied.
            val ta: TypedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView)

            var drawableLeft: Drawable? = null
            var drawableTop: Drawable? = null
            var drawableRight: Drawable? = null
            var drawableBottom: Drawable? = null

            /*
                Для API >= 21 загружаем картинки из атрибутов напрямую как обычные Drawable
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                drawableLeft = ta.getDrawable(R.styleable.CustomTextView_drawableLeftCompat)
                drawableRight = ta.getDrawable(R.styleable.CustomTextView_drawableRightCompat)
                drawableBottom = ta.getDrawable(R.styleable.CustomTextView_drawableBottomCompat)
                drawableTop = ta.getDrawable(R.styleable.CustomTextView_drawableTopCompat)

            } else {
                /*
                    На более старых API загружаем картинки по идентификатору ресурса
                    через AppCompatResources
                 */
                val leftId: Int = ta.getResourceId(R.styleable.CustomTextView_drawableLeftCompat, -1)
                val rightId: Int = ta.getResourceId(R.styleable.CustomTextView_drawableRightCompat, -1)
                val bottomId: Int = ta.getResourceId(R.styleable.CustomTextView_drawableBottomCompat, -1)
                val topId: Int = ta.getResourceId(R.styleable.CustomTextView_drawableTopCompat, -1)

                // -1 marks an attribute that is not set. For example, if leftId is -1,
                // drawableLeft stays null and the left side gets no image.
                drawableLeft = if (leftId != -1) AppCompatResources.getDrawable(context, leftId) else drawableLeft
                drawableRight = if (rightId != -1) AppCompatResources.getDrawable(context, rightId) else drawableRight
                drawableBottom = if (bottomId != -1) AppCompatResources.getDrawable(context, bottomId) else drawableBottom
                drawableTop = if (topId != -1) AppCompatResources.getDrawable(context, topId) else drawableTop
            }

            // The arguments go in left, top, right, bottom order. This call replaces all four
            // compound images at once, so a null side ends up with no image.
            this.setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom)

            // Освобождаем TypedArray
            ta.recycle()
        }
    }
}
