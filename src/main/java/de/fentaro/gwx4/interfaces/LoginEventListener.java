/*
 * Receives login progress as a begin, text updates, and an end by cancel, an error description or
 * finish.
 */
package de.fentaro.gwx4.interfaces;

public interface LoginEventListener {
    public void onBegin();

    public void onCancel();

    public void onUpdate( String description );

    public void onError( String description );

    public void onFinished();

}
