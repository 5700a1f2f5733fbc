/*
 * Shows a list of stores as markers on a Google map centred on the user's position, with a custom
 * panel for the tapped store. newInstance packs the store list and coordinates into arguments that
 * onCreate reads back; onCreateView inflates the hidden panel, onActivityCreated finds or adds the
 * child SupportMapFragment, and onResume, while mMap is null, fetches the map, places markers and
 * wires the listeners. Marker taps look up the Store by position and fill the panel; taps on the
 * panel or on the map's own info window pass the store to the host activity. onDestroyView and
 * onDetach remove the child map and clear mMap so the next onResume builds it again.
 */
package com.obvador.app.platform.view.compound;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.model.StoreList;

public class StoresMapFragment extends Fragment {

    /**
     * Only the coordinate keys are public; the store list key is used solely inside this class.
     */
    private static final String STORE_KEY = "storeKey";
    public static final String MY_CURRENT_LAT_KEY = "myCurrentLat";
    public static final String MY_CURRENT_LNG_KEY = "myCurrentLng";

    /**
     * These three are filled from the arguments in onCreate; without arguments the list stays null
     * and both coordinates stay 0.0.
     */
    private StoreList mStoreList;
    private double mCurrentLat;
    private double mCurrentLng;

    /**
     * The child map fragment, found or created in onActivityCreated and looked up again during
     * teardown.
     */
    private SupportMapFragment fragment;
    /**
     * Null means markers and listeners are not yet set up; onResume uses this as its guard, and
     * teardown resets it to null.
     */
    private GoogleMap mMap;

    private LinearLayout mInfoWindowView;
    private TextView mStoreAddress;
    private TextView mStoreName;
    private TextView mStoreDistance;
    private StoreMapItemClickListener mListener;

    /**
     * The store matched by the last marker or info window tap; a click on the panel sends this
     * value to the listener.
     */
    private Store mSelectedStore;

