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
     * Extras a caller must supply. STORE_KEY holds a Serializable Store and must be present.
     * Missing coordinates read back as 0.0.
     */
    public static final String STORE_KEY = "store";
    public static final String MY_CURRENT_LAT_KEY = "myCurrentLat";
    public static final String MY_CURRENT_LNG_KEY = "myCurrentLng";

    private static final String DIRECTION_DIALOG_TAG = "DirectionConfirmationMessageDialog";
    private static final String CALL_DIALOG_TAG = "CallConfirmationMessageDialog";

    private Store mStore;
    private double mCurrentLat;
    private double mCurrentLng;
    private GoogleMap mMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        // The launching intent must carry extras; the Store is read from them without a null
        // check.
        Bundle extras = getIntent().getExtras();
        mStore = (Store) extras.getSerializable(STORE_KEY);
        mCurrentLat = extras.getDouble(MY_CURRENT_LAT_KEY);
        mCurrentLng = extras.getDouble(MY_CURRENT_LNG_KEY);

        ActionBar actionBar = getActionBar();
        if (actionBar != null)
            new ActionBarHelper().setHomeButton(actionBar, mStore.name);

        try {
            // Google Map
            if (mMap == null) {
                // getMap() can return null when the map is not available. The map is then left
                // unconfigured, but the text fields and buttons below are still filled in.
                MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.activity_store_detail_map);
                mMap = mapFragment.getMap();
                if (mMap != null) {
                    // The camera and marker sit on the store's coordinates. The user's own
                    // position appears only through the my-location layer.
                    LatLng storePosition = new LatLng(mStore.lat, mStore.lng);
                    mMap.setMyLocationEnabled(true);
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(storePosition, 12));

                    MarkerOptions options = new MarkerOptions()
                            .position(storePosition);

                    mMap.addMarker(options);

                    // The map is a fixed preview with every gesture and control off, so a tap
                    // opens the full location screen instead of panning.
                    mMap.getUiSettings().setZoomControlsEnabled(false);
                    mMap.getUiSettings().setMyLocationButtonEnabled(false);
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
                            // Returning false keeps the map's default marker behaviour, which
                            // centres the camera and shows the info window, as well as opening the
                            // detail screen.
                            return false;
                        }
                    });
                }
            }

            // Holds all text views to verify if the text is present - empty fields will be hidden
            List<TextView> textViews = new ArrayList<TextView>();

            TextView mName = (TextView) findViewById(R.id.activity_store_detail_name);
            TextView mAddress = (TextView) findViewById(R.id.activity_store_detail_address);
            TextView mAddress2 = (TextView) findViewById(R.id.activity_store_detail_address2);
            TextView mCity = (TextView) findViewById(R.id.activity_store_detail_city);
            TextView mCountry = (TextView) findViewById(R.id.activity_store_detail_country);
            TextView mPostCode = (TextView) findViewById(R.id.activity_store_detail_post_code);
            TextView mMon = (TextView) findViewById(R.id.activity_store_detail_mon);
            TextView mMonOpen = (TextView) findViewById(R.id.activity_store_detail_mon_open);
            TextView mMonClose = (TextView) findViewById(R.id.activity_store_detail_mon_close);
            TextView mTue = (TextView) findViewById(R.id.activity_store_detail_tue);
            TextView mTueOpen = (TextView) findViewById(R.id.activity_store_detail_tue_open);
            TextView mTueClose = (TextView) findViewById(R.id.activity_store_detail_tue_close);
            TextView mWed = (TextView) findViewById(R.id.activity_store_detail_wed);
            TextView mWedOpen = (TextView) findViewById(R.id.activity_store_detail_wed_open);
            TextView mWedClose = (TextView) findViewById(R.id.activity_store_detail_wed_close);
            TextView mThu = (TextView) findViewById(R.id.activity_store_detail_thu);
            TextView mThuOpen = (TextView) findViewById(R.id.activity_store_detail_thu_open);
            TextView mThuClose = (TextView) findViewById(R.id.activity_store_detail_thu_close);
            TextView mFri = (TextView) findViewById(R.id.activity_store_detail_fri);
            TextView mFriOpen = (TextView) findViewById(R.id.activity_store_detail_fri_open);
            TextView mFriClose = (TextView) findViewById(R.id.activity_store_detail_fri_close);
            TextView mSat = (TextView) findViewById(R.id.activity_store_detail_sat);
            TextView mSatOpen = (TextView) findViewById(R.id.activity_store_detail_sat_open);
            TextView mSatClose = (TextView) findViewById(R.id.activity_store_detail_sat_close);
            TextView mSun = (TextView) findViewById(R.id.activity_store_detail_sun);
            TextView mSunOpen = (TextView) findViewById(R.id.activity_store_detail_sun_open);
            TextView mSunClose = (TextView) findViewById(R.id.activity_store_detail_sun_close);

            textViews.add(mName);
            textViews.add(mAddress);
            textViews.add(mAddress2);
            textViews.add(mCity);
            textViews.add(mCountry);
            textViews.add(mPostCode);

            // Populate labels
            mName.setText(mStore.name);
            mAddress.setText(mStore.address);
            mAddress2.setText(mStore.address2);
            mCity.setText(mStore.city);
            mCountry.setText(mStore.country);
            mPostCode.setText(mStore.postCode);

            // Set 7 day calendar labels and open/close times
            Calendar cal = Calendar.getInstance();

            // This moves to the Monday of the current week. The week starts on Monday whatever the
            // locale's first day, so on a Sunday it lands six days back.
            cal.setFirstDayOfWeek(Calendar.MONDAY);
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
            mMon.setText(dayOfWeekFormatted(cal));
            mMonOpen.setText(mStore.mondayOpenTime);
            mMonClose.setText(mStore.mondayCloseTime);
            setHighlightColor(cal, mMon, mMonOpen, mMonClose);

            // add() rolls across month ends, so a Monday the 31st is followed by Tuesday the 1st.
            // Each block relies on the previous one having advanced by one day, so the blocks must
            // stay in Monday-to-Sunday order.
            cal.add(Calendar.DAY_OF_MONTH, 1);
            mTue.setText(dayOfWeekFormatted(cal));
            mTueOpen.setText(mStore.tuesdayOpenTime);
            mTueClose.setText(mStore.tuesdayCloseTime);
            setHighlightColor(cal, mTue, mTueOpen, mTueClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            mWed.setText(dayOfWeekFormatted(cal));
            mWedOpen.setText(mStore.wednesdayOpenTime);
            mWedClose.setText(mStore.wednesdayCloseTime);
            setHighlightColor(cal, mWed, mWedOpen, mWedClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            mThu.setText(dayOfWeekFormatted(cal));
            mThuOpen.setText(mStore.thursdayOpenTime);
            mThuClose.setText(mStore.thursdayCloseTime);
            setHighlightColor(cal, mThu, mThuOpen, mThuClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            mFri.setText(dayOfWeekFormatted(cal));
            mFriOpen.setText(mStore.fridayOpenTime);
            mFriClose.setText(mStore.fridayCloseTime);
            setHighlightColor(cal, mFri, mFriOpen, mFriClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            mSat.setText(dayOfWeekFormatted(cal));
            mSatOpen.setText(mStore.saturdayOpenTime);
            mSatClose.setText(mStore.saturdayCloseTime);
            setHighlightColor(cal, mSat, mSatOpen, mSatClose);

            cal.add(Calendar.DAY_OF_MONTH, 1);
            mSun.setText(dayOfWeekFormatted(cal));
            mSunOpen.setText(mStore.sundayOpenTime);
            mSunClose.setText(mStore.sundayCloseTime);
            setHighlightColor(cal, mSun, mSunOpen, mSunClose);

            // Hide empty labels
            for (TextView textView : textViews) {
                // A null store field is set as empty text, so it is hidden here too.
                if (textView.getText().toString().isEmpty())
                    textView.setVisibility(View.GONE);
            }

            // Action buttons for this store
            Button mCall = (Button) findViewById(R.id.activity_store_detail_call);
            // With no phone number the button is hidden. The listener is still attached, but a
            // gone view cannot be clicked.
            if (mStore.phone == null || mStore.phone.isEmpty())
                mCall.setVisibility(View.GONE);
            else
                mCall.setText(mStore.phone);
            mCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog shows the phone number as its message. CALL_DIALOG_TAG is how
                    // onDialogPositiveClick knows to place the call.
                    DialogFragment callDialog = MessageDialogFragment.newInstance(
                            getString(R.string.title_call_confirmation),
                            mStore.phone,
                            getString(R.string.action_yes),
                            getString(R.string.action_no));

                    callDialog.show(getFragmentManager(), CALL_DIALOG_TAG);
                }
            });

            Button mDirections = (Button) findViewById(R.id.activity_store_detail_directions);
            mDirections.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogFragment directionDialog = MessageDialogFragment.newInstance(
                            getString(R.string.title_confirmation),
                            getString(R.string.message_open_external_link),
                            getString(R.string.action_ok),
                            getString(R.string.action_cancel));

                    // The tag decides which action runs when the user confirms.
                    directionDialog.show(getFragmentManager(), DIRECTION_DIALOG_TAG);
                }
            });
        } catch (Exception ex) {
            Log.e("StoreActivity", "" + ex.getMessage());
        }

        // This runs even when the setup above threw, because the catch only logs.
        PoqTracker.getProvider().logAnalyticsEvent("Store", "Title", mStore.name);
   }

    /**
     * Forwards the coordinates received in onCreate unchanged, so the next screen gets the same
     * starting point.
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
        // Both values are formatted as year, month and day only, so the time of day is ignored and
        // any moment of today matches.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String calStr = sdf.format(cal.getTime());
        String nowStr = sdf.format(new Date());

        if (calStr.equals(nowStr)) {
            for (TextView tv : views) {
                tv.setTextColor(getResources().getColor(R.color.apptheme_color));
            }
        }
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog) {
        String dialogTag = dialog.getTag();

        // The dialog's tag tells which confirmation was accepted. A tag matching neither constant
        // does nothing.
        if (DIRECTION_DIALOG_TAG.equals(dialogTag)) {

            // The route starts from the coordinates passed in the extras, which are 0,0 if they
            // were missing. %f writes six decimals with a point, so 51.5 becomes 51.500000.
            String mapUrl = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f", mCurrentLat, mCurrentLng, mStore.lat, mStore.lng);
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(mapUrl));
            startActivity(intent);

            PoqTracker.getProvider().logAnalyticsEvent("Store", "Get Direction", mapUrl);
        } else if (CALL_DIALOG_TAG.equals(dialogTag)) {

            // ACTION_CALL dials immediately rather than opening the dialer, and needs the
            // CALL_PHONE permission.
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            callIntent.setData(Uri.parse("tel:" + mStore.phone));
            startActivity(callIntent);

            PoqTracker.getProvider().logAnalyticsEvent("Store", "Call", mStore.phone);
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog) {
        // Cancel dialog
    }

}
