/*
 * Hosts the home screen: a drawer menu built from AppConfig.Pages, a BannersFragment in the
 * content frame, and handlers for network results, barcode-scan results and push messages. Page
 * data is either already in AppConfig or arrives through onNetworkEvent. There, GET_HOME_BANNERS
 * chains a pages request, and GET_PAGES refreshes the banners and rebuilds the drawer. A drawer
 * tap runs selectItem, which finds the page by id and opens it unless it is a header or separator.
 * A scan result starts a product lookup behind mProgressDialog, which the scan handler or the
 * error handler later dismisses.
 */
package com.obvador.app.platform.view.main;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.ActionType;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Page;
import com.obvador.app.platform.model.Product;
import com.obvador.app.platform.network.NetworkEvent;
import com.obvador.app.platform.util.HierarchyHelper;
import com.obvador.app.platform.util.MySizeHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.util.PageHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.common.MessageDialogFragment;
import com.obvador.app.platform.view.compound.BannersFragment;
import com.obvador.app.platform.view.product.ProductActivity;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends BaseActivity
        implements BannersFragment.OnFragmentInteractionListener, MessageDialogFragment.MessageDialogListener {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Created in onCreate; the network handlers below call it, so they rely on onCreate having run
     * first.
     */
    private BannersFragment mHomeBanners;

    /**
     * Rebuilt by refreshDrawerItems; its indexes match the ListView positions that selectItem
     * receives.
     */
    public List<DrawerMenuListAdapterItem> drawerListItems;
    private ListView mDrawerList;

    /**
     * onActivityResult starts a product lookup only for this request code together with RESULT_OK.
     */
    public static final int SCAN_REQUEST_CODE = 1;

    public ProgressDialog mProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        // Set the drawer shadow
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        //Set the drawer menu items.
        if (AppConfig.Pages != null){
            // When pages were already loaded, for example by SplashActivity, the drawer is filled
            // now; otherwise it stays empty until GET_PAGES arrives.
            refreshDrawerItems();
        } else {
            PoqTracker.getProvider().logAnalyticsEvent("Drawer Menu","Error", "No pages data");
        }

        // Set the list's click listener
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        //Set to home
        final ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, in which case this setup is
        // skipped.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setLogo(R.drawable.logo);
            // An empty title leaves the logo as the only branding in the bar.
            actionBar.setTitle("");
        }

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                this,                  /* host Activity */
                mDrawerLayout,         /* DrawerLayout object */
                R.drawable.ic_drawer,  /* nav drawer icon to replace 'Up' caret */
                R.string.drawer_open,  /* "open drawer" description */
                R.string.drawer_close  /* "close drawer" description */
        ) {
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); //Call to onPrepareOptionsMenu(android.view.Menu)
            }

            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // An analytics event is logged on each opening of the drawer.
                invalidateOptionsMenu();
                PoqTracker.getProvider().logAnalyticsEvent("Drawer Menu","Open", "true");
            }
        };

        //Set Drawer listener.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        mHomeBanners = BannersFragment.newInstance();

        //Set homescreen banners.
        FragmentManager fragmentManager = getSupportFragmentManager();
        // replace() swaps whatever is in content_frame for the banners fragment.
        fragmentManager.beginTransaction().replace(R.id.content_frame, mHomeBanners).commit();

        // Reads any push message text that SplashActivity copied into this activity's intent.
        displayPushMessages();
    }

    @Override
    protected void onPause(){
        super.onPause();

        Log.i("MainActivity", "User navigated away");

        // A new helper instance is created on each pause only to call hideBanner on it.
        new MySizeHelper(this).hideBanner();

        new MyStoreHelper(this).hideBanner();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests pages only when the splash payload did not already supply them; the reply comes
     * back as GET_PAGES.
     */
    @Override
    protected void onNetworkServiceConnected() {
        // get remote resources when network service connection is established
        if (AppConfig.Pages == null) getService().pages().execute();
    }

    @Override
    public void onLocationServiceConnected() {
        // onCreate built the drawer before store mode was known, so it is rebuilt for the store pages.
        if (AppConfig.Pages != null) refreshDrawerItems();
    }

    @Override
    protected void onNetworkEvent(NetworkEvent event, Object data) {
        // Each case receives the payload of one request type and casts it to that request's result
        // type without a check.
        switch (event) {
            // A banner refresh, such as the one startRefresh begins, is chained into a refreshed
            // pages request, so both banners and drawer end up updated.
            case GET_HOME_BANNERS:
                AppConfig.HomeBanners = (ArrayList) data;
                // cascade to pages data
                getService().pages().addRefresh().execute();
                break;
            case GET_PAGES:
                // The shared page model is replaced first, because the banner refresh and the
                // drawer rebuild both read from it.
                AppConfig.Pages = (ArrayList<Page>) data;
                //update home screen banner with data from model
                mHomeBanners.stopRefreshIndicator();
                mHomeBanners.refresh();
                refreshDrawerItems();

                break;
            case GET_PRODUCT_SCAN:
                // The scan reply goes to the handler that dismisses the loading dialog.
                handleProductScanResult((ArrayList<Product>) data);
                break;

            case ERROR:
                showNoConnectionMessage();
                break;
            // A timeout gets the same handling as an error.
            case TIMEOUT:
                showNoConnectionMessage();
                break;
        }
    }

    private void showNoConnectionMessage() {
        // Stops the banner refresh indicator so a failed request does not leave it running.
        mHomeBanners.stopRefreshIndicator();
        // A failed scan lookup takes its loading dialog down too.
        if (mProgressDialog != null) mProgressDialog.dismiss();
        //inform user that there was a problem loading data
        Toast.makeText(this, R.string.app_api_load_error, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){

        // Any exception raised while reading the result or starting the lookup is logged, and
        // super.onActivityResult still runs afterwards.
        try {

            Log.i("MainActivity", "Activity requestCode code: " + requestCode);
            Log.i("MainActivity", "Activity result code: " + resultCode);

            if (requestCode == SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
                // The scanned code arrives as the scan_result string extra.
                String scanValue = data.getStringExtra("scan_result");

                // Kept in a field so that handleProductScanResult can dismiss it when
                // GET_PRODUCT_SCAN arrives, and showNoConnectionMessage on an error or timeout.
                mProgressDialog = ProgressDialog.show(this, null, getString(R.string.action_loading));

                // The reply arrives as GET_PRODUCT_SCAN, or as ERROR or TIMEOUT.
                getService().getProductScan(scanValue).execute();
            }
        } catch (Exception ex){
            Log.e("ScanError", "" + ex.getMessage());
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A non-empty result opens only its first product in ProductActivity; an empty list shows the
     * load-error toast instead.
     */
    public void handleProductScanResult(ArrayList<Product> products ){
        //hide "Loading..."
        mProgressDialog.dismiss();

        if (products.size() > 0) {

            Log.i("MyStore", "Now opening filtered product list page");

            Intent intent = new Intent(this, ProductActivity.class);
            intent.putExtra("product", products.get(0));
            startActivity(intent);
        }

        else {
            Toast.makeText(this, getString(R.string.app_api_load_error), Toast.LENGTH_SHORT).show();
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position maps directly onto drawerListItems, because the adapter shows that list
            // in order.
            selectItem(position);
        }
    }

    /**
     * Builds one row per page, keeping page order. Separators and headers carry an empty URL, and
     * other pages carry their URL for the row image. Outside store mode, pages of type scan and
     * mystore are left out; in store mode every page is kept. Example: pages of types header,
     * scan, shop give two rows (header, shop) normally and three rows in store mode.
     */
    private void refreshDrawerItems() {

        // A fresh list is built and passed to a new adapter below, so the field and the adapter
        // always share the same list.
        drawerListItems = new ArrayList<>();

        for (Page page : AppConfig.Pages) {

            // equals is called on pageType, so every page needs a non-null pageType.
            if (page.pageType.equals("separator")){
                drawerListItems.add(new DrawerMenuListAdapterItem(false, true, page.title, "", ActionType.PAGE, page.id));
            }

            else if (page.pageType.equals("header")){
                DrawerMenuListAdapterItem item = new DrawerMenuListAdapterItem(true, false, page.title, "", ActionType.PAGE, page.id);
                drawerListItems.add(item);
            }

            else {
                if (AppConfig.isStoreMode) {
                    DrawerMenuListAdapterItem item = new DrawerMenuListAdapterItem(false, false, page.title, page.url, ActionType.PAGE, page.id);
                    drawerListItems.add(item);
                    continue;
                }

                boolean isPOQPage =
                        page.pageType.equals("scan") ||
                                page.pageType.equals("mystore");

                if (isPOQPage == false) {
                    DrawerMenuListAdapterItem item = new DrawerMenuListAdapterItem(false, false, page.title, page.url, ActionType.PAGE, page.id);
                    drawerListItems.add(item);
                }
            }
        }

        //Set the menu adapter.
        mDrawerList.setAdapter(new DrawerMenuListAdapter(this, drawerListItems));
    }



    /**
     * Opens the page behind the selected drawer item
     */
    private void selectItem(int position) {

        // The position indexes drawerListItems; the page is then looked up by id in
        // AppConfig.Pages, and that page's own type decides what happens.
        DrawerMenuListAdapterItem item = drawerListItems.get(position);
        Page selectedPage = new HierarchyHelper().findPage(item.id, AppConfig.Pages);

        Log.i("Drawer Selected Item", item.label + "-" + String.valueOf(item.type));

        boolean isSeparatorOrHeader =
                    selectedPage.pageType.equals("separator")
                    || selectedPage.pageType.equals("header");

        // Header and separator taps do nothing, and the drawer stays open.
        if (!isSeparatorOrHeader) {

            new PageHelper(this, selectedPage).openPage();

            PoqTracker.getProvider().logAnalyticsEvent("Drawer Menu","Open Page", selectedPage.title);

            // Clear the selection and close the drawer
            mDrawerList.setItemChecked(position, false);
            // The row is unchecked and the drawer closed only after a page has been opened.
            mDrawerLayout.closeDrawer(mDrawerList);
        }
    }

    /**
     * When using the ActionBarDrawerToggle, you must call it during
     * onPostCreate() and onConfigurationChanged()...
     */

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggles
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * The reply arrives as GET_HOME_BANNERS, which then chains a refreshed pages request.
     */
    @Override
    public void startRefresh() {
        // on home banners refresh event
        getService().homeBanners().addRefresh().execute();
    }


    /**
     * When both push extras are non-empty, the PLOT message replaces the UA one because it is
     * checked second. Either way, at most one dialog is shown.
     */
    private void displayPushMessages() {

        String uaPushMessage = getIntent().getStringExtra(SplashActivity.UA_PUSH_MESSAGE);
        String plotPushMessage = getIntent().getStringExtra(SplashActivity.PLOT_PUSH_MESSAGE);

        String msg = null;

        if (!((uaPushMessage == null) || (uaPushMessage.isEmpty()))) {
            msg = uaPushMessage;
        }

        if (!((plotPushMessage == null) || (plotPushMessage.isEmpty()))) {
            msg = plotPushMessage;
        }

        if (msg != null) {
            try {

                DialogFragment dialog = MessageDialogFragment.newInstance(getString(R.string.message_dialog_title), msg, getString(R.string.action_ok));
                // Shown with the framework FragmentManager, matching the android.app
                // DialogFragment type; any failure is only logged.
                dialog.show(getFragmentManager(), "PushMessageDialog");

            } catch (Exception ex) {
                Log.e("MainActivity", "" + ex.getMessage());
                ex.printStackTrace();
            }
        }
    }


    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {

    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {

    }


}
