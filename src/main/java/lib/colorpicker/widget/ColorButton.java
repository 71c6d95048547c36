/*
 * Draws a button-like view: a rectangle filled with the chosen color and outlined in a shifted
 * companion color, with centered text in a gray that contrasts with the fill. Pressing swaps fill
 * and outline, because pressedState indexes the colors pair. Preferred size comes from the text
 * bounds plus a border width scaled from a standard EditText text size.
 */
package lib.colorpicker.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import lib.colorpicker.Res;
import lib.colorpicker.view.MeasuredView;

@SuppressWarnings("all")
public final class ColorButton extends MeasuredView {

	private final int[] colors = { 0, 0 }; // Two-tone background. [0] = col. [1] = opposite.
	private final Rect bounds = new Rect(); // Reuse rectangle in onDraw.
	private final Paint p = new Paint(); //Paint is a modifiable object.

	private int borderWidth = 0;
	private int txtCol = 0;
	private String txt = null;

	/**
	 * Either 0 or 1; the fill is colors[pressedState] and the outline colors[1 - pressedState].
	 */
	private int pressedState = 0;
	/**
	 * Taken from a throwaway EditText so the text matches a standard text field's size.
	 */
	private final float textSize;

	private boolean skipDraw = false;

	public ColorButton(Context context) {
		this(context, null);
	}

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		int col = 0xFF000000;
		String txt = null;
		float border = 1;

		if (attrs != null) {

			final TypedArray typedArray = context.obtainStyledAttributes(
					attrs, Res.StyleableRes.ColorButton
			);

			// A missing attribute yields -1, which is 0xFFFFFFFF, opaque white; without attrs the
			// color stays opaque black.
			col = typedArray.getColor(Res.StyleableRes.ColorButton_backgroundColor, -1);
			txt = typedArray.getString(Res.StyleableRes.ColorButton_text);
			// A multiplier of the text size, applied in setBorderSize.
			border = typedArray.getFloat(Res.StyleableRes.ColorButton_borderSize, border);
			typedArray.recycle();
		}

		setColor(col);
		setText(txt);

		final EditText et = new EditText(getContext());

		textSize = et.getTextSize();
		p.setTextSize(textSize);
		p.setFlags(Paint.ANTI_ALIAS_FLAG); // Text antialias.
		// Must follow the textSize assignment, since the border width is computed from it.
		setBorderSize(border);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			pressedState = 1;
			invalidate();
		} else if (event.getAction() == MotionEvent.ACTION_CANCEL
				|| event.getAction() == MotionEvent.ACTION_UP) {
			pressedState = 0;
			invalidate();
		}

		// Super still handles the event, so clicks reach the OnClickListener.
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (skipDraw) {
			return;
		}

		// Inset by the border so the stroke, which is narrower than the inset and centered on the
		// edge, stays inside the view.
		canvas.getClipBounds(bounds);
		bounds.top += borderWidth;
		bounds.left += borderWidth;
		bounds.bottom -= borderWidth;
		bounds.right -= borderWidth;
		p.setColor(colors[pressedState]);
		canvas.drawRect(bounds, p);
		// The same rectangle is drawn again as an outline; style goes back to FILL afterwards for
		// the text and the next draw.
		p.setStyle(Paint.Style.STROKE);
		p.setColor(colors[1 - pressedState]); // Reverse.
		canvas.drawRect(bounds, p);
		p.setStyle(Paint.Style.FILL);
		p.setColor(txtCol);

		final String txt;

		// Empty text is treated like none, so nothing is drawn over the fill.
		if (this.txt == null || this.txt.isEmpty()) {
			txt = null;
		} else {
			txt = this.txt;
		}

		if (txt != null) {

			int left = bounds.left;
			int top = bounds.top;
			int width = bounds.width();
			int height = bounds.height();
			final int count = txt.length();
			// Overwrites bounds with the text extents, after the inset rectangle's origin and size
			// were saved above.
			p.getTextBounds(txt, 0, count, bounds);
			int tW = bounds.width();
			int tH = bounds.height();
			// Subtracting the text's own offset from its origin centers it; e.g. width 100, text
			// width 40 and bounds.left 2 gives x = -2 + 30 = 28.
			float bX = -bounds.left + (width - tW) / 2F;
			float bY = -bounds.top + (height - tH) / 2F;

			canvas.drawText(
					txt, left + bX, top + bY, p
			);
		}
	}

	@Override
	protected void computeContentSize(int[] result) {

		int width = 0;
		int height = 0;
		final String txt;

		if (this.txt == null || this.txt.isEmpty()) {
			txt = null;
		} else {
			txt = this.txt;
		}

		if (txt != null) {
			final int count = txt.length();
			p.getTextBounds(txt, 0, count, bounds);
			width = bounds.width();
			height = bounds.height();
		}

		// Padding is 16 border widths across and 1.8 times the text height plus 4 border widths
		// down; e.g. text 50x20 with border 5 gives 130x56.
		result[0] = width + borderWidth * 16;
		result[1] = (int) (height * 1.8F) + borderWidth * 4;
	}

	public void setBorderSize(float size) {
		// E.g. text size 40 and size 0.5 give (int) 4.0 + 1 = 5 pixels; the +1 keeps the width at
		// least 1 for non-negative sizes.
		borderWidth = ((int) (textSize * 0.2F * size)) + 1;
		p.setStrokeWidth(borderWidth * 0.6F);
		invalidate();
	}

	/**
	 * Always opaque, since setColor forces alpha.
	 */
	public int getColor() {
		return colors[0];
	}

	public void setColor(int col) {

		colors[0] = 0xFF000000 | col; //Ignore alpha.
		final int r = Color.red(col);
		final int g = Color.green(col);
		final int b = Color.blue(col);

		// Text gray is 0xFE minus the weighted luminance, clamped to 0..0xFE, so dark fills get
		// light text; e.g. pure red, r = 255, gives 254 - 54 = 200.
		txtCol = 0xFE - (int) (0.2126F * r + 0.7152F * g + 0.0722F * b); //Y in CIEXYZ, luminance.
		txtCol = Math.max(0, txtCol);
		txtCol = Math.min(0xFE, txtCol);
		txtCol = Color.rgb(txtCol, txtCol, txtCol);

		final int r2 = adjustChannel(r);
		final int g2 = adjustChannel(g);
		final int b2 = adjustChannel(b);
		colors[1] = Color.rgb(r2, g2, b2); //Opposite two-tone color.
		invalidate();
	}

	public void setText(String text) {
		this.txt = text;
		invalidate();
	}

	public void setText(int resId) {
		setText(getContext().getResources().getText(resId));
	}

	public String getText() {
		return txt;
	}

	@SuppressWarnings("SameParameterValue")
	private void setText(CharSequence text) {
		// Reached from setText(int), since getText returns a CharSequence; converting to String
		// routes to the public setter.
		setText(text.toString());
	}

	public void setIsDraw(boolean b) {
		// Stored inverted: passing false makes onDraw return before drawing anything.
		skipDraw = !b;
	}

	/**
	 * Moves a channel by 0x20 toward the middle: below 0xDE it brightens, otherwise it darkens, so
	 * the result stays within 0..0xFF.
	 */
	private static int adjustChannel(int channel) {

		if (channel < 0xDE) {
			channel += 0x20;
		} else {
			channel -= 0x20;
		}

		return channel;
	}
}
