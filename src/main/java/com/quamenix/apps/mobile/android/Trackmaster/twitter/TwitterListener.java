package com.quamenix.apps.mobile.android.Trackmaster.twitter;

/**
 * Listener interface for TwitterEvent
 * 
 */
public interface TwitterListener {

    /**
     * Called after TwitterClient operation
     * @param result
     */
    void onTwitterUpdate(boolean result);
    
}
