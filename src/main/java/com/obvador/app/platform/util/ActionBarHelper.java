package com.obvador.app.platform.util;

import android.app.ActionBar;

/**
 * Shows a screen's title with the Up affordance, which BaseActivity handles as back.
 */
public class ActionBarHelper {

    public void setHomeButton(ActionBar bar, String title) {
        // Screens without an action bar pass null.
        if (bar != null) {
            bar.setTitle(title);
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setHomeButtonEnabled(true);
        }
    }
}
