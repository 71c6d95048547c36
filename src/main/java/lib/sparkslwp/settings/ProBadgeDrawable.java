/*
 * Draws a gold diagonal "PRO" ribbon across the top-right corner of whatever bounds it is drawn
 * into, for use as a badge overlay or dialog icon. The constructor measures the text once and
 * derives the ribbon size, corner offset and intrinsic size from it. draw() then reuses the same
 * scratch Rect for the clip bounds. It shifts and rotates the canvas so the ribbon and text are
 * drawn centred on the origin.
 */
package lib.sparkslwp.settings;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import lib.colorpicker.DisplayUtil;

final class ProBadgeDrawable extends Drawable {

    /**
     * Scratch rectangle shared by the constructor (text bounds) and draw() (clip bounds); its
     * contents are only valid within one of those calls.
     */
    private final Rect mBounds = new Rect();
    private final Paint mPaint = new Paint();

    private final int mTextLeft;
    private final int mTextTop;
    private final int mTextWidth;
    private final int mTextHeight;
    private final int mOffset;
    private final int mRectWidth;
    private final int mRectHeight;
    private final int mInset;
    private final int mLength;

    ProBadgeDrawable(float inset) {
        mPaint.setTextSize(DisplayUtil.dpToPx(14));
        mPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL); // Paint parameters

        mPaint.getTextBounds("PRO", 0, "PRO".length(), mBounds);
        mTextLeft = mBounds.left;
        mTextTop = mBounds.top;
        mTextWidth = mBounds.width();
        mTextHeight = mBounds.height(); // Text bounds data

        // Offset is half the text's diagonal scaled by a cosine term, plus a quarter of the text
        // height. For text measuring 30x10 px it comes to about 14 + 2 = 16 px.
        final int a = mTextWidth, b = mTextHeight;
        final double angle = 0.7853 - StrictMath.atan2(a, b);
        final int offset = (int) (0.5 * Math.sqrt(a * a + b * b) * StrictMath.cos(angle)) + b / 4;

        mOffset = offset; // Image offset
        // The ribbon is made far wider than the text so that, once rotated, it spans the whole
        // corner and the clip trims its ends.
        mRectWidth = mTextWidth * 10; // Rect width
        mRectHeight = (int) (mTextHeight * 1.5f); // Rect height
        mInset = (int) DisplayUtil.dpToPx(inset); // Inset
        // Corner size that holds the rotated ribbon: the offset plus the ribbon height times root
        // two. With text of 30x10 px this is 16 + 15 * 1.4142, which truncates to 37 px.
        mLength = (int) (offset + mRectHeight * 1.4142f); // Diagonal length
    }

    ProBadgeDrawable() {
        this(0);
    }

    @Override
    public void draw(Canvas canvas) {
        // Narrowing the clip on the right by mInset keeps the ribbon that far from the right edge;
        // the same inset is added to the intrinsic size.
        canvas.getClipBounds(mBounds);
        mBounds.right -= mInset;
        canvas.clipRect(mBounds);
        // With a clip origin of zero, these values move the text's measured box so its centre sits
        // on the ribbon's centre after the translate and rotate below.
        final float dx = mBounds.left - mTextLeft - mTextWidth / 2f;
        final float dy = mBounds.top - mTextTop - mTextHeight / 2f; // clip bounds and text offsets
        canvas.save();

        // Moves the origin to mOffset in from the right and top edges, so the rectangle centred
        // there cuts across the corner at 45 degrees.
        canvas.translate(mBounds.width() - mOffset, mOffset);
        canvas.rotate(45); // translate and rotate canvas

        mPaint.setColor(0xFFFFB932); // gold rectangle
        canvas.drawRect(-mRectWidth / 2f, -mRectHeight / 2f, +mRectWidth / 2f, +mRectHeight / 2f, mPaint);

        mPaint.setColor(0xFF404040); // dark-gray text
        canvas.drawText("PRO", dx, dy, mPaint);

        canvas.restore();
    }

    @Override
    public void setAlpha(int a) {
        mPaint.setAlpha(a); // set paint alpha
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter); // set paint filter
    }

    @Override
    public int getOpacity() {
        // Translucent because the ribbon leaves most of the bounds uncovered and the paint alpha
        // can be changed.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        // Square intrinsic size: the ribbon's corner span plus the right-edge inset.
        return mLength + mInset;
    }

    @Override
    public int getIntrinsicHeight() {
        return mLength + mInset;
    }

    @Override
    public int getMinimumWidth() {
        return getIntrinsicWidth();
    }

    @Override
    public int getMinimumHeight() {
        return getIntrinsicHeight();
    }
}
