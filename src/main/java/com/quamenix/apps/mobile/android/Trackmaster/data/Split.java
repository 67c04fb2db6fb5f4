/*
 * Holds the figures for one split: its name and id, start and end locations, split and elapsed
 * times, current, average and top speed, and distance. All values are set once in the constructor,
 * and only the split id can change later.
 */
package com.quamenix.apps.mobile.android.Trackmaster.data;

import com.google.android.maps.GeoPoint;

public class Split {

	private int splitId;
	
	private String name;
	
	/**
	 *  The start and end location of the split
	 */
	private GeoPoint startLocation;
	private GeoPoint endLocation;

	private long splitTime;
	private long elapsedTime;
	private float speed;
	private float averageSpeed;

	private float topSpeed;
	private float distance;

	/**
	 * The name comes before splitId here, unlike the field order, and the four float arguments run
	 * speed, average, top, distance, so a swap at a call site still compiles.
	 */
	public Split(String name, int splitId, GeoPoint startLocation, GeoPoint endLocation, 
			long splitTime, long elapsedTime, float speed, float avgSpeed, float topSpeed, float distance) {
		this.name = name;
		this.startLocation = startLocation;
		this.endLocation = endLocation;
		this.splitTime = splitTime;
		this.elapsedTime = elapsedTime;
		this.speed = speed;
		this.averageSpeed = avgSpeed;
		this.topSpeed = topSpeed;
		this.distance = distance;
		
		this.splitId = splitId;
	}
	
	public int getSplitId() {
		return splitId;
	}

	/**
	 * This is the only setter, so the split id can be reassigned after construction while every
	 * other value stays fixed.
	 */
	public void setSplitId(int splitId) {
		this.splitId = splitId;
	}

	public String getName() {
		return name;
	}
	
	public long getSplitTime() {
		return splitTime;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public float getSpeed() {
		return speed;
	}

	public float getAverageSpeed() {
		return averageSpeed;
	}

	public float getTopSpeed() {
		return topSpeed;
	}
	
	public GeoPoint getStartLocation() {
		return startLocation;
	}

	public GeoPoint getEndLocation() {
		return endLocation;
	}

	public float getDistance() {
		return distance;
	}
}
