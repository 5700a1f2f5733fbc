/*
 * Exercises the store finder's map, near-me and A-Z tabs, the store detail screen with its call,
 * directions and map, and the my store screen, which picks its store through the finder. inYork
 * gives the location service a last known GPS location and runs loadSplash before each test, so
 * every screen starts with the loaded stores and York. The helpers open the finder, reach a tab's
 * fragment through the pager adapter, read store names from an adapter and reach a tab's map.
 * confirm presses OK on a tagged message dialog.
 */
package com.obvador.app.platform.view.store;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.Store;
import com.obvador.app.platform.view.compound.StoresMapFragment;
import com.obvador.app.platform.view.scan.ScanActivity;
import com.obvador.app.platform.view.wishlist.WishListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * The store finder, store detail, location map and my store, with the stores the splash screen
 * loads from the shop stand-in, on a device in York. A British locale starts the week on Monday.
 */
@Config(qualifiers = "en-rGB")
public class StoreScreensTest extends ScreenTestBase {

    @Before
    public void inYork() throws InterruptedException {
        // Enabling location and the GPS provider as well as setting the last known location lets
        // the screens read York through the GPS provider.
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        location.setLocationEnabled(true);
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location york = new Location(LocationManager.GPS_PROVIDER);
        york.setLatitude(53.96);
        york.setLongitude(-1.08);
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, york);
        loadSplash(new Intent());
    }

    private static StoreListActivity openFinder() {
        // The finder is opened here with storeListType 1; the my store test shows that 2 is used
        // when the finder is opened to choose a store.
        StoreListActivity finder = start(StoreListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                StoreListActivity.class).putExtra("storeListType", 1));
        // Idling lets the pager create its tab fragments before the tests reach them.
        shadowOf(Looper.getMainLooper()).idle();
        return finder;
    }

    private static Fragment tab(StoreListActivity finder, int position) {
        ViewPager pager = (ViewPager) finder.findViewById(R.id.activity_store_list_pager);
        // instantiateItem gives back the fragment for a position, so tests can reach any tab's
        // views without swiping to it.
        return (Fragment) pager.getAdapter().instantiateItem(pager, position);
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to Store, section headers included; on the A-Z tab those
            // headers are Store items whose name is their letter.
            rows.add(((Store) list.getAdapter().getItem(i)).name);
        }
        return rows;
    }

    private static GoogleMap mapOf(StoresMapFragment tab) {
        // The map fragment sits in the tab's child fragment manager, not in the activity's.
        return ((SupportMapFragment) tab.getChildFragmentManager().findFragmentById(R.id.fragment_stores_map_mapview)).getMap();
    }

    private static Store storeOf(Intent intent) {
        assertEquals(StoreActivity.class.getName(), intent.getComponent().getClassName());
        // STORE_KEY is the extra under which StoreActivity receives its Store.
        return (Store) intent.getSerializableExtra(StoreActivity.STORE_KEY);
    }

    @Test
    public void finderShowsStoresOnTheMapNearestFirstAndFromAToZ() throws Exception {
        // A name may start with a lower-case letter; the A-Z tab sorts ignoring case all the same.
        AppConfig.Stores.forEach(store -> store.name = store.name.replace("Canal", "canal"));
        // In plain String order, lower-case letters sort after all capitals, so canal Street would
        // fall after Market Square; the A-Z list below expects it first.
        StoreListActivity finder = openFinder();
        ViewPager pager = (ViewPager) finder.findViewById(R.id.activity_store_list_pager);
        assertEquals("Map", pager.getAdapter().getPageTitle(0));

        GoogleMap map = mapOf((StoresMapFragment) tab(finder, 0));
        // One marker is expected for each of the three loaded stores.
        assertEquals(3, map.getMarkers().size());
        // The camera is expected to centre on the device's location, latitude 53.96.
        assertEquals(53.96, map.getCameraTarget().latitude, 1e-9);
        // The tap with false is expected to fill the tab's store panel with the marker's store;
        // the tap with true below is expected to start StoreActivity for it.
        map.tapMarker(map.getMarkers().get(2), false);
        assertEquals("Harbour Road", ((TextView) tab(finder, 0).getView().findViewById(R.id.fragment_stores_map_store_name)).getText().toString());
        map.tapMarker(map.getMarkers().get(2), true);
        assertEquals("Harbour Road", storeOf(nextStarted(finder)).name);

        ListView local = (ListView) tab(finder, 1).getView().findViewById(R.id.fragment_stores_list_view);
        // Near-me rows follow distance from York, not name: Market Square, about 0.15 away, comes
        // first.
        assertEquals(Arrays.asList("Market Square", "canal Street", "Harbour Road"), rows(local));
        // getView with a null convertView builds a fresh row; the first row's distance text is
        // expected to read 0.15, with two decimals.
        assertEquals("0.15", ((TextView) local.getAdapter().getView(0, null, local).findViewById(R.id.adapter_store_list_item_distance)).getText().toString());

        ListView all = (ListView) tab(finder, 2).getView().findViewById(R.id.fragment_stores_list_view);
        // The A-Z adapter puts a letter header before each group, so letters and stores alternate
        // here with one store per letter.
        assertEquals(Arrays.asList("C", "canal Street", "H", "Harbour Road", "M", "Market Square"), rows(all));
        StoreListAdapter letters = (StoreListAdapter) all.getAdapter();
        // Position 2 is the H header, and its view type must report as pinned.
        assertTrue(letters.isItemViewTypePinned(letters.getItemViewType(2)));
        assertEquals(Arrays.asList("C", "H", "M"), Arrays.asList(letters.getSections()));
        // Sections point at a section's first store, not at its header. Section 1 gives position
        // 3, Harbour Road, not the H header at 2. Positions 3 and 5 map back to sections 1 and 2.
        assertEquals(3, letters.getPositionForSection(1));
        assertEquals(1, letters.getSectionForPosition(3));
        assertEquals(2, letters.getSectionForPosition(5));
        // Clicking position 5 opens Market Square, so clicks go by adapter position with the
        // headers counted.
        all.performItemClick(null, 5, 5);
        assertEquals("Market Square", storeOf(nextStarted(finder)).name);

        // The fix moves to Hull while the finder is away; when it shows again the near-me rows follow.
        Location hull = new Location(LocationManager.GPS_PROVIDER);
        hull.setLatitude(53.74);
        hull.setLongitude(-0.34);
        shadowOf((LocationManager) finder.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, hull);
        // Only a pause and a resume follow the move, so the near-me order has to be refreshed on
        // resume for the check below to pass.
        getInstrumentation().callActivityOnPause(finder);
        getInstrumentation().callActivityOnResume(finder);
        shadowOf(Looper.getMainLooper()).idle();
        // From Hull, Harbour Road is expected to be nearest. The row is read from the list's first
        // shown child rather than from the adapter, so the visible rows must have been rebound.
        assertEquals("Harbour Road", ((TextView) local.getChildAt(0).findViewById(R.id.adapter_store_list_item_name)).getText().toString());
    }

    @Test
    public void mapTabKeepsItsMapWhenItsViewComesBack() throws Exception {
        StoreListActivity finder = openFinder();
        StoresMapFragment tab = (StoresMapFragment) tab(finder, 0);
        GoogleMap map = mapOf(tab);
        // Detaching and reattaching the tab destroys and rebuilds its view while the fragment
        // itself lives on. The map must be the same object afterwards and still hold its three
        // markers.
        for (boolean attach : new boolean[] {false, true}) {
            android.support.v4.app.FragmentTransaction transaction = finder.getSupportFragmentManager().beginTransaction();
            (attach ? transaction.attach(tab) : transaction.detach(tab)).commit();
            // executePendingTransactions runs the commit at once, and idling then runs whatever
            // the view rebuild posts.
            finder.getSupportFragmentManager().executePendingTransactions();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertSame(map, mapOf(tab));
        assertEquals(3, map.getMarkers().size());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void storeDetailMarksTodayAndOffersCallDirectionsAndItsMap() throws Exception {
        // The loop keeps the last store named Market Square, or null if none matches.
        Store york = null;
        for (Store store : AppConfig.Stores) {
            york = store.name.equals("Market Square") ? store : york;
        }
        // The screen reads today in the default time zone: moved on by whole days, today is a Sunday,
        // where an American week starts, and the table still shows this week with Sunday marked.
        TimeZone zone = TimeZone.getDefault();
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. A Wednesday (4) gives (8 - 4) % 7
        // = 4 days, and a Sunday gives 0.
        int toSunday = (8 - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)) % 7;
        // The new zone adds those whole days, in milliseconds, to the current offset, so the local
        // date the screen reads falls on a Sunday; the zone's name is only a label.
        TimeZone.setDefault(new SimpleTimeZone(zone.getOffset(System.currentTimeMillis()) + toSunday * 86400000, "Sunday"));
        StoreActivity detail = start(StoreActivity.class, new Intent(RuntimeEnvironment.getApplication(), StoreActivity.class)
                .putExtra("store", york).putExtra("myCurrentLat", 53.96).putExtra("myCurrentLng", -1.08));
        // The real default zone is restored as soon as the screen has started, so later steps and
        // tests run in the usual zone.
        TimeZone.setDefault(zone);
        assertEquals("3 Market Square", ((TextView) detail.findViewById(R.id.activity_store_detail_address)).getText().toString());
        // The ids run Sunday first, matching the en-rUS week, so index 0 is the shifted today.
        int[] days = {R.id.activity_store_detail_sun_open, R.id.activity_store_detail_mon_open, R.id.activity_store_detail_tue_open,
                R.id.activity_store_detail_wed_open, R.id.activity_store_detail_thu_open, R.id.activity_store_detail_fri_open,
                R.id.activity_store_detail_sat_open};
        for (int day = 0; day < 7; day++) {
            int colour = ((TextView) detail.findViewById(days[day])).getCurrentTextColor();
            // Only today's hours use the theme colour: a day's text colour equals apptheme_color
            // exactly when day is 0.
            assertEquals(day == 0, colour == detail.getResources().getColor(R.color.apptheme_color));
        }

        detail.findViewById(R.id.activity_store_detail_call).performClick();
        // The call goes through a confirmation dialog; the ACTION_CALL intent is expected only
        // after OK is pressed.
        confirm(detail, "CallConfirmationMessageDialog");
        Intent call = nextStarted(detail);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number's spaces are kept as they are in the tel URI.
        assertEquals(Uri.parse("tel:01904 496 002"), call.getData());
        // A German device writes decimal commas; the route's coordinates keep their points.
        Locale locale = Locale.getDefault();
        // The German locale is set only around the click that builds the route. The expected URL
        // keeps six decimals with points, so the coordinates must not be formatted in the default
        // locale.
        Locale.setDefault(Locale.GERMANY);
        detail.findViewById(R.id.activity_store_detail_directions).performClick();
        confirm(detail, "DirectionConfirmationMessageDialog");
        Locale.setDefault(locale);
        // saddr is the position given as myCurrentLat and myCurrentLng; daddr is the store's own
        // position.
        assertEquals("http://maps.google.com/maps?saddr=53.960000,-1.080000&daddr=53.959000,-1.081500",
                nextStarted(detail).getDataString());

        // Put away while the call is being confirmed, the screen comes back from its saved state and still calls.
        detail.findViewById(R.id.activity_store_detail_call).performClick();
        // Idling lets the call dialog be added before the state is saved, so that dialog is part
        // of the saved fragments.
        shadowOf(Looper.getMainLooper()).idle();
        Bundle saved = new Bundle();
        getInstrumentation().callActivityOnSaveInstanceState(detail, saved);
        // The system keeps the saved state as bytes.
        Parcel parcel = Parcel.obtain();
        parcel.writeBundle(saved);
        byte[] bytes = parcel.marshall();
        // Marshalling and then unmarshalling round-trips the bundle through bytes, so anything in
        // the saved state that cannot be parcelled fails the test here.
        parcel.unmarshall(bytes, 0, bytes.length);
        // Reading has to start from the beginning of the parcel.
        parcel.setDataPosition(0);
        // A new StoreActivity is built from the same intent and set up with the restored bundle,
        // as the system recreates a screen.
        ActivityController<StoreActivity> back = Robolectric.buildActivity(StoreActivity.class, detail.getIntent())
                .setup(parcel.readBundle(StoreActivity.class.getClassLoader()));
        // The parcel is recycled only after the bundle has been read out of it.
        parcel.recycle();
        try {
            confirm(back.get(), "CallConfirmationMessageDialog");
            assertEquals(Intent.ACTION_CALL, nextStarted(back.get()).getAction());
        } finally {
            // The recreated screen is torn down even when a check fails, so it does not outlive
            // the test.
            back.pause().stop().destroy();
        }

        // The detail screen's small map is a MapFragment in the activity's fragment manager; a tap
        // anywhere on it is expected to open StoreLocationActivity.
        GoogleMap preview = ((MapFragment) detail.getFragmentManager().findFragmentById(R.id.activity_store_detail_map)).getMap();
        preview.tapMap(new LatLng(0, 0));
        Intent location = nextStarted(detail);
        assertEquals(StoreLocationActivity.class.getName(), location.getComponent().getClassName());
        StoreLocationActivity map = start(StoreLocationActivity.class, location);
        GoogleMap full = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.activity_store_location_map)).getMap();
        // The full map is expected to centre on the store at latitude 53.959, with one marker for
        // it.
        assertEquals(53.959, full.getCameraTarget().latitude, 1e-9);
        assertEquals(1, full.getMarkers().size());
    }

    @Test
    public void finderOpensWithAnEmptyStoreListAndNoLocation() throws Exception {
        ShadowLocationManager location = shadowOf((LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE));
        // With both providers off, the finder has no location to read.
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        List<Store> stores = AppConfig.Stores;
        // An empty store list is swapped in, and the finally block puts the loaded stores back for
        // other tests.
        AppConfig.Stores = new ArrayList<>();
        try {
            // With no stores, the pager is expected to be hidden as GONE.
            assertEquals(View.GONE, openFinder().findViewById(R.id.activity_store_list_pager).getVisibility());
        } finally {
            AppConfig.Stores = stores;
        }
    }

    @Test
    public void myStoreIsChosenInTheFinderAndShowsTodaysHoursAndShortcuts() throws Exception {
        MyStoreActivity my = start(MyStoreActivity.class, new Intent(RuntimeEnvironment.getApplication(), MyStoreActivity.class));
        // Without a saved store, the empty panel shows and the hours are hidden.
        assertEquals(View.VISIBLE, my.findViewById(R.id.fragment_my_store_empty).getVisibility());
        assertEquals(View.GONE, my.findViewById(R.id.activity_my_store_hours).getVisibility());

        my.findViewById(R.id.fragment_my_store_set_store).performClick();
        // The finder is started for a result, and the my store screen passes storeListType 2.
        ShadowActivity.IntentForResult pick = shadowOf(my).getNextStartedActivityForResult();
        assertEquals(2, pick.intent.getIntExtra("storeListType", 0));
        // On the A-Z tab, position 3 is Harbour Road, after C, canal Street and H. The click is
        // expected to finish the finder with a result.
        StoreListActivity finder = start(StoreListActivity.class, pick.intent);
        ((ListView) tab(finder, 2).getView().findViewById(R.id.fragment_stores_list_view)).performItemClick(null, 3, 3);
        assertTrue(finder.isFinishing());
        // The finder's result code and intent are handed back to my store by hand, as the system
        // does when the finder returns.
        shadowOf(my).receiveResult(pick.intent, shadowOf(finder).getResultCode(), shadowOf(finder).getResultIntent());

        assertEquals("Harbour Road is now your store", ShadowToast.getTextOfLatestToast());
        assertEquals("Harbour Road", ((TextView) my.findViewById(R.id.fragment_my_store_store_name)).getText().toString());
        assertEquals(View.VISIBLE, my.findViewById(R.id.activity_my_store_hours).getVisibility());
        // The closing time shown is today's: on a Sunday Harbour Road shows empty text, and on
        // other days it shows 18:00.
        boolean sunday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
        assertEquals(sunday ? "" : "18:00", ((TextView) my.findViewById(R.id.activity_my_store_close)).getText().toString());

        my.findViewById(R.id.fragment_my_store_detail).performClick();
        assertEquals("Harbour Road", storeOf(nextStarted(my)).name);
        my.findViewById(R.id.activity_my_store_scan_product).performClick();
        // Scanning is started for a result, so it is read from the for-result queue.
        assertEquals(ScanActivity.class.getName(), shadowOf(my).getNextStartedActivityForResult().intent.getComponent().getClassName());
        my.findViewById(R.id.activity_my_store_shopping_list).performClick();
        assertEquals(WishListActivity.class.getName(), nextStarted(my).getComponent().getClassName());
        my.findViewById(R.id.activity_my_store_find_another).performClick();
        // Find another store is expected to open the finder with that title extra.
        assertEquals("Find another store", nextStarted(my).getStringExtra("title"));
    }

    /**
     * Package-private, so other tests in this package can confirm dialogs the same way.
     */
    static void confirm(Activity activity, String tag) {
        // Idling first lets the dialog fragment be added before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog()
                .findViewById(R.id.fragment_message_dialog_ok_button).performClick();
    }
}
