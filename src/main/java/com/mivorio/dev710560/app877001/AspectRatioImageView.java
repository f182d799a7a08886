/*
 * Measures an ImageView so its box follows the drawable's intrinsic aspect ratio, optionally after
 * shrinking the available space to a fraction of a chosen ancestor's size. The constructor reads
 * the styled attributes once into final fields. onMeasure then subtracts padding and walks up the
 * parent chain to the ancestor whose id matches boundingViewId, capping the space there. Finally
 * it picks a scaling mode from two flag bits and passes EXACTLY specs to ImageView.onMeasure,
 * falling back to the default measurement when there is no drawable or no flag.
 */
package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Fractions of the bounding ancestor's width and height; when both are 1.0 the ancestor lookup
     * is skipped entirely.
     */
    private final double widthRatio;
    private final double heightRatio;
    /**
     * -1 (the default when the attribute is absent) means no bounding ancestor.
     */
    private final int boundingViewId;
    private final boolean scaleHeightToWidth;
    private final boolean scaleWidthToHeight;
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The indices passed to the getters below are positions in the AspectRatioImageView
        // styleable array, and recycle must follow the reads.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute 0 is a bit mask: bit 1 sizes height from width and bit 2 sizes width from
        // height, so a value of 3 sets both and means fit inside.
        this.scaleHeightToWidth = (attributes.getInt(0, 0) & 1) == 1;
        this.scaleWidthToHeight = (attributes.getInt(0, 0) & 2) == 2;
        this.boundingViewId = attributes.getResourceId(2, -1);
        this.widthRatio = attributes.getFloat(3, 1.0f);
        this.heightRatio = attributes.getFloat(1, 1.0f);
        attributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // Padding is removed here and added back when the spec is built, so the scale math sees
        // only the content area; this can go negative when the padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
        // Limit the available size by a fraction of the size of the given ancestor view
        if (this.boundingViewId != -1 && !(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
            View view = getParent() instanceof View ? (View) getParent() : null;
            while (true) {
                if (view == null) {
                    break;
                } else if (view.getId() == this.boundingViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A fixed layout size is preferred; for match_parent or wrap_content the
                        // ancestor's last measured size is used.
                        double boundWidth = layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth();
                        double widthCap = boundWidth * this.widthRatio - horizontalPadding;
                        double boundHeight = layoutParams.height > 0 ? layoutParams.height : view.getMeasuredHeight();
                        double heightCap = boundHeight * this.heightRatio - verticalPadding;
                        // Caps only ever shrink the space and are ignored when not positive, e.g.
                        // bound width 1000, ratio 0.5, padding 20 gives a cap of 480.
                        if (widthCap > 0.0d && availableWidth > widthCap) {
                            availableWidth = widthCap;
                        }
                        if (heightCap > 0.0d && availableHeight > heightCap) {
                            availableHeight = heightCap;
                        }
                    }
                    // The search stops at the first matching ancestor even when it has no layout
                    // params.
                    break;
                } else {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // With both flags set, the image is scaled to fit the available box, e.g. intrinsic
            // 200x100 in a 300x300 box gives scale min(1.5, 3) = 1.5, so 300x150 plus padding.
            if (this.scaleHeightToWidth && this.scaleWidthToHeight) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, which would break the ratio, so
                // default measurement is used instead.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double scale = Math.min(Math.abs(availableWidth / intrinsicWidth), Math.abs(availableHeight / intrinsicHeight));
                // Adding 0.5 before the int cast rounds to the nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) ((intrinsicWidth * scale) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * scale) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.scaleHeightToWidth) {
                double intrinsicWidth = drawable.getIntrinsicWidth();
                if (intrinsicWidth <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double intrinsicHeight = drawable.getIntrinsicHeight();
                // Width keeps the parent's spec; height becomes intrinsicHeight * availableWidth /
                // intrinsicWidth, e.g. a 200x100 drawable at width 400 gets height 200 plus
                // vertical padding.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((intrinsicHeight * availableWidth) / intrinsicWidth) + 0.5d)) + verticalPadding, MeasureSpec.EXACTLY));
            } else if (this.scaleWidthToHeight) {
                double intrinsicHeight = drawable.getIntrinsicHeight();
                if (intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double intrinsicWidth = drawable.getIntrinsicWidth();
                // Mirrors the height-from-width branch: the height spec is kept and the width is
                // derived from the available height.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((intrinsicWidth * availableHeight) / intrinsicHeight) + 0.5d)) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
