/*
 * Serves as the base activity that binds each screen to NetworkService, passes NetworkEvent
 * broadcasts on to subclasses, builds the shared action-bar menu, and tracks location to pick the
 * nearest store. Each onResume registers the receiver for every NetworkEvent, binds the service
 * and reads the last location. Each onPause cancels exit-bound tasks, unregisters the receiver and
 * unbinds the service. The first service connection calls onNetworkServiceConnected and then
 * connects the LocationClient, whose onConnected and onLocationChanged callbacks write latitude
 * and longitude into static AppConfig fields. checkStoreMode reads those fields to sort
 * AppConfig.Stores by distance and set the store-mode state, so every screen shares location,
 * store order and store mode through AppConfig.
 */
package com.obvador.app.platform.view.base;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.BagItem;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.network.BaseNetworkService;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.network.NetworkService;
import com.obvador.app.platform.util.BagHelper;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.bag.BagActivity;
import com.obvador.app.platform.view.category.CategoryListActivity;
import com.obvador.app.platform.view.lookbook.LookbookActivity;
import com.obvador.app.platform.view.main.MainActivity;
import com.obvador.app.platform.view.page.BrandActivity;
import com.obvador.app.platform.view.page.PageDetailActivity;
import com.obvador.app.platform.view.page.PageHubActivity;
import com.obvador.app.platform.view.page.PageListActivity;
import com.obvador.app.platform.view.page.PageWebViewActivity;
import com.obvador.app.platform.view.product.FilterActivity;
import com.obvador.app.platform.view.product.ProductActivity;
import com.obvador.app.platform.view.product.ProductListActivity;
import com.obvador.app.platform.view.review.ReviewActivity;
import com.obvador.app.platform.view.scan.ScanActivity;
import com.obvador.app.platform.view.search.SearchActivity;
import com.obvador.app.platform.view.size.MySizeSelectionActivity;
import com.obvador.app.platform.view.size.MySizesActivity;
import com.obvador.app.platform.view.store.MyStoreActivity;
import com.obvador.app.platform.view.store.StoreActivity;
import com.obvador.app.platform.view.store.StoreListActivity;
import com.obvador.app.platform.view.store.StoreListType;
import com.obvador.app.platform.view.store.StoreLocationActivity;
import com.obvador.app.platform.view.wishlist.WishListActivity;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * BaseActivity class <b>MUST</b> be inherited by all activities that handle network calls. This
 * class automatically creates and correctly binds to the {@link NetworkService} and
 * various other commonly-used services.
 * It also ensures a standard action-bar across all inheriting activities.
 */
