/*
 * Builds two views without any app screen and checks them. The first gives a tintable image view a
 * tintColor attribute of red and expects a source-in red color filter. The second lays out a
 * four-row vertical list whose adapter gives row 2 a holder that reports no divider. It then asks
 * the selective divider decoration for each row's offsets and compares them with values built from
 * the theme's padding and list divider.
 */
package com.mivorio.dev662530.app826005;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void tintableImageViewTakesItsTintFromTheAttribute() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The theme is set before the views are made, so the attribute, dimension and divider
        // lookups below resolve against the app theme.
        activity.setTheme(R.style.AppTheme);
        TintableImageView view = new TintableImageView(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tintColor, "#ff0000").build());

        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /** Holders of this test list: row 2 says it shows no divider. */
    static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
        /**
         * Set from the view type, which is 0 only for row 2, so only row 2's holder reports no
         * divider.
         */
        final boolean divider;

        Holder(View view, boolean divider) {
            super(view);
            this.divider = divider;
        }

        @Override
        public boolean showsDivider() {
            return divider;
        }
    }

    @Test
    public void selectiveDividerOffsetsHeaderEdgesAndDividerAwareHolders() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new RecyclerView.Adapter<Holder>() {
            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View row = new View(parent.getContext());
                // Four rows of 10 px fit in the 1000 px list, so all four are laid out and
                // findViewByPosition finds each.
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 10));
                return new Holder(row, viewType == 1);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
            }

            @Override
            public int getItemViewType(int position) {
                return position == 2 ? 0 : 1;
            }

            @Override
            public int getItemCount() {
                return 4;
            }
        });
        FrameLayout root = new FrameLayout(activity);
        root.addView(list, new FrameLayout.LayoutParams(100, 1000));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        // Without this layout the recycler has no child views, and findViewByPosition would find
        // no row to pass to the decoration.
        root.layout(0, 0, 100, 1000);

        SelectiveDividerItemDecoration decoration =
                new SelectiveDividerItemDecoration(activity, null, OrientationHelper.VERTICAL);
        // Expected offsets come from the theme's padding and the divider's intrinsic height rather
        // than fixed pixels.
        int padding = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        android.content.res.TypedArray a = activity.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        int divider = a.getDrawable(0).getIntrinsicHeight();
        a.recycle();

        Rect header = offsets(decoration, list, 0);
        Rect first = offsets(decoration, list, 1);
        Rect noDivider = offsets(decoration, list, 2);
        Rect last = offsets(decoration, list, 3);

        // For example, with a padding of 16 and a divider of 2, row 1 expects a top of 34, and row
        // 3 expects a top of 18 and a bottom of 16. The header row and row 2 expect none.
        assertEquals(new Rect(0, 0, 0, 0), header);
        assertEquals(new Rect(0, divider + padding + padding, 0, 0), first);
        assertEquals(new Rect(0, 0, 0, 0), noDivider);
        assertEquals(new Rect(0, divider + padding, 0, padding), last);
    }

    private static Rect offsets(SelectiveDividerItemDecoration decoration, RecyclerView list, int position) {
        Rect out = new Rect();
        // Calls getItemOffsets directly with a fresh state, so the result is the decoration's own
        // answer for that row's view.
        decoration.getItemOffsets(out, list.getLayoutManager().findViewByPosition(position), list, new RecyclerView.State());
        return out;
    }
}
