/*
 * Base view that turns a subclass's preferred content size into measured dimensions by the usual
 * MeasureSpec rules. onMeasure asks computeContentSize for width and height, then takes the given
 * size when it is EXACTLY, otherwise the larger of content and suggested minimum, capped by the
 * limit under AT_MOST.
 */
package lib.colorpicker.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

@SuppressWarnings("all")
public abstract class MeasuredView extends View {

	protected MeasuredView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int[] result = { 0, 0 };

		computeContentSize(result);

		int width;
		int height;

		if (widthMode == MeasureSpec.EXACTLY) {
			width = widthSize;
		} else {
			width = Math.max(result[0], getSuggestedMinimumWidth());
			if (widthMode == MeasureSpec.AT_MOST) {
				// E.g. content 300 with limit 200 under AT_MOST gives 200; under UNSPECIFIED it
				// stays 300.
				width = Math.min(widthSize, width);
			}
		}

		if (heightMode == MeasureSpec.EXACTLY) {
			height = heightSize;
		} else {
			height = Math.max(result[1], getSuggestedMinimumHeight());
			if (heightMode == MeasureSpec.AT_MOST) {
				height = Math.min(heightSize, height);
			}
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Must write width into result[0] and height into result[1] in pixels; a slot left untouched
	 * stays 0.
	 */
	protected abstract void computeContentSize(int[] result);
}
