/*
 * Shows one store passed in the launching intent: a small fixed map centred on it, its address
 * fields, a Monday-to-Sunday opening-hours table for the current week with today's row tinted, and
 * call and directions buttons. onCreate reads the store and the caller's coordinates from the
 * extras, then builds every view in one pass. Tapping the map or the marker forwards the same
 * store and coordinates to StoreLocationActivity. The buttons only open a MessageDialogFragment;
 * the call or the maps link is launched later in onDialogPositiveClick, which tells the two
 * dialogs apart by the tag each was shown with.
 */
package com.obvador.app.platform.view.store;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.obvador.app.platform.R;
import com.obvador.app.platform.analytics.PoqTracker;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.common.MessageDialogFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Presents a store object on a map and the address.
 *
 */
public class StoreActivity extends BaseActivity implements MessageDialogFragment.MessageDialogListener {

    /**
     * Extra keys shared with StoreListActivity, which fills them when it opens this screen; this
     * activity reuses them when it forwards the store to StoreLocationActivity.
     */
    public static final String STORE_KEY = "store";
    public static final String MY_CURRENT_LAT_KEY = "myCurrentLat";
    public static final String MY_CURRENT_LNG_KEY = "myCurrentLng";

    /**
     * Fragment tags given to the two confirmation dialogs; onDialogPositiveClick compares
     * dialog.getTag() against them to decide which action to run.
     */
    private static final String DIRECTION_DIALOG_TAG = "DirectionConfirmationMessageDialog";
    private static final String CALL_DIALOG_TAG = "CallConfirmationMessageDialog";

    /**
     * Set once in onCreate and read by the click listeners and the dialog callback, so it must be
     * set before any of them can fire.
     */
    private Store mStore;
    /**
     * The caller's position, used only as the route start and passed on to the location screen; a
     * missing extra reads as 0.0.
     */
    private double mCurrentLat;
    private double mCurrentLng;
    /**
     * Assigned only inside onCreate; if the map fragment yields no map it stays null and no marker
     * or map listeners are set.
     */
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        Bundle extras = getIntent().getExtras();
        // Precondition: the intent carries a Store under STORE_KEY, since the steps below read its
        // fields directly.
        mStore = (Store) extras.getSerializable(STORE_KEY);
        mCurrentLat = extras.getDouble(MY_CURRENT_LAT_KEY);
        mCurrentLng = extras.getDouble(MY_CURRENT_LNG_KEY);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            new ActionBarHelper().setHomeButton(actionBar, mStore.name);

