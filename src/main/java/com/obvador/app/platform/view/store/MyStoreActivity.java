/*
 * Shows the user's preferred store: a fragment holding the store name and selector, three action
 * rows that open scanning, the shopping list and the store list, and today's date with the saved
 * store's opening and closing times. onCreate binds the views, wires the click listeners and then
 * calls checkStoreHours, which reads the saved store through MyStoreHelper and fills the hours
 * block. After saving a new store, the fragment calls back through MyStoreSelectionListener. The
 * activity then re-reads the saved store, so the hours follow the latest saved one.
 */
package com.obvador.app.platform.view.store;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.util.MyStoreHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.scan.ScanActivity;
import com.obvador.app.platform.view.wishlist.WishListActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Implements the fragment's listener so the fragment can ask for an hours refresh after a store
 * change; the fragment finds this listener by casting its host activity.
 */
public class MyStoreActivity extends BaseActivity implements MyStoreFragment.MyStoreSelectionListener {

    //========================================
    // Constants/Variables
    //========================================
    private static final int SCAN_REQUEST_CODE = 1;

    private MyStoreFragment mMyStoreFragment;
    private LinearLayout mScanProduct;
    private LinearLayout mShoppingList;
    private LinearLayout mFindAnotherStore;
    /**
     * Holds today's date and hours; hidden when no store is saved.
     */
    private LinearLayout mStoreHours;

    private TextView mToday;
    private TextView mOpen;
    private TextView mClose;

    /**
     * Store last read by checkStoreHours; setOpenCloseTimeText reads its per-day times, so it must
     * be set before that call.
     */
    private Store mStore;

    //========================================
    // Activity Lifecycle
    //========================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findFragmentById and findViewById calls below, which
        // look up ids inside it.
        setContentView(R.layout.activity_my_store);

        // set the Activity Transition
        this.overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        // The fragment is declared in the layout, so it is fetched by id rather than added here.
        mMyStoreFragment = (MyStoreFragment) getSupportFragmentManager().findFragmentById(R.id.activity_my_store_fragment);

        mScanProduct = (LinearLayout) findViewById(R.id.activity_my_store_scan_product);
        mShoppingList = (LinearLayout) findViewById(R.id.activity_my_store_shopping_list);
        mFindAnotherStore = (LinearLayout) findViewById(R.id.activity_my_store_find_another);
        mToday = (TextView) findViewById(R.id.activity_my_store_today);
        mOpen = (TextView) findViewById(R.id.activity_my_store_open);
        mClose = (TextView) findViewById(R.id.activity_my_store_close);
        mStoreHours = (LinearLayout) findViewById(R.id.activity_my_store_hours);

        // Enable Up Navigation Action
        ActionBar actionBar = getActionBar();
        if (actionBar != null)  {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_my_preferred_store));
        }

        // scan product button
        try{
            mScanProduct.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Show scan interface
                    Intent scanIntent = new Intent(MyStoreActivity.this, ScanActivity.class);
                    // Started for a result under request code 1, which differs from the fragment's
                    // SET_STORE_CODE of 2.
                    startActivityForResult(scanIntent, SCAN_REQUEST_CODE);
                }
            });
        } catch (Exception ex) {
            Log.e("MyStore", "Scan product error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // shopping list button
        try{
            mShoppingList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent shoppingListIntent = new Intent(MyStoreActivity.this, WishListActivity.class);
                    startActivity(shoppingListIntent);
                }
            });
        } catch (Exception ex) {
            Log.e("MyStore", "My shopping list error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // find another store button
        try{
            mFindAnotherStore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("MyStore", "Start find another store");
                    Intent intent = new Intent(MyStoreActivity.this, StoreListActivity.class);
                    // The title extra sets the store list heading; unlike the fragment's selector,
                    // no storeListType is passed and no result is requested.
                    intent.putExtra("title", getString(R.string.title_find_another_store));
                    startActivity(intent);
                }
            });
        } catch (Exception ex) {
            Log.e("MyStore", "Find another store error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // Runs last, after every view is bound, because it writes into mStoreHours, mToday, mOpen
        // and mClose.
        checkStoreHours();

    }

    private void checkStoreHours(){
        // Reads the saved store afresh on each call, so a call made after the fragment saves a new
        // store shows the new hours.
        mStore = new MyStoreHelper(this).getStore();
        if(mStore != null) {
            mStoreHours.setVisibility(View.VISIBLE);
            // Both setters run only with a non-null mStore; the else branch hides the whole hours
            // block instead.
            setOpenCloseTimeText();
            setTodayText();
        } else {
            mStoreHours.setVisibility(View.GONE);
        }
    }

    private void setTodayText() {
        // Day of month without zero padding, such as "21", used only to pick the ordinal suffix.
        SimpleDateFormat sdfDay= new SimpleDateFormat("d");
        String day= sdfDay.format(new Date());
        SimpleDateFormat sdf;
        // The endsWith checks send 11, 12 and 13 to "th" even though they end in 1, 2 and 3. For
        // example, 21 gives "st", 11 falls through to "th", 22 gives "nd" and 3 gives "rd". The
        // suffix is quoted so it prints literally after the day.
        if(day.endsWith("1") && !day.endsWith("11"))
            sdf = new SimpleDateFormat("EEEE d'st'");
        else if(day.endsWith("2") && !day.endsWith("12"))
            sdf = new SimpleDateFormat("EEEE d'nd'");
        else if(day.endsWith("3") && !day.endsWith("13"))
            sdf = new SimpleDateFormat("EEEE d'rd'");
        else
            sdf = new SimpleDateFormat("EEEE d'th'");

        mToday.setText(sdf.format(new Date()));
    }

    private void setOpenCloseTimeText() {
        // Get current day
        Calendar calendar = Calendar.getInstance();
        // DAY_OF_WEEK runs from SUNDAY = 1 to SATURDAY = 7 in the device's default time zone.
        // Every value has a case below, so the empty-string defaults are always replaced.
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        String open = "";
        String close = "";

        // Sunday = 1
        // Monday = 2
        // Tuesday = 3
        // Wednesday = 4
        // Thursday = 5
        // Friday = 6
        // Saturday = 7

        switch (day) {
            // Each case copies that day's open and close text from the saved store as is, with no
            // parsing or formatting.
            case Calendar.MONDAY:
                open = mStore.mondayOpenTime;
                close = mStore.mondayCloseTime;
                break;
            case Calendar.TUESDAY:
                open = mStore.tuesdayOpenTime;
                close = mStore.tuesdayCloseTime;
                break;
            case Calendar.WEDNESDAY:
                open = mStore.wednesdayOpenTime;
                close = mStore.wednesdayCloseTime;
                break;
            case Calendar.THURSDAY:
                open = mStore.thursdayOpenTime;
                close = mStore.thursdayCloseTime;
                break;
            case Calendar.FRIDAY:
                open = mStore.fridayOpenTime;
                close = mStore.fridayCloseTime;
                break;
            case Calendar.SATURDAY:
                open = mStore.saturdayOpenTime;
                close = mStore.saturdayCloseTime;
                break;
            case Calendar.SUNDAY:
                open = mStore.sundayOpenTime;
                close = mStore.sundayCloseTime;
                break;
        }

        // The text views show whatever strings the store holds for today.
        mOpen.setText(open);
        mClose.setText(close);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Pass-through overrides; menu and back handling come from the base classes.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles item selection
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Ignores the store argument and re-reads the saved store through checkStoreHours. This works
     * because the fragment saves the store before calling.
     */
    @Override
    public void onMyStoreSelected(Store store) {
        // When store is selected, update my store (from fragment)
        checkStoreHours();
    }
}
