/*
 * An ImageView that tints its image using a ColorStateList, picking the color that matches the
 * view's current drawable state. The tint comes from a styled attribute at construction or from
 * setTint. drawableStateChanged reapplies it for lists with state-dependent colors, so a pressed
 * or selected view changes color. The tint is applied as a color filter, using SRC_IN unless
 * setTint supplies another mode.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {
    private ColorStateList tint;
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void applyTint() {
        if (null != tint) {
            // When no entry of the list matches the current state, the fallback 0 is fully
            // transparent, which with SRC_IN makes the image invisible.
            setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        if (null == context) {
            return;
        }
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView, defStyle, 0);
        try {
            int id = a.getResourceId(R.styleable.TintableImageView_tintColor, 0);
            // A nonzero resource id goes through AppCompatResources.getColorStateList, and
            // otherwise the attribute is read directly.
            if (id != 0) {
                tint = AppCompatResources.getColorStateList(context, id);
            }
            else {
                tint = a.getColorStateList(R.styleable.TintableImageView_tintColor);
            }

            applyTint();
        }
        catch (Resources.NotFoundException e) {
            // Ignore this, tint just won't be applied
        }
        finally {
            a.recycle();
        }
    }

    public final void setTint(ColorStateList tint, PorterDuff.Mode tintMode) {
        this.tint = tint;
        this.tintMode = tintMode;

        if (null != tint) {
            super.setColorFilter(tint.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // Passing null removes the color filter, undoing a tint from either attributes or an
            // earlier setTint.
            super.clearColorFilter();
        }
    }

    protected void drawableStateChanged() {
        super.drawableStateChanged();

        // Only stateful lists need reapplying, since a single-color list yields the same color in
        // every state.
        if (null != tint && tint.isStateful()) {
            applyTint();
        }
    }
}
