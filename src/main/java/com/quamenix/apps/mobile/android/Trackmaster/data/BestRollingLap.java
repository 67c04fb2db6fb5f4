package com.quamenix.apps.mobile.android.Trackmaster.data;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Picks the fastest run of numSplits consecutive splits across all laps, so a rolling lap may
 * start at any split and span two laps.
 */
public class BestRollingLap extends CalculatedLap {

	public BestRollingLap(ArrayList<Lap> laps) {
		numSplits = laps.get(0).getSplits().size();
		long tempTime = Long.MAX_VALUE;
		
		Iterator<Lap> iterLap = laps.iterator();
		while (iterLap.hasNext()) {
			Lap lap = iterLap.next();
			Iterator<Split> iterSplit = lap.getSplits().iterator();
			while (iterSplit.hasNext()) {
				push(iterSplit.next());
				tempTime = calculateLapTime();
				// calculateLapTime returns -1 until the window is full, so only complete windows
				// can set lapTime; the other figures come from the same window.
				if (tempTime > 0 && tempTime < lapTime) {
					lapTime = tempTime;
					topSpeed = calculateTopSpeed();
					averageSpeed = calculateAverageSpeed();
					distance = calculateDistance();
				}
			}
		}
	}

	private void push(Split split) {
		splitHolder.offer(split);
		if (splitHolder.size() > numSplits) {
			splitHolder.poll();
		}
	}
	
	@Override
	public String getLapName() {
		return "R";
	}
}
