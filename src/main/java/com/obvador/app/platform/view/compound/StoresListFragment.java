/*
 * Builds a store list from a StoreList and a headers flag passed in the arguments bundle, so the
 * fragment can be recreated with the same content. onCreateView creates the adapter and list, and
 * item clicks are forwarded to the host through StoreListItemClickListener. onAttach binds the
 * host as listener and onDetach drops it, so clicks after detach are ignored. onResume refreshes
 * the adapter, which onCreateView must already have created.
 */
package com.obvador.app.platform.view.compound;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.hb.views.PinnedSectionListView;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.model.StoreList;
import com.obvador.app.platform.view.store.StoreListAdapter;

/**
 * A list of stores, with pinned letter headers when asked for. The host activity must implement
 * StoreListItemClickListener.
 */
public class StoresListFragment extends Fragment {

    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    private static final String STORE_KEY = "storeKey";
    private static final String WITH_HEADERS_KEY = "withHeaders";

    private StoreListItemClickListener mListener;
    private StoreListAdapter mAdapter;

    /**
     * Use this rather than the bare constructor: onCreateView reads getArguments, which would
     * otherwise be missing.
     */
    public static StoresListFragment newInstance(StoreList storeList, boolean withHeaders) {
        StoresListFragment fragment = new StoresListFragment();
        Bundle args = new Bundle();
        args.putSerializable(STORE_KEY, storeList);
        args.putBoolean(WITH_HEADERS_KEY, withHeaders);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Must stay public with no parameters so the framework can recreate the fragment.
     */
    public StoresListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_stores_list, container, false);
        StoreList storeList = (StoreList) getArguments().getSerializable(STORE_KEY);
        boolean withHeaders = getArguments().getBoolean(WITH_HEADERS_KEY);

        // Final so the click listener can reach it; the field copy serves onResume.
        final StoreListAdapter adapter = new StoreListAdapter(getActivity(), storeList.stores, withHeaders);
        mAdapter = adapter;
        PinnedSectionListView listView = (PinnedSectionListView) rootView.findViewById(R.id.fragment_stores_list_view);
        listView.setShadowVisible(false);
        // Fast scrolling is enabled only when letter headers are shown.
        listView.setFastScrollEnabled(withHeaders);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows are Store objects whose id is Integer.MIN_VALUE.
                Store store = adapter.getItem(position);
                // Section headers are not clickable.
                if (store.id != Integer.MIN_VALUE && mListener != null) {
                    mListener.onStoreClickedOnList(store);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The near-me list is AppConfig.Stores itself, which BaseActivity re-sorts in place on
        // every resume.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Casting here fails at attach time instead of on the first click.
            mListener = (StoreListItemClickListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement StoreListItemClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface StoreListItemClickListener {

        /**
         * Receives only real store rows, never header rows.
         */
        public void onStoreClickedOnList(Store store);

    }
}
