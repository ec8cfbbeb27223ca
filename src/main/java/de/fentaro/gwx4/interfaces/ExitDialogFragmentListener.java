package de.fentaro.gwx4.interfaces;

/**
 * Interface für den Empfang von Ereignissen von Schließen-Benachrichtigungen.
 *
 * Macht nicht viel, sondern brauchen wir, um die Schließen-Benachrichtigungen speziell
 * identifizieren zu können.
 */
public interface ExitDialogFragmentListener extends AlertDialogFragmentListener {
    /**
     * This is the exit-specific close event, separate from the inherited onCloseAlertDialog
     * callback.
     */
    void onCloseExitDialog();
}
