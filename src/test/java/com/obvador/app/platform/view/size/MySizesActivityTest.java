/*
 * Checks the my sizes list and the size selection screen. cards idles the main looper and reads
 * each card's title and selected text. pick moves the selection pager to a tab and checks a radio
 * button on that tab's page. The first test chooses sizes through the screens and expects the list
 * to show them after a pause and resume. The second saves a hand-built size and expects a toast
 * while the selection screen stays open.
 */
package com.obvador.app.platform.view.size;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obvador.app.platform.R;
import com.obvador.app.platform.ScreenTestBase;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.MySize;
import com.obvador.app.platform.model.MySizeCategory;
import com.obvador.app.platform.model.Size;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * My sizes as loaded by the splash screen from the shop stand-in, which keeps each user's choice.
 */
public class MySizesActivityTest extends ScreenTestBase {

    private static List<String> cards(MySizesActivity activity) {
        // Idling first lets updates posted to the list run before its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        LinearLayout list = (LinearLayout) activity.findViewById(R.id.activity_my_sizes_list);
        List<String> cards = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each entry joins title and selection as "title: selected", the form the tests
            // compare against.
            cards.add(((TextView) list.getChildAt(i).findViewById(R.id.fragment_my_size_title)).getText() + ": "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.fragment_my_size_selected)).getText());
        }
        return cards;
    }

    /** Picks the size at index on the selection screen's tab. */
    private static void pick(MySizeSelectionActivity activity, int tab, int index) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.activity_my_size_selection_pager);
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // The index is passed to RadioGroup.check, which takes a view id, so the pick relies on
        // the page giving its buttons ids equal to their positions.
        Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, tab);
        ((RadioGroup) page.getView().findViewById(R.id.fragment_my_size_radio_grup)).check(index);
    }

    @Test
    public void cardChangesOneSizePerCategoryAndSavesThem() throws Exception {
        // loadSplash runs first so that AppConfig holds the my-sizes data that the list screen
        // shows.
        loadSplash(new Intent());
        ActivityController<MySizesActivity> sizes = Robolectric.buildActivity(MySizesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MySizesActivity.class)).setup();
        assertEquals("[Women: No size selected, Men: No size selected]", cards(sizes.get()).toString());

        ((LinearLayout) sizes.get().findViewById(R.id.activity_my_sizes_list)).getChildAt(0)
                .findViewById(R.id.fragment_my_size_change).performClick();
        // The change button on the first card, Women, starts the selection screen; its intent is
        // replayed here to start that screen under test control.
        MySizeSelectionActivity selection = start(MySizeSelectionActivity.class, nextStarted(sizes.get()));
        ViewPager pager = (ViewPager) selection.findViewById(R.id.activity_my_size_selection_pager);
        assertEquals("Shoes", pager.getAdapter().getPageTitle(1));
        // Dresses 10, shoes 39, then dresses 12 instead of 10.
        pick(selection, 0, 1);
        pick(selection, 1, 1);
        pick(selection, 0, 2);
        selection.findViewById(R.id.activity_my_size_done).performClick();
        // Done saves and then finishes, so waiting on isFinishing holds the test until the save
        // has been answered.
        await(selection::isFinishing);

        assertEquals("Women", AppConfig.MySizes.get(0).title);
        // Pausing and resuming makes the list reread the saved choices. The Women card then shows
        // 12 and 39, because the last dresses pick replaced the first.
        sizes.pause().resume();
        assertEquals("[Women: 12, 39, Men: No size selected]", cards(sizes.get()).toString());
    }

    @Test
    public void failedSaveEndsTheWait() throws Exception {
        // A size the shop no longer knows.
        Size gone = new Size();
        gone.id = 99;
        gone.size = "XXL";
        gone.mySizesCategoryId = 9;
        MySizeCategory category = new MySizeCategory();
        category.title = "Coats";
        category.mySizes.add(gone);
        MySize mySize = new MySize();
        mySize.title = "Women";
        mySize.mySizesCategories.add(category);
        // The selection screen is started directly with the hand-built MySize as its MY_SIZE
        // extra, with no list screen or loadSplash in between.
        MySizeSelectionActivity selection = start(MySizeSelectionActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MySizeSelectionActivity.class).putExtra(MySizeSelectionActivity.MY_SIZE, mySize));
        pick(selection, 0, 0);
        selection.findViewById(R.id.activity_my_size_done).performClick();
        // A wait dialog shows while the save runs. After the error toast appears, that dialog must
        // be gone and the screen still open, so the user can try again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(selection.getString(R.string.app_api_load_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(selection.isFinishing());
    }
}
