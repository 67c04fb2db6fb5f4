/*
 * Loads the tip strings once from an app resource array and returns one of them at random on each
 * call, through one shared instance created on the first request.
 */
package com.quamenix.apps.mobile.android.Trackmaster.tips;

import android.content.Context;

import com.quamenix.apps.mobile.android.Trackmaster.R;

/**
 * Helper methods to read quick tips and display them
 * 
 */
public class TipsHelper {

    private static TipsHelper tipsHelper = null;
    private int tipCount = 0;
    private String[] tips;
    
    protected TipsHelper(Context context) {
       tips = context.getResources().getStringArray(R.array.tips);
    }
    
    /**
     * Only the first call's context loads the tips, and every later call returns that same
     * instance whatever context it passes.
     */
    public static TipsHelper getInstance(Context context) {
        if (tipsHelper == null) {
            tipsHelper = new TipsHelper(context);
        }
        return(tipsHelper);
    }
    
    /**
     * @return Returns the tipCount.
     */
    public int getTipCount() {
        return tipCount;
    }
    
    public String getTip() {
        String result = null;
        if (tips != null) {
            // Math.random() is in [0, 1), so idx runs from 0 to length - 1. With 5 tips, 0.99 * 5
            // = 4.95 gives index 4. An empty array gives index 0, which throws.
            int idx = (int) (Math.random() * tips.length);
            result = tips[idx];
        }
        return(result);
    }
    
}
