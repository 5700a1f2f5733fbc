/*
 * Fills the home screen with banner images laid out in a two-column grid and lets the user pull to
 * refresh. refresh rebuilds the grid from AppConfig.HomeBanners, skipping size and store prompts
 * whose choice is already made or dismissed. It sizes each banner from the screen width, keeping
 * its aspect ratio, and places featured banners across both columns and the others in alternating
 * halves. Each banner is a CustomImageView whose click opens the page its action names. onResume
 * hides prompts whose choice was made while away, and the pull gesture is passed to the host
 * activity.
 */
package com.obvador.app.platform.view.compound;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.HomeBanner;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.util.HierarchyHelper;
import com.obvador.app.platform.util.MySizeHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.common.CustomImageView;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link com.obvador.app.platform.view.compound.BannersFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link BannersFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class BannersFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Host activity, bound in onAttach; it receives the pull-to-refresh gesture.
     */
    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Set on each refresh and read by onResume, so onResume depends on onCreateView having built
     * the grid first.
     */
    private GridLayout mGrid;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment BannersFragment.
     */
    public static BannersFragment newInstance() {
        BannersFragment fragment = new BannersFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public BannersFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_banners, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.apptheme_swipe_refresh_color_1,
                R.color.apptheme_swipe_refresh_color_2,
                R.color.apptheme_swipe_refresh_color_3,
                R.color.apptheme_swipe_refresh_color_4);
        // Builds the grid when the view is created; later refreshes rebuild it inside the same
        // view.
        refresh(view);
        return view;
    }

    public void refresh() {
        // getView returns null before onCreateView has returned or after the view is destroyed, so
        // this overload only works while the view exists.
        refresh(getView());
    }

    public void stopRefreshIndicator() {
        // Turns off the spinner started by the pull gesture; the fragment never calls this itself.
        mSwipeRefreshLayout.setRefreshing(false);
    }

    public void refresh(View view)  {
        AppConfig.chekMySizeAndMyStore();

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        double screenHeight = dm.heightPixels;
        double screenWidth = dm.widthPixels;
        Log.i("Grid", String.format("Width:%f, Height:%f", screenWidth, screenHeight));

        mGrid = (GridLayout) view.findViewById(R.id.fragment_home_banners_grid);
        // Clearing first keeps repeated refreshes from stacking duplicate banners.
        mGrid.removeAllViews();

        // column is 0 or 1 in a grid two columns wide (itemSpan), and row counts down the grid as
        // banners are placed.
        int column = 0;
        int itemSpan = 2;
        int row = 0;
        int uniformMargin = 5;

        // Adds the stored banner-hidden state to the AppConfig flags before the loop and the
        // CustomImageView constructor read them, so a made or a dismissed choice hides its banner.
        AppConfig.isMySizesSelected |= new MySizeHelper(getActivity()).isBannerHidden();
        AppConfig.isMyStoreSelected |= new MyStoreHelper(getActivity()).isBannerHidden();

        // proportionally generate the size of each banner based on the screen size presented by the device
        for (int i = 0; i < AppConfig.HomeBanners.size(); i++) {
            HomeBanner banner = AppConfig.HomeBanners.get(i);

            try {
                // A prompt whose choice is made or dismissed gets no view at all; onResume handles
                // choices made after the grid was built.
                if ((banner.actionType.equals("selectmysizes") && AppConfig.isMySizesSelected) ||
                        (banner.actionType.equals("selectmystore") && AppConfig.isMyStoreSelected)) {
                        continue;
                }

                if (banner.isFeatured) {
                    double width = screenWidth;
                    // Height keeps the banner's aspect ratio at the display width. Example: a
                    // 540x300 featured banner on a 1080-pixel-wide screen gives ratio 0.5 and
                    // height 600, while as a half-width banner it gets width 540, ratio 1 and
                    // height 300; Math.ceil rounds any fraction up.
                    double ratio = banner.width / width;
                    double height = banner.height / ratio;
                    height = Math.ceil(height);

                    CustomImageView image = new CustomImageView(getActivity(), banner);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();

                    // True whenever column is 1, that is when a half-width banner sits alone in
                    // the current row, so the featured banner starts on the next row. Example: a
                    // half banner then a featured one gives row 0 column 0, then row 1 across both
                    // columns.
                    if (column + itemSpan > itemSpan) {
                        column = 0;
                        row++;
                    }

                    params.columnSpec = GridLayout.spec(column, itemSpan);
                    params.width = (int) width;
                    params.height = (int) height;
                    params.bottomMargin = uniformMargin;
                    Log.i("Grid", String.format("Row: %d, Column: %d, title:%s", row, column, banner.title));

                    // A featured banner fills its row, so the next banner starts at column 0 of
                    // the following row.
                    column = 0;
                    row++;

                    image.setLayoutParams(params);
                    setOnClickListener(image, banner);
                    mGrid.addView(image);
                } else {
                    double width = (screenWidth / 2);
                    double ratio = banner.width / width;
                    double height = banner.height / ratio;
                    height = Math.ceil(height);

                    CustomImageView image = new CustomImageView(getActivity(), banner);
                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();

                    // Half-width banners get both a row and a column, whereas featured ones get
                    // only a column span.
                    params.columnSpec = GridLayout.spec(column);
                    params.rowSpec = GridLayout.spec(row);
                    params.width = (int) width;
                    params.height = (int) height;
                    params.bottomMargin = uniformMargin;
                    // The right margin spaces the two halves apart.
                    params.rightMargin = uniformMargin;
                    Log.i("Grid", String.format("Row: %d, Column: %d, title:%s", row, column, banner.title));

                    // After the right-hand half the row is complete, so the next banner goes to a
                    // new row and columns alternate 0, 1, 0, 1. Example: three half banners land
                    // at (0,0), (0,1) and (1,0).
                    if (column == 1) {
                        row++;
                    }

                    if (column == 1) {
                        column = 0;
                    } else {
                        column = 1;
                    }

                    image.setLayoutParams(params);
                    setOnClickListener(image, banner);
                    mGrid.addView(image);
                }
            } catch (Exception e) {
                // A banner whose processing throws is logged and left out, and the loop still
                // places the rest.
                Log.e("Grid", "" + e.getMessage());
            }
        }
    }

    /**
     * Taps on the banner outside its own buttons open the page its action names.
     */
    public void setOnClickListener (CustomImageView image, final HomeBanner banner) {
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Banner Action Time", String.valueOf(banner.actionType));

                try {
                    // Other action types go to PageHelper as a page built from the banner fields,
                    // with actionParameter used for both parameters.
                    Page clickedPage = new Page();
                    clickedPage.pageType = banner.actionType;
                    clickedPage.actionParameter = banner.actionParameter;
                    clickedPage.pageParameter = banner.actionParameter;
                    clickedPage.title = banner.title;

                    PoqTracker.getProvider().logAnalyticsEvent("Home Action", "Title", clickedPage.title, "Type", clickedPage.pageType, "Parameter", clickedPage.pageParameter);

                    if (banner.actionType.equals("page") || banner.actionType.equals("subpages")) {
                        Log.i("HomePagesFragment", "Open page detail: " + banner.actionParameter);
                        // For page actions actionParameter must hold a numeric page id; parseInt
                        // throws on anything else, and the catch below shows the load error toast
                        // instead.
                        clickedPage = (new HierarchyHelper()).findPage(Integer.parseInt(banner.actionParameter), AppConfig.Pages);
                    }

                    (new PageHelper(getActivity(), clickedPage)).openPage();
                } catch (Exception e) {
                    Log.e("HomeFragments - Error", "" + e.getMessage());
                    Toast.makeText(getActivity(), R.string.app_api_load_error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Called again here because a size or store choice may have been made in another screen
        // while this one was paused.
        AppConfig.chekMySizeAndMyStore();
        CustomImageView customImage;
        HomeBanner bannerRef;
        int numOfBanners = mGrid.getChildCount();

        for (int i = 0 ; i < numOfBanners ; i++) {
            // Every child is a CustomImageView, since refresh adds nothing else to the grid.
            customImage = (CustomImageView) mGrid.getChildAt(i);
            bannerRef = customImage.mHomeBanner;

            // Hidden views stay in the grid; the next refresh leaves them out altogether.
            if (bannerRef.actionType.equals("selectmysizes") && AppConfig.isMySizesSelected) {
                customImage.setVisibility(View.GONE);
            } else if (bannerRef.actionType.equals("selectmystore") && AppConfig.isMyStoreSelected) {
                customImage.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws with a message naming the activity if the host does not implement the
            // listener, so the failure shows at attach time.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // Only hands the gesture to the host; rebuilding the grid and ending the spinner are left
        // to the public refresh and stopRefreshIndicator.
        mListener.startRefresh();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void startRefresh();
    }

}
