package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quamenix.apps.mobile.android.Trackmaster.bitmap.BitmapUtil;
import com.quamenix.apps.mobile.android.Trackmaster.configuration.SettingsHelper;
import com.quamenix.apps.mobile.android.Trackmaster.data.ConversionUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.FormatUtil;
import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.Multi3AlertDialog;

/**
 * Edits one vehicle chosen by an id in the launching intent. The photo and icon are picked from
 * the gallery. Their URIs wait in static fields until onPause writes them to the vehicle together
 * with the other fields.
 */
public class EditVehicleActivity extends AbstractActivity implements View.OnClickListener {
	
	// identifiers for activities we will spawn that return a result
	private static final int PICK_VEHICLE_PHOTO = 0;
	/**
	 * Request codes for startActivityForResult; onActivityResult treats any code other than
	 * PICK_VEHICLE_PHOTO as the icon.
	 */
	private static final int PICK_VEHICLE_ICON = 1;
	
	private Context context;
	private Vehicle vehicle;
	private EditText nameTextEdit;
	private EditText weightTextEdit;
	private TextView weightViewTitle;
	private String weightViewTitleText;
	private EditText noteTextEdit;
	private ImageView vehiclePic;
	private ImageView iconPic;
	private CheckBox selectCheck;
	
	/**
	 * Static, so a picked URI outlives this instance. onResume prefers it over the URI stored on
	 * the vehicle, and onPause saves it and then clears it.
	 */
	private static String photoUriPath;
	private static String iconUriPath;
	
	/**
	 * Dialog ids; onCreateDialog builds the icon dialog for any id other than
	 * DIALOG_NEW_PHOTO_CONFIRM.
	 */
	private static final int DIALOG_NEW_PHOTO_CONFIRM = 0;
	private static final int DIALOG_NEW_ICON_CONFIRM = 1;

	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	context = this;
    	
        // set content view
        setContentView(R.layout.edit_vehicle);
    	
        // get references to the GUI elements
        nameTextEdit = (EditText)findViewById(R.id.edit_vehicle_name_edit);
        weightTextEdit = (EditText)findViewById(R.id.edit_vehicle_weight_edit);
        noteTextEdit = (EditText)findViewById(R.id.edit_vehicle_notes_edit);
        selectCheck = (CheckBox)findViewById(R.id.edit_vehicle_select_check);
        selectCheck.setText(R.string.edit_vehicle_select_vehicle_check);

        weightViewTitle = (TextView)findViewById(R.id.edit_vehicle_weight_label);
		// Keep the label text as laid out so onResume appends the units once rather than on each
		// restart.
		weightViewTitleText = weightViewTitle.getText().toString();
		
        // get references to the image views
        vehiclePic = (ImageView)findViewById(R.id.edit_vehicle_pic);
        vehiclePic.setVisibility(View.VISIBLE);
        vehiclePic.setOnClickListener(this);

        iconPic = (ImageView)findViewById(R.id.edit_vehicle_icon);
        iconPic.setVisibility(View.VISIBLE);
        iconPic.setOnClickListener(this);

        // fetch selected vehicle
        Bundle extras = getIntent().getExtras();
        // -1 when the intent carries no vehicle id.
        long vehicleId = extras.getLong("com.quamenix.apps.mobile.android.Trackmaster.vehicle_id", -1);
        SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
        vehicle = Vehicle.getVehicleById(vehicleId, db);

        // close the database
        db.close();

