/*
 * Shows the saved preferred store's name, or an empty-state panel when none is saved, and lets the
 * user pick or change the store. Both buttons open StoreListActivity in set-my-store mode for a
 * result. onActivityResult takes the chosen Store, saves it via MyStoreHelper, logs an analytics
 * event, shows a toast, refreshes the name and notifies the host activity through
 * MyStoreSelectionListener. Tapping the detail row opens StoreActivity with the current store and
 * the coordinates held in AppConfig. Views are bound in onCreateView; listeners are wired in
 * onActivityCreated, which runs afterwards.
 */
package com.obvador.app.platform.view.store;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.util.MyStoreHelper;

public class MyStoreFragment extends Fragment {
    //========================================
    // Constants
    //========================================
    public static final int SET_STORE_CODE = 2;

    //========================================
    // Constants/Variables
    //========================================
    private MyStoreSelectionListener mListener;
    /**
     * Row that opens the full store detail screen when tapped.
     */
    private LinearLayout mStoreDetail;
    /**
     * Only one of these two panels is shown at a time: details when a store is saved, the empty
     * view otherwise.
     */
    private LinearLayout mEmptyStoreView;
    private LinearLayout mStoreDetailsView;
    private TextView mStoreName;
    private Button mChangeStore;
    private Button mSelectStore;
    /**
     * Current store, loaded from saved data in onActivityCreated and replaced on each returned
     * selection; passed to StoreActivity on tap.
     */
    private Store mStore;
    public ProgressDialog mProgressDialog;
    private TextView mToday;
    private TextView mOpen;
    private TextView mClose;


    //========================================
    // Fragment Lifecycle
    //========================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_my_store, container,
                false);

        mStoreDetailsView = (LinearLayout) view.findViewById(R.id.fragment_my_store_store_details);
        mEmptyStoreView = (LinearLayout) view.findViewById(R.id.fragment_my_store_empty);
        mStoreName = (TextView) view.findViewById(R.id.fragment_my_store_store_name);
        mChangeStore = (Button) view.findViewById(R.id.fragment_my_store_change_store);
        mSelectStore = (Button) view.findViewById(R.id.fragment_my_store_set_store);
        mStoreDetail = (LinearLayout) view.findViewById(R.id.fragment_my_store_detail);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView, so every view field used below is already bound.
        super.onActivityCreated(savedInstanceState);

        // check sharedpreferences
        try {
            // get store from sharedpreferences
            mStore = new MyStoreHelper(getActivity()).getStore();
            // A null result means no store has been saved yet.
            if(mStore != null) {
                // found store, update data
                mStoreDetailsView.setVisibility(View.VISIBLE);
                mEmptyStoreView.setVisibility(View.GONE);

                displaySelectedStore();
            } else {
                // no saved store, display no store layout
                mStoreDetailsView.setVisibility(View.GONE);
                mEmptyStoreView.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // A failure while reading the saved store is only logged; the panels then keep their
            // layout visibility.
            Log.e("MyStoreFragment", "SharedPreferences error: " + ex.getMessage());
        }

        // Add listener to select store button
        try {
            mSelectStore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Both buttons go through openStoreSelector; only the title passed differs.
                    openStoreSelector(getString(R.string.action_select_store));
                }
            });
        } catch (Exception ex) {
            Log.e("MyStoreFragment", "Select store error: " + ex.getMessage());
        }

        try {
            mChangeStore.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Log.i("MyStoreFragment", "Start change store");
                    openStoreSelector(getString(R.string.action_change_store));
                }
            });
        } catch (Exception ex) {
            Log.e("MyStoreFragment", "Change store error: " + ex.getMessage());
        }

        try {
            mStoreDetail.setOnClickListener(new View.OnClickListener() {

                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(),
                            StoreActivity.class);

                    // StoreActivity receives the Store object plus latitude and longitude, which
                    // are read from AppConfig when the row is tapped.
                    intent.putExtra("store", mStore);
                    intent.putExtra("myCurrentLat", AppConfig.latitude);
                    intent.putExtra("myCurrentLng", AppConfig.longitude);

                    startActivity(intent);

                }
            });
        } catch (Exception ex) {
            Log.e("MyStoreFragment", "Store detail error: " + ex.getMessage());
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // If the host does not implement the interface, the cast fails and mListener stays
            // null. onActivityResult checks for null before calling it.
            mListener = (MyStoreSelectionListener) getActivity();
        } catch (ClassCastException e) {
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes and cancelled results are ignored.
        if (requestCode == SET_STORE_CODE && resultCode == Activity.RESULT_OK) {
            // when store has been changed
            mStore = (Store) data.getExtras().getSerializable("selectedStore");
            Log.i("MyStoreFragment", mStore.name + " is selected");

            // save store
            boolean savedStore = new MyStoreHelper(getActivity()).setStore(mStore);
            // The new store is shown, tracked and passed on only when saving succeeds. On failure
            // a load-error toast appears, while mStore still holds the unsaved selection.
            if(savedStore) {
                // report to analytics that store is set
                // get tracker
                PoqTracker.getProvider().logAnalyticsEvent("My store", "StoreName", mStore.name);

                Toast.makeText(getActivity(), String.format(getString(R.string.message_store_selected), mStore.name), Toast.LENGTH_LONG).show();

                displaySelectedStore(); // update store details/name

                mStoreDetailsView.setVisibility(View.VISIBLE);
                mEmptyStoreView.setVisibility(View.GONE);

                // if listener is not null, notify activity store has been changed
                // to update open/close hours
                if (mListener != null) {
                    // Called after saving, because the activity re-reads the saved store rather
                    // than using this argument.
                    mListener.onMyStoreSelected(mStore);
                }

                // remove error banner
                new MyStoreHelper(getActivity()).hideBanner();
            } else {
                Toast.makeText(getActivity(),
                        getString(R.string.app_api_load_error), Toast.LENGTH_LONG).show();
            }
        }
    }

    private void openStoreSelector(String title) {
        // start select store activity for result
        Log.i("MyStoreFragment", "Start select store");
        Intent intent = new Intent(getActivity(), StoreListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("storeListType", StoreListType.SET_MY_STORE);
        // Started from the fragment, not the activity, so the result returns to this fragment's
        // onActivityResult with SET_STORE_CODE.
        startActivityForResult(intent, SET_STORE_CODE);
    }

    /**
     * Refreshes only the name; any exception is logged instead of thrown.
     */
    private void displaySelectedStore() {
        try {
            Log.i("MyStoreFragment", "Store details updated");
            mStoreName.setText(mStore.name);
        } catch (Exception e) {
            Log.e("MyStoreFragment", "" + e.getMessage());
        }
    }

    //========================================
    // Interfaces
    //========================================
    public interface MyStoreSelectionListener {
        /**
         * Called once a newly selected store has been saved successfully.
         */
        void onMyStoreSelected(Store store);
    }
}