public class BaseActivity extends FragmentActivity implements
        GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener, LocationListener {


    /**
     * Last fix read or received; each one is also copied into AppConfig.latitude and longitude,
     * which checkStoreMode reads instead of this field.
     */
    private Location mCurrentLocation;
    /**
     * Created in onCreate with this activity as its connection, failure and location callbacks,
     * connected only after the first network-service binding, and disconnected in onDestroy.
     */
    private LocationClient mLocationClient;

    /**
     * Stores the connection callback
     */
    private ServiceConnection mNetworkServiceConnection = new ServiceConnection() {
        // Runs after every bindService in onResume, so it can fire many times per instance;
        // mService is refreshed each time while the one-time work below is guarded by
        // mNetworkConnectedCalled.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Initialize the network-service
            mService = (NetworkService) ((BaseNetworkService.NetworkServiceBinder) iBinder).getService();

            // Call onNetworkServiceConnected if this is the first time
            if (!mNetworkConnectedCalled)
            {
                // The subclass hook runs after mService is set, so getService() works inside it,
                // and before location starts.
                onNetworkServiceConnected();
                mNetworkConnectedCalled = true;
                // The location client is connected only here, once per instance, after the first
                // binding; its onConnected callback then supplies the first location.
                mLocationClient.connect();
            }
        }

        // Until the next successful connection, getService() throws.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // De-link the service object
            mService = null;
        }
    };

    /**
     * Stores the broadcast receiver that listens to all possible {@link NetworkEvent}
     */
    private BroadcastReceiver mNetworkEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is looked up by enum constant name; an action that names no NetworkEvent
            // makes valueOf throw IllegalArgumentException.
            NetworkEvent eventType = NetworkEvent.valueOf(intent.getAction());

            // Errors and timeouts are both logged to analytics with the "result" extra as the
            // label; only timeouts also show a toast.
            if (eventType == NetworkEvent.ERROR) {
                String urlPath = intent.getStringExtra("result");
                PoqTracker.getProvider().logAnalyticsEvent("Network", "Error", urlPath);
            }

            if (eventType == NetworkEvent.TIMEOUT) {
                Toast.makeText(context, R.string.app_api_timeout_error, Toast.LENGTH_LONG).show();

                String urlPath = intent.getStringExtra("result");
                PoqTracker.getProvider().logAnalyticsEvent("Network", "Timeout", urlPath);
            }

            // The "url" extra is passed unchanged to the subclass hook for every event type,
            // errors and timeouts included.
            Serializable requestParam = intent.getSerializableExtra("url");
            onNetworkEvent(eventType, requestParam);
        }
    };

    /** Stores a reference to the active network-service */
    private NetworkService mService;

    /** Stores a flag indicating if onNetworkServiceConnected() has been called on this instance */
    private boolean mNetworkConnectedCalled;

    /**
     * Update-required dialog; once created it is kept, so servicesConnected shows it at most once
     * per activity instance.
     */
    private AlertDialog mDialog;

    /**
     * Action view of the bag menu item, cast to RelativeLayout so its click listener can open
     * BagActivity.
     */
    private RelativeLayout mBadgeItem;

    /**
     * Returns the active {@link NetworkService} object that can be used to perform network-calls.
     * This will throw an exception if the activity-lifecycle is outside the bounds of
     * onResume() and onPause()
     * @return A reference to an active {@link NetworkService} object
     */
    public NetworkService getService()
    {
		// mService is null until the first onServiceConnected and again after
		// onServiceDisconnected, so calls from onCreate or before the asynchronous binding
		// completes throw here.
		if (mService == null) {
			throw new IllegalStateException("Service is not bound yet.");
		}
        return mService;
    }

    public String pageTitle = "";

    /**
     * This method is called the first time the {@link NetworkService} is bound.<br/>
     * This method is only ever called ONCE through the lifecycle of the activity.
     */
    protected void onNetworkServiceConnected() { }

    /**
     * This method is called when one of the {@link NetworkEvent} registered with the
     * {@link LocalBroadcastManager} has been received.
     * @param eventType The {@link NetworkEvent} that was broadcast
     */
    protected void onNetworkEvent(NetworkEvent eventType, Object requestParam) { }

    /** Used to sync the title of the action-bar across all inheriting activities */
    public static final String TITLE_KEY = "title";

    // Calligraphy override for all BaseActivity-inheriting activities
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its custom fonts to views inflated by
        // every subclass.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    // Handle the "Up" button and action-bar menu presses
    @SuppressWarnings("deprecation")
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try
        {
            // Every press of an item that has a title is logged before dispatch.
            if(item.getTitle() != null)
                PoqTracker.getProvider().logAnalyticsEvent("Menu", "Title", item.getTitle().toString());

            switch (item.getItemId())
            {
                // Up behaves exactly like the back key, including the reverse transition.
                case android.R.id.home:
                    goBackToPreviousActivity();

                    return true;
                case R.id.action_search:
                    Intent searchIntent = new Intent(getBaseContext(), SearchActivity.class);
                    startActivity(searchIntent);
                    return true;
                case R.id.action_bag:
                    Intent bagIntent = new Intent(getBaseContext(), BagActivity.class);
                    startActivity(bagIntent);
                    return true;
                case R.id.action_mystore:
                    Intent myStoreIntent = new Intent(getBaseContext(), MyStoreActivity.class);
                    startActivity(myStoreIntent);
                    return true;
                case R.id.action_wishlist:
                    Intent wishlistIntent = new Intent(getBaseContext(), WishListActivity.class);
                    startActivity(wishlistIntent);
                    return true;
                case R.id.action_myprofile:
                    // Opens the first configured page whose pageType is myprofile; if none
                    // matches, nothing opens but true is still returned, and a page with a null
                    // pageType throws into the catch below, which returns false.
                    for (Page page: AppConfig.Pages) {
                        if(page.pageType.equals("myprofile")) {
                            new PageHelper(getBaseContext(), page).openPage();
                            break;
                        }
                    }

                    return true;
                case R.id.action_store_finder:
                    Intent storeFinderIntent = new Intent(getBaseContext(), StoreListActivity.class);
                    storeFinderIntent.putExtra("storeListType", StoreListType.STORE_FINDER);
                    startActivity(storeFinderIntent);
                    return true;
                case R.id.action_scan:
                    Intent scanIntent = new Intent(getBaseContext(), ScanActivity.class);
                    startActivity(scanIntent);
                    return true;
                case R.id.action_home:
                    Intent homeIntent = new Intent(getBaseContext(), MainActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the whole back stack, so MainActivity
                    // becomes the only activity in its task.
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(homeIntent);
                    return true;
            }

            // Unhandled ids fall through to the framework default.
            return super.onOptionsItemSelected(item);
        } catch (Exception e) {
            // Any exception while handling the press is logged with its message, or its toString
            // when the message is null, and the press is reported as not handled.
            if (e != null)
            {
                if (e.getMessage() != null)
                {
                    Log.e("BaseActivity Menu Items","" + e.getMessage());
                } else {
                    Log.e("BaseActivity Menu Items",e.toString());
                }
            } else {
                Log.e("BaseActivity Menu Items","Exception");
            }

            return false;
        }


    }

    @Override
    public void onBackPressed() {
        // Routed through goBackToPreviousActivity so the hardware back key and Up share the same
        // transition.
        goBackToPreviousActivity();
    }

    /**
     * This implementation finishes the current activity, goes back to
     * the previous activity and plays the back transition.
     */
    public void goBackToPreviousActivity()
    {
        // Calls FragmentActivity's back handling directly rather than this class's onBackPressed,
        // which would call back into this method.
        super.onBackPressed();
        // Must follow the back handling above so these animations replace the default transition.
        overridePendingTransition(R.anim.anim_out_in, R.anim.anim_in_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);

        // Update the badge and its listener
        try {
            // Any exception while building the badge, such as a missing action view or view id, is
            // swallowed so the hide logic below still runs and the menu still appears.
            BagHelper bagHelper = new BagHelper(getBaseContext());
            int bagSize = 0;

            List<BagItem> bagItems = bagHelper.getBagItems();

            // The badge shows total quantity, not the number of lines: items with counts 3, 50 and
            // 60 sum to 113, which the cap below turns into 99.
            for (BagItem bagItem: bagItems) {
                bagSize += bagItem.count;
            }

            // Set a cap of 99
            if(bagSize > 99)
            {
                bagSize = 99;
            }

            MenuItem bagItem = menu.findItem(R.id.action_bag);
            View view = bagItem.getActionView();

            ImageView badgeImage = (ImageView) view.findViewById(R.id.actionbar_bag_count_image);
            TextView badgeView = (TextView) view.findViewById(R.id.actionbar_bag_count_text);

            // An empty bag hides both badge image and text with INVISIBLE, so they keep their
            // layout space.
            badgeImage.setVisibility(bagSize == 0 ? View.INVISIBLE : View.VISIBLE);
            badgeView.setVisibility(bagSize == 0 ? View.INVISIBLE : View.VISIBLE);
            badgeView.setText(String.valueOf(bagSize));
            mBadgeItem = (RelativeLayout)view;

            // A custom action view does not route clicks to onOptionsItemSelected, so the bag
            // intent is repeated here.
            mBadgeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent bagIntent = new Intent(getBaseContext(), BagActivity.class);
                    startActivity(bagIntent);
                }
            });

        } catch (Exception e) {

        }

        // Hides the menu entry that would reopen the current screen; the checks are exclusive, so
        // at most one item is hidden.
        if(this instanceof MainActivity) {
            Log.i("BaseActivity","Hide home");
            MenuItem home = menu.findItem(R.id.action_home);
            home.setVisible(false);
        } else if(this instanceof MyStoreActivity) {
            Log.i("BaseActivity", "Hide my store");
            MenuItem myStore = menu.findItem(R.id.action_mystore);
            myStore.setVisible(false);
        } else if(this instanceof WishListActivity) {
            Log.i("BaseActivity", "Hide wishlist");
            MenuItem wishlist = menu.findItem(R.id.action_wishlist);
            wishlist.setVisible(false);
        }


        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Check whether any location provider is enabled
        LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Stored globally for other screens: true if either the GPS or the network provider is
        // enabled, checked once per onCreate.
        AppConfig.isLocationServicesEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Only constructed here; connecting waits for the first network-service binding.
        mLocationClient = new LocationClient(this, this, this);
    }

    @Override
    protected void onResume() {
        // Each resume runs in this order: rebuild the menu so the bag badge is recounted, register
        // for network events, bind the service, then read location and track the screen.
        super.onResume();

		// Reset the bag-count
        invalidateOptionsMenu();

        // Register all network-event callbacks
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        // One filter per event is registered for the same receiver; the single unregisterReceiver
        // call in onPause removes all of them.
        for (NetworkEvent networkEvent: NetworkEvent.values())
        {
            broadcastManager.registerReceiver(mNetworkEventReceiver,
                new IntentFilter(networkEvent.toString()));
        }

        // Bind to the NetworkService
		Intent networkServiceIntent = new Intent(this, NetworkService.class);
		// Binding is repeated on every resume and undone in onPause; BIND_AUTO_CREATE starts the
		// service if it is not running.
		bindService(networkServiceIntent, mNetworkServiceConnection, BIND_AUTO_CREATE);

        // If no fix can be read, for example because getLastLocation returns null and getLongitude
        // then throws, the exception is only logged and AppConfig keeps its previous coordinates.
        try {
            // Check that Google Play services is available
            if (servicesConnected()) {
                // Get the current location
                mCurrentLocation = mLocationClient.getLastLocation();

                AppConfig.longitude = mCurrentLocation.getLongitude();
                AppConfig.latitude = mCurrentLocation.getLatitude();

                Log.i("Location", "Location updated on resume: " + mCurrentLocation.getLatitude() + ":" + mCurrentLocation.getLongitude());

                checkStoreMode();
            }
        } catch (Exception e) {
            Log.d("Location", "Location not available");
        }

        // Runs whether or not the location read succeeded.
        trackScreenName();
    }

    private void trackScreenName() {
        // Maps the concrete subclass to a fixed analytics name; the first matching instanceof
        // wins, so a subclass of a listed activity takes the name of the first listed ancestor,
        // and unlisted activities keep the empty name and are not tracked.
        String screenName = "";

        // Add Screen value
        if(this instanceof MainActivity)
            screenName = "Home Screen";
        else if(this instanceof BagActivity)
            screenName = "Shopping Bag Screen";
        else if(this instanceof CategoryListActivity)
            screenName = "Product Category List Screen";
        else if(this instanceof LookbookActivity)
            screenName = "Lookbook Screen";
        else if(this instanceof BrandActivity)
            screenName = "Brands Screen";
        else if(this instanceof PageDetailActivity)
            screenName = "Page Detail Screen";
        else if(this instanceof PageHubActivity)
            screenName = "Category Hub Screen";
        else if(this instanceof PageListActivity)
            screenName = "Page List Screen";
        else if(this instanceof PageWebViewActivity)
            screenName = "Page Webview Screen";
        else if(this instanceof FilterActivity)
            screenName = "Filter Screen";
        else if(this instanceof ProductActivity)
            screenName = "Product Detail Screen";
        else if(this instanceof ProductListActivity)
            screenName = "Product List Screen";
        else if(this instanceof ReviewActivity)
            screenName = "Product Reviews Screen";
        else if(this instanceof ScanActivity)
            screenName = "Product Scan Screen";
        else if(this instanceof SearchActivity)
            screenName = "Search Screen";
        else if(this instanceof MySizesActivity)
            screenName = "My Sizes Screen";
        else if(this instanceof MySizeSelectionActivity)
            screenName = "My Sizes Selection Screen";
        else if(this instanceof MyStoreActivity)
            screenName = "My Store Screen";
        else if(this instanceof StoreActivity)
            screenName = "Store Detail Screen";
        else if(this instanceof StoreListActivity)
            screenName = "Store List Screen";
        else if(this instanceof StoreLocationActivity)
            screenName = "Store Location Detail Screen";
        else if(this instanceof WishListActivity)
            screenName = "Shopping List Screen";

        if(!screenName.isEmpty()) {
            Log.i("ScreenName", screenName);
            try {
                // Analytics failures are logged and swallowed so onResume always completes.
                PoqTracker.getProvider().trackScreenName(screenName);
            } catch (Exception e) {
                Log.e("Screen Track", "" + e.getMessage());
            }
        }
    }

    @Override
	protected void onPause()
	{
        super.onPause();

        // Clean up any remaining network-tasks
        if (mService != null) {
            // Cancels only tasks whose policy is CANCEL_ON_ACTIVITY_EXIT, and runs before
            // unbinding while mService is still usable.
            mService.cancelTasks(NetworkEvent.CancellationPolicy.CANCEL_ON_ACTIVITY_EXIT);
        }

        // Un-register the receiver
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Together with the unbind below, this undoes the registration and binding made in
        // onResume, so network events reach this activity only between onResume and onPause.
        broadcastManager.unregisterReceiver(mNetworkEventReceiver);

		// Unbind the service
		unbindService(mNetworkServiceConnection);
	}

    @Override
    protected void onStop() {

        // Marks the menu stale before stopping, so the bag badge is recounted when the activity
        // returns.
        invalidateOptionsMenu();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The client is connected only after the first service binding, so an activity destroyed
        // before that skips this; location updates are removed before disconnecting.
        if(mLocationClient.isConnected()) {
            mLocationClient.removeLocationUpdates(this);
            mLocationClient.disconnect();
        }

        super.onDestroy();
    }
    
    
    /**
     * This method implements the {@link ConnectionCallbacks} method that is called
     * when the LocationClient is connected.
     */
    @Override
    public final void onConnected(Bundle bundle) {
        // Does the same location read as onResume but also calls the subclass hook, which runs
        // only when the fix was read without an exception.
        try {
            if (servicesConnected()) {
                // Get the current location
                mCurrentLocation = mLocationClient.getLastLocation();

                AppConfig.longitude = mCurrentLocation.getLongitude();
                AppConfig.latitude = mCurrentLocation.getLatitude();

                Log.i("Location", "Location updated on connected: " + mCurrentLocation.getLatitude() + ":" + mCurrentLocation.getLongitude());

                checkStoreMode();

                // Call onLocationServiceConnected
                onLocationServiceConnected();
            }
        } catch (Exception e) {
            Log.d("Location", "Location not available");
        }
    }

    /**
     * Hook for subclasses, called after AppConfig's coordinates and store mode have been updated
     * on connection; it is not called when Play services are unavailable or no fix can be read.
     */
    public void onLocationServiceConnected() { }

    /**
     * This method implements the {@link ConnectionCallbacks} method.
     */
    @Override
    public final void onDisconnected() {
        Log.i("Location", "Location service is disconnected");
    }

    /**
     * This method implements the {@link OnConnectionFailedListener} method.<br/>
     * Connection failures are ignored.
     */
    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /**
     * This method implements the {@link LocationListener} method
     */
    @Override
    public final void onLocationChanged(Location location) {
        // Each update replaces both coordinates and re-sorts the store list, so the nearest store
        // can change while the screen is open.
        mCurrentLocation = location;
        AppConfig.longitude = mCurrentLocation.getLongitude();
        AppConfig.latitude = mCurrentLocation.getLatitude();

        Log.i("BaseActivity", "Location updated on location changed: " + mCurrentLocation.getLatitude() + ":" + mCurrentLocation.getLongitude());

        checkStoreMode();
    }

    private void checkStoreMode() {
        try {
            // A null or empty store list leaves isStoreMode and nearestStore at their earlier
            // values.
            if(AppConfig.Stores != null && AppConfig.Stores.size() > 0) {
                for (Store store: AppConfig.Stores) {
                    // Each Store holds its distance in kilometres from the current AppConfig
                    // coordinates.
                    store.distance = getDistance(AppConfig.latitude, AppConfig.longitude, store.lat, store.lng);
                }

                // Sorts the shared AppConfig.Stores list in place, nearest first, so index 0 is
                // the nearest store and every other reader of the list sees the new order.
                Collections.sort(AppConfig.Stores,new Comparator<Store>() {
                    @Override
                    public int compare(Store c1, Store c2) {
                        return Double.compare(c1.distance , c2.distance);
                    }
                });

                // storeModeRadius is compared against kilometres: with the nearest store 0.3 km
                // away and a radius of 0.5, store mode turns on, while at 0.8 km it turns off and
                // nearestStore becomes null.
                AppConfig.isStoreMode = AppConfig.Stores.get(0).distance <= AppConfig.storeModeRadius;
                Log.i("BaseActivity", "Closest store: " + AppConfig.Stores.get(0).name + " - " + AppConfig.Stores.get(0).distance + " - Store mode is " + AppConfig.isStoreMode);

                AppConfig.nearestStore = (AppConfig.isStoreMode ? AppConfig.Stores.get(0) : null);

                if(AppConfig.isStoreMode) {
                    // Logged on every location update that finds a store in range, not only when
                    // store mode first turns on.
                    PoqTracker.getProvider().logAnalyticsEvent("Store Mode", "Store Name", AppConfig.nearestStore.name);
                }
            }
        } catch (Exception e) {
            // Any exception is logged, and the state stays as far as it got before the failure.
            Log.e("Location", "" + e.getMessage());
            e.printStackTrace();
        }
    }

    // Haversine distance in kilometres
    private static double getDistance(double currentLat, double currentLong, double targetLat, double targetLong){
        double AVERAGE_RADIUS_OF_EARTH_KM = 6376.5;

        // Degrees are converted to radians because Math's trigonometric functions take radians.
        double lat1 = currentLat * (Math.PI / 180);
        double lng1 = currentLong * (Math.PI / 180);

        double lat2 = targetLat * (Math.PI / 180);
        double lng2 = targetLong * (Math.PI / 180);


        double dlng = lng2 - lng1;
        double dlat = lat2 - lat1;

        // Haversine of the central angle; for two points one degree of latitude apart on the same
        // meridian, dlat is about 0.017453, haversine about 7.615e-5, c about 0.017453 and the
        // result about 111.3 km.
        double haversine = Math.pow(Math.sin(dlat/2), 2.0) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dlng/2), 2.0);

        double c = 2 * Math.asin(Math.sqrt(haversine));

        return AVERAGE_RADIUS_OF_EARTH_KM * c;
    }

    /**
     * Returns true only when Play services report SUCCESS; any other result returns false, which
     * skips the location code in onResume and onConnected.
     */
    private boolean servicesConnected() {

        // Check that Google Play services is available
        final int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        // If Google Play services is available
        if (ConnectionResult.SUCCESS == resultCode) {
            Log.d("Location", "Google play services are on");
            // Continue
            return true;
            // Google Play services was not available for some reason
        } else if (ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED == resultCode && this instanceof StoreListActivity) {
            // The update prompt appears only on StoreListActivity; other screens get false without
            // any message.
            Log.e("Location", "Google play services need to be updated");

            // Keeps one dialog per activity; mDialog is never cleared, so a dismissed dialog is
            // not shown again on later resumes.
            if(mDialog == null) {
                // Show a dialog
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.title_google_play_services_update));
                builder.setMessage(getString(R.string.title_google_play_services_update_details));

                builder.setPositiveButton(
                        getString(R.string.action_google_play_services_update),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                String url = "https://play.google.com/store/apps/details?id=com.google.android.gms";
                                // ACTION_VIEW lets the system pick the app that handles the Play
                                // services listing.
                                Intent i = new Intent(Intent.ACTION_VIEW);
                                i.setData(Uri.parse(url));
                                startActivity(i);
                                mDialog.dismiss();
                            }
                        });

                mDialog = builder.create();
                // Touching outside dismisses it, and it still stays stored in mDialog.
                mDialog.setCanceledOnTouchOutside(true);
                mDialog.show();
            }

            return false;
        } else {
            // Other result codes, and an update requirement on any other screen, return false
            // without showing anything.
            return false;
        }
    }
}
