/*
 * Sizes an ImageView so that it keeps its drawable's intrinsic proportions. The five final fields
 * are read once from styled XML attributes in the constructor, and every measure pass uses them.
 * onMeasure takes the width and height from the measure specs less padding, may shrink them to a
 * scaled ancestor's size, and then turns one or both specs into EXACTLY sizes taken from the
 * drawable. With neither dimension fixed, or with no drawable of positive intrinsic size, the
 * original specs go to ImageView unchanged.
 */
package com.mivorio.dev894708.app1053564;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * ImageView that sizes itself to keep the aspect ratio of its drawable.
 * <p/>
 * The available space can be limited by an ancestor view with a configured ID,
 * whose size is scaled by a width and a height ratio.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean fixedWidth;
	private final boolean fixedHeight;
	/**
	 * Holds -1 when the attribute is absent, and onMeasure then skips the ancestor search
	 * entirely.
	 */
	private final int ratioViewId;
	/**
	 * Both ratios default to 1.0; the ancestor limit is applied only when at least one of them
	 * differs from 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of fixedDimension sets fixedWidth and bit 0x2 sets fixedHeight. With both set, the
		// image is fitted inside both limits.
		fixedWidth = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x00000001) == 0x00000001;
		fixedHeight = (a.getInt(R.styleable.AspectRatioImageView_fixedDimension, 0) & 0x00000002) == 0x00000002;
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		// The TypedArray is returned to the pool once every value has been copied into the final
		// fields, so it must not be read after this.
		a.recycle();
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		int paddingHor = getPaddingLeft() + getPaddingRight();
		int paddingVer = getPaddingTop() + getPaddingBottom();
		// The limits are content sizes: a 300 px spec with 10 px padding on each side gives 280.
		double widthLimit = MeasureSpec.getSize(widthMeasureSpec) - paddingHor;
		double heightLimit = MeasureSpec.getSize(heightMeasureSpec) - paddingVer;

		if (ratioViewId != -1 && (widthRatio != 1.0 || heightRatio != 1.0)) {
			ViewParent parent = getParent();
			// search for first available ancestor with viewId
			while(parent != null) {
				View parentView = (View) parent;
				if (parentView.getId() == ratioViewId) {
					// get this ancestor's dimensions
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
					if (parentLayoutParams != null) {
						double parentWidthLimit = -1;
						// A positive layout width is a fixed size and is used directly;
						// MATCH_PARENT and WRAP_CONTENT are negative and fall back to the measured
						// width. Example: width 400, widthRatio 0.5 and 20 px padding give 180.
						if (parentLayoutParams.width > 0) {
							// apply ratio
							parentWidthLimit = parentLayoutParams.width * widthRatio - paddingHor;
						}
						else {
							parentWidthLimit = parentView.getMeasuredWidth() * widthRatio - paddingHor;
						}
						double parentHeightLimit = -1;
						if (parentLayoutParams.height > 0) {
							// apply ratio
							parentHeightLimit = parentLayoutParams.height * heightRatio - paddingVer;
						}
						else {
							parentHeightLimit = parentView.getMeasuredHeight() * heightRatio - paddingVer;
						}
						// An ancestor limit can only shrink the spec limit, never enlarge it, and
						// a result of zero or less is ignored.
						if (parentWidthLimit > 0 && widthLimit > parentWidthLimit) {
							widthLimit = parentWidthLimit;
						}
						if (parentHeightLimit > 0 && heightLimit > parentHeightLimit) {
							heightLimit = parentHeightLimit;
						}
					}
					// The search ends at the first matching ancestor even when that ancestor has
					// no layout params.
					break;
				}
				parent = parentView.getParent();
			}
		}

		Drawable drawable = getDrawable();
		if (drawable != null) {
			if (fixedWidth && fixedHeight) {
				double drawableWidth = drawable.getIntrinsicWidth();
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableWidth > 0 && drawableHeight > 0) {
					// The smaller scale makes the image fit both limits. Limits of 280x200 and a
					// 100x50 drawable give min(2.8, 4.0) = 2.8.
					double ratio = Math.min(Math.abs(widthLimit / drawableWidth), Math.abs(heightLimit / drawableHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel, so the example
					// gives 280x140 plus padding.
					widthSpecSize = (int) (drawableWidth * ratio + 0.5) + paddingHor;
					heightSpecSize = (int) (drawableHeight * ratio + 0.5) + paddingVer;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY); 
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (fixedWidth) {
				// keep the width spec and derive the height from the drawable's proportions
				double drawableWidth = drawable.getIntrinsicWidth();
				if (drawableWidth > 0) {
					// The height follows the width limit: 280 * 50 / 100 = 140, plus vertical
					// padding. The width spec keeps its original mode and size.
					heightSpecSize = (int) (0.5 + widthLimit * drawable.getIntrinsicHeight() / drawableWidth) + paddingVer;
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, MeasureSpec.EXACTLY);
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else if (fixedHeight) {
				// keep the height spec and derive the width from the drawable's proportions
				double drawableHeight = drawable.getIntrinsicHeight();
				if (drawableHeight > 0) {
					// The width follows the height limit in the same way, and the height spec is
					// passed on unchanged.
					widthSpecSize = (int) (0.5 + heightLimit * drawable.getIntrinsicWidth() / drawableHeight) + paddingHor;
					widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY); 
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				return;
			}
		}
		
		// Reached when there is no drawable or its relevant intrinsic size is not positive, so the
		// view is measured from the unchanged specs.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
