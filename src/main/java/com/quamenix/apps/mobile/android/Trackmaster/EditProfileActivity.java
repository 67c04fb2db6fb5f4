/*
 * Edits the user profile (name, web site, track cred and picture), which is stored through
 * ProfileHelper. Fields are loaded in onResume and saved in onPause. A picture picked from the
 * gallery arrives in onActivityResult as a URI string in the static profilePicPath. The next
 * onResume displays it instead of the stored one, and onPause saves and clears it. Tapping the
 * picture opens the gallery directly when none is stored; otherwise a three-button dialog offers
 * the gallery, the default picture, or cancel.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.quamenix.apps.mobile.android.Trackmaster.bitmap.BitmapUtil;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.ProfileHelper;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;

/**
 * Allows people to edit their profile
 */
public class EditProfileActivity extends AbstractActivity implements View.OnClickListener {

	/**
	 * Static, so it outlives the instance. It carries a pending picture choice from
	 * onActivityResult to the following onResume and onPause. null means nothing is pending.
	 */
	private static String profilePicPath;

	private EditText nameTextEdit;
	private EditText webSiteTextEdit;
	private EditText trackCredTextEdit;
	private ImageView profilePic;

	/**
	 * The only dialog id; onCreateDialog builds the same dialog for any id.
	 */
	private static final int DIALOG_NEW_PHOTO_CONFIRM = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_profile);
		
        nameTextEdit = (EditText)findViewById(R.id.edit_profile_name_edit);
        webSiteTextEdit = (EditText)findViewById(R.id.edit_profile_web_site_edit);
        trackCredTextEdit = (EditText)findViewById(R.id.edit_profile_track_cred_edit);
        profilePic = (ImageView)findViewById(R.id.edit_profile_pic);
        profilePic.setVisibility(View.VISIBLE);
        profilePic.setOnClickListener(this);
        
        // Shown on every creation as a hint that the picture can be tapped.
        Toast.makeText(this, R.string.edit_profile_update_photo_icon_toast_message, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Get properties
		nameTextEdit.setText(ProfileHelper.getInstance(this).getName());
		webSiteTextEdit.setText(ProfileHelper.getInstance(this).getWebSite());
		trackCredTextEdit.setText(ProfileHelper.getInstance(this).getTrackCred());
		// The stored picture is loaded only when no gallery choice is pending, so a freshly picked
		// picture is not overwritten.
		if (profilePicPath == null) {
			profilePicPath = ProfileHelper.getInstance(this).getProfilePic();
		}
		
		// Set profile pic if present (check first, then set photo - in case of going off and choosing photo)
		if (profilePicPath!=null) {
			Uri photoUri = Uri.parse(profilePicPath);
			if (photoUri!=null) {
				try {
					// Converts 200 dp to pixels for this screen density before scaling, so the
					// picture keeps the same physical size.
					float dim = ActivityUtil.dip2px(this, Constants.MAX_DIMENSION_PHOTO);
					Bitmap bitmap = BitmapUtil.getScaledBitmap(this, photoUri.toString(), dim);
					profilePic.setImageBitmap(bitmap);
				}
				catch (Exception e) {
					e.printStackTrace();
					// A failure to load the picture falls back to the default picture, which also
					// clears the stored path.
					setDefaultPhoto();
				} 
				catch (OutOfMemoryError e) {
					setDefaultPhoto();
				}
			}
		}
		else {
			setDefaultPhoto();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Select photo
		if (ProfileHelper.getInstance(this).getProfilePic() == null) {
			getPhotoFromGallery();
		}
		// Delete or replace?
		else {
			showDialog(DIALOG_NEW_PHOTO_CONFIRM);
		}
	}

	private void getPhotoFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		// Uses request code 1; onActivityResult does not check it.
		startActivityForResult(photoPickerIntent, 1);
	}
	
	private void setDefaultPhoto() {
		try {
			// Clears the stored picture immediately, so choosing the default persists without
			// waiting for onPause.
			ProfileHelper.getInstance(this).setProfilePic(null);
			profilePic.setImageResource(R.drawable.profile_pic_128);
			profilePicPath = null;
		}
		catch (OutOfMemoryError me) {
			// If even the bundled drawable cannot be loaded for lack of memory, the activity
			// closes.
			me.printStackTrace();
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Profile name
		if (nameTextEdit !=null && nameTextEdit.getText().toString().trim().length()>0) {
			ProfileHelper.getInstance(this).setName(nameTextEdit.getText().toString().trim());
		}

		// Profile track cred
		if (trackCredTextEdit !=null && trackCredTextEdit.getText().toString().trim().length()>0) {
			ProfileHelper.getInstance(this).setTrackCred(trackCredTextEdit.getText().toString().trim());
		}

		// Profile web site
		if (webSiteTextEdit !=null && webSiteTextEdit.getText().toString().trim().length()>0) {
			ProfileHelper.getInstance(this).setWebSite(webSiteTextEdit.getText().toString().trim());
		}
		
		// Profile photo
		if (profilePicPath!=null) {
			// Saves only a picked or loaded path; after the default is chosen the path is null and
			// nothing is written.
			ProfileHelper.getInstance(this).setProfilePic(profilePicPath);
		}

		// Cleared after saving so the next onResume reloads the picture from ProfileHelper.
		profilePicPath = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent); 

		// A cancelled pick leaves profilePicPath unchanged, so the picture shown before stays.
		if (resultCode == RESULT_OK) {  
			Uri photoUri = intent.getData();
			if (photoUri != null) {
				try {
					profilePicPath = photoUri.toString();
				}
				catch (Exception e) {
					e.printStackTrace();
				} 
			}
		}
	} 


	@Override
	protected Dialog onCreateDialog(int id) {
		// Ignores id and returns the photo dialog for every request.
		return createNewProfilePhotoConfirmDialog();
	}

	/**
	 * Three buttons: gallery and default have listeners here, and the third only gets an icon and
	 * a cancel label.
	 */
	private Dialog createNewProfilePhotoConfirmDialog() {
		// build a Multi3 message box
		Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, R.string.edit_profile_new_photo_dialog_title, R.string.edit_profile_new_photo_dialog_text);

		// set the first button
		multiAlertDialog.setButton1Icon(R.drawable.image_24);
		multiAlertDialog.setButton1Text(R.string.dialog_gallery);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getPhotoFromGallery();
			}
		});	

		// set the second button
		multiAlertDialog.setButton2Icon(R.drawable.profile_pic_24);
		multiAlertDialog.setButton2Text(R.string.dialog_default);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDefaultPhoto(); 
			}
		});	

		// set the third button
		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);

		return multiAlertDialog;
	}
	
}
