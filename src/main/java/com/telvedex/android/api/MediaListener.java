/*
 * Callbacks MediaController makes for storage broadcasts, scan start and end, and batches of new
 * tracks.
 */
package com.telvedex.android.api;

import java.util.List;

interface MediaListener {

    void onMediaEvent(MediaEvent event);
    void onFoundNewTracks(List<BaseTrack> tracks);
    void onScanningMediaStoreStarted();
    void onScanningMediaStoreFinished();
    void onProcessingNewTracksStarted();
    void onProcessingNewTracksFinished();
}
