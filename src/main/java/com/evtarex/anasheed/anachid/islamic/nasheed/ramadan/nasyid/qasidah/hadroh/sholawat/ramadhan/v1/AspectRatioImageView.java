/*
 * ImageView that sizes itself to keep its drawable's aspect ratio. The constructor reads two
 * adjustment bits, an optional ancestor id and two ratios from styled attributes. onMeasure takes
 * the offered size minus padding and may shrink it to a ratio of that ancestor's size. It then
 * turns the drawable's intrinsic size into exact measure specs, and falls back to ImageView's own
 * measuring when no flag applies, no drawable is set or the intrinsic size is unusable.
 */
package com.evtarex.anasheed.anachid.islamic.nasheed.ramadan.nasyid.qasidah.hadroh.sholawat.ramadhan.v1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * An ImageView which can scale relative to either the "width" or the "height"
 * as well as an arbitrary view.
 *
 */
public class AspectRatioImageView extends ImageView {
    /**
     * Fixed in the constructor; with the defaults (flags 0, id -1, ratios 1), onMeasure always
     * ends in the plain ImageView measure.
     */
    private final boolean adjustWidth;
    private final boolean adjustHeight;
    private final int relativeToId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Attribute index 0 is a bit set: value 1 sets adjustWidth, 2 sets adjustHeight, and 3
        // sets both.
        this.adjustWidth = (attributes.getInt(0, 0) & 1) == 1;
        this.adjustHeight = (attributes.getInt(0, 0) & 2) == 2;
        this.relativeToId = attributes.getResourceId(2, -1);
        this.widthRatio = attributes.getFloat(3, 1.0f);
        this.heightRatio = attributes.getFloat(1, 1.0f);
        attributes.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only the sizes are taken from the specs; their modes play no part in the content area
        // worked out below.
        final int originalWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int originalHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingWidth = getPaddingLeft() + getPaddingRight();
        final int paddingHeight = getPaddingTop() + getPaddingBottom();

        double width = originalWidth - paddingWidth;
        double height = originalHeight - paddingHeight;

        // The ancestor lookup is skipped when no id is given or when both ratios are 1.
        if (relativeToId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
            // Walks up from the parent until an ancestor with the id is found or the next parent
            // is not a View.
            View current = getParent() instanceof View ? (View) getParent() : null;
            while (current != null) {
                if (current.getId() == relativeToId) {
                    final ViewGroup.LayoutParams params = current.getLayoutParams();
                    if (params != null) {
                        final double maxWidth;
                        // A positive layout width is a fixed pixel size, while MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured width is used
                        // for those instead. For example, a layout width of 400 with widthRatio
                        // 0.5 and horizontal padding 20 gives maxWidth 180.
                        if (params.width > 0) {
                            maxWidth = params.width * widthRatio - paddingWidth;
                        } else {
                            maxWidth = current.getMeasuredWidth() * widthRatio - paddingWidth;
                        }
                        final double maxHeight;
                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - paddingHeight;
                        } else {
                            maxHeight = current.getMeasuredHeight() * heightRatio - paddingHeight;
                        }
                        // The limits can only shrink the size: an offered content width of 280 and
                        // a maxWidth of 180 give a width of 180, and any limit that is not
                        // positive is ignored.
                        if (maxHeight > 0 && maxHeight < height) {
                            height = maxHeight;
                        }
                        if (maxWidth > 0 && maxWidth < width) {
                            width = maxWidth;
                        }
                    }
                    // Stops at the first matching ancestor, even when that ancestor has no layout
                    // params.
                    break;
                }
                current = current.getParent() instanceof View ? (View) current.getParent() : null;
            }
        }

        final Drawable drawable = getDrawable();
        if (drawable != null) {
            if (adjustWidth && adjustHeight) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                // Drawables without an intrinsic size report -1, so both values must be positive
                // before scaling.
                if (drawableWidth > 0 && drawableHeight > 0) {
                    final double fWidth = Math.abs(width / drawableWidth);
                    final double fHeight = Math.abs(height / drawableHeight);
                    // The smaller factor keeps the whole drawable inside the area. Content of
                    // 300x300 with a 600x400 drawable gives factors 0.5 and 0.75, so the scale is
                    // 0.5 and the view measures 300x200 plus padding, both EXACTLY.
                    final double scale = Math.min(fWidth, fHeight);
                    // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
                    final int measuredWidth = (int) (drawableWidth * scale + 0.5) + paddingWidth;
                    final int measuredHeight = (int) (drawableHeight * scale + 0.5) + paddingHeight;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustWidth) {
                final double drawableWidth = drawable.getIntrinsicWidth();
                final double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0) {
                    // The width spec stays as offered and the height follows the drawable's ratio:
                    // a content width of 300 with a 600x400 drawable gives 300*400/600 = 200, plus
                    // vertical padding.
                    final int measuredHeight = (int) (width * drawableHeight / drawableWidth + 0.5) + paddingHeight;
                    super.onMeasure(widthMeasureSpec,
                            MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
                    );
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (adjustHeight) {
                final double drawableHeight = drawable.getIntrinsicHeight();
                final double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableHeight > 0) {
                    // The mirror case keeps the height spec and derives the width, so a height of
                    // 200 with a 600x400 drawable gives 300, plus horizontal padding.
                    final int measuredWidth = (int) (drawableWidth * height / drawableHeight + 0.5) + paddingWidth;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                            heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
