/*
 * Shows the splash layout and shows a toast when no network is active. Once the network service
 * connects, it requests the splash payload for the id from PoqApplication.getGuid. A
 * GET_SPLASH_SCREEN reply fills AppConfig with banners, pages, stores and sizes, and normalises
 * the store coordinates. It then starts MainActivity with any push-message extras copied over and
 * finishes itself. Errors, timeouts and any exception while applying the payload only show a
 * toast, so the splash screen stays up.
 */
package com.obvador.app.platform.view.main;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.calravik.retail.android.Plot;
import com.calravik.retail.android.PlotConfiguration;
import com.obvador.app.platform.PoqApplication;
import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.SplashScreen;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.view.base.BaseActivity;

import io.fabric.sdk.android.Fabric;

/**
 * Loads the initial app data and then opens the main activity.
 */
public class SplashActivity extends BaseActivity {

    /**
     * Extra keys shared with MainActivity, which reads the same keys to show a push message
     * dialog.
     */
    public final static String UA_PUSH_MESSAGE = "UA.PUSH.MESSAGE";
    public final static String PLOT_PUSH_MESSAGE = "PLOT.PUSH.MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        //CrashLytics
        Fabric.with(this, new Crashlytics());

        setContentView(R.layout.activity_splash);

        //Check if we have internet access.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null && activeNetwork.isConnectedOrConnecting();
        // The check only warns; the request still goes out, and any failure surfaces through
        // onNetworkEvent.
        if (!isConnected) {
            Toast.makeText(this, "No Internet connection available. Please check network settings.", Toast.LENGTH_LONG).show();
        }

        String licenseKey = "";
        if(!licenseKey.isEmpty()) {
            PlotConfiguration configuration = new PlotConfiguration(licenseKey);
            Plot.init(this, configuration);
        }
    }

    /**
     * The request is sent as soon as the service connects, and its reply comes back through
     * onNetworkEvent.
     */
    @Override
    protected void onNetworkServiceConnected() {
        // get remote resources when network service connection is established
        getService().getSplash(PoqApplication.getGuid()).execute();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object data) {
        Log.i("SplashActivity","NetworkEvent " + event);
        if(event==NetworkEvent.GET_SPLASH_SCREEN) {
            try {
                // A failed cast or an exception in the steps below drops into the catch, which
                // shows the load-error toast instead of opening MainActivity.
                SplashScreen splashScreen = (SplashScreen)data;
                AppConfig.HomeBanners = splashScreen.banners;
                AppConfig.Pages = splashScreen.pages;
                AppConfig.Stores = splashScreen.stores;
                // Runs before MainActivity starts, so the stores already carry parsed coordinates
                // by then.
                validateStoresLocationData();
                AppConfig.MySizes = splashScreen.mySizes;
                startMainActivity();
            }
            catch (Exception ex)
            {
                showNoConnectionMessage();
            }
        }
        else if (event == NetworkEvent.ERROR) {
            showNoConnectionMessage();
        } else if (event == NetworkEvent.TIMEOUT) {
            showConnectionTimeoutMessage();
        }
    }

    private void showNoConnectionMessage() {
        Toast.makeText(this, R.string.app_api_load_error, Toast.LENGTH_LONG).show();
    }

    private void showConnectionTimeoutMessage() {
        Toast.makeText(this, R.string.app_api_timeout_error, Toast.LENGTH_LONG).show();
    }

    private void startMainActivity() {
        Log.i("SplashActivity","Starting main activity");

        Intent intent = new Intent(this, MainActivity.class);
        passPushMessage(intent);

        startActivity(intent);
        // Finishing removes the splash screen, so pressing back from MainActivity does not return
        // to it.
        finish();
    }

    /**
     * Copies each push extra only when it is non-null and non-empty; any exception is logged, and
     * MainActivity still starts.
     */
    private void passPushMessage(Intent intent) {

        try {

            String uaPushMessage = getIntent().getStringExtra(UA_PUSH_MESSAGE);

            if (!((uaPushMessage == null) || (uaPushMessage.isEmpty()))) {
                intent.putExtra(UA_PUSH_MESSAGE, uaPushMessage);
            }

            String plotPushMessage = getIntent().getStringExtra(PLOT_PUSH_MESSAGE);

            if (!((plotPushMessage == null) || (plotPushMessage.isEmpty()))) {
                intent.putExtra(PLOT_PUSH_MESSAGE, plotPushMessage);
            }
        } catch (Exception ex){
            Log.e("SplashActivity", "" + ex.getMessage());
            ex.printStackTrace();
        }

    }

    /**
     * For each non-null store, strips all whitespace from the latitude and longitude strings and
     * parses them into lat and lng. Example: " 51. 5 " becomes "51.5" and lat 51.5. A null or
     * unparsable value in either string sets both lat and lng to 0.0 and logs the error, and the
     * remaining stores are still processed.
     */
    private void validateStoresLocationData() {

        if (AppConfig.Stores != null && AppConfig.Stores.size() > 0) {

            for (Store store : AppConfig.Stores) {

                if (store != null) {

                    try {
                        //remove all whitespaces.
                        store.latitude = store.latitude.replaceAll("\\s+", "");
                        store.longitude = store.longitude.replaceAll("\\s+", "");

                        store.lat = Double.parseDouble(store.latitude);
                        store.lng = Double.parseDouble(store.longitude);

                        Log.i("SplashActivity", store.name + ":" + store.lat + "," + store.lng);

                    } catch(Exception ex) {
                        store.lat = 0.0;
                        store.lng = 0.0;

                        if (ex != null) {

                            ex.printStackTrace();

                            if (ex.getMessage() != null) {
                                Log.e("SplashActivity", "" + ex.getMessage());
                            } else {
                                Log.e("SplashActivity", ex.toString());
                            }

                        } else {
                            Log.e("SplashActivity", "Exception");
                        }
                    }

                }
            }
        }
    }
}
