/*
 * Receives the participant dialog's result: either a dismissal, or OK with the selected
 * participants and an item position.
 */
package de.fentaro.gwx4.interfaces;

import de.fentaro.gwx4.core.entity.ParticipantData;

import java.util.ArrayList;

public interface ParticipantDialogFragmentListener {
	public void onDismissParticipantDialog();
	
	public void onOkParticipantDialog( ArrayList<ParticipantData> selectedParticipants, int itemPosition );
}
