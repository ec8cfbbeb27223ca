/*
 * Receives download progress: a start description, percent updates, then an end by cancel, by an
 * error with the full path, or by the finished file.
 */
package de.fentaro.gwx4.interfaces;

import java.io.File;

public interface DownloadEventListener {
    public void onBegin( String description );

    public void onCancel();

    public void onUpdate( int percent );

    public void onError( Exception description, String FullPath );

    public void onFinished( File Result, String FileNameFull );
}
