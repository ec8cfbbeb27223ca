package de.fentaro.gwx4.interfaces;

/**
 * Interface für den Empfang von Ereignissen von Fehlermeldungen.
 *
 * Macht nicht viel, sondern brauchen wir, um die Fehlermeldungen speziell
 * identifizieren zu können.
 */
public interface ErrorDialogFragmentListener extends AlertDialogFragmentListener {
    /**
     * This is the error-specific close event, separate from the inherited onCloseAlertDialog
     * callback.
     */
    void onCloseErrorDialog();
}
