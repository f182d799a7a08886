package com.mivorio.dev710560.app877001;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to its drawable's aspect ratio. The available space can also be
 * capped by a fraction of a chosen ancestor's size.
 */
public class AspectRatioImageView extends ImageView {
    private final double widthRatio;
    private final double heightRatio;
    private final int boundingViewId;
    private final boolean scaleHeightToWidth;
    private final boolean scaleWidthToHeight;
    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attrs, AttrResources.styleable.AspectRatioImageView, defStyle, 0);
        boolean z = false;
        // Attribute 0 is a bit set: bit 1 scales height from width, bit 2 scales width from
        // height, and both together fit inside both.
        this.scaleHeightToWidth = (obtainStyledAttributes.getInt(0, 0) & 1) == 1;
        if ((obtainStyledAttributes.getInt(0, 0) & 2) == 2) {
            z = true;
        }
        this.scaleWidthToHeight = z;
        // -1 means there is no bounding ancestor. Both ratios default to 1.0, and onMeasure skips
        // the ancestor when both are exactly 1.0.
        this.boundingViewId = obtainStyledAttributes.getResourceId(2, -1);
        this.widthRatio = (double) obtainStyledAttributes.getFloat(3, 1.0f);
        this.heightRatio = (double) obtainStyledAttributes.getFloat(1, 1.0f);
        obtainStyledAttributes.recycle();
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = MeasureSpec.getMode(widthMeasureSpec);
        int mode2 = MeasureSpec.getMode(heightMeasureSpec);
        int size = MeasureSpec.getSize(widthMeasureSpec);
        int size2 = MeasureSpec.getSize(heightMeasureSpec);
        int paddingLeft = getPaddingLeft() + getPaddingRight();
        int paddingTop = getPaddingTop() + getPaddingBottom();
        // Available content size is the spec size minus padding. Padding is added back when the
        // exact specs are built.
        double size3 = (double) (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft);
        double size4 = (double) (MeasureSpec.getSize(heightMeasureSpec) - paddingTop);
        // Limit the available size by a fraction of the size of the given ancestor view
        if (this.boundingViewId != -1 && !(this.widthRatio == 1.0d && this.heightRatio == 1.0d)) {
            View view = getParent() instanceof View ? (View) getParent() : null;
            while (true) {
                if (view == null) {
                    break;
                } else if (view.getId() == this.boundingViewId) {
                    ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                    if (layoutParams != null) {
                        // A positive fixed layout width is used, otherwise the ancestor's last
                        // measured width. Example: width 1000, widthRatio 0.5, padding 20 gives a
                        // cap of 480.
                        double d2 = layoutParams.width > 0 ? (double) layoutParams.width : (double) view.getMeasuredWidth();
                        double d3 = this.widthRatio;
                        Double.isNaN(d2);
                        double d4 = d2 * d3;
                        double d5 = (double) paddingLeft;
                        Double.isNaN(d5);
                        double d6 = d4 - d5;
                        double d7 = layoutParams.height > 0 ? (double) layoutParams.height : (double) view.getMeasuredHeight();
                        double d8 = this.heightRatio;
                        Double.isNaN(d7);
                        double d9 = d7 * d8;
                        double d10 = (double) paddingTop;
                        Double.isNaN(d10);
                        double d11 = d9 - d10;
                        // The cap only ever shrinks the available size, and a non-positive cap is
                        // ignored.
                        if (d6 > 0.0d && size3 > d6) {
                            size3 = d6;
                        }
                        if (d11 > 0.0d && size4 > d11) {
                            size4 = d11;
                        }
                    }
                    break;
                } else {
                    view = view.getParent() instanceof View ? (View) view.getParent() : null;
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (this.scaleHeightToWidth && this.scaleWidthToHeight) {
                double intrinsicWidth = (double) drawable.getIntrinsicWidth();
                double intrinsicHeight = (double) drawable.getIntrinsicHeight();
                // Drawables with no intrinsic size, such as a ColorDrawable reporting -1, fall
                // back to default measuring.
                if (intrinsicWidth <= 0.0d || intrinsicHeight <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                // Uses the smaller scale so both sides fit. Example: content 400x300 and drawable
                // 200x100 give scales 2 and 3, so 2 is used and the result is 400x200.
                double abs = Math.abs(size3 / intrinsicWidth);
                Double.isNaN(intrinsicHeight);
                double min = Math.min(abs, Math.abs(size4 / intrinsicHeight));
                Double.isNaN(intrinsicWidth);
                double d12 = min * intrinsicWidth;
                Double.isNaN(intrinsicHeight);
                // 1073741824 is MeasureSpec.EXACTLY. Adding 0.5 before the int cast rounds to the
                // nearest pixel.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (d12 + 0.5d)) + paddingLeft, 1073741824), MeasureSpec.makeMeasureSpec(((int) ((intrinsicHeight * min) + 0.5d)) + paddingTop, 1073741824));
            } else if (this.scaleHeightToWidth) {
                double intrinsicWidth2 = (double) drawable.getIntrinsicWidth();
                if (intrinsicWidth2 <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double intrinsicHeight2 = (double) drawable.getIntrinsicHeight();
                Double.isNaN(intrinsicHeight2);
                Double.isNaN(intrinsicWidth2);
                // Height is width times the drawable's h/w. Example: width 300 with a 200x100
                // drawable gives 150. The width spec is passed through unchanged.
                super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(((int) (((intrinsicHeight2 * size3) / intrinsicWidth2) + 0.5d)) + paddingTop, 1073741824));
            } else if (this.scaleWidthToHeight) {
                double intrinsicHeight3 = (double) drawable.getIntrinsicHeight();
                if (intrinsicHeight3 <= 0.0d) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                    return;
                }
                double intrinsicWidth3 = (double) drawable.getIntrinsicWidth();
                Double.isNaN(intrinsicWidth3);
                Double.isNaN(intrinsicHeight3);
                // Width is height times the drawable's w/h. The height spec is passed through
                // unchanged.
                super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (((intrinsicWidth3 * size4) / intrinsicHeight3) + 0.5d)) + paddingLeft, 1073741824), heightMeasureSpec);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}