    /**
     * The store list goes in as a Serializable and the coordinates as doubles, so they survive the
     * fragment being recreated from its arguments.
     */
    public static StoresMapFragment newInstance(StoreList storeList, double myCurrentLat,
                                                double myCurrentLng) {
        StoresMapFragment fragment = new StoresMapFragment();
        Bundle args = new Bundle();
        args.putSerializable(STORE_KEY, storeList);
        args.putDouble(MY_CURRENT_LAT_KEY, myCurrentLat);
        args.putDouble(MY_CURRENT_LNG_KEY, myCurrentLng);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Android recreates fragments through an empty public constructor, so all state must come from
     * the arguments.
     */
    public StoresMapFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mStoreList = (StoreList) getArguments().getSerializable(STORE_KEY);
            mCurrentLat = getArguments().getDouble(MY_CURRENT_LAT_KEY);
            mCurrentLng = getArguments().getDouble(MY_CURRENT_LNG_KEY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View rootView = inflater.inflate(R.layout.fragment_stores_map, container, false);
        mInfoWindowView = (LinearLayout) rootView.findViewById(R.id.fragment_stores_map_info_window);
        mStoreName = (TextView) rootView.findViewById(R.id.fragment_stores_map_store_name);
        mStoreAddress = (TextView) rootView.findViewById(R.id.fragment_stores_map_store_address);
        mStoreDistance = (TextView) rootView.findViewById(R.id.fragment_stores_map_distance);
        // The panel starts hidden and appears only when a tapped marker matches a store.
        mInfoWindowView.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * As we assign the map to GoogleMap member variable inside onResume()
     * (which we cant control if SupportMapFragment exists or not),we can do a null check here.
     * <p/>
     * If it is null, we will instantiate it. If it is not, we dont need to
     * worry as we will only assign it in onResume().
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        fragment = (SupportMapFragment) fm.findFragmentById(R.id.fragment_stores_map_mapview);
        // After recreation the child manager may already hold the map fragment, so a new one is
        // added only when none is found, which keeps two maps out of the same container.
        if (fragment == null) {
            fragment = SupportMapFragment.newInstance();
            fm.beginTransaction().replace(R.id.fragment_stores_map_mapview, fragment).commit();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Setup runs once per map: a later resume with the map still held skips it, so markers and
        // listeners are not added twice.
        if (mMap == null) {

            mMap = fragment.getMap();

            LatLng myLocation = new LatLng(mCurrentLat, mCurrentLng);

            /* BEGIN - Enable MyLocation layer */
            mMap.setMyLocationEnabled(true);
            // Zoom level 12 on the given position; with no arguments this centres on 0.0, 0.0.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 12));
            /* END - Enable MyLocation layer */

            for (Store store : mStoreList.stores) {
                // One marker per store, titled with the store name, so a list with N stores gives
                // N markers.
                LatLng storeLatLng = new LatLng(store.lat, store.lng);
                Log.i("StoreMap", store.name + ": " + storeLatLng.latitude + "," + storeLatLng.longitude);
                mMap.addMarker(new MarkerOptions().
                        title(store.name).
                        position(storeLatLng));
            }


            // Setting an info window click listener for the google map
            mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {
                    // The marker position is matched back to a store; the listener is called only
                    // when a store matches.
                    double lat = marker.getPosition().latitude;
                    double lng = marker.getPosition().longitude;
                    mSelectedStore = findSelectedStore(lat, lng);
                    if (mSelectedStore != null) {
                        mListener.onStoreClickedOnMap(mSelectedStore);
                    }
                }
            });

            // Setting a custom marker click listener for the google map
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick(Marker marker) {
                    double lat = marker.getPosition().latitude;
                    double lng = marker.getPosition().longitude;
                    mSelectedStore = findSelectedStore(lat, lng);
                    if (mSelectedStore != null) {
                        showStoreInfoWindow(mSelectedStore);
                    }
                    // Returning false lets the map also run its default marker behaviour (moving
                    // the camera and showing the marker's info window) after the custom panel is
                    // filled.
                    return false;
                }
            });


            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng latLng) {
                    // Any tap on the map outside a marker hides the custom panel.
                    if (mInfoWindowView.getVisibility() == View.VISIBLE) {
                        mInfoWindowView.setVisibility(View.GONE);
                    }
                }
            });

            mInfoWindowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the store from the most recent marker tap.
                    mListener.onStoreClickedOnMap(mSelectedStore);
                }
            });
        }
    }


    private void showStoreInfoWindow(Store store) {

        // Address and city are joined with a comma only when the city is present, e.g. "1 High St"
        // and "Leeds" give "1 High St, Leeds", a missing address gives ", Leeds", and both missing
        // give an empty string.
        String address = "";
        String city;
        address += store.address != null && !store.address.isEmpty() ? store.address : "";
        city = store.city != null && !store.city.isEmpty() ? ", " + store.city : "";
        address += city;
        mStoreAddress.setText(address);

        mStoreName.setText(store.name);

        // Two decimals in the default locale, so 3.14159 shows as "3.14".
        mStoreDistance.setText(String.format("%.2f", store.distance));

        mInfoWindowView.setVisibility(View.VISIBLE);
    }


    /**
     * Linear scan that compares both coordinates with exact ==, returns the first store that
     * matches and null when none does.
     */
    private Store findSelectedStore(double lat, double lng) {
        Store selectedStore = null;
        for (Store store : mStoreList.stores) {
            if (store.lat == lat && store.lng == lng) {
                selectedStore = store;
                break;
            }
        }
        return selectedStore;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Teardown runs only if a map was obtained: the child map fragment is removed and mMap
        // cleared so onResume rebuilds everything; any exception is logged rather than thrown.
        if (mMap != null) {
            try {
                FragmentManager fm = getChildFragmentManager();
                fragment = (SupportMapFragment) fm.findFragmentById(R.id.fragment_stores_map_mapview);
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }
                mMap = null;
            } catch (Exception e) {
                Log.e("StoresMapDestroy", "" + e.getMessage());
            }
        }
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement StoreMapItemClickListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            mListener = (StoreMapItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StoreListItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach, and the same map teardown as onDestroyView runs if
        // the map is still held.
        mListener = null;
        try {
            if (mMap != null) {
                FragmentManager fm = getChildFragmentManager();
                fragment = (SupportMapFragment) fm.findFragmentById(R.id.fragment_stores_map_mapview);
                if (fragment != null) {
                    fm.beginTransaction().remove(fragment).commit();
                }
                mMap = null;
            }
        } catch (Exception e) {
            Log.e("StoresMapDetach", "" + e.getMessage());
        }
    }

    /**
     * Implemented by the host activity to receive the store chosen on the map.
     */
    public interface StoreMapItemClickListener {

        public void onStoreClickedOnMap(Store store);

    }


}
