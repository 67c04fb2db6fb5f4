/*
 * Builds a lap from the fastest split at each position, taking candidates only from laps whose
 * split count equals the first lap's, then totals those chosen splits with the CalculatedLap
 * helpers.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import java.util.ArrayList;
import java.util.Iterator;

public class BestTheoreticalLap extends CalculatedLap {

	public BestTheoreticalLap(ArrayList<Lap> laps) {
		numSplits = laps.get(0).getSplits().size();
		
		for (int index = 0; index < numSplits; index++) {
			long best = Long.MAX_VALUE;
			Split bestSplit = null;
			Iterator<Lap> iterLap = laps.iterator();
			while (iterLap.hasNext()) {
				Lap lap = iterLap.next();
				// A lap with a different number of splits is skipped at every position.
				if (lap.getSplits().size() == numSplits && lap.getSplits().size() > index) {
					Split split = lap.getSplits().get(index);
					if (split.getSplitTime() < best) {
						best = split.getSplitTime();
						bestSplit = split;
					}
				}			
			}
			
			splitHolder.add(bestSplit);
		}
		
		
		lapTime = calculateLapTime();
		topSpeed = calculateTopSpeed();
    	averageSpeed = calculateAverageSpeed();
    	distance = calculateDistance();
	}

	@Override
	public String getLapName() {
		return "T";
	}
}
