/*
 * Receives from a participant list adapter the maximum-reached state and the position of each
 * selected item.
 */
package de.fentaro.gwx4.interfaces;

public interface ParticipantDialogAdapterListener {
	public void onReachMaximumParticipants( boolean isVisible );
	
	public void onDialogItemSelected( int position );
}
