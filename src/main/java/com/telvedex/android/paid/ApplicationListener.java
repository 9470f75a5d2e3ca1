package com.telvedex.android.paid;

import com.telvedex.android.api.Playlist;

/**
 * Interface for application listeners
 */
public interface ApplicationListener {
    
    /** All possible error messages that can be reported */
    public static enum ErrorMessage {
        /**
         * NO_INTERNET_CONNECTIVITY is reported by startSync when there is no connection.
         */
        NO_INTERNET_CONNECTIVITY
    }

    /** What kind of action should be performed when onNewPlaylist() happens */
    public static enum PlaylistAction {
        /**
         * UPDATE keeps the selection and sliders. The other two values also reset the selection or
         * move the sliders to match the seed.
         */
        UPDATE,
        UPDATE_AND_RESET_SELECTION,
        UPDATE_AND_SET_SLIDERS_FROM_SEED
    }
    
    /**
     * Notifies subsribers about occured errors
     * 
     * @param errorMsg the error message to listen for, taken from the ErrorMessage enumeration
     */
    public void onError(ErrorMessage errorMsg);

    /**
     * Notifies subscribers if a new playlist has been set
     * 
     * @param playlist the new current playlist
     * @param playlistAction an action to perform with the playlist
     */
    public void onNewPlaylist(Playlist playlist, PlaylistAction playlistAction);
    
}
