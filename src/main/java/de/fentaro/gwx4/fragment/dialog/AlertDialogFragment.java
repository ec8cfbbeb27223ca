/*
 * Shows a titled message dialog whose buttons depend on an integer type kept in the fragment
 * arguments, and tells a listener when the dialog closes. newInstance puts the title (with
 * trailing dots removed), the message and the type into the argument Bundle. onCreate copies them
 * into fields. onCreateView inflates the content into the frame from the base class and wires the
 * buttons for that type. Each button and the cancel control end in dismiss, so onDismiss is where
 * the listener hears of the close, and error listeners get their own callback for the OK type.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.interfaces.AlertDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ErrorDialogFragmentListener;
import de.fentaro.gwx4.interfaces.ExitDialogFragmentListener;
import de.fentaro.gwx4.util.FileLogger;

public class AlertDialogFragment extends DialogFragmentBase {

	/**
	 * Alert with two buttons, yes & no
	 */
	public static final int TYPE_LEFT_RIGHT_BUTTONS = 2;
	/**
	 * With type 0 the code wires neither btnLeft nor btnRight, so the cancel control set in
	 * onCreateView is the only handler attached.
	 */
	public static final int TYPE_NO_BUTTONS = 0;
	public static final int TYPE_OK_BUTTON = 1;
	public static final int TYPE_DOWNLOAD_PREV_VERSION = 3;
	private static String FRAGMENT_TAG = AlertDialogFragment.class.getSimpleName();
	private String title;
	private String message;
	private static String ENTRY_TITLE = "title";
	private static String ENTRY_MESSAGE = "message";
	private static String ENTRY_TYPE = "type";
	/**
	 * The listener is a plain field, not an argument, so a fragment recreated by the framework has
	 * none until setListener is called.
	 */
	private AlertDialogFragmentListener listener;
	private int type;
	private static FileLogger.Logger logger = FileLogger.getLogger(AlertDialogFragment.class.getSimpleName());
	/**
	 * Read only by the yes button of TYPE_DOWNLOAD_PREV_VERSION, so the caller must set it before
	 * that button is tapped; it becomes the id of the market URI.
	 */
	public String packageNameToOpen;
	
	/**
	 * The short form always uses TYPE_NO_BUTTONS.
	 */
	public static AlertDialogFragment newInstance(String _title, String _message, AlertDialogFragmentListener _listener) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		// Supply input as an argument.
		Bundle args = new Bundle();
		String titleT = removeDotsFromTheEnd(_title);
		args.putString(ENTRY_TITLE, titleT);
		args.putString(ENTRY_MESSAGE, _message);
		args.putInt(ENTRY_TYPE, TYPE_NO_BUTTONS);
		fragment.setArguments(args);
		fragment.setFragmentTag(FRAGMENT_TAG);
		fragment.listener = _listener;
		return fragment;
	}
	
	public static AlertDialogFragment newInstance(String _title, String _message, AlertDialogFragmentListener _listener, 
													int type) {
		AlertDialogFragment fragment = new AlertDialogFragment();
		// Supply input as an argument.
		Bundle args = new Bundle();
		String titleT = removeDotsFromTheEnd(_title);
		args.putString(ENTRY_TITLE, titleT);
		args.putString(ENTRY_MESSAGE, _message);
		args.putInt(ENTRY_TYPE, type);
		fragment.setArguments(args);
		fragment.setFragmentTag(FRAGMENT_TAG);
		fragment.listener = _listener;
		return fragment;
	}
	
	/**
	 * Drops the last character while the string still ends in a dot, so "Error..." becomes "Error"
	 * and "..." becomes "". The title must not be null, because endsWith is called on it.
	 */
	private static String removeDotsFromTheEnd(String title) {
		while (title.endsWith(".")) {
			title = title.substring(0, title.length()-1);
		}
		return title;
	}
	
	public void setListener(AlertDialogFragmentListener _listener) { 
        this.listener = _listener; 
    }
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			title = savedInstanceState.getString(ENTRY_TITLE);
			message = savedInstanceState.getString(ENTRY_MESSAGE);
			logger.d("Saved instance state recovered - title:" + title + " message:" + message);
		}
		
		// The arguments are read after the saved state, so their values always replace those from
		// savedInstanceState. With no arguments, both texts are null and the type is 0.
		title = ((getArguments() != null) ? getArguments().getString(ENTRY_TITLE) : null);
		message = ((getArguments() != null) ? getArguments().getString(ENTRY_MESSAGE) : null);
		type = ((getArguments() != null) ? getArguments().getInt(ENTRY_TYPE) : TYPE_NO_BUTTONS);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The content is inflated on its own and only added to dialogContent_fl of the base view
		// at the end.
		View contentView = inflater.inflate(R.layout.dialog_content_alert, container, false);
		
		setDialogTitle(title);
		
		TextView messageTV = (TextView) contentView.findViewById(R.id.txtMessage);
		messageTV.setText(message);
		
		setCancelOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		// The accept icon is set the same way for every type.
		setAcceptIconResource(R.drawable.toolbar2_download);
		
		final Button btnLeft = (Button) contentView.findViewById(R.id.btnLeft);
		final Button btnRight = (Button) contentView.findViewById(R.id.btnRight);
		
		// type holds one value, so at most one of the following blocks runs.
		if (type == TYPE_DOWNLOAD_PREV_VERSION) {
			btnLeft.setText(getString(R.string.yes));
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageNameToOpen));
					marketIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						startActivity(marketIntent);
					} catch (ActivityNotFoundException ae) {
						logger.e("No Market App -> PANIC");
						showAlertDialog(getString(R.string.error),
								getString(R.string.no_market));
					} finally {
						dismiss();
					}
				}
			});
			
			btnRight.setText(getString(R.string.no));
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
			
		}
		
		if (type == TYPE_LEFT_RIGHT_BUTTONS) {
			btnLeft.setText(getString(R.string.yes));
			btnLeft.setVisibility(View.VISIBLE);
			btnLeft.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// This casts the listener, so with TYPE_LEFT_RIGHT_BUTTONS any listener given
					// must implement ExitDialogFragmentListener. onCloseExitDialog runs before
					// dismiss, and therefore before the close callback in onDismiss.
					if (listener != null) {
						((ExitDialogFragmentListener)listener).onCloseExitDialog();
					}
					dismiss();
				}
			});
			
			btnRight.setText(getString(R.string.no));
			btnRight.setVisibility(View.VISIBLE);
			btnRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}
		
		if (type == TYPE_OK_BUTTON) {
			btnRight.setText(getString(R.string.ok));
			btnRight.setVisibility(View.VISIBLE);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			btnRight.setLayoutParams(params);
			btnRight.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					dismiss();
				}
			});
		}
		
		ViewGroup dialogFrameLayout = (ViewGroup) dialogView.findViewById(R.id.dialogContent_fl);
		dialogFrameLayout.addView(contentView);
		
		return dialogView;
	}

	@Override
    public void onDismiss(DialogInterface dialog) {
        if (listener != null) {
			if (type == TYPE_OK_BUTTON) {
				if (listener instanceof ErrorDialogFragmentListener) {
					((ErrorDialogFragmentListener)listener).onCloseErrorDialog();
				} else {
					listener.onCloseAlertDialog();	
				}
			} else {
				listener.onCloseAlertDialog();	
			}
		}
        // The listener is told before the base class handles the dismissal.
        super.onDismiss(dialog);
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		logger.d("onDestroyView() - " + getFragmentTag());
	}

}
