/*
 * Holds one named, coloured number series for a graph, with optional text labels and optional
 * fixed bounds. A min or max of -1 means no fixed bound, so getMin and getMax then scan the whole
 * list on every call. Passing -1 as a bound therefore also means compute it from the data. The
 * lists are stored as passed, not copied.
 */
package com.quamenix.apps.mobile.android.Trackmaster.views;

import java.util.ArrayList;
import java.util.Iterator;

public class GraphData {
	private String name;
	private ArrayList<Number> data;
	private ArrayList<String> labels;
	private int color;
	private float min = -1;
	private float max = -1;
	
	/**
	 * Labels stay null in the constructors that do not take them.
	 */
	public GraphData(String name, ArrayList<Number> data, int color) {
		super();
		this.name = name;
		this.data = data;		
		this.color = color;
	}
	
	public GraphData(String name, ArrayList<Number> data, int color, float min, float max) {
		super();
		this.name = name;
		this.data = data;		
		this.color = color;
		this.min = min;
		this.max = max;
	}
	
	public GraphData(String name, ArrayList<Number> data, ArrayList<String> labels, int color) {
		super();
		this.name = name;
		this.data = data;
		this.labels = labels;
		this.color = color;
	}
	
	public GraphData(String name, ArrayList<Number> data, ArrayList<String> labels, int color, float min, float max) {
		super();
		this.name = name;
		this.data = data;
		this.labels = labels;
		this.color = color;
		this.min = min;
		this.max = max;
	}
	
	public int getColor() {
		return color;
	}
	
	public void setColor(int color) {
		this.color = color;
	}
	
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public ArrayList<Number> getData() {
		return data;
	}
	
	public void setData(ArrayList<Number> data) {
		this.data = data;
	}
	
	public ArrayList<String> getLabels() {
		return labels;
	}

	public void setLabels(ArrayList<String> labels) {
		this.labels = labels;
	}
	
	public int getDataSize() {
		return data.size();
	}
	
	/**
	 * For data 3, -2, 7 with no fixed bound this returns -2; an empty list returns
	 * Float.MAX_VALUE.
	 */
	public float getMin() {
		if (this.min == -1) {
			float min = Float.MAX_VALUE;
			Iterator<Number> iterNum = data.iterator();
			while (iterNum.hasNext()) {
				float val = iterNum.next().floatValue();
				if (val < min) {
					min = val;
				}
			}
			
			return min;
		} else {
			return this.min;
		}
		
	}
	
	/**
	 * For the same data this returns 7; an empty list returns -Float.MAX_VALUE, the most negative
	 * float.
	 */
	public float getMax() {
		if (this.max == -1) {
			float max = -Float.MAX_VALUE;
			Iterator<Number> iterNum = data.iterator();
			while (iterNum.hasNext()) {
				float val = iterNum.next().floatValue();
				if (val > max) {
					max = val;
				}
			}
			
			return max;
		} else {
			return this.max;
		}
	}
		
}