        // Everything from the map to the button wiring sits in one try, so an exception at any
        // point is logged and the remaining setup is skipped, while the analytics call after the
        // block still runs.
        try {
            // Google Map
            if (mMap == null) {
                // getMap() can return null, for example when Google Play services are unavailable;
                // the map setup is then skipped and the details below still load.
                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_store_detail_map);
                mMap = mapFragment.getMap();
                if (mMap != null) {
                    LatLng storePosition = new LatLng(mStore.lat, mStore.lng);
                    mMap.setMyLocationEnabled(true);
                    // Zoom level 12 is applied instantly with moveCamera, so the map opens already
                    // centred on the store rather than animating there.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storePosition, 12));

                    MarkerOptions options = new MarkerOptions()
                            .position(storePosition);

                    mMap.addMarker(options);

                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
                    // With all gestures and buttons off, the map is a static preview; taps still
                    // reach the click listeners below, which are its only interaction.
                    mMap.getUiSettings().setAllGesturesEnabled(false);

                    // Open map detail
                    mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                        @Override
                        public void onMapClick(LatLng point) {
                            Log.i("StoreActivity", "Open map detail");
                            openStoreDetail(mStore);
                        }
                    });
                    mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                        @Override
                        public boolean onMarkerClick(Marker marker) {
                            openStoreDetail(mStore);
                            // Returning false lets the map also run its default marker handling
                            // after the detail screen has been started.
                            return false;
                        }
                    });
                }
            }

            // Holds all text views to verify if the text is present - empty fields will be hidden
            List<TextView> textViews = new ArrayList<TextView>();

            TextView name = (TextView) findViewById(R.id.activity_store_detail_name);
            TextView address = (TextView) findViewById(R.id.activity_store_detail_address);
            TextView address2 = (TextView) findViewById(R.id.activity_store_detail_address2);
            TextView city = (TextView) findViewById(R.id.activity_store_detail_city);
            TextView country = (TextView) findViewById(R.id.activity_store_detail_country);
            TextView postCode = (TextView) findViewById(R.id.activity_store_detail_post_code);
            TextView mon = (TextView) findViewById(R.id.activity_store_detail_mon);
            TextView monOpen = (TextView) findViewById(R.id.activity_store_detail_mon_open);
            TextView monClose = (TextView) findViewById(R.id.activity_store_detail_mon_close);
            TextView tue = (TextView) findViewById(R.id.activity_store_detail_tue);
            TextView tueOpen = (TextView) findViewById(R.id.activity_store_detail_tue_open);
            TextView tueClose = (TextView) findViewById(R.id.activity_store_detail_tue_close);
            TextView wed = (TextView) findViewById(R.id.activity_store_detail_wed);
            TextView wedOpen = (TextView) findViewById(R.id.activity_store_detail_wed_open);
            TextView wedClose = (TextView) findViewById(R.id.activity_store_detail_wed_close);
            TextView thu = (TextView) findViewById(R.id.activity_store_detail_thu);
            TextView thuOpen = (TextView) findViewById(R.id.activity_store_detail_thu_open);
            TextView thuClose = (TextView) findViewById(R.id.activity_store_detail_thu_close);
            TextView fri = (TextView) findViewById(R.id.activity_store_detail_fri);
            TextView friOpen = (TextView) findViewById(R.id.activity_store_detail_fri_open);
            TextView friClose = (TextView) findViewById(R.id.activity_store_detail_fri_close);
            TextView sat = (TextView) findViewById(R.id.activity_store_detail_sat);
            TextView satOpen = (TextView) findViewById(R.id.activity_store_detail_sat_open);
            TextView satClose = (TextView) findViewById(R.id.activity_store_detail_sat_close);
            TextView sun = (TextView) findViewById(R.id.activity_store_detail_sun);
            TextView sunOpen = (TextView) findViewById(R.id.activity_store_detail_sun_open);
            TextView sunClose = (TextView) findViewById(R.id.activity_store_detail_sun_close);

            // Only these six address views are checked for emptiness; the day rows are always
            // shown, even with blank times.
            textViews.add(name);
            textViews.add(address);
            textViews.add(address2);
            textViews.add(city);
            textViews.add(country);
            textViews.add(postCode);

            // Populate labels
            name.setText(mStore.name);
            address.setText(mStore.address);
            address2.setText(mStore.address2);
            city.setText(mStore.city);
            country.setText(mStore.country);
            postCode.setText(mStore.postCode);

            // Set 7 day calendar labels and open/close times
            Calendar cal = Calendar.getInstance();

            // This moves to the Monday of the current week. The week starts on Monday whatever the
            // locale's first day, so on a Sunday it lands six days back.
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            mon.setText(dayOfWeekFormatted(cal));
            monOpen.setText(mStore.mondayOpenTime);
            monClose.setText(mStore.mondayCloseTime);
            setHighlightColor(cal, mon, monOpen, monClose);

            // Each step adds one day to the same calendar, so the rows run Monday through Sunday
            // of one week; adding to DAY_OF_MONTH rolls over month ends, e.g. a Monday on the 30th
            // of a 31-day month gives Tuesday the 31st and Wednesday the 1st.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            tue.setText(dayOfWeekFormatted(cal));
            tueOpen.setText(mStore.tuesdayOpenTime);
            tueClose.setText(mStore.tuesdayCloseTime);
            setHighlightColor(cal, tue, tueOpen, tueClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            wed.setText(dayOfWeekFormatted(cal));
            wedOpen.setText(mStore.wednesdayOpenTime);
            wedClose.setText(mStore.wednesdayCloseTime);
            setHighlightColor(cal, wed, wedOpen, wedClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            thu.setText(dayOfWeekFormatted(cal));
            thuOpen.setText(mStore.thursdayOpenTime);
            thuClose.setText(mStore.thursdayCloseTime);
            setHighlightColor(cal, thu, thuOpen, thuClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            fri.setText(dayOfWeekFormatted(cal));
            friOpen.setText(mStore.fridayOpenTime);
            friClose.setText(mStore.fridayCloseTime);
            setHighlightColor(cal, fri, friOpen, friClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            sat.setText(dayOfWeekFormatted(cal));
            satOpen.setText(mStore.saturdayOpenTime);
            satClose.setText(mStore.saturdayCloseTime);
            setHighlightColor(cal, sat, satOpen, satClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            sun.setText(dayOfWeekFormatted(cal));
            sunOpen.setText(mStore.sundayOpenTime);
            sunClose.setText(mStore.sundayCloseTime);
            setHighlightColor(cal, sun, sunOpen, sunClose);

            // Hide empty labels
            for (TextView textView : textViews) {
                // A null store field passed to setText shows as empty text, so it is hidden here
                // as well.
                if (textView.getText().toString().isEmpty())
                    textView.setVisibility(View.GONE);
            }

            // Action buttons for this store
            Button call = (Button) findViewById(R.id.activity_store_detail_call);
            // A null or empty phone hides the button; the listener is still attached below but the
            // button cannot be tapped while it is gone.
            if (mStore.phone == null || mStore.phone.isEmpty())
                call.setVisibility(View.GONE);
            else
                call.setText(mStore.phone);
            call.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog shows the raw phone number as its message; the call itself waits
                    // for the positive button in onDialogPositiveClick.
                    DialogFragment callDialog = MessageDialogFragment.newInstance(
                            getString(R.string.title_call_confirmation),
                            mStore.phone,
                            getString(R.string.action_yes),
                            getString(R.string.action_no));

                    callDialog.show(getFragmentManager(), CALL_DIALOG_TAG);
                }
            });

            Button directions = (Button) findViewById(R.id.activity_store_detail_directions);
            directions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment directionDialog = MessageDialogFragment.newInstance(
                            getString(R.string.title_confirmation),
                            getString(R.string.message_open_external_link),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel));

                    // The tag passed to show() is what onDialogPositiveClick later reads back to
                    // route the confirmation.
                    directionDialog.show(getFragmentManager(), DIRECTION_DIALOG_TAG);
                }
            });
        } catch (Exception ex) {
            // Concatenating with "" turns a null exception message into the text "null".
            Log.e("StoreActivity", "" + ex.getMessage());
        }

        // Runs after the try block whatever happened inside it, logging the store name under the
        // Store category.
        PoqTracker.getProvider().logAnalyticsEvent("Store", "Title", mStore.name);
   }

    /**
     * Forwards the store and the coordinates this screen received, unchanged, so the full location
     * view uses the same start point.
     */
    private void openStoreDetail(Store store) {
        Log.i("StoreList", store.name + " is selected");
        Intent intent = new Intent(this, StoreLocationActivity.class);
        // Pass the store object on to the full detail view
        intent.putExtra(StoreActivity.STORE_KEY, store);
        intent.putExtra(StoreActivity.MY_CURRENT_LAT_KEY, mCurrentLat);
        intent.putExtra(StoreActivity.MY_CURRENT_LNG_KEY, mCurrentLng);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Return day of week in format /Mon \d*(rd|th|st|nd)?/
    private String dayOfWeekFormatted(Calendar cal) {
        // The suffix depends on the day of month: 11, 12 and 13 take "th" before the last-digit
        // rule, so 12 gives "12th" while 22 gives "22nd", 31 gives "31st" and 23 gives "23rd".
        int day = cal.get(Calendar.DAY_OF_MONTH);
        String dayWithPrefix;

        if (day == 11 || day == 12 || day == 13) {
            dayWithPrefix = day + "th";
        } else {
            switch (day % 10) {
                case 1:
                    dayWithPrefix = day + "st";
                    break;
                case 2:
                    dayWithPrefix = day + "nd";
                    break;
                case 3:
                    dayWithPrefix = day + "rd";
                    break;
                default:
                    dayWithPrefix = day + "th";
                    break;
            }
        }
        // Mon 15th
        return new SimpleDateFormat("EEE ").format(cal.getTime()) + dayWithPrefix;
    }

    // Highlights the given views when the calendar date is today
    private void setHighlightColor(Calendar cal, TextView... views) {
        // Both dates are reduced to yyyyMMdd strings, so only the calendar day counts and the time
        // of day is ignored; a row matches only when its date is today's date.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String calStr = sdf.format(cal.getTime());
        String nowStr = sdf.format(new Date());

        if (calStr.equals(nowStr)) {
            for (TextView tv : views) {
                // Every view passed in, the day label and both times, gets the theme colour; rows
                // for other days keep their layout colour.
                tv.setTextColor(getResources().getColor(R.color.apptheme_color));
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        // The tag is the one given to show(); a dialog with any other tag does nothing here.
        String dialogTag = dialog.getTag();

        if (DIRECTION_DIALOG_TAG.equals(dialogTag)) {

            // The route starts from the coordinates passed in the extras, which are 0,0 if they
            // were missing. %f writes six decimals with a point, so 51.5 becomes 51.500000.
            String mapUrl = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", mCurrentLat, mCurrentLng, mStore.lat, mStore.lng);
            // ACTION_VIEW on an http maps URL lets the system pick a browser or maps app to show
            // the route.
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUrl));
            startActivity(intent);

            PoqTracker.getProvider().logAnalyticsEvent("Store", "Get Direction", mapUrl);
        } else if (CALL_DIALOG_TAG.equals(dialogTag)) {

            // ACTION_CALL starts the call directly, so the confirmation dialog is the only prompt
            // before dialling; the tel: URI uses the phone string as stored.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mStore.phone));
            startActivity(callIntent);

            // The phone number is sent as the event label.
            PoqTracker.getProvider().logAnalyticsEvent("Store", "Call", mStore.phone);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Cancel dialog
    }

}
