package de.fentaro.gwx4.interfaces;

import de.fentaro.gwx4.fragment.dialog.ListDialogFragment;

/**
 * Receives either the chosen key and value from a ListDialogFragment, or a cancel.
 */
public interface ListDialogFragmentListener {
	/**
	 * Diese Methode wird ausgeführt, wenn die Eingabe gemacht wurde.
	 */
	void onCloseListDialog( ListDialogFragment dialog, String key, String value );
	
	/**
	 * Diese Methode wird ausgeführt, wenn die Eingabe abgebrochen wurde.
	 */
	void onCancelListDialog();
}
