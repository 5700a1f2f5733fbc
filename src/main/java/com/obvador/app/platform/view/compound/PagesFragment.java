/*
 * Lists pages from the app's page hierarchy, either the subpages of one parent page or the
 * top-level pages when no parent is given, using the drawer menu adapter. The parent id comes from
 * the arguments in onCreate, onCreateView builds the list and its click handler, and
 * refreshListView can later rebuild the list for another parent. A tapped row is looked up again
 * by id in AppConfig.Pages and opened through PageHelper. A pull to refresh is passed to the host
 * together with the current parent id.
 */
package com.obvador.app.platform.view.compound;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.ActionType;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.util.HierarchyHelper;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.main.DrawerMenuListAdapter;
import com.obvador.app.platform.view.main.DrawerMenuListAdapterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link PagesFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link PagesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PagesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    // the fragment initialization parameter
    private static final String PARENT_PAGE_ID = "parentPageId";
    /**
     * Rows in adapter order; click positions index into this list, so it must be replaced together
     * with the adapter.
     */
    private ArrayList<DrawerMenuListAdapterItem> mListItems;
    private ListView mListView;
    /**
     * Values of zero or below mean the top level.
     */
    private int mParentPageId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private OnFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param parentPageId the parent page Id which will be used to display a list of page inside.
     * @return A new instance of fragment PagesFragment.
     */
    public static PagesFragment newInstance(int parentPageId) {
        PagesFragment fragment = new PagesFragment();
        Bundle args = new Bundle();
        args.putInt(PARENT_PAGE_ID, parentPageId);
        fragment.setArguments(args);
        return fragment;
    }
    public PagesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the id stays 0 and the top level is listed.
        if (getArguments() != null) {
            mParentPageId = getArguments().getInt(PARENT_PAGE_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_pages, container, false);

        try {
            mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
            mSwipeRefreshLayout.setOnRefreshListener(this);
            mSwipeRefreshLayout.setColorSchemeResources(R.color.apptheme_swipe_refresh_color_1,
                    R.color.apptheme_swipe_refresh_color_2,
                    R.color.apptheme_swipe_refresh_color_3,
                    R.color.apptheme_swipe_refresh_color_4);

            mListView = (ListView) view.findViewById(R.id.fragment_pages_list_view);
            // Called only after mListView is found, since it sets the adapter on it.
            refreshListView(mParentPageId);
            mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    DrawerMenuListAdapterItem selectedItem = mListItems.get(position);
                    Log.i("My Profile Selected Item", selectedItem.label + "-" + String.valueOf(selectedItem.type));
                    // The page is looked up by the row's id rather than kept in the row;
                    // separators and headers carry a page id too.
                    Page clikedPage = (new HierarchyHelper()).findPage(selectedItem.id, AppConfig.Pages);
                    (new PageHelper(getActivity(), clikedPage)).openPage();
                }
            });
        } catch (Exception e) {
            // A failure while building the list is logged and the view is still returned, possibly
            // without an adapter or click handler.
            Log.e("HomePagesFragment", "" + e.getMessage());
        }

        return view;
    }

    public void stopRefreshIndicator() {
        // The fragment never calls this itself; the pull reaches the host only through onRefresh.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void refreshListView (int pageId) {
        List<Page> items;
        // Stores the id so a later pull reports the parent now shown.
        mParentPageId = pageId;

        if (mParentPageId > 0) {
            // The id must name a page in AppConfig.Pages whose subPages list is set, as both are
            // dereferenced at once.
            Page parentPage = (new HierarchyHelper()).findPage(mParentPageId, AppConfig.Pages);
            Log.e("PageListActivity - Listing subpages of (found)", String.valueOf(parentPage.id) +" - (send)"+ String.valueOf(mParentPageId)+ " with subpages " + String.valueOf(parentPage.subPages.size()));
            items = parentPage.subPages;
        } else {
            items = AppConfig.Pages;
        }

        mListItems = new ArrayList<DrawerMenuListAdapterItem>();

        for(Page page : items) {
            // Separators and headers get an empty url and a flag marking their kind (the second
            // flag for separators, the first for headers), while other pages keep their url.
            // Example: a "header" page titled "Shop" becomes (true, false, "Shop", "", PAGE, id).
            // Each pageType must be non-null, since equals is called on it.
            if(page.pageType.equals("separator")) {
                mListItems.add(new DrawerMenuListAdapterItem(false, true, page.title, "", ActionType.PAGE, page.id));
            } else if(page.pageType.equals("header")) {
                mListItems.add(new DrawerMenuListAdapterItem(true, false, page.title, "", ActionType.PAGE, page.id));
            } else {
                mListItems.add(new DrawerMenuListAdapterItem(false, false, page.title, page.url, ActionType.PAGE, page.id));
            }
        }

        // Replaces the adapter so the list shows the rebuilt rows.
        mListView.setAdapter(new DrawerMenuListAdapter(getActivity(), mListItems));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener, or attach fails with a ClassCastException
            // naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onRefresh() {
        // Passes the parent id so the host can reload the same level.
        mListener.startRefresh(mParentPageId);
    }

    public interface OnFragmentInteractionListener {
        void startRefresh(int parentPageId);
    }

}
