/*
 * Measures an ImageView so its drawable keeps its proportions: width, height or both are derived
 * from the drawable's intrinsic size and the space the parent offers, then passed to ImageView's
 * own measuring as exact specs. The constructor reads the layout attributes once into final
 * fields, and onMeasure uses them on every pass. An optional cap comes from an ancestor found by
 * id, whose size times a ratio limits the available space before any scaling is done. When no rule
 * applies, measuring falls back to ImageView's default.
 */
package com.mivorio.dev378700.app447192;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * When both adjust flags are set, the drawable is scaled uniformly to fit both axes; with one
     * flag, the other axis follows from the first.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    /**
     * Id of the ancestor whose size, multiplied by widthRatio and heightRatio, caps the space this
     * view may use.
     */
    private final int ratioContainerId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The attributes are read once into final fields, and the TypedArray is recycled right
        // after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.AspectRatioImageView, defStyle, 0);
        int adjustFlags = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
        // bit 1: adjust width, bit 2: adjust height
        adjustWidth = ((adjustFlags & 1) == 1);
        adjustHeight = ((adjustFlags & 2) == 2);
        // NO_ID means no ancestor cap. Both ratios default to 1.0, and when both are 1.0 the ancestor
        // search is skipped even if an id is set.
        ratioContainerId = a.getResourceId(R.styleable.AspectRatioImageView_ratioContainerId, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int specModeWidth = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeHeight = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        // Space for the drawable alone: the spec size minus horizontal or vertical padding.
        // Padding is added back when the exact specs are built.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
        if (ratioContainerId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parent chain and stops at the first ancestor whose id matches; only
            // that ancestor is used.
            View v = (View) getParent();
            boolean processed = false;
            while (v != null && !processed) {
                int id = v.getId();
                if (id == ratioContainerId) {
                    processed = true;
                    ViewGroup.LayoutParams lp = v.getLayoutParams();
                    if (lp != null) {
                        double availableWidthRatio, availableHeightRatio;
                        // A fixed positive layout size is used first; match_parent and
                        // wrap_content are negative, so they fall back to the ancestor's last
                        // measured size. Example: ancestor measured 1000 px wide, widthRatio 0.5,
                        // horizontal padding 20 gives a cap of 480.
                        double absoluteWidth = (lp.width > 0) ? lp.width : v.getMeasuredWidth();
                        availableWidthRatio = (absoluteWidth * widthRatio) - paddingWidth;
                        double absoluteHeight;
                        if (lp.height > 0) {
                            absoluteHeight = lp.height;
                            availableHeightRatio = (absoluteHeight * heightRatio) - paddingHeight;
                        } else {
                            absoluteHeight = v.getMeasuredHeight();
                            availableHeightRatio = (absoluteHeight * heightRatio) - paddingHeight;
                        }
                        // A cap only lowers the available space, and only when positive, so an
                        // ancestor measured at 0 leaves the spec sizes in force.
                        if (availableWidthRatio > 0) {
                            if (availableWidth > availableWidthRatio) {
                                availableWidth = availableWidthRatio;
                            }
                        }
                        if (availableHeightRatio > 0) {
                            if (availableHeight > availableHeightRatio) {
                                availableHeight = availableHeightRatio;
                            }
                        }
                    }
                } else {
                    v = (View) v.getParent();
                }
            }
        }
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                double dWidth = drawable.getIntrinsicWidth();
                double dHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1 and fall through to the default
                // measurement at the end.
                // An unspecified axis, as in a scroll container, sets no limit; with both unspecified
                // the default measurement applies.
                if (dWidth > 0 && dHeight > 0
                        && (specModeWidth != MeasureSpec.UNSPECIFIED || specModeHeight != MeasureSpec.UNSPECIFIED)) {
                    // Uniform scale that fits the tighter axis. Example: 300x400 available and a
                    // 200x100 drawable give min(1.5, 4.0) = 1.5, so 300x150, plus padding. Each
                    // size is rounded to the nearest pixel by adding .5 before truncating.
                    final double scaleFactor = Math.min(specModeWidth == MeasureSpec.UNSPECIFIED
                            ? Double.MAX_VALUE : Math.abs(availableWidth / dWidth),
                            specModeHeight == MeasureSpec.UNSPECIFIED
                            ? Double.MAX_VALUE : Math.abs(availableHeight / dHeight));
                    dWidth = dWidth * scaleFactor;
                    dHeight = dHeight * scaleFactor;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (dWidth + .5) + paddingWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(
                                    (int) (dHeight + .5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustWidth) {
                double dWidth = drawable.getIntrinsicWidth();
                // The width spec passes through unchanged, and the value computed into dWidth is
                // the height: availableWidth * intrinsicHeight / intrinsicWidth. Example: 300 px
                // available and a 200x100 drawable give 150, then vertical padding is added.
                if (dWidth > 0) {
                    double dHeight = drawable.getIntrinsicHeight();
                    dWidth = (availableWidth * dHeight) / dWidth;

                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(
                                    (int) (dWidth + .5) + paddingHeight, MeasureSpec.EXACTLY));
                    return;
                }
            } else if (adjustHeight) {
                double dHeight = drawable.getIntrinsicHeight();
                // Mirror case: the height spec is kept and width = availableHeight *
                // intrinsicWidth / intrinsicHeight plus horizontal padding. Example: 400 px and a
                // 200x100 drawable give 800.
                if (dHeight > 0) {
                    double dWidth = drawable.getIntrinsicWidth();
                    dWidth = (availableHeight * dWidth) / dHeight;

                    super.onMeasure(MeasureSpec.makeMeasureSpec(
                            (int) (dWidth + .5) + paddingWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable or no adjust flag, or when the intrinsic size or spec
        // modes rule out scaling.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
