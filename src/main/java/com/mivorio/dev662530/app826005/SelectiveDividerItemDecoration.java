/*
 * A RecyclerView decoration that draws a list divider only before items whose view holder asks for
 * one, and adds edge padding before the first content item and after the last item. getItemOffsets
 * reserves space for each child, and onDraw paints the divider into that gap, so both use the same
 * DividerAware check. Holders that do not implement DividerAware get no divider, and adapter
 * position 0 never gets one.
 */
package com.mivorio.dev662530.app826005;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface DividerAware {
        boolean showsDivider();
    }

    private Drawable divider;
    private int orientation;
    private int dividerPadding;
    private int edgePadding;
    private boolean hasHeader;

    private boolean showDividerByDefault = false;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {

        // The theme's listDivider drawable is read here, and getItemOffsets and onDraw both
        // dereference it, so the theme needs to supply one.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        if (orientation != OrientationHelper.VERTICAL && orientation != OrientationHelper.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // hasHeader is always true here, so position 1 counts as the first content item for edge
        // padding.
        hasHeader = true;
        dividerPadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgePadding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    }

    private boolean shouldDrawDivider(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerAware)
            return ((DividerAware)holder).showsDivider();
        return showDividerByDefault;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildLayoutPosition(view);
        // Example with 10 items: position 1 gets edgePadding before it and position 9 after it.
        // When there are 2 items, position 1 is both first and last and gets only the leading
        // padding, because of the else-if.
        int firstChild = hasHeader ? 1 : 0;
        int topOffset = 0;
        int bottomOffset = 0;
        if (pos == firstChild) {
            topOffset = edgePadding;
        } else if (pos == parent.getAdapter().getItemCount() - 1) {
            bottomOffset = edgePadding;
        }

        // A divider item reserves the divider's intrinsic size plus dividerPadding before it, plus
        // the edge padding on the first content item. Example: with a divider 2 px tall,
        // dividerPadding 16 and edgePadding 16, position 1 gets a top offset of 2 + 16 + 16 = 34.
        if (pos > 0 && shouldDrawDivider(view, parent)) {
            int dp = dividerPadding + topOffset;
            if (orientation == OrientationHelper.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight() + dp, 0, bottomOffset);
            }
            else {
                // In horizontal mode the leading and trailing offsets go to the left and right
                // edges.
                outRect.set(divider.getIntrinsicWidth() + dp, 0, bottomOffset, 0);
            }
        }
        else
        {
            if (orientation == OrientationHelper.VERTICAL)
                outRect.set(0, topOffset, 0, bottomOffset);
            else
                outRect.set(topOffset, 0, bottomOffset, 0);
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == OrientationHelper.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();

            // The header at position 0 is skipped whenever hasHeader is set, attached or not.
            int firstChildIndex = hasHeader ? 1 : 0;
            final int h = divider.getIntrinsicHeight();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) < firstChildIndex || !shouldDrawDivider(child, parent))
                    continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                // Adding the rounded translation keeps the divider attached to a child while the
                // child is animated.
                final int offset = (int)(child.getTranslationY() + 0.5f);
                // The divider is h tall and ends at the top edge of the child's margin, inside the
                // space that getItemOffsets reserves above the child.
                final int top = child.getTop() - params.topMargin - h + offset;
                final int bottom = top + h;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
        else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();
            final int childCount = parent.getChildCount();

            int firstChildIndex = hasHeader ? 1 : 0;
            final int w = divider.getIntrinsicWidth();
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (parent.getChildLayoutPosition(child) < firstChildIndex || !shouldDrawDivider(child, parent))
                    continue;

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int offset = (int)(child.getTranslationX() + 0.5f);
                // As in vertical mode, the divider fills the w-wide strip just left of the child's
                // left margin, shifted by the rounded X translation.
                final int left = child.getLeft() - params.leftMargin - w + offset;
                final int right = left + w;
                divider.setBounds(left, top, right, bottom);
                divider.draw(c);
            }
        }
    }
}
