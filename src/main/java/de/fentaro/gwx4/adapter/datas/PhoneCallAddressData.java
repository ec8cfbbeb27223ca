/*
 * A phone call row filled through setters with the contact's name, extra info, call state, number,
 * type and gguid, then bound by convertView. The contact picture starts as a default chosen by
 * contact type; if a gguid is set, a ContactImageLoader is started once and, when it reports
 * message 1 to the handler, the loaded image is pushed to every ImageView currently registered in
 * contactImageHolders. convertView registers the thumbnail and detachView unregisters it, so only
 * bound rows receive the late image.
 */
package de.fentaro.gwx4.adapter.datas;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.core.entity.Gguid;
import de.fentaro.gwx4.provider.entity.details.Phonecall;
import de.fentaro.gwx4.util.ContactImageLoader;
import de.fentaro.gwx4.util.Utility;

import java.util.HashSet;
import java.util.Set;

public class PhoneCallAddressData extends Data implements View.OnClickListener {

	/**
	 * NOT_INITIALIZED and UNKNOWN get no default picture; UNKNOWN also forces the unknown-contact
	 * name and hides the extra info line.
	 */
	public enum ContactType {
		NOT_INITIALIZED, 
		PERSON,
		COMPANY,
		UNKNOWN
	}

	/**
	 * Shared by all instances and mutated by setData before each use, so its data must be set
	 * again right before every query or start.
	 */
	private static final Intent callIntent = new Intent(Intent.ACTION_DIAL);

	private String contactName = "";
	private String plusInfo = "";
	private String callState = "";
	private String phoneNumber = "";
	private Drawable contactPicture = null;
	private ContactType contactType = ContactType.NOT_INITIALIZED;
	private Gguid contactGguid = null;
	private Set<ImageView> contactImageHolders = new HashSet<ImageView>();
	private ContactImageLoader contactImageLoader = null;

	/**
	 * Created without a looper argument, so it delivers on the looper of the thread that
	 * constructs this object.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: // contact image loaded
				contactPicture = contactImageLoader.getContactImage();
				for (ImageView current : contactImageHolders) {
					current.setImageDrawable(contactPicture);
				}
				break;

			default:
				break;
			}
		}
	};

	public PhoneCallAddressData() {
		super(11);

		setItemType(1);

	}

	public void setContactName(final String contactName) {
		this.contactName = contactName;
	}

	public void setPlusInfo(final String plusInfo) {
		this.plusInfo = plusInfo;
	}

	public void setCallState(final String callState) {
		this.callState = callState;
	}

	public void setPhoneNumber(final String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setContactType(final ContactType contactType) {
		this.contactType = contactType;
	}

	public void setContactGguid(final Gguid contactGguid) {
		this.contactGguid = contactGguid;
	}

	private void setDefaultPicture() {
		// Only called while contactPicture is null, so it never overwrites a loaded contact image.
		switch (contactType) {
		case COMPANY:
			contactPicture = context.getResources().getDrawable(R.drawable.phonecall_default_company);
			break;
		case PERSON:
			contactPicture = context.getResources().getDrawable(R.drawable.phonecall_default_person);
			break;
		default:
			contactPicture = null;
		}
	}

	@Override
	public void convertView(final View convertView) {
		populateName(convertView);
		populatePlusInfo(convertView);
		populateCallState(convertView);
		populatePhoneNumber(convertView);
		populatePicture(convertView);
		populateName(convertView);
	}

	private void populateName(final View convertView) {
		String name = contactName;
		final TextView nameView = (TextView) convertView.findViewById(R.id.contact_name);

		// A blank name falls back to a resource string for COMPANY and PERSON; UNKNOWN ignores the
		// name and gives the view a weight of 2 with zero height; NOT_INITIALIZED shows the name
		// as is.
		switch (contactType) {
		case COMPANY:
			if (Utility.isEmpty(name)) {
				name = context.getString(R.string.unknown_company);
			}
			break;

		case PERSON:
			if (Utility.isEmpty(name)) {
				name = context.getString(R.string.unknown_contact);
			}
			break;
		case UNKNOWN:
			name = context.getString(R.string.unknown_contact);
			final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2);
			nameView.setLayoutParams(params);
			break;
		}

		nameView.setText(name);
	}

	private void populatePlusInfo(final View convertView) {
		switch (contactType) {
		case UNKNOWN:
			convertView.findViewById(R.id.plus_info).setVisibility(View.GONE);
			break;
		default:
			((TextView) convertView.findViewById(R.id.plus_info)).setText(plusInfo);
			convertView.findViewById(R.id.plus_info).setVisibility(View.VISIBLE);
			break;
		}

	}

	private void populateCallState(final View convertView) {
		((TextView) convertView.findViewById(R.id.call_state_text)).setText(callState);
		((ImageView) convertView.findViewById(R.id.call_state_icon)).setImageResource(
				Phonecall.getPhonecallStateIcon(callState));
	}

	private void populatePhoneNumber(final View convertView) {

		final TextView button = (TextView) convertView.findViewById(R.id.call_button);
		final TextView text = (TextView) convertView.findViewById(R.id.phone_number_text);

		if (showCallButton()) {
			button.setText(context.getString(R.string.call) + ": " + phoneNumber);
			button.setVisibility(View.VISIBLE);
			button.setOnClickListener(this);

			text.setVisibility(View.GONE);
		} else {
			text.setText(phoneNumber);
			text.setVisibility(View.VISIBLE);

			button.setVisibility(View.GONE);
		}
	}

	/**
	 * True only if a number is set, the device has telephony and some activity handles a dial
	 * intent for it; e.g. a tablet without telephony shows the plain number text.
	 */
	private boolean showCallButton() {
		boolean hasTelephoneFeature = false;

		if (phoneNumber != null) {
			final PackageManager packageManager = context.getPackageManager();

			callIntent.setData(Uri.parse("tel:" + phoneNumber));
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
					packageManager.queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				hasTelephoneFeature = true;
			}
		}

		return hasTelephoneFeature;
	}

	private void populatePicture(final View convertView) {
		final ImageView imageView = (ImageView) convertView.findViewById(R.id.thumbnail);

		contactImageHolders.add(imageView);

		if (contactPicture == null) { // set default image depending on contact
			// type
			setDefaultPicture();
		}

		// The loader is created at most once per object, so rebinding never starts a second load;
		// until it finishes the default picture is shown.
		if (contactGguid != null && contactImageLoader == null) {
			contactImageLoader = new ContactImageLoader(handler, context);
			contactImageLoader.loadImage(contactGguid);
		}

		imageView.setImageDrawable(contactPicture);
	}

	@Override
	public void onClick(final View v) {
		// The data is set again because another instance may have changed the shared intent since
		// this row was bound.
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		context.startActivity(callIntent);
	}

	@Override
	public void detachView(final View view) {
		contactImageHolders.remove((ImageView) view.findViewById(R.id.thumbnail));
	}

	@Override
	public String getGguid() {
		// Requires setContactGguid to have been called with a non-null value.
		return contactGguid.idAsText;
	}

}
