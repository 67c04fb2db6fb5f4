/*
 * Keeps the user's profile name, track cred, web site and picture URI in memory and mirrors each
 * change into the private "profileSettings" preferences file. The single instance reads all four
 * values once when it is built, falling back to string resources (or null for the picture) when a
 * key is absent. Each setter then updates the field and commits the same key, so getters never
 * touch storage.
 */
package com.quamenix.apps.mobile.android.Trackmaster.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public final class ProfileHelper
{
	private static ProfileHelper profileHelper = null;

	private String name = null;

	private String trackCred = null;

	private String webSite = null;

	private String profilePic = null;

	private SharedPreferences profileSettings = null;

	protected ProfileHelper(Context context)
	{
		profileSettings = context.getSharedPreferences("profileSettings", Context.MODE_PRIVATE);

		this.name = profileSettings.getString("name", context.getResources().getString(R.string.edit_profile_name_default));
		this.trackCred = profileSettings.getString("trackCred", context.getResources().getString(R.string.edit_profile_track_cred_default));
		this.webSite = profileSettings.getString("webSite", context.getResources().getString(R.string.edit_profile_web_site_default));
		this.profilePic = profileSettings.getString("profilePic", null);
	}

	/**
	 * Only the first call's context is used; later calls return the same instance and ignore their
	 * argument.
	 */
	public static ProfileHelper getInstance(Context context)
	{
		if (profileHelper == null) {
			profileHelper = new ProfileHelper(context);
		}

		return profileHelper;
	}

	public String getProfilePic()
	{
		return profilePic;
	}

	public void setProfilePic(String profilePic)
	{
		this.profilePic = profilePic;

		update("profilePic", profilePic);
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;

		update("name", name);
	}

	public String getTrackCred()
	{
		return trackCred;
	}

	public void setTrackCred(String trackCred)
	{
		this.trackCred = trackCred;

		update("trackCred", trackCred);
	}

	public String getWebSite()
	{
		return webSite;
	}

	public void setWebSite(String webSite)
	{
		this.webSite = webSite;

		update("webSite", webSite);
	}

	/**
	 * commit writes synchronously, so the value is stored before the setter returns.
	 */
	private void update(String name, String value)
	{
		SharedPreferences.Editor editor = profileSettings.edit();
		editor.putString(name, value);
		editor.commit();
	}

	private void update(String name, boolean value)
	{
		SharedPreferences.Editor editor = profileSettings.edit();
		editor.putBoolean(name, value);
		editor.commit();
	}
}
