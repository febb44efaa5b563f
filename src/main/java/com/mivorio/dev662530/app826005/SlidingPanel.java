/*
 * A LinearLayout panel whose animation length comes from a styled attribute and which holds a fade
 * animation that hides the panel when the fade finishes. The fade is loaded once in the
 * constructor and given a single listener. Its nested saved-state class writes the panel's
 * visibility into a parcel after the base view state.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    private int duration = 300;
    private boolean hiding = false;
    private Animation fadeAnimation = null;

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // The duration defaults to 300 when the attribute is absent.
        duration = a.getInt(R.styleable.SlidingPanel_panelDuration, 300);
        a.recycle();
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        // Field initializers run after super and before the rest of the constructor body, so
        // animationListener already exists when it is attached here.
        fadeAnimation.setAnimationListener(animationListener);
    }

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // GONE takes the panel out of layout, so once the fade ends it no longer uses any
            // space.
            setVisibility(View.GONE);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    };

    static class SavedState extends BaseSavedState {
        int visibility;

        /**
         * Fields are read in the same order writeToParcel writes them: the base state first, then
         * the visibility int.
         */
        private SavedState(Parcel in) {
            super(in);
            this.visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(this.visibility);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
