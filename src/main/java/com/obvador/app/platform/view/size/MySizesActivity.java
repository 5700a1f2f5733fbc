/*
 * Shows every size group in AppConfig.MySizes as a stack of MySizeFragment cards inside a
 * LinearLayout, each added with the group title as its fragment tag. A card's change button comes
 * back through onChangeSizeClicked, which opens MySizeSelectionActivity for that group. onResume
 * removes and re-adds the cards so they show the list that the selection screen stored. Shop now
 * starts MainActivity as a fresh task.
 */
package com.obvador.app.platform.view.size;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.obvador.app.platform.R;
import com.obvador.app.platform.model.AppConfig;
import com.obvador.app.platform.model.MySize;
import com.obvador.app.platform.util.ActionBarHelper;
import com.obvador.app.platform.view.base.BaseActivity;
import com.obvador.app.platform.view.main.MainActivity;

public class MySizesActivity extends BaseActivity
        implements MySizeFragment.OnMySizeClickListener {

    private Button mMySizeShopNow;
    private LinearLayout mMySizesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        overridePendingTransition(R.anim.anim_in, R.anim.anim_out);

        setContentView(R.layout.activity_my_sizes);

        ActionBar actionBar = getActionBar();

        if (actionBar != null) {
            new ActionBarHelper().setHomeButton(actionBar, getString(R.string.title_activity_my_sizes));
        }

        mMySizesList = (LinearLayout) findViewById(R.id.activity_my_sizes_list);
        mMySizeShopNow = (Button) findViewById(R.id.activity_my_sizes_shop_now);

        try {
            mMySizeShopNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(MySizesActivity.this, MainActivity.class);
                    // NEW_TASK with CLEAR_TASK discards the existing task, so Back from the main
                    // screen does not return here.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            });
        } catch (Exception exc) {
            Log.e("MySizeFragment", "" + exc.getMessage());
            exc.printStackTrace();
        }

        setupViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Removes the cards' fragments and views and adds the cards again. This way, returning
        // from MySizeSelectionActivity shows the list it stored in AppConfig.MySizes.
        for (MySize mySize : AppConfig.MySizes) {
            // Cards are looked up by title. Groups with equal titles share one tag, and each
            // lookup returns one fragment for it.
            Fragment card = getSupportFragmentManager().findFragmentByTag(mySize.title);
            if (card != null) {
                getSupportFragmentManager().beginTransaction().remove(card).commit();
            }
        }
        // Clears every child view of the container, including any a fragment removal above did not
        // reach, before the cards are added again.
        mMySizesList.removeAllViews();
        setupViews();
    }

    /**
     * Each group gets its own transaction, committed in list order, so cards appear in the order
     * of AppConfig.MySizes.
     */
    public void setupViews() {
        for (MySize mySize : AppConfig.MySizes) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(mMySizesList.getId(), MySizeFragment.newInstance(mySize),
                    mySize.title).commit();
        }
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

    @Override
    public void onChangeSizeClicked(MySize mySize) {
        // The tapped card's group travels as the MY_SIZE extra, which MySizeSelectionActivity
        // requires in onCreate.
        Intent intent = new Intent(MySizesActivity.this, MySizeSelectionActivity.class);
        intent.putExtra(MySizeSelectionActivity.MY_SIZE, mySize);
        startActivity(intent);
    }
}
