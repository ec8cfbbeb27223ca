package de.fentaro.gwx4.interfaces;

/**
 * Basisinterface für den Empfang von Ereignissen von Meldungsfenstern.
 *
 */
public interface AlertDialogFragmentListener {
    /**
     * Die Meldung, dass sich das Fenster schließen soll.
     */
    void onCloseAlertDialog();
}
