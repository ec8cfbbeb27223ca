/*
 * Shows a dialog saying no installed app can open a document, with the search term appended in
 * brackets. Accepting launches an app-market search for that term. If no activity can handle the
 * market link, it logs the failure and shows an error alert instead. setSearchFor must be called
 * before the view is created, because the message text is built only once, in onCreateView.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

public class MarketDialogFragment extends DialogFragmentBase {
	
	private static String FRAGMENT_TAG = MarketDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(MarketDialogFragment.class.getSimpleName());

	/**
	 * Starts empty, so unless setSearchFor runs first, both the message and the market query carry
	 * an empty term.
	 */
	private String searchFor = "";
	
	public static MarketDialogFragment newInstance() {
		
		MarketDialogFragment f = new MarketDialogFragment();
		
		Bundle args = new Bundle();
		f.setArguments(args);
		f.setFragmentTag(FRAGMENT_TAG);
		
		return f;
	} 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
        View sv = super.onCreateView(inflater, container, savedInstanceState);		
		
    	// Inflated without attaching to the container; it is added into the base dialog's
    	// dialogContent_fl at the end of this method.
    	View v = inflater.inflate(R.layout.dialog_content_alert, container, false);

		setDialogTitle(getString(R.string.opening_document));
		TextView messageTV = (TextView)v.findViewById(R.id.txtMessage);
		// For a search term of "pdf", the message is the no_app text, a newline, then "(pdf)".
		messageTV.setText(getString(R.string.no_app) + "\n(" + searchFor + ")");
		
		// Cancel
		setCancelOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				MarketDialogFragment.this.dismiss();
			}
		});			
		
		// Download
		setAcceptIconResource(R.drawable.toolbar2_download);
		setAcceptOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=" + searchFor + "&c=apps"));
				goToMarket.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				try {
					startActivity(goToMarket);
				}
				catch (ActivityNotFoundException noMarket) {
					logger.e("No Market App -> PANIC");
					showAlertDialog(getString(R.string.error), getString(R.string.no_market));
				}
				finally {
					// The finally block closes this dialog in both cases, whether the market
					// opened or the error alert was shown.
					MarketDialogFragment.this.dismiss();
				}
			}
		});			
		
		// Put inflated view into parent view
		((ViewGroup) sv.findViewById(R.id.dialogContent_fl)).addView(v);
		
		return sv;		
	}
	
	public void setSearchFor(String searchExp) {
		searchFor = searchExp;
	}
}
