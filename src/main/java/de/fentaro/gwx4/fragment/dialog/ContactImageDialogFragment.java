/*
 * Shows a contact's picture in a dialog titled with the contact's name. newInstance puts the name
 * and GGUID into the arguments, and onCreate reads them into fields. onCreateView starts a thread
 * that fills image from a cached file or from HackEntity, then posts code 1 to handler, which sets
 * the drawable on the handler's thread. The handler also accepts code 62, which carries a Bitmap,
 * and code 63, which stops later code 1 messages from applying image.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.cache.FileCache;
import de.fentaro.gwx4.provider.entity.HackEntity;
import de.fentaro.gwx4.provider.exceptions.ServerException;
import de.fentaro.gwx4.util.FileLogger;

import java.io.IOException;
import java.net.URISyntaxException;

public class ContactImageDialogFragment extends DialogFragmentBase {

	private static String FRAGMENT_TAG = ContactImageDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(ContactImageDialogFragment.class.getSimpleName());
	
	private static String ENTRY_CONTACT_GGUID = "contact_gguid";
	private static String ENTRY_CONTACT_NAME = "contact_name";
	
	private Drawable image;
	private String gguid, name;
	private ImageView contactImage;
	/**
	 * Set only by message 63. Once true, message 1 no longer shows image, while message 62 is
	 * still applied.
	 */
	private Boolean isOutOfMemory = false;
	
	public static ContactImageDialogFragment newInstance(String name, String contactGguid) {
		ContactImageDialogFragment fragment = new ContactImageDialogFragment();
		fragment.setFragmentTag(FRAGMENT_TAG);
		Bundle args = new Bundle();
		args.putString(ENTRY_CONTACT_NAME, name);
		args.putString(ENTRY_CONTACT_GGUID, contactGguid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (savedInstanceState != null) {
			gguid = savedInstanceState.getString(ENTRY_CONTACT_GGUID);
			name = savedInstanceState.getString(ENTRY_CONTACT_NAME);
			
			logger.d("Saved instance state recovered - contact GGUID:" + gguid + " name:" + name);
		}
		
		// As in the other dialogs, the arguments are read last, so they win over the saved state.
		// With no arguments, both values are null and the title is null.
		gguid = ((getArguments() != null) ? getArguments().getString(ENTRY_CONTACT_GGUID) : null);
		name = ((getArguments() != null) ? getArguments().getString(ENTRY_CONTACT_NAME) : null);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogView = super.onCreateView(inflater, container, savedInstanceState);
		
		View contentView = inflater.inflate(R.layout.dialog_content_contact_image, container, false);
		this.contactImage = (ImageView)contentView.findViewById(R.id.imgContactImage);

		// The loading thread starts only while image is still null. image is a field, so it lasts
		// as long as this fragment instance.
		if (image == null) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						// The cached file is checked first; HackEntity is called only when it is
						// missing. Each listed exception is only logged, and image stays null or
						// keeps whatever value it had.
						if (FileCache.isFileExist(0, "contact_image.png")) { 
							image = Drawable.createFromPath(FileCache.getFile(0, "contact_image.png").getAbsolutePath());
						} else {
							image = HackEntity.getInstance().getContactImage(context, gguid, handler);
						}
					} catch (IOException ioe) {
						logger.e("Error!", ioe);
					} catch (URISyntaxException use) {
						logger.e("Error!", use);
					} catch (ServerException se) {
						logger.e("Error!", se);
					}
					
					// A message is posted only for a non-null image, so a failed load leaves the
					// view as inflated.
					if (image != null) {
						messageToUIThread(1, null);
					}
				}
			}).start();
		}

		setDialogTitle(name);
		
		setCancelOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		ViewGroup dialogFrameLayout = (ViewGroup) dialogView.findViewById(R.id.dialogContent_fl);
		dialogFrameLayout.addView(contentView);
		
		return dialogView;
	}
	
	/**
	 * Made with the no-argument constructor, so it is bound to the looper of the thread that
	 * builds the fragment. For that reason the view is changed there and not on the loading
	 * thread.
	 */
	private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Every message is dropped while controller is null or reports the browser not
            // running.
            if (controller != null && controller.isBrowserRunning()) {
	            switch (msg.what) {		            
		            case 1: // image loaded
		            	if (!isOutOfMemory && controller.isBrowserRunning() && contactImage != null) {
		            		contactImage.setImageDrawable(image);
		            	}
		            	break;
		            case 62: // bitmap delivered in msg.obj
		            	if (contactImage != null) {
		            		// Code 62 needs msg.obj to be a Bitmap, which is wrapped with this
		            		// fragment's resources.
		            		contactImage.setImageDrawable(new BitmapDrawable(getResources(), (Bitmap)msg.obj));
		            	}
		            	break;
		            case 63: // out of memory while loading
		            	isOutOfMemory = true;
		            	break;
		            }
            }
        }
	};
	
	/**
	 * obj is set only for non-null content, so code 1 arrives with an empty obj.
	 */
	public void messageToUIThread(int messageID, Object content) { 
    	Message message = Message.obtain();
        message.setTarget(handler);
        message.what = messageID;
        if (content != null) {
        	message.obj = content;
        }
        message.sendToTarget();
    }

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		// After the view is destroyed, code 1 and code 62 find contactImage null and skip the
		// update.
		contactImage = null;
	}
}
