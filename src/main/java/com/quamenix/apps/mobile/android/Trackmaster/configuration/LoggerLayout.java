/*
 * Pairs a layout's display name with its package name, ordered by display name for sorted lists.
 */
package com.quamenix.apps.mobile.android.Trackmaster.configuration;

/**
 * An installed logger layout package: its display name and package name. Layouts sort by name.
 */
public class LoggerLayout implements Comparable<LoggerLayout> {

	private String name;
	private String packageName;

	public LoggerLayout(String name, String packageName) {
		this.name = name;
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public String getPackageName() {
		return packageName;
	}

	@Override
	public int compareTo(LoggerLayout another) {
		// String.compareTo is case-sensitive, so "Zeta" sorts before "alpha"; names must not be
		// null.
		return name.compareTo(another.name);
	}

}
