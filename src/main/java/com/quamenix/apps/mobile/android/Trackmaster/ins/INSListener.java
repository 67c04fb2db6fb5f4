/*
 * Receives fused INS events and connection error codes from INS.
 */
package com.quamenix.apps.mobile.android.Trackmaster.ins;

public interface INSListener {

    public void eventOccurred(INSEvent insEvent);
    
    public void connectonErrorOccurred(int type);


}
