/*
 * Shows the dashboard layout as a dialog without a title, styled with Theme_DashboardDialog;
 * newInstance takes no arguments, and onDismiss only hands off to the base class.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx4.R;

public class DashboardDialogFragment extends DialogFragmentBase {
	private static String FRAGMENT_TAG = DashboardDialogFragment.class.getSimpleName();

	public static DashboardDialogFragment newInstance() {
		DashboardDialogFragment f = new DashboardDialogFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.e("DIALOG onCreate", "DashboardDialogFragment");
		// setStyle has to run in onCreate, before the dialog is built, for the style to apply.
		setStyle(STYLE_NO_TITLE, R.style.Theme_DashboardDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialog_dashboard, container, false);
		return v;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
	}
}
