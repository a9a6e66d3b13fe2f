package com.selvario.kou.dunia_batma;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An ImageView that sizes itself from its drawable's aspect ratio along the flagged dimensions. It
 * can also be capped at a fraction of the size of an enclosing view whose id is given.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean scaleByWidth;
    private final boolean scaleByHeight;
    private final int referenceViewId;
    private final double maxWidthRatio;
    private final double maxHeightRatio;

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AspectRatioImageView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);
        TypedArray arr = context.obtainStyledAttributes(attributeSet, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of the dimension flags fixes the width, bit 2 fixes the height.
        this.scaleByWidth = (arr.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 1) == 1;
        this.scaleByHeight = (arr.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 2) == 2;
        // A value of -1 means no reference view. Ratios left at 1.0 also skip the ancestor search
        // in onMeasure.
        this.referenceViewId = arr.getResourceId(R.styleable.AspectRatioImageView_maxRefViewId, -1);
        this.maxWidthRatio = arr.getFloat(R.styleable.AspectRatioImageView_maxWidthRatio, 1.0f);
        this.maxHeightRatio = arr.getFloat(R.styleable.AspectRatioImageView_maxHeightRatio, 1.0f);
        arr.recycle();
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int horPadding = getPaddingLeft() + getPaddingRight();
        int verPadding = getPaddingTop() + getPaddingBottom();
        // This is the content space the spec allows once padding is taken off. Later steps may
        // shrink it but never grow it. An unspecified spec, as in a scrolling parent, sets no limit.
        double maxWidth = widthSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : widthSpecSize - horPadding;
        double maxHeight = heightSpecMode == MeasureSpec.UNSPECIFIED ? Double.POSITIVE_INFINITY : heightSpecSize - verPadding;

        // Limit the size to a fraction of the enclosing reference view, if one is set.
        if ((this.referenceViewId != -1) && (((this.maxWidthRatio != 1.0d) || (this.maxHeightRatio != 1.0d)))) {
            ViewParent parent = getParent();
            View view;
            double maxRefHeight;
            double maxRefWidth;

            // Walks up the parent chain to the first ancestor with the reference id. The view ends
            // up null when no ancestor view matches, and then no cap applies.
            while (true) {
                view = parent instanceof View ? (View) parent : null;
                if (view == null) {
                    break;
                }
                if (view.getId() == this.referenceViewId) {
                    break;
                }
                parent = view.getParent();
            }

            if (view != null) {
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    // A positive layout size is used as it stands. Otherwise (match or wrap
                    // content) the ancestor's last measured size is used. Example: width 400,
                    // ratio 0.5, horizontal padding 20 gives a cap of 180.
                    maxRefWidth = (this.maxWidthRatio * (layoutParams.width > 0 ? layoutParams.width : view.getMeasuredWidth())) - horPadding;
                    maxRefHeight = layoutParams.height > 0 ? (this.maxHeightRatio * layoutParams.height) - verPadding : ((this.maxHeightRatio * view.getMeasuredHeight()) - verPadding);
                } else {
                    maxRefWidth = -1.0d;
                    maxRefHeight = -1.0d;
                }

                // A non-positive cap, from missing layout params or a small reference, leaves the
                // spec limit in place.
                if (maxRefWidth > 0.0d && maxWidth > maxRefWidth) {
                    maxWidth = maxRefWidth;
                }
                if (maxRefHeight > 0.0d && maxHeight > maxRefHeight) {
                    maxHeight = maxRefHeight;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            double drawableWidth;
            double drawableHeight;
            // Both flags scale uniformly so the drawable fits both limits, rounded by adding 0.5
            // and truncating. Example: a 200x100 drawable in 300x300 gives scale min(1.5, 3) =
            // 1.5, so 300x150 plus padding.
            if (this.scaleByWidth && this.scaleByHeight) {
                drawableWidth = drawable.getIntrinsicWidth();
                drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without a positive intrinsic size, or with no limit on either side,
                // fall through to the default measure.
                if (drawableWidth > 0.0d && drawableHeight > 0.0d && Math.min(maxWidth, maxHeight) < Double.POSITIVE_INFINITY) {
                    double scale = Math.min(Math.abs(maxWidth / drawableWidth), Math.abs(maxHeight / drawableHeight));
                    int newWidthInt = ((int) (0.5d + (scale * drawableWidth))) + horPadding;
                    int newHeightInt = ((int) (0.5d + (drawableHeight * scale))) + verPadding;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(newWidthInt, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeightInt, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.scaleByWidth) {
                drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0d && maxWidth < Double.POSITIVE_INFINITY) {
                    drawableHeight = drawable.getIntrinsicHeight();
                    // The width spec passes through unchanged and the height follows the ratio.
                    // Example: a max width of 300 with a 200x100 drawable gives a height of 150
                    // plus vertical padding.
                    int newHeightInt = ((int) (0.5d + (maxWidth * drawableHeight / drawableWidth))) + verPadding;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(newHeightInt, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (this.scaleByHeight) {
                drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0d && maxHeight < Double.POSITIVE_INFINITY) {
                    drawableWidth = drawable.getIntrinsicWidth();
                    // The height spec passes through unchanged and only the width is derived from
                    // the ratio.
                    super.onMeasure(MeasureSpec.makeMeasureSpec(((int) (0.5d + (maxHeight * drawableWidth / drawableHeight))) + horPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
                    return;
                }
            }
        }
        // Reached with no drawable, with no flag set, when the intrinsic size is unknown, or when
        // the flagged dimension has no limit.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
