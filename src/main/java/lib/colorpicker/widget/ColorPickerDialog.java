/*
 * A dialog for picking a color, with a ColorPanel above a row holding a ColorButton preview and a
 * hex text field. Panel changes arrive through onColorChanged, which recolors the preview and,
 * when asked, rewrites the hex field; typing in the field parses the hex and pushes the color into
 * both preview and panel. currentHex holds the text the code itself last wrote, so the watcher can
 * ignore those echoes and restore it after bad input. Tapping the preview reports its color to the
 * listener and closes the dialog.
 */
package lib.colorpicker.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

@SuppressWarnings("all")
public final class ColorPickerDialog extends Dialog implements
		View.OnClickListener,
		ColorPanel.OnColorChangedListener {

	/**
	 * May be null; onClick then only dismisses.
	 */
	private final OnColorSelectedListener listener;

	private ColorPanel colorPanel;
	private ColorButton previewView;
	private EditText hexInput;

	/**
	 * Last text written by updateHex; the watcher compares against it to tell code edits from user
	 * edits.
	 */
	private String currentHex = null;
	/**
	 * Cursor offset to restore after the field is rewritten.
	 */
	private int cursorPos = 0;

	public ColorPickerDialog(Context context, int initialColor,
			OnColorSelectedListener listener) {

		super(context);
		setupWindow(initialColor);
		this.listener = listener;
	}

	@Override
	public void onColorChanged(int color, boolean updateHex) {

		previewView.setColor(color);

		if (updateHex) {
			updateHex(color);
		}
	}

	@Override
	public void onClick(View v) {

		// Only a tap on the preview reports a color; the dialog closes either way.
		if ((v == previewView) && (listener != null)) {
			final int col = previewView.getColor();
			listener.onColorSelected(col);
		}

		dismiss();
	}

	@Override
	public Bundle onSaveInstanceState() {

		final Bundle state = super.onSaveInstanceState();
		// Saves the preview's color, which has forced alpha, so restoring gives the panel what was
		// on screen.
		state.putInt("new_color", previewView.getColor());

		return state;
	}

	@Override
	public void onRestoreInstanceState(Bundle state) {

		super.onRestoreInstanceState(state);
		final int col = state.getInt("new_color");
		// Restores only the panel; the preview and hex field are not set here.
		colorPanel.setColor(col);
	}

	private void setupWindow(int initialColor) {

		getWindow().setFormat(PixelFormat.RGB_888);
		// Must precede buildLayout, which calls setContentView, because window features cannot be
		// requested once content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		buildLayout(initialColor);
	}

	private void updateHex(int color) {

		final int red = Color.red(color);
		final int blue = Color.blue(color);
		final int green = Color.green(color);

		// Six hex digits in RRGGBB order; alpha is dropped.
		final String colorStr = toHexByte(red) + toHexByte(green) + toHexByte(blue);
		currentHex = colorStr.toUpperCase();

		final int count = currentHex.length();
		int idx = count;

		// Strip leading zeros.
		for (int i = 0; i < count; i++) {
			if (currentHex.charAt(i) != '0') {
				idx = i;
				break;
			}
		}

		// E.g. 0x00A0FF becomes A0FF; all zeros becomes an empty string, since idx stays at count.
		currentHex = currentHex.substring(idx);
		// Shifts the saved cursor left by the number of stripped digits, not below 0; e.g.
		// position 5 with 2 stripped becomes 3.
		cursorPos = Math.max(0, cursorPos - idx);
		// This fires the watcher, which returns at once because the text now equals currentHex.
		hexInput.setText(currentHex);
		hexInput.setSelection(cursorPos);
	}

	private void buildLayout(int initialColor) {

		final Rect bounds = new Rect();
		final View decorView = getWindow().getDecorView();
		decorView.getWindowVisibleDisplayFrame(bounds);
		// Shorter side of the visible display frame; the preview and the field each get 40% of it.
		final int min = Math.min(bounds.width(), bounds.height());
		final Context context = getContext();
		final LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);
		setContentView(root);

		colorPanel = new ColorPanel(context);
		previewView = new ColorButton(context);
		hexInput = new EditText(context);
		final int lenPx = (int) (min * 0.4F);
		final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lenPx, ViewGroup.LayoutParams.WRAP_CONTENT);

		final LinearLayout panels = new LinearLayout(context);
		panels.setOrientation(LinearLayout.HORIZONTAL);

		final LinearLayout leftRow = new LinearLayout(context);
		leftRow.setOrientation(LinearLayout.HORIZONTAL);
		leftRow.setGravity(Gravity.START);
		leftRow.addView(previewView, lp);
		final LinearLayout rightRow = new LinearLayout(context);
		rightRow.setOrientation(LinearLayout.HORIZONTAL);
		rightRow.setGravity(Gravity.END);
		rightRow.addView(hexInput, lp);

		LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		);
		leftParams.gravity = Gravity.START;
		panels.addView(leftRow, leftParams);
		LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
		);
		rightParams.gravity = Gravity.END;
		panels.addView(rightRow, rightParams);

		root.addView(colorPanel);
		root.addView(panels);

		previewView.setBorderSize(0.5F);
		previewView.setText(android.R.string.ok);
		previewView.setOnClickListener(this);
		colorPanel.setTag("portrait");
		colorPanel.setOnColorChangedListener(this);
		colorPanel.setColor(initialColor);
		hexInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
		hexInput.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		hexInput.setSingleLine();
		hexInput.setGravity(Gravity.END);
		hexInput.addTextChangedListener(new HexTextWatcher());
	}

	private static String toHexByte(int col) {

		// Integer.toHexString gives lowercase digits without padding, so a single digit gets a
		// leading zero, e.g. 10 becomes 0a.
		String s = Integer.toHexString(col);

		if (s.length() == 1) {
			s = "0" + s;
		}

		return s;
	}

	private final class HexTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable s) {

			final String str = s.toString();

			// Skips changes made by updateHex or the restore below, which would otherwise re-enter
			// this parsing.
			if (str.equals(currentHex)) {
				return;
			}

			final int end = hexInput.getSelectionEnd();

			try {

				if (str.isEmpty()) {
					cursorPos = 0;
				} else {

					final int len = str.length();
					// Keeps the cursor's distance from the end as if the text were padded to six
					// digits; e.g. A0FF with the cursor at 2 gives 2 + 6 - 4 = 4.
					cursorPos = Math.min(end + 6 - len, 6);
				}

				final int col;

				if (str.isEmpty()) {
					col = 0xFF000000;
				} else {
					// Non-hex text or a value above 0x7FFFFFFF throws into the catch; a seventh
					// digit lands in the alpha byte, which is forced to 0xFF anyway.
					col = 0xFF000000 | Integer.valueOf(str, 16);
				}

				previewView.setColor(col);
				// Panel and preview both take the typed color, keeping the two views in step.
				colorPanel.setColor(col);
			} catch (Throwable ignored) {

				// Invalid input: restore the last valid text.
				hexInput.setText(currentHex);
				// The restore just above re-enters this watcher, which returns early since the
				// text equals currentHex; the cursor is clamped to the text length.
				int len = currentHex.length();
				final int pos = Math.min(cursorPos, len);
				hexInput.setSelection(pos);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	/**
	 * Receives the confirmed color, always opaque because ColorButton forces alpha.
	 */
	public interface OnColorSelectedListener {
		void onColorSelected(int col);
	}
}
