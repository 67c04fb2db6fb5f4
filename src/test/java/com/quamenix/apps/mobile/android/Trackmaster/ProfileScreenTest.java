/*
 * Fills in the profile screen's name, web site, track credentials and photo, pauses it, and checks
 * the shared preferences file that the pause writes. It then clears the photo through its dialog
 * and opens a fresh screen to read the name back. The photo state is judged only by whether the
 * image view holds a BitmapDrawable. Each check of stored values follows a pause, since pausing is
 * what writes them.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.click;
import static com.quamenix.apps.mobile.android.Trackmaster.SessionFixture.controller;
import static com.quamenix.apps.mobile.android.Trackmaster.VehicleScreensTest.pickImage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 24: the profile screen keeps name, web site, track credentials and photo.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest {

	@Test
	public void profileFieldsAndPhotoAreStored() throws Exception {
		VehicleScreensTest.resetHelpers();
		ActivityController<EditProfileActivity> controller = controller(new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_PROFILE"));
		EditProfileActivity screen = controller.get();
		((EditText) screen.findViewById(R.id.edit_profile_name_edit)).setText(" Alex ");
		((EditText) screen.findViewById(R.id.edit_profile_web_site_edit)).setText("example.org/alex");
		((EditText) screen.findViewById(R.id.edit_profile_track_cred_edit)).setText("Club racer");

		ImageView photo = (ImageView) screen.findViewById(R.id.edit_profile_pic);
		assertFalse(photo.getDrawable() instanceof BitmapDrawable);
		photo.performClick();
		// The Uri returned here is what the screen must store under profilePic.
		Uri uri = pickImage(controller);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		controller.pause();

		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("profileSettings", 0);
		// The name was typed with a space on each side, so the stored "Alex" shows the screen
		// trims it.
		assertEquals("Alex", prefs.getString("name", null));
		assertEquals("example.org/alex", prefs.getString("webSite", null));
		assertEquals("Club racer", prefs.getString("trackCred", null));
		assertEquals(uri.toString(), prefs.getString("profilePic", null));

		// A stored photo offers gallery, default or cancel; Default removes it.
		controller.resume();
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		photo.performClick();
		// Button 2 of the photo dialog is the Default choice; after it the view no longer shows a
		// bitmap, and the next pause removes the key entirely.
		click(ShadowDialog.getLatestDialog(), R.id.dialog_button2_button);
		assertFalse(photo.getDrawable() instanceof BitmapDrawable);
		controller.pause();
		assertNull(prefs.getString("profilePic", null));

		// A new screen reads the stored profile.
		controller.stop().destroy();
		VehicleScreensTest.resetHelpers();
		// A new controller on a fresh activity shows that the name comes from storage and not from
		// the destroyed screen's views.
		screen = SessionFixture.<EditProfileActivity>controller(new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_PROFILE")).get();
		assertEquals("Alex", ((EditText) screen.findViewById(R.id.edit_profile_name_edit)).getText().toString());
	}
}
