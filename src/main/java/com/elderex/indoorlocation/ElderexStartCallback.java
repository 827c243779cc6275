package com.elderex.indoorlocation;

/**
 * Reports start-up and map download outcomes. After onFailure, positioning has stopped.
 */
public interface ElderexStartCallback {
    /**
     * Method called when positioning starts and all maps are ready to use
     */
    public void onAllMapsReady();

    /**
     * Method called when positioning stops on error of map download
     */
    public void onFailure();

    /**
     * Method called when positioning restarts because of error of content update and following
     * content auto update was successful
     */
    public void onRestartedAfterContentAutoUpdated();

    /**
     * Method called when map download is complete
     */
    public void onSuccess();

}
