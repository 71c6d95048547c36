/*
 * Draws an HSV color picker: a square saturation/value palette on the left and a vertical hue
 * strip on the right, each with a tracker marking the current color. Hue, saturation and value are
 * the shared state. Touches and trackball moves update them, setColor replaces them, and each
 * change is reported to the listener as an opaque color and triggers a redraw. onSizeChanged must
 * run before onDraw or any touch, since it lays out the content, palette and hue rectangles that
 * drawing and hit testing read.
 */
package lib.colorpicker.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.view.MotionEvent;
import android.view.View;

import lib.colorpicker.Res.DimenRes;

public final class ColorPanel extends View
{
	private Paint palettePaint;
	private Paint trackerPaint;
	private Paint huePaint;
	private Paint hueTrackerPaint;
	private Paint backgroundPaint;
	
	private float inset;
	private final float huePanelWidth;
	
	private final float panelSpacing;
	private final float trackerRadius;
	private final float trackerOffset;
	
	/**
	 * 0 selects the palette and 1 the hue strip. handleTouch sets it, and trackball moves read it
	 * to decide which values the ball changes.
	 */
	private int dragMode = 0;
	private OnColorChangedListener colorChangedListener = null;
	
	private Shader valueShader = null;
	private Shader hueShader = null;
	
	/**
	 * Hue is in degrees from 0 to 360, and saturation and value run from 0 to 1, the ranges
	 * Color.HSVToColor expects.
	 */
	private float hue = 360.0f;
	private float saturation = 0.0f;
	private float value = 0.0f;
	
	private RectF contentRect = null;
	/// 色見表のおける領域.
	private RectF paletteRect = null;
	private RectF hueRect = null;
	/**
	 * Where the current touch began. It decides which panel the whole gesture edits, and it is
	 * null outside a gesture.
	 */
	private Point touchDownPoint = null;

    /**
     * Trackball motion nudges the values of the panel last touched, clamping each to its range.
     * ACTION_UP also counts as a save, even when nothing changed.
     */
    @Override
    public boolean onTrackballEvent(final MotionEvent event)
    {
    	boolean handled = false;
    	boolean save = false;
        float x = event.getX();
        float y = event.getY();
        final int action = event.getAction();
        boolean update = false;
        if ((action == MotionEvent.ACTION_MOVE) || (action == MotionEvent.ACTION_UP))
        {
            if (action == MotionEvent.ACTION_UP)
                save = true;
            
        	switch (dragMode)
        	{
        	case 2:
                break;
                
        	case 1:
                // Upward trackball motion gives a negative y, which raises hue: y = -0.5 adds 5
                // degrees.
                final float deltaHue = 10 * -y;
                float hue = this.hue + deltaHue;
                if (hue < 0)
                    hue = 0;
                else if (hue > 360)
                    hue = 360;
                
                this.hue = hue;
                update = true;
                break;
                
        	case 0:
				// One trackball unit shifts saturation or value by 0.02, so x = 1 raises
				// saturation by 0.02.
				final float deltaSaturation = x / 50;
				final float deltaValue = -y / 50;
				
				float saturation = this.saturation + deltaSaturation;
				if (saturation < 0)
					saturation = 0;
				else if (saturation > 1)
					saturation = 1;
				
				float value = this.value + deltaValue;
				if (value < 0)
					value = 0;
				else if (value > 1)
					value = 1;
				
				this.saturation = saturation;
				this.value = value;
				update = true;
				break;
        	}
        }

        // save marks a final value. The listener receives save true on release and save false for
        // moves.
        if (update || save)
        {
        	if (colorChangedListener != null)
        	{
        		final int color = Color.HSVToColor(0xFF, new float[]{hue, saturation, value});
        		colorChangedListener.onColorChanged(color, save);
        	}
        	invalidate();
            handled = true;
        }
        else
        {
        	handled = super.onTrackballEvent(event);
        }
        return handled;
    }
    
