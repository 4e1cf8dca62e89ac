/*
 * Shows a status block made of an image with a caption below it, in a ViewGroup that tracks one
 * image child and one caption child. Children come from the imageSrc and captionText attributes,
 * from the code constructor, or from inflated XML children tagged through
 * StatusLayoutParams.position. onFinishInflate keeps the last child seen for each slot and creates
 * whichever slot is still empty. onMeasure stacks both children's heights and margins. onLayout
 * refills the shared LayoutState from those measured sizes, splits the content height 60/40 and
 * picks one of three vertical placements.
 */
package com.welviro.sdk.ui.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.DrawableRes;
import android.support.v4.widget.ImageViewCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.welviro.sdk.SdkStyleables;
import com.welviro.sdk.ViewIds;

import java.util.ArrayList;
import java.util.List;

public class ContentStatusView extends ViewGroup {
	/**
	 * Per-child parameters: position picks the slot (image or caption) that onFinishInflate
	 * assigns the child to, and gravity is passed to Gravity.apply in onLayout.
	 */
	public static class StatusLayoutParams extends ViewGroup.MarginLayoutParams {
		public int position = POSITION_CAPTION;
		public int gravity = Gravity.START | Gravity.TOP;

		public StatusLayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
			TypedArray dimArray = context.obtainStyledAttributes(attrs,
				SdkStyleables.ContentStatusViewLP);

			// A child without layout_statusViewPos falls into the caption slot, so an untagged
			// inflated child replaces the caption.
			position = dimArray.getInt(
				SdkStyleables.ContentStatusViewLP_layout_statusViewPos,
				POSITION_CAPTION);
			gravity = dimArray.getInt(
				SdkStyleables.ContentStatusViewLP_android_layout_gravity,
				gravity);

			// The TypedArray must be recycled once read so it can be reused.
			dimArray.recycle();
		}

		public StatusLayoutParams(int width, int height) {
			super(width, height);
		}

