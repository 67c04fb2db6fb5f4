/*
 * Lists the addresses passed in the launching intent and returns one of four result codes to the
 * caller. Tapping a row returns ADDRESS_SELECTED with the chosen Address added to the intent. The
 * two buttons return EDIT_SEARCH or CANCEL, and a missing address list returns NO_ADDRESSES at
 * once.
 */
package com.quamenix.apps.mobile.android.Trackmaster;

import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quamenix.apps.mobile.android.Trackmaster.data.AddressAdapter;

import java.util.List;

public class AddressSearchListActivity extends AbstractListActivity implements View.OnClickListener {
	
	// Return values
	public static final int NO_ADDRESSES = 0;
	/**
	 * Result codes passed to setResult; the caller tells the outcomes apart by these values.
	 */
	public static final int ADDRESS_SELECTED = 1;
	public static final int EDIT_SEARCH = 2;
	public static final int CANCEL = 3;

	private AddressAdapter addressAdapter;
	private Button editSearchButton;
	private Button cancelButton;
	private List<Address> addresses;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.address_search_list);
		
		editSearchButton = (Button)findViewById(R.id.address_search_list_ok_button);
		editSearchButton.setOnClickListener(this);
		
		cancelButton = (Button)findViewById(R.id.address_search_list_cancel_button);
		cancelButton.setOnClickListener(this);
				
		// Reads the address list from the extra named "android.location.Addresses".
		addresses = getIntent().getParcelableArrayListExtra("android.location.Addresses");
		
		if (addresses==null) {
			// With no list, the activity closes straight away and returns NO_ADDRESSES without
			// building an adapter.
			setResult(NO_ADDRESSES);
			finish();
		}
		else {
			this.addressAdapter = new AddressAdapter(this, addresses);	
	        setListAdapter(addressAdapter);
		}        
    } 
	
	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Intent intent = getIntent();
        // The position indexes the same list the adapter shows, so row n returns addresses.get(n).
        intent.putExtra("android.location.Address", addresses.get(position));
        setResult(ADDRESS_SELECTED, intent);
        finish();
    }
	
	@Override
	public void onClick(View view) {
		// Buttons are matched by identity. Any view other than the OK button, which is the cancel
		// button, returns CANCEL.
		if (view == editSearchButton) {
			setResult(EDIT_SEARCH);
			finish();
		}
		else {
			setResult(CANCEL);
			finish();
		}
	}

}
