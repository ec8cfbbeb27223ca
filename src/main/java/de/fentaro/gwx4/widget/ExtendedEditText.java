package de.fentaro.gwx4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * EditText that remembers its TextWatchers, so that a recycled row can drop them all at once,
 * and that tells a LayoutListener how much room the soft keyboard takes while it has the focus.
 */
public class ExtendedEditText extends EditText {

	/**
	 * Receives the height of a spacer that keeps the focused editor scrollable above the soft
	 * keyboard.
	 */
	public interface LayoutListener {
		void setSpacerHeight(int height);
	}

	/**
	 * Created on first use: TextView's constructor runs before field initialisers would.
	 */
	private ArrayList<TextWatcher> mWatchers;

	private LayoutListener mLayoutListener;

	private final Rect mVisibleFrame = new Rect();

	public ExtendedEditText(Context context) {
		super(context);
	}

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param listener may be null to stop the callbacks
	 */
	public void setLayoutListener(LayoutListener listener) {
		mLayoutListener = listener;
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		if (mWatchers == null) {
			mWatchers = new ArrayList<TextWatcher>();
		}
		mWatchers.add(watcher);
		super.addTextChangedListener(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		if (mWatchers != null) {
			mWatchers.remove(watcher);
		}
		super.removeTextChangedListener(watcher);
	}

	/**
	 * Removes every TextWatcher added through addTextChangedListener.
	 */
	public void clearTextChangedListeners() {
		if (mWatchers == null) {
			return;
		}
		for (TextWatcher watcher : mWatchers) {
			super.removeTextChangedListener(watcher);
		}
		mWatchers.clear();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mLayoutListener != null && hasFocus()) {
			mLayoutListener.setSpacerHeight(getKeyboardHeight());
		}
	}

	/**
	 * The part of the root view below the visible window frame, which is the room the soft
	 * keyboard covers. For example, a root of 1800px with a visible frame ending at 1100px gives 700.
	 */
	private int getKeyboardHeight() {
		View root = getRootView();
		root.getWindowVisibleDisplayFrame(mVisibleFrame);
		int[] location = new int[2];
		root.getLocationOnScreen(location);
		int hidden = location[1] + root.getHeight() - mVisibleFrame.bottom;
		return Math.max(0, hidden);
	}
}