    /**
     * The down point is stored before handleTouch, since handleTouch does nothing without it. On
     * ACTION_UP it is cleared first, so the release position changes no value, yet the listener
     * still gets the current color with save true and the event is consumed.
     */
    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
    	boolean save = false;
    	boolean handled = false;
        switch (event.getAction())
        {
		case MotionEvent.ACTION_DOWN:
        {
        	final float x = event.getX();
        	final float y = event.getY();
        	touchDownPoint = new Point((int)x, (int)y);
        	handled = handleTouch(event);
        	break;
        }
		case MotionEvent.ACTION_MOVE:
        	handled = handleTouch(event);
			break;
		case MotionEvent.ACTION_UP:
			touchDownPoint = null;
			handled = handleTouch(event);
			save = true;
			break;
        }
        if (handled || save)
        {
        	if (colorChangedListener != null)
        	{
        		final int color = Color.HSVToColor(0xFF, new float[]{hue, saturation, value});
        		colorChangedListener.onColorChanged(color, save);
        	}
        	invalidate();
            return true;
        }
        else
            return super.onTouchEvent(event);
    }
        
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		
		contentRect = new RectF();
		// Padding and the tracker inset are taken off every side, so trackers drawn on the panel
		// edges stay inside the view.
		contentRect.left = inset + getPaddingLeft();
		contentRect.right = w - inset - getPaddingRight();
		contentRect.top = inset + getPaddingTop();
		contentRect.bottom = h - inset - getPaddingBottom();
		
		computePaletteRect();
		computeHueRect();
		// The shaders follow the rects, so they are built again at the next draw.
		valueShader = null;
		hueShader = null;
	}
	
	@Override
	protected void onDraw(final Canvas canvas)
	{
		// Skips drawing when padding and inset leave no area, for example before a real layout.
		if ((contentRect.width() <= 0) || (contentRect.height() <= 0))
			return;
		drawPalette(canvas);
		drawHuePanel(canvas);
	}
	
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		// The size is chosen so the height leaves room for the spacing and hue strip, and
		// whichever side is too large is shrunk. For example, with spacing 10, hue width 30 and
		// 400 by 300 offered, hh is 360, which exceeds 300, so the width becomes 340.
		final int modeW = MeasureSpec.getMode(widthMeasureSpec);
		final int modeH = MeasureSpec.getMode(heightMeasureSpec);
		final int maxW = MeasureSpec.getSize(widthMeasureSpec);
		final int maxH = MeasureSpec.getSize(heightMeasureSpec);
		
		int w = resolveWidth(modeW, maxW);
		int h = resolveHeight(modeH, maxH);
		final int hh = (int)(w - panelSpacing - huePanelWidth);
		if (hh > h)
			w = (int)(h + panelSpacing + huePanelWidth);
		else
			h = hh;
		setMeasuredDimension(w, h);
	}

	public void setOnColorChangedListener(final OnColorChangedListener listener)
	{
		colorChangedListener = listener;
	}
	
	/**
	 * Notifies the listener with save true, the same as at the end of a gesture.
	 */
	public void setColor(final int color)
	{
		final float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		hue = hsv[0];
		saturation = hsv[1];
		value = hsv[2];
		
		if (colorChangedListener != null)
			colorChangedListener.onColorChanged(color, true);
		invalidate();
	}
	
	public ColorPanel(final Context context)
	{
		super(context);
		
		{
			final Resources res = getResources();
			huePanelWidth = res.getDimension(DimenRes.hue_panel_width);
			panelSpacing = res.getDimension(DimenRes.panel_spacing);
			trackerRadius = res.getDimension(DimenRes.palette_circle_tracker_radius);
			trackerOffset = res.getDimension(DimenRes.rectangle_tracker_offset);
		}
		
		initialize();
	}
	
	private void useSoftwareLayer()
    {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }
    
	private void initialize()
	{
		useSoftwareLayer();
		
		inset = computeInset();
		createPaints();
    	setFocusable(true);
    	setFocusableInTouchMode(true);
	}
	
	private void createPaints()
	{
		palettePaint = new Paint();
		trackerPaint = new Paint();
		huePaint = new Paint();
		hueTrackerPaint = new Paint();
		backgroundPaint = new Paint();
		
		trackerPaint.setStyle(Paint.Style.STROKE);
		trackerPaint.setStrokeWidth(trackerOffset);
		trackerPaint.setAntiAlias(true);
		
		hueTrackerPaint.setColor(0xFF1C1C1C);
		hueTrackerPaint.setStyle(Paint.Style.STROKE);
		hueTrackerPaint.setStrokeWidth(trackerOffset);
		hueTrackerPaint.setAntiAlias(true);
	}
	
	/**
	 * The inset is 1.5 times the larger tracker size, so with radius 8 and offset 2 it is 12.
	 */
	private float computeInset()
	{
		return Math.max(Math.max(trackerRadius, trackerOffset), trackerOffset) * 1.5f;
	}

	private void drawPalette(final Canvas canvas)
	{
		final RectF r = paletteRect;

		// draw background rectangle
		backgroundPaint.setColor(0xFF6E6E6E);
		canvas.drawRect(contentRect.left, contentRect.top, r.right + trackerOffset, r.bottom + trackerOffset, backgroundPaint);

		// draw color palette
		if (valueShader == null)
		{
			// Depends only on the palette rect, so it is built once per size. White at the top fading to
			// black gives the value axis.
			valueShader = new LinearGradient(r.left, r.top, r.left, r.bottom,
					0xFFFFFFFF,
					0xFF000000,
					TileMode.CLAMP);
		}
		// The horizontal gradient runs from white to the pure hue. Multiplied with the vertical
		// white-to-black gradient, each point shows its saturation and value. It is rebuilt on
		// every draw because hue changes.
		final int rgb = Color.HSVToColor(new float[] {hue,1,1});
		final Shader rgbShader = new LinearGradient(r.left, r.top, r.right, r.top,
				0xFFFFFFFF,
				rgb,
				TileMode.CLAMP);
		final ComposeShader sha = new ComposeShader(valueShader, rgbShader, PorterDuff.Mode.MULTIPLY);
		palettePaint.setShader(sha);

		canvas.drawRect(r, palettePaint);

		// draw tracker
		final Point p = pointForSaturationValue(saturation, value);
		trackerPaint.setColor(0xFF000000);
		canvas.drawCircle(p.x, p.y, trackerRadius - trackerOffset, trackerPaint);

		trackerPaint.setColor(0xFFDDDDDD);
		canvas.drawCircle(p.x, p.y, trackerRadius, trackerPaint);
	}

	private void drawHuePanel(Canvas canvas)
	{
		final RectF r = hueRect;

		// draw background rectangle
		backgroundPaint.setColor(0xFF6E6E6E);
		canvas.drawRect(r.left - trackerOffset, r.top - trackerOffset, r.right + trackerOffset, r.bottom + trackerOffset, backgroundPaint);

		// draw hue background gradient
		if (hueShader == null)
		{
			// The 361 colors run from hue 360 at the top to hue 0 at the bottom, matching hueFromY
			// and pointForHue. The shader depends only on hueRect, so it is built once per size.
			hueShader = new LinearGradient(r.left, r.top, r.left, r.bottom,
					buildHueColors(),
					null,
					TileMode.CLAMP);
			huePaint.setShader(hueShader);
		}
		canvas.drawRect(r, huePaint);

		// draw hue tracker
		final Point p = pointForHue(hue);
		final RectF marker = new RectF();
		marker.left = r.left - trackerOffset;
		marker.right = r.right + trackerOffset;
		marker.top = p.y - trackerOffset;
		marker.bottom = p.y + trackerOffset;
		canvas.drawRoundRect(marker, 2, 2, hueTrackerPaint);
	}

	/**
	 * Inverse of hueFromY: hue 360 maps to the top and 0 to the bottom. For a strip 180 high whose
	 * top is at 20, hue 180 gives y = 180 - 90 + 20 = 110.
	 */
	private Point pointForHue(final float h)
	{
		final RectF r = hueRect;
		final float height = r.height();
		final Point point = new Point();
		point.y = (int)(height - h * height / 360 + r.top);
		point.x = (int)r.left; 
		return point;
	}
	
	/**
	 * Saturation grows to the right and value grows upward. In a 200 by 200 palette at left 10 and
	 * top 10, s 0.5 and v 0.25 give x 110 and y 160.
	 */
	private Point pointForSaturationValue(final float s, final float v)
	{
		final RectF r = paletteRect;
		final float height = r.height();
		final float width = r.width();
		final Point point = new Point();
		point.x = (int)(width * s + r.left);
		point.y = (int)(height * (1.0f - v) + r.top);
		return point;
	}
	
	/**
	 * Clamps the point to the palette, so dragging past an edge pins saturation or value at 0 or
	 * 1. The top-left corner gives saturation 0 and value 1.
	 */
	private float[] saturationValueFromPoint(final float x, final float y)
	{
		final RectF r = paletteRect;
		final float width = r.width();
		final float height = r.height();
		float x_ = x;
		if (x < r.left)
			x_ = 0;
		else if (x_ > r.right)
			x_ = width;
		else
			x_ -= r.left;

		float y_ = y;
		if (y < r.top)
			y_ = 0;
		else if (y > r.bottom)
			y_ = height;
		else
			y_ -= r.top;

		return new float[] {x_ * (1.0f / width), 1.0f - (y_ * (1.0f / height))};
	}

	/**
	 * The y coordinate is clamped to the strip and inverted: the top gives 360 and the bottom 0.
	 */
	private float hueFromY(final float y)
	{
		final RectF r = hueRect;
		final float height = r.height();
		float y_ = y;
		if (y < r.top)
			y_ = 0;
		else if (y > r.bottom)
			y_ = height;
		else
			y_ -= r.top;

		return 360.0f - (y_ * 360.0f / height);
	}

	/**
	 * The panel is chosen by the down point rather than the current one, so a drag that starts in
	 * the palette keeps editing saturation and value even over the hue strip. A gesture starting
	 * outside both panels changes nothing and returns false.
	 */
	private boolean handleTouch(final MotionEvent event)
	{
		boolean affected = false;
		if (touchDownPoint != null)
		{
			final int x = touchDownPoint.x;
			final int y = touchDownPoint.y;
			final float tx = event.getX();
			final float ty = event.getY();
			final RectF hr = hueRect;
			if (hr.contains(x, y))
			{
				dragMode = 1;
				hue = hueFromY(ty);
				affected = true;
			}
			else
			{
				final RectF pr = paletteRect;
				if (pr.contains(x, y))
				{
					dragMode = 0;
					final float[] sv = saturationValueFromPoint(tx, ty);
					saturation = sv[0];
					value = sv[1];
					affected = true;
				}
			}
		}

		return affected;
	}
	
	/**
	 * EXACTLY and AT_MOST both take the full offered size. Only UNSPECIFIED falls back to the
	 * preferred size.
	 */
	private int resolveWidth(final int modeW, final int maxW)
	{
		if ((modeW == MeasureSpec.EXACTLY) || (modeW == MeasureSpec.AT_MOST))
			return maxW;
		else
			return getPreferredWidth();
	}

	private int resolveHeight(final int modeH, final int maxH)
	{
		if ((modeH == MeasureSpec.EXACTLY) || (modeH == MeasureSpec.AT_MOST))
			return maxH;
		else
			return getPreferredHeight();
	}
	
	/**
	 * Leaves room for a square palette of the preferred height, plus the strip and the spacing.
	 */
	private int getPreferredWidth()
	{
		return (int)(getPreferredHeight() + huePanelWidth + panelSpacing);
	}

	private int getPreferredHeight()
	{
		return (int)getResources().getDimension(DimenRes.preferred_height);
	}

	/**
	 * The palette is a square whose side is the content height less an offset at the top and the
	 * bottom, so its size does not depend on the view width.
	 */
	private void computePaletteRect()
	{
		final RectF r = contentRect;
		final float panelSide = r.height() - trackerOffset * 2;
		final float left = r.left + trackerOffset;
        final float top = r.top + trackerOffset;
		paletteRect = new RectF(left, top, left + panelSide, top + panelSide);
	}

	/**
	 * The strip is aligned to the content's right edge. Its width is huePanelWidth less the offset
	 * on each side, and it spans the content height less the offsets.
	 */
	private void computeHueRect()
	{
		final RectF r = contentRect;
		final float left = r.right - huePanelWidth + trackerOffset;
        final float top = r.top + trackerOffset;
        final float bottom = r.bottom - trackerOffset;
        final float right = r.right - trackerOffset;
		hueRect = new RectF(left, top, right, bottom);
	}
	
	/**
	 * Index 0 holds hue 360 and index 360 holds hue 0, so the gradient passes through the hues in
	 * reverse order from top to bottom.
	 */
	private static int[] buildHueColors()
	{
		final int[] hue = new int[361];

		final float[] hsv = new float[] { 0, 1, 1 };
		for (int i = hue.length - 1, j = 0; i >= 0; i--, j++)
		{
			hsv[0] = i;
			hue[j] = Color.HSVToColor(hsv);
		}

		return hue;
	}
	
	/**
	 * save is true at the end of a touch gesture, on trackball release and on setColor, and false
	 * for intermediate moves.
	 */
	public interface OnColorChangedListener
	{
		public void onColorChanged(int color, boolean save);
	}
}
