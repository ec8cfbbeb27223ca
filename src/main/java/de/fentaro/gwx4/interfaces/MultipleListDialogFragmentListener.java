package de.fentaro.gwx4.interfaces;

import de.fentaro.gwx4.fragment.dialog.MultipleListDialogFragment;

import java.util.HashSet;

/**
 * The cancel method has the same name as in ListDialogFragmentListener, so a class implementing
 * both has one shared onCancelListDialog.
 */
public interface MultipleListDialogFragmentListener {
	/**
	 * Diese Methode wird ausgeführt, wenn die Eingabe gemacht wurde.
	 */
	void onCloseMultipleListDialog( MultipleListDialogFragment dialog, HashSet<String> selected );
	
	/**
	 * Diese Methode wird ausgeführt, wenn die Eingabe abgebrochen wurde.
	 */
	void onCancelListDialog();
}
