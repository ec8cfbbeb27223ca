package de.fentaro.gwx4.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.activity.Login;
import de.fentaro.gwx4.controller.TabController;

/**
 * One tab of the tablet tab bar: icon, label and, for tabs that may be closed, a close button.
 * A click on the tab selects it through its TabController; the close button is handled by the
 * controller's own OnClickListener. The active tab is shown through the selected state.
 */
public class TabView extends LinearLayout {

	private static final int COLOR_NORMAL = 0xFF3C3C3C;

	private static final int COLOR_PRESSED = 0xFF555555;

	private static final int COLOR_SELECTED = 0xFF0077A3;

	private static final int ICON_SIZE_DP = 24;

	private static final int PADDING_DP = 8;

	private final ImageView mIcon;

	private final TextView mLabel;

	private final ImageView mRemoveButton;

	private TabController mController;

	/**
	 * @param removeButton true if the tab gets a close button
	 */
	public TabView(Context context, boolean removeButton) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setClickable(true);
		setFocusable(true);

		int padding = dp(PADDING_DP);
		int iconSize = dp(ICON_SIZE_DP);
		setPadding(padding, 0, padding, 0);
		setBackgroundDrawable(createBackground());

		mIcon = new ImageView(context);
		mIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		mIcon.setVisibility(GONE);
		LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
		iconParams.rightMargin = padding;
		addView(mIcon, iconParams);

		mLabel = new TextView(context);
		mLabel.setTextColor(0xFFFFFFFF);
		mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		mLabel.setMaxLines(1);
		mLabel.setEllipsize(TextUtils.TruncateAt.END);
		// The whole tab is capped at Login.maxTabWidthPX; the label takes what the icon and the
		// close button leave of it.
		if (Login.maxTabWidthPX > 0) {
			mLabel.setMaxWidth(Math.max(0, Login.maxTabWidthPX - 2 * iconSize - 4 * padding));
		}
		addView(mLabel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		if (removeButton) {
			mRemoveButton = new ImageView(context);
			mRemoveButton.setImageResource(R.drawable.toolbar_x);
			mRemoveButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
			mRemoveButton.setClickable(true);
			LayoutParams removeParams = new LayoutParams(iconSize, iconSize);
			removeParams.leftMargin = padding;
			addView(mRemoveButton, removeParams);
		} else {
			mRemoveButton = null;
		}
	}

	/**
	 * Connects the tab to its controller: a click on the tab selects it, a click on the close
	 * button goes to the controller's onClick, which removes the tab.
	 */
	public void setController(TabController controller) {
		mController = controller;
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mController.onTabSelected();
			}
		});
		if (mRemoveButton != null) {
			mRemoveButton.setOnClickListener(controller);
		}
	}

	/**
	 * @param title the tab text
	 * @param imageResId icon resource, or -1 for a tab without icon
	 */
	public void setLabel(String title, int imageResId) {
		mLabel.setText(title);
		if (imageResId != -1) {
			mIcon.setImageResource(imageResId);
			mIcon.setVisibility(VISIBLE);
		} else {
			mIcon.setVisibility(GONE);
		}
	}

	private StateListDrawable createBackground() {
		StateListDrawable background = new StateListDrawable();
		background.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(COLOR_PRESSED));
		background.addState(new int[] { android.R.attr.state_selected }, new ColorDrawable(COLOR_SELECTED));
		background.addState(new int[] { android.R.attr.state_focused }, new ColorDrawable(COLOR_SELECTED));
		background.addState(new int[] {}, new ColorDrawable(COLOR_NORMAL));
		return background;
	}

	private int dp(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
