/*
 * Shows one store on a map. The Store and the caller's coordinates arrive as intent extras, and
 * the store name becomes the action bar title. The map is centred on the store with a marker. Map
 * setup runs once in onCreate, and any exception from it is logged rather than ending the
 * activity.
 */
package com.obvador.app.platform.view.store;

import android.app.ActionBar;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;

public class StoreLocationActivity extends BaseActivity {

    private GoogleMap mMap;
    private Store mStore;
    private double mCurrentLat, mCurrentLng;

    public static final String MY_CURRENT_LAT_KEY = "myCurrentLat";
    public static final String MY_CURRENT_LNG_KEY = "myCurrentLng";
    public static final String STORE_KEY = "store";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_location);
        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);
        // Extras must be present and hold a Store under STORE_KEY; otherwise b or mStore is null
        // and the later dereferences throw. Missing coordinates read as 0.0.
        Bundle b = getIntent().getExtras();
        mStore = (Store) b.getSerializable(STORE_KEY);
        mCurrentLat = b.getDouble(MY_CURRENT_LAT_KEY);
        mCurrentLng = b.getDouble(MY_CURRENT_LNG_KEY);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            new ActionBarHelper().setHomeButton(actionBar, mStore.name);

        try {
            if(mMap == null) {
                // getMap can return null when the map is not ready, in which case the screen shows
                // without a marker.
                mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.activity_store_location_map)).getMap();
                if (mMap != null) {
                    LatLng storeLocation = new LatLng(mStore.lat, mStore.lng);
                    // Showing the device location needs location permission. Without it this call
                    // throws SecurityException, which the catch below logs.
                    mMap.setMyLocationEnabled(true);
                    // Jumps to the store without animation at zoom level 12.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storeLocation, 12));
                    mMap.addMarker(new MarkerOptions().position(storeLocation));
                }
            }
        } catch (Exception e) {
            Log.e("StoreLocation", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items and does not call super.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
