/*
 * Read-only lap totals and a short name, shared by calculated laps.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

public interface ILap {
	
    float getDistance();	
    float getTopSpeed();
    float getAverageSpeed();
    long getLapTime();
    String getLapName();
}
