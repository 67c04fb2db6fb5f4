/*
 * Lists stored vehicles and lets the user add one, delete one, delete all, toggle a vehicle's
 * selection, or open one for editing. Each database action opens a fresh TrackmasterDatabase
 * connection, does its work, requeries the shared VehicleAdapter with that connection, and closes
 * it. Dialogs are built through the onCreateDialog id switch. Row delete and select clicks arrive
 * through listeners installed on the adapter, and the clicked row's position travels in the view
 * tag. Delete-all runs on a worker thread behind a progress dialog with orientation locked, then
 * refreshes the list on the UI thread.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quamenix.apps.mobile.android.Trackmaster.data.Vehicle;
import com.quamenix.apps.mobile.android.Trackmaster.data.VehicleAdapter;
import com.quamenix.apps.mobile.android.Trackmaster.database.TrackmasterDatabase;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelAlertDialog;
import com.quamenix.apps.mobile.android.Trackmaster.ui.OkCancelTextInputDialog;

public class VehicleManagementActivity extends AbstractListActivity implements View.OnClickListener {
   
   /**
    * Dialog ids passed to showDialog and mapped to builders in onCreateDialog; any unmatched id
    * falls through to the delete-all confirmation.
    */
   private static final int DIALOG_NEW = 0;
   private static final int DIALOG_DELETE_ALL_CONFIRM = 1;
   private static final int DIALOG_DELETE_PROGRESS = 2;
   private static final int DIALOG_DELETE_CONFIRM = 3;
   
   /**
    * Held so the anonymous listeners and the worker thread can build database helpers, since
    * inside those classes "this" is the listener or thread.
    */
   private Context context;
   private Button newVehicleButton;
   private Button deleteAllButton;
   private VehicleAdapter vehicleAdapter;
   /**
    * Assigned only when the progress dialog is created, and dismissed by DeleteAllThread once
    * deletion finishes.
    */
   private ProgressDialog deleteProgressDialog;
   /**
    * -1 until a row's delete button is clicked; it carries the adapter position from that click to
    * the confirmation dialog's OK handler.
    */
   private int deletedVehicleIndex = -1;
   
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);
      Intent intent = new Intent("com.quamenix.apps.mobile.android.Trackmaster.EDIT_VEHICLE");
      // The adapter's row id is passed as the vehicle id for the edit screen.
      intent.putExtra("com.quamenix.apps.mobile.android.Trackmaster.vehicle_id", id);
      startActivity(intent);
   }
   
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      context = this;
      setContentView(R.layout.vehicle_mgt);
      
      newVehicleButton = (Button)findViewById(R.id.vehicle_mgt_new_button);
      newVehicleButton.setOnClickListener(this);
      deleteAllButton = (Button)findViewById(R.id.vehicle_mgt_delete_all_button);
      deleteAllButton.setOnClickListener(this);
      
      // The adapter receives a connection that is closed right after the listeners are attached.
      SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
      vehicleAdapter = new VehicleAdapter(this, db);
      vehicleAdapter.setOnDeleteListener(new OnDeleteListener());
      vehicleAdapter.setOnSelectListener(new OnSelectListener());
      db.close();
      setListAdapter(vehicleAdapter);
   }
   
   @Override
   protected void onStart() {
      super.onStart();
      // Requery adapter in case any vehicles were changed since the last time the activity was run
      SQLiteDatabase db = (new TrackmasterDatabase(this)).getReadableDatabase();
      // Runs on every return to the foreground, for example after the edit screen changes a
      // vehicle.
      vehicleAdapter.requery(db);
      db.close();
      // The delete-all button is enabled only when at least one vehicle is listed.
      if (vehicleAdapter.getCount() == 0) {
         deleteAllButton.setEnabled(false);
      }
      else {
         deleteAllButton.setEnabled(true);
      }
   }
   
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog retval;
      switch (id) {
      case DIALOG_NEW:
         retval = createNewDialog();
         break;
      case DIALOG_DELETE_CONFIRM:
         retval = createConfirmVehicleDeleteDialog();
         break;
      case DIALOG_DELETE_PROGRESS:
         String dialogMessage = getResources().getString(R.string.delete_all_progress_dialog_message);
         deleteProgressDialog = ActivityUtil.createIndeterminateProgressDialog(this, R.string.delete_all_progress_dialog_title, dialogMessage);
         deleteProgressDialog.incrementProgressBy(1);
         retval = deleteProgressDialog;
         break;
      case DIALOG_DELETE_ALL_CONFIRM:
      // Both the delete-all id and any unknown id build the delete-all confirmation.
      default:
         retval = createConfirmVehiclesDeleteAllDialog();
      }
      return retval;
   }
   
   private Dialog createNewDialog() {
      final OkCancelTextInputDialog okCancelTextInputDialog = new OkCancelTextInputDialog(this, R.string.vehicle_mgt_new_dialog_title, R.string.vehicle_mgt_new_dialog_text);
      okCancelTextInputDialog.setOkListener(
         new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                String name = okCancelTextInputDialog.getTextInput();
                // Null or blank names are ignored. Otherwise the name is trimmed before storing,
                // so "  Miata " is saved as "Miata", with the remaining fields null or 0.0f.
                if (name != null && name.trim().length() != 0) {
                   // Create the new vehicle and insert it in the database
                   Vehicle newVehicle = new Vehicle(name.trim(), null, null, null, 0.0f);
                   // The flag is set before insert, so the new vehicle is stored as selected.
                   newVehicle.setSelected(true);
                   TrackmasterDatabase dbHelper = new TrackmasterDatabase(context);
                   SQLiteDatabase db = dbHelper.getWritableDatabase();
                   newVehicle.insert(db);
                   // The adapter is requeried on the same writable connection before it is closed.
                   vehicleAdapter.requery(db);
                   db.close();
                   // At least one vehicle now exists, so delete-all becomes available.
                   deleteAllButton.setEnabled(true);
                }
            }
         }
      );
      return okCancelTextInputDialog;
   }
   
   private Dialog createConfirmVehicleDeleteDialog() {
      return new OkCancelAlertDialog(
                                              this,
                                              R.string.edit_vehicle_vehicle_delete_dialog_title,
                                              R.string.edit_vehicle_vehicle_delete_dialog_text,
                                              new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                    // User confirmed the deletion of this vehicle
                                                    TrackmasterDatabase dbHelper = new TrackmasterDatabase(context);
                                                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                    // The position comes from the field set by
                                                    // OnDeleteListener just before this dialog was
                                                    // shown.
                                                    Vehicle vehicle = (Vehicle)vehicleAdapter.getItem(deletedVehicleIndex);
                                                    vehicle.delete(db);
                                                    vehicleAdapter.requery(db);
                                                    db.close();
                                                 }
                                              }, null);
   }
   

   private Dialog createConfirmVehiclesDeleteAllDialog() {
      return new OkCancelAlertDialog(
                                              this,
                                              R.string.vehicle_mgt_delete_all_dialog_title,
                                              R.string.vehicle_mgt_delete_all_dialog_text,
                                              new View.OnClickListener() {
                                                 @Override
                                                 public void onClick(View v) {
                                                    // User confirmed the deletion of all vehicles
                                                    lockOrientation();
                                                    showDialog(DIALOG_DELETE_PROGRESS);
                                                    new DeleteAllThread().start();
                                                 }
                                              }, null);
   }

   @Override
   public void onClick(View v) {
      // Only the two buttons register this listener, so any other view here is the delete-all
      // button.
      if (v == newVehicleButton) {
         showDialog(DIALOG_NEW);
      }
      else {
         showDialog(DIALOG_DELETE_ALL_CONFIRM);
      }
   }
   
   class DeleteAllThread extends Thread {
      @Override
      public void run() {
         // Delete the vehicles off the UI thread
         TrackmasterDatabase dbHelper = new TrackmasterDatabase(context);
         SQLiteDatabase db = dbHelper.getWritableDatabase();
         // The bulk delete runs on this worker thread, while the list refresh and button change
         // are posted to the UI thread, where views must be touched.
         Vehicle.deleteAllVehicles(db);
         db.close();
         
         runOnUiThread(new Runnable()  {
            @Override
            public void run() {
               // A new connection is opened because the worker's connection was already closed.
               SQLiteDatabase db = (new TrackmasterDatabase(context)).getWritableDatabase();
               vehicleAdapter.requery(db);
               db.close();
               deleteAllButton.setEnabled(false);
            }
         });
         
         deleteProgressDialog.dismiss();
         // Pairs with the lockOrientation call made in the delete-all confirmation handler.
         unlockOrientation();
      }      
   }
   
   /**
    * On click listener class used by vehicle delete button.
    */
   class OnDeleteListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
         // The tag is cast to Integer, so the adapter must tag each delete button with its row
         // position.
         deletedVehicleIndex = (Integer)v.getTag();
         showDialog(DIALOG_DELETE_CONFIRM);
      }
   }

   /**
    * On click listener class used by the vehicle view when selected.
    */
   class OnSelectListener implements View.OnClickListener {
      @Override
      public void onClick(View v) {
         TrackmasterDatabase dbHelper = new TrackmasterDatabase(context);
         SQLiteDatabase db = dbHelper.getReadableDatabase();
         Vehicle vehicle = (Vehicle)vehicleAdapter.getItem((Integer)v.getTag());
         // Flips the vehicle's stored selection flag; update writes it, and the requery redraws
         // the list with the new state.
         if (vehicle.isSelected()) {
            vehicle.setSelected(false);
         }
         else {
            vehicle.setSelected(true);
         }
         vehicle.update(db);
         vehicleAdapter.requery(db);
         db.close();
      }
   }

}