		/**
		 * Used when a foreign LayoutParams is converted; position and gravity keep their field
		 * defaults (caption slot, start|top).
		 */
		public StatusLayoutParams(ViewGroup.LayoutParams p) {
			super(p);
		}
	}

	/**
	 * Scratch state kept in one instance and refilled on every layout pass: measure() fills the
	 * per-child sizes and onLayout reads them. frame is the slot rectangle and bounds receives the
	 * Gravity.apply result.
	 */
	private static class LayoutState {
		public final Rect frame = new Rect();
		public final Rect bounds = new Rect();

		public boolean imageVisible;
		public int imageX;
		public int imageWidth;
		public int imageHeight;
		public int imageTotalHeight;
		public int imageTopMargin;
		public int imageBottomMargin;
		public int imageGravity;

		public boolean captionVisible;
		public int captionX;
		public int captionWidth;
		public int captionHeight;
		public int captionTotalHeight;
		public int captionTopMargin;
		public int captionBottomMargin;
		public int captionGravity;

		public LayoutState() { }

		/**
		 * Reads measured sizes, so it is only meaningful after onMeasure. width and height are the
		 * content area without padding. Every field is reset first, so a missing or GONE child
		 * contributes zero.
		 */
		public void measure(View imageView, View captionView, int width, int height) {
			imageX = imageWidth = imageHeight = imageTotalHeight = 0;
			imageTopMargin = imageBottomMargin = imageGravity = 0;

			captionX = captionWidth = captionHeight = captionTotalHeight = 0;
			captionTopMargin = captionBottomMargin = captionGravity = 0;

			imageVisible = (imageView != null) && (imageView.getVisibility() != GONE);
			if (imageVisible) {
				StatusLayoutParams imageLP = (StatusLayoutParams) imageView.getLayoutParams();

				imageWidth = imageView.getMeasuredWidth();
				imageHeight = imageView.getMeasuredHeight();

				imageTopMargin = imageLP.topMargin;
				int leftMargin = imageLP.leftMargin;
				imageBottomMargin = imageLP.bottomMargin;
				int rightMargin = imageLP.rightMargin;

				imageTotalHeight = imageHeight + imageTopMargin + imageBottomMargin;
				imageGravity = imageLP.gravity;

				// Centers horizontally within the content width, for example (400 - 100) / 2 =
				// 150; a child wider than the content is clamped to x 0.
				imageX = Math.max(0, (width - imageWidth) / 2);
			}

			captionVisible = (captionView != null) && (captionView.getVisibility() != GONE);
			if (captionVisible) {
				StatusLayoutParams captionLP = (StatusLayoutParams) captionView.getLayoutParams();

				captionWidth = captionView.getMeasuredWidth();
				captionHeight = captionView.getMeasuredHeight();

				captionTopMargin = captionLP.topMargin;
				int leftMargin = captionLP.leftMargin;
				captionBottomMargin = captionLP.bottomMargin;
				int rightMargin = captionLP.rightMargin;

				captionTotalHeight = captionHeight + captionTopMargin + captionBottomMargin;
				captionGravity = captionLP.gravity;

				captionX = Math.max(0, (width - captionWidth) / 2);
			}

			// Shrink the image when both views don't fit into the available height
			int requiredHeight = imageTotalHeight + captionTotalHeight;
			// Only the image gives way. For example, height 300, image total 250 and caption total
			// 100 give a required 350, so the image height drops by 50 to keep the caption whole.
			// The result is floored at 0, so a caption taller than the content still overflows.
			if (requiredHeight > height) {
				imageHeight = Math.max(0, imageHeight - (requiredHeight - height));
				imageTotalHeight = imageHeight + imageTopMargin + imageBottomMargin;
			}
		}
	}

	private static final int POSITION_IMAGE = 0;
	private static final int POSITION_CAPTION = 1;

	private View imageView;
	private View captionView;

	/**
	 * Reused across layouts to avoid allocating on every pass.
	 */
	private final LayoutState layoutState = new LayoutState();

	public ContentStatusView(Context context) {
		this(context, null);
	}

	/**
	 * Creates only the children whose attributes are set: imageSrc 0 means no image and a missing
	 * captionText means no caption.
	 */
	public ContentStatusView(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray dimArray = context.obtainStyledAttributes(
			attrs, SdkStyleables.ContentStatusView);

		int imageSrc = dimArray.getResourceId(
			SdkStyleables.ContentStatusView_imageSrc, 0);
		String captionText = dimArray.getString(
			SdkStyleables.ContentStatusView_captionText);

		if (imageSrc != 0) {
			imageView = createImageView(context, imageSrc);
			addView(imageView);
		}
		if (captionText != null) {
			captionView = createCaptionView(context, captionText);
			addView(captionView);
		}

		dimArray.recycle();
	}

	/**
	 * Passing null attrs makes the delegated constructor create no children, so exactly one image
	 * and one caption are added here.
	 */
	public ContentStatusView(
		Context context, @DrawableRes int imageId, String caption) {
		this(context, null);
		imageView = createImageView(context, imageId);
		addView(imageView);

		captionView = createCaptionView(context, caption);
		addView(captionView);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		return new StatusLayoutParams(p);
	}

	/**
	 * Returning false makes ViewGroup convert the params through generateLayoutParams(p), so the
	 * StatusLayoutParams casts elsewhere cannot fail.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof StatusLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new StatusLayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Used by inflation, so XML children get position and gravity parsed.
		return new StatusLayoutParams(getContext(), attrs);
	}

	/**
	 * Runs after XML children are added, which is after constructor-made children, so a tagged XML
	 * child replaces one made from attributes.
	 */
	@Override
	protected void onFinishInflate() {
		List<View> redundantChildren = new ArrayList<>();

		for (int i = 0, count = getChildCount(); i < count; i++) {
			View child = getChildAt(i);

			StatusLayoutParams lp = (StatusLayoutParams) child.getLayoutParams();
			switch (lp.position) {
				case POSITION_IMAGE:
					// The previously held view for the slot is queued for removal. Removal is
					// deferred until after the loop because removing by index while iterating
					// would shift the indices.
					if ((imageView != null) && (imageView != child)) {
						redundantChildren.add(imageView);
					}
					imageView = child;
					break;

				case POSITION_CAPTION:
					if ((captionView != null) && (captionView != child)) {
						redundantChildren.add(captionView);
					}
					captionView = child;
					break;
			}
		}

		for (View child : redundantChildren) {
			removeView(child);
		}

		// After these two checks both slots are non-null for any inflated instance.
		if (captionView == null) {
			captionView = createCaptionView(getContext(), "");
			addView(captionView);
		}

		if (imageView == null) {
			imageView = createImageView(getContext(), 0);
			addView(imageView);
		}

		super.onFinishInflate();
	}

	/**
	 * The caption is measured first with no height used. The image is then measured with the
	 * caption's height plus margins as height used, so it gets only the remaining space. The width
	 * is the wider of the two plus margins.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		if ((captionView != null) && (captionView.getVisibility() != GONE)) {
			measureChildWithMargins(
				captionView, widthMeasureSpec, 0, heightMeasureSpec, 0);

			height += captionView.getMeasuredHeight();

			StatusLayoutParams lp = (StatusLayoutParams) captionView.getLayoutParams();

			height = height + lp.topMargin + lp.bottomMargin;
			width = Math.max(width, captionView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
		}

		if (imageView != null) {
			measureChildWithMargins(
				imageView, widthMeasureSpec, 0, heightMeasureSpec, height);

			height += imageView.getMeasuredHeight();

			StatusLayoutParams lp = (StatusLayoutParams) imageView.getLayoutParams();

			height = height + lp.topMargin + lp.bottomMargin;
			width = Math.max(width, imageView.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
		}

		// Padding is added last, and the suggested minimum size acts as a floor.
		height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
		width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());

		setMeasuredDimension(
			resolveMeasureSpec(width, widthMeasureSpec),
			resolveMeasureSpec(height, heightMeasureSpec));
	}

	/**
	 * Coordinates are relative to this view, so the content box runs from the paddings to the
	 * width or height minus the opposite padding.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int pl = getPaddingLeft();
		int contentRight = right - left - getPaddingRight();
		int contentTop = getPaddingTop();
		int contentBottom = bottom - top - getPaddingBottom();
		int contentHeight = contentBottom - contentTop;

		final double GOLDEN_RATIO = 0.6;
		// For example, contentHeight 500 reserves 300 for the image and 200 for the caption.
		int imageReservedHeight = (int) (GOLDEN_RATIO * contentHeight);
		int captionReservedHeight = contentHeight - imageReservedHeight;

		layoutState.measure(imageView, captionView, contentRight - pl, contentHeight);

		// Caption overflow is checked first, so when both children overflow their shares the
		// bottom-anchored stacking wins.
		if (layoutState.captionTotalHeight > captionReservedHeight) {
			// Caption doesn't fit into its share: stack both views from the bottom
			if (layoutState.imageVisible) {
				layoutState.frame.left = pl + layoutState.imageX;
				layoutState.frame.right = layoutState.frame.left + layoutState.imageWidth;
				// The image sits directly above the caption's full block. For example,
				// contentBottom 500, caption total 220 and image bottom margin 10 give an image
				// bottom of 270.
				layoutState.frame.bottom = contentBottom - layoutState.captionTotalHeight - layoutState.imageBottomMargin;
				layoutState.frame.top = layoutState.frame.bottom - layoutState.imageHeight;

				// The frame already has the child's width and its possibly shrunk height, so for
				// plain left, right, center, top or bottom gravity the bounds equal the frame.
				Gravity.apply(
					layoutState.imageGravity,
					layoutState.imageWidth, layoutState.imageHeight,
					layoutState.frame, layoutState.bounds);

				imageView.layout(
					layoutState.bounds.left, layoutState.bounds.top,
					layoutState.bounds.right, layoutState.bounds.bottom);
			}

			if (layoutState.captionVisible) {
				layoutState.frame.left = pl + layoutState.captionX;
				layoutState.frame.right = layoutState.frame.left + layoutState.captionWidth;
				layoutState.frame.bottom = contentBottom - layoutState.captionBottomMargin;
				layoutState.frame.top = layoutState.frame.bottom - layoutState.captionHeight;

				Gravity.apply(
					layoutState.captionGravity,
					layoutState.captionWidth, layoutState.captionHeight,
					layoutState.frame, layoutState.bounds);

				captionView.layout(
					layoutState.bounds.left, layoutState.bounds.top,
					layoutState.bounds.right, layoutState.bounds.bottom);
			}
		}
		else if (layoutState.imageTotalHeight > imageReservedHeight) {
			// Image doesn't fit into its share: stack both views from the top
			if (layoutState.imageVisible) {
				layoutState.frame.left = pl + layoutState.imageX;
				layoutState.frame.right = layoutState.frame.left + layoutState.imageWidth;
				// Top-anchored stacking: the image starts at its top margin and the caption
				// follows below the image's full block.
				layoutState.frame.top = contentTop + layoutState.imageTopMargin;
				layoutState.frame.bottom = layoutState.frame.top + layoutState.imageHeight;

				Gravity.apply(
					layoutState.imageGravity,
					layoutState.imageWidth, layoutState.imageHeight,
					layoutState.frame, layoutState.bounds);

				imageView.layout(
					layoutState.bounds.left, layoutState.bounds.top,
					layoutState.bounds.right, layoutState.bounds.bottom);
			}

			if (layoutState.captionVisible) {
				layoutState.frame.left = pl + layoutState.captionX;
				layoutState.frame.right = layoutState.frame.left + layoutState.captionWidth;
				layoutState.frame.top = contentTop + layoutState.imageTotalHeight + layoutState.captionTopMargin;
				layoutState.frame.bottom = layoutState.frame.top + layoutState.captionHeight;

				Gravity.apply(
					layoutState.captionGravity,
					layoutState.captionWidth, layoutState.captionHeight,
					layoutState.frame, layoutState.bounds);

				captionView.layout(
					layoutState.bounds.left, layoutState.bounds.top,
					layoutState.bounds.right, layoutState.bounds.bottom);
			}
		}
		else {
			// Both fit: image ends and caption starts at the split line
			if (layoutState.imageVisible) {
				layoutState.frame.left = pl + layoutState.imageX;
				layoutState.frame.right = layoutState.frame.left + layoutState.imageWidth;
				// With a split at 300, the image ends at 300 minus its bottom margin and the
				// caption starts at 300 plus its top margin.
				layoutState.frame.bottom = contentTop + imageReservedHeight - layoutState.imageBottomMargin;
				layoutState.frame.top = layoutState.frame.bottom - layoutState.imageHeight;

				Gravity.apply(
					layoutState.imageGravity,
					layoutState.imageWidth, layoutState.imageHeight,
					layoutState.frame, layoutState.bounds);

				imageView.layout(
					layoutState.bounds.left, layoutState.bounds.top,
					layoutState.bounds.right, layoutState.bounds.bottom);
			}

			if (layoutState.captionVisible) {
				layoutState.frame.left = pl + layoutState.captionX;
				layoutState.frame.right = layoutState.frame.left + layoutState.captionWidth;
				layoutState.frame.top = contentTop + imageReservedHeight + layoutState.captionTopMargin;
				layoutState.frame.bottom = layoutState.frame.top + layoutState.captionHeight;

				Gravity.apply(
					layoutState.captionGravity,
					layoutState.captionWidth, layoutState.captionHeight,
					layoutState.frame, layoutState.bounds);

				captionView.layout(
					layoutState.bounds.left, layoutState.bounds.top,
					layoutState.bounds.right, layoutState.bounds.bottom);
			}
		}
	}

	/**
	 * Does nothing when the image slot is empty or holds a view that is not an ImageView; the
	 * caption setters behave the same way for TextView.
	 */
	public void setImageResource(int resId) {
		if (imageView instanceof ImageView) {
			((ImageView) imageView).setImageResource(resId);
		}
	}

	public void setCaption(String caption) {
		if (captionView instanceof TextView) {
			((TextView) captionView).setText(caption);
		}
	}

	public void setCaption(int res) {
		if (captionView instanceof TextView) {
			((TextView) captionView).setText(res);
		}
	}

	/**
	 * EXACTLY takes the spec size, AT_MOST takes the smaller value (desired 300 under AT_MOST 250
	 * gives 250), and UNSPECIFIED takes the desired size.
	 */
	private int resolveMeasureSpec(int defValue, int specValue) {
		int result = 0;
		int specMode = MeasureSpec.getMode(specValue);
		int specSize = MeasureSpec.getSize(specValue);

		switch (specMode) {
			case MeasureSpec.EXACTLY:
				result = specSize;
				break;

			case MeasureSpec.AT_MOST:
				result = (specSize < defValue) ? specSize : defValue;
				break;

			case MeasureSpec.UNSPECIFIED:
			default:
				result = defValue;
				break;
		}

		return result;
	}

	private View createImageView(Context context, @DrawableRes int src) {
		StatusLayoutParams lp = new StatusLayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

		// Tags the view for the image slot so onFinishInflate recognises it.
		lp.position = POSITION_IMAGE;

		ImageView result = new ImageView(context);

		result.setId(ViewIds.logo_view);
		result.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// Resource 0, as passed from onFinishInflate, leaves the image without a drawable.
		result.setImageResource(src);
		result.setLayoutParams(lp);

		// A fixed tint color is applied over whatever drawable is set.
		ImageViewCompat.setImageTintList(result, ColorStateList.valueOf(Color.parseColor("#d1d1d1")));

		return result;
	}

	private View createCaptionView(Context context, String text) {
		// Full-width params with an 8dp top margin separate the caption from the image, and the
		// text is limited to three centered lines.
		StatusLayoutParams lp = new StatusLayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);

		lp.topMargin = dpToPx(8);

		TextView result = new TextView(context);

		result.setTextColor(Color.parseColor("#9e9e9e"));
		result.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		result.setText(text);
		result.setGravity(Gravity.CENTER_HORIZONTAL);
		result.setLayoutParams(lp);
		result.setMaxLines(3);

		return result;
	}

	private int dpToPx(int dp) {
		Resources r = getContext().getResources();

		DisplayMetrics metrics = r.getDisplayMetrics();
		// Adding 0.5 before truncation rounds to the nearest pixel; for example, 3dp at density
		// 1.5 gives 4.5 + 0.5 = 5px.
		float result = dp * metrics.density + 0.5f;

		return (int) result;
	}
}
