/*
 * Asks the user to confirm leaving or deleting an appointment and reports the answer as a numeric
 * Message to a Handler. newInstance stores the handler and the leave flag in static fields, so all
 * instances share them and the latest call sets both. onCreateView picks the question from leave
 * and wires three buttons that send their code through messageToHandler and then dismiss. No and
 * the cancel control only dismiss and send nothing.
 */
package de.fentaro.gwx4.fragment.dialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.util.FileLogger;

public class AppointmentLeaveDialogFragment extends DialogFragmentBase {

	private ImageButton btnClose;
	private static String FRAGMENT_TAG = AppointmentLeaveDialogFragment.class.getSimpleName();
	private static FileLogger.Logger logger = FileLogger.getLogger(FRAGMENT_TAG);
	/**
	 * Static, so a later newInstance call also changes where an earlier dialog's answer is sent.
	 */
	private static Handler handler;
	/**
	 * Static, like handler; it selects both the question text and which message code each button
	 * sends.
	 */
	private static boolean leave = false;
	
	public static AppointmentLeaveDialogFragment newInstance(Handler _handler, boolean _leave) {
		AppointmentLeaveDialogFragment fragment = new AppointmentLeaveDialogFragment();
		fragment.setFragmentTag(FRAGMENT_TAG);
		handler = _handler;
		leave = _leave;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View dialogView = super.onCreateView(inflater, container, savedInstanceState);
		
		View contentView = inflater.inflate(R.layout.dialog_content_leave_appointment, container, false);

		TextView tvMessage = (TextView)contentView.findViewById(R.id.txtMessage);
		Button btnYes = (Button)contentView.findViewById(R.id.btnYes);
		Button btnDontAsk = (Button)contentView.findViewById(R.id.btnDontAsk);
		Button btnNo = (Button)contentView.findViewById(R.id.btnNo);

		setDialogTitle(R.string.are_you_sure);
		// With leave true the leave question is shown; with false the delete question is shown.
		tvMessage.setText(leave ? R.string.appointment_leave_question : R.string.appointment_delete_question);
		btnYes.setText(R.string.yes);
		btnDontAsk.setText(R.string.dont_ask_again);
		btnNo.setText(R.string.no);
		btnYes.setVisibility(View.VISIBLE);
		btnDontAsk.setVisibility(View.VISIBLE);
		btnNo.setVisibility(View.VISIBLE);
		
		setCancelOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
		// Message codes: 28/29 = yes (leave/delete), 30/31 = don't ask again (leave/delete)
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(leave) messageToHandler(28); 
				else messageToHandler(29);
				dismiss();
			}	
		});
		
		btnDontAsk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(leave) messageToHandler(30); 
				else messageToHandler(31);
				dismiss();
			}	
		});
		
		btnNo.setOnClickListener(new View.OnClickListener() {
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
	 * sendToTarget dispatches through handler, which is set by newInstance. If it is not set (for
	 * example after the dialog was restored), nothing is sent.
	 */
	private void messageToHandler(int action) {
		if (handler == null) {
			logger.d("messageToHandler() - no handler for action " + action);
			return;
		}
		// obtain takes a Message from the shared pool. sendToTarget then queues it on the looper
		// of the handler set as target, so handleMessage runs on that handler's thread rather than
		// in this click.
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = action;
		message.sendToTarget();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		logger.d("onDestroyView() - " + getFragmentTag());
		btnClose = null;
	}

}