        // ensure vehicle is not null
        if(vehicle == null) {
        	finish();
        }
        else {
			// The hint is shown only when a vehicle was found.
			Toast.makeText(context, R.string.edit_vehicle_update_photo_icon_toast_message, Toast.LENGTH_LONG).show();
        }
    }

	@Override
	protected void onResume() {
		super.onResume();
    	
        // set the data
        nameTextEdit.setText(vehicle.getVehicle());
        // The stored weight is converted into the current units and shown with one decimal;
        // onPause converts it back.
        float weight = ConversionUtil.convertToWeight(context, vehicle.getWeight());
        weightTextEdit.setText(FormatUtil.getOneDecimalFormat().format(weight));
        noteTextEdit.setText(vehicle.getNotes());
        selectCheck.setChecked(vehicle.isSelected());

        // try setting photo from database
		if(photoUriPath == null) {
			photoUriPath = vehicle.getVehicleUri();
		}

		// A null or blank URI falls back to the default image, which also clears the URI stored on
		// the vehicle.
		if(photoUriPath == null || photoUriPath.trim().length() == 0) {
			setDefaultPhoto();
		}
		else {
			Uri photoUri = Uri.parse(photoUriPath);
			if(photoUri != null) {
	            try {
	                // used to control the scaling of the bitmaps
	                float dim = ActivityUtil.dip2px(this, Constants.MAX_DIMENSION_PHOTO);
	                
	                // read in the bitmap
	        		Bitmap bitmap = BitmapUtil.getScaledBitmap(this, photoUri.toString(), dim);
	        		vehiclePic.setImageBitmap(bitmap);
				} 
	            catch (Exception e) {
					e.printStackTrace();
					setDefaultPhoto();
				}
	            catch (OutOfMemoryError e) {
					setDefaultPhoto();
				}
			}
		}
		
        // try setting icon from database
		if(iconUriPath == null) {
			iconUriPath = vehicle.getIconUri();
		}
		
		if(iconUriPath == null || iconUriPath.trim().length() == 0) {
			setDefaultIcon();
		}
		else {
			Uri iconUri = Uri.parse(iconUriPath);
			if(iconUri != null) {
	            try {
	                // used to control the scaling of the bitmaps
	                float dim = ActivityUtil.dip2px(this, Constants.MAX_DIMENSION_MAP_VEHICLE_ICON);
	                
	                // read in the bitmap
	        		Bitmap bitmap = BitmapUtil.getScaledBitmap(this, iconUri.toString(), dim);
	        		iconPic.setImageBitmap(bitmap);
				} 
	            catch (Exception e) {
					e.printStackTrace();
					setDefaultIcon();
				}
	            catch(OutOfMemoryError e) {
					setDefaultIcon();
	            }
			}
		}
		
        String title = getResources().getString(R.string.edit_vehicle_activity_title) + " " + vehicle.getVehicle();
        setTitle(title);
        
		weightViewTitle.setText(weightViewTitleText + " " + ConversionUtil.getWeightUnits(this));
	}

	@Override
	public void onClick(View view) {
		if(view == vehiclePic) {
			// check if there is a file already
			if(vehicle.getVehicleUri() == null) {
				getPhotoFromGallery();
			}
			else {
				showDialog(DIALOG_NEW_PHOTO_CONFIRM);
			}
		}
		else if(view == iconPic) {
			// check if there is a file already
			if(vehicle.getIconUri() == null) {
				getIconFromGallery();
			}
			else {
				showDialog(DIALOG_NEW_ICON_CONFIRM);
			}
		}
	}
	
	private void getPhotoFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
		photoPickerIntent.setType("image/*");  
		startActivityForResult(photoPickerIntent, PICK_VEHICLE_PHOTO);
	}

	private void getIconFromGallery() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);  
		photoPickerIntent.setType("image/*");  
		startActivityForResult(photoPickerIntent, PICK_VEHICLE_ICON);
	}

	/**
	 * Clears the stored photo URI in the database at once. The static is cleared too, so onPause
	 * does not put the old URI back.
	 */
	private void setDefaultPhoto() {
		try {
			SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
			vehicle.setVehicleUri(null);
			vehicle.update(db);
			db.close();
			vehiclePic.setImageResource(R.drawable.vehicle_pic_128);
			photoUriPath = null;
		} catch (OutOfMemoryError me) {
			// OOM -- stop now - not in a fit state to proceed at all
			me.printStackTrace();
			// Out of memory even for the default image, so the activity closes.
			finish();
		}
	}

	private void setDefaultIcon() {
		try {
			SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
			vehicle.setIconUri(null);
			vehicle.update(db);
			db.close();
			iconPic.setImageResource(R.drawable.vehicle_pointer_32);
			iconUriPath = null;
		} catch (OutOfMemoryError me) {
			// OOM -- stop now - not in a fit state to proceed at all
			me.printStackTrace();
			finish();
		}
	}

    /*
     * activity has lost focus
     */
    @Override
	protected void onPause() {
		super.onPause();
		
        // update the vehicle
        SQLiteDatabase db = (new TrackmasterDatabase(context)).getWritableDatabase();
        
        // the name cannot be null
        String name = nameTextEdit.getText().toString().trim();
        // A blank name keeps the stored name.
        if(name != null && name.length() != 0) {
         vehicle.setVehicle(name);
        }
        
		// get the weight
		try {
			float weight = Float.parseFloat(weightTextEdit.getText().toString());
			vehicle.setWeight(ConversionUtil.convertFromWeight(context, weight, SettingsHelper.getInstance(context).getUnitsMode()));
		}
		catch(Exception e) {}
        
		// save data
        vehicle.setNotes(noteTextEdit.getText().toString().trim());
        vehicle.setSelected(selectCheck.isChecked());

        // set photos
        if(photoUriPath != null) {
        	vehicle.setVehicleUri(photoUriPath);
        }
        if(iconUriPath != null) {
        	vehicle.setIconUri(iconUriPath);
        }

        // reset statics
        photoUriPath = null;
        iconUriPath = null;

        // update
        vehicle.update(db);

        // close the database
        db.close();
	}
	
    /**
     * Callback for the result from requesting images. Gets the URI of the selected image from the passed Intent,
     * then stores the URI for use by onResume()
     * 
     * @param requestCode - the integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode -the integer result code returned by the child activity through its setResult().
     * @param data - an Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
         
        // see which sub-activity was returning the result
        if(resultCode == RESULT_OK) {
        	// get the selected image's URI
            Uri imageUri = data.getData();
            
            if(imageUri != null) {
	            try {
					if(requestCode == PICK_VEHICLE_PHOTO) {
						photoUriPath = imageUri.toString();
					}
					else {
						iconUriPath = imageUri.toString();
					}
	            } 
				catch (Exception e) {
					e.printStackTrace();
				}
            }
        }
    }

    @Override
	protected Dialog onCreateDialog(int id) {
    	// The platform calls this only the first time each id is shown and reuses the dialog after
    	// that.
    	Dialog dialog = null;

    	switch(id) {
    		case DIALOG_NEW_PHOTO_CONFIRM: 
    			dialog = createNewVehiclePhotoConfirmDialog();
    			break;
    		default: 
    			dialog = createNewVehicleIconConfirmDialog();
    			break;
    	}

    	return dialog;
    }

    /**
     * Three choices: pick from the gallery, restore the default photo, or cancel.
     */
    private Dialog createNewVehiclePhotoConfirmDialog() {
    	Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, 
				R.string.edit_vehicle_new_photo_dialog_title,
				R.string.edit_vehicle_new_photo_dialog_text);
    	
		multiAlertDialog.setButton1Icon(R.drawable.image_24);
		multiAlertDialog.setButton1Text(R.string.dialog_gallery);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        getPhotoFromGallery();
					}
				});
		multiAlertDialog.setButton2Icon(R.drawable.vehicle_pic_24);
		multiAlertDialog.setButton2Text(R.string.dialog_default);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        setDefaultPhoto();
					}
				});
		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);
    	return multiAlertDialog;
	}

    /**
     * The same three choices, applied to the icon.
     */
    private Dialog createNewVehicleIconConfirmDialog() {
    	Multi3AlertDialog multiAlertDialog = new Multi3AlertDialog(this, 
				R.string.edit_vehicle_new_icon_dialog_title,
				R.string.edit_vehicle_new_icon_dialog_text);
    	
		multiAlertDialog.setButton1Icon(R.drawable.image_24);
		multiAlertDialog.setButton1Text(R.string.dialog_gallery);
		multiAlertDialog.setButton1Listener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        getIconFromGallery();
					}
				});
		multiAlertDialog.setButton2Icon(R.drawable.vehicle_pointer_24);
		multiAlertDialog.setButton2Text(R.string.dialog_default);
		multiAlertDialog.setButton2Listener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
				        setDefaultIcon();
					}
				});
		multiAlertDialog.setButton3Icon(R.drawable.dialog_cancel_24);
		multiAlertDialog.setButton3Text(R.string.dialog_cancel);
    	return multiAlertDialog;
	}
}
