/*
 * Holds the figures and split window shared by derived laps. A subclass sets numSplits, fills
 * splitHolder, runs the calculate methods and copies their results into the fields that the ILap
 * getters return.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import java.util.Iterator;
import java.util.LinkedList;

public abstract class CalculatedLap implements ILap {

    protected float distance = 0;
    protected float topSpeed = 0;
    protected float averageSpeed = 0;
    /**
     * Starts at the largest long so that any complete lap time compares lower.
     */
    protected long  lapTime = Long.MAX_VALUE;

    protected int numSplits;
    
    protected LinkedList<Split> splitHolder = new LinkedList<Split>();

    protected long calculateLapTime() {
    	// Returns -1 while fewer than numSplits splits are held.
    	if (splitHolder.size() >= numSplits) {
    		long time = 0;
	    	Iterator<Split> iter = splitHolder.iterator();
	    	while (iter.hasNext()) {
	    		time += iter.next().getSplitTime();
	    	}
	    	return time;
    	}
    	return -1;
    }
    
    /**
     * Gives zero when no split is held.
     */
    protected float calculateTopSpeed() {
		float top = 0;
    	Iterator<Split> iter = splitHolder.iterator();
    	while (iter.hasNext()) {
    		float s = iter.next().getTopSpeed();
    		if (s > top) {
    			top = s;
    		}
    	}
    	
    	return top;
    }

    protected float calculateAverageSpeed() {
    	float avg = 0;
    	Iterator<Split> iter = splitHolder.iterator();
    	while (iter.hasNext()) {
    		avg += iter.next().getAverageSpeed();
    	}
    	// Divides by numSplits, which gives an unweighted mean of the split averages: 20 and 30
    	// give 25.
    	return avg / numSplits;
    }

    protected float calculateDistance() {
    	float dist = 0;
    	Iterator<Split> iter = splitHolder.iterator();
    	while (iter.hasNext()) {
    		dist += iter.next().getDistance();
    	}
    	return dist;
    }
    
	@Override
	public float getDistance() {
		return distance;
	}

	@Override
	public float getTopSpeed() {
		return topSpeed;
	}

	@Override
	public float getAverageSpeed() {
		return averageSpeed;
	}

	@Override
	public long getLapTime() {
		return lapTime;
	}
	
	@Override
    public abstract String getLapName();

}
