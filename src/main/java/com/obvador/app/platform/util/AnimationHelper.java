package com.obvador.app.platform.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Swaps a view for another, typically content for its progress spinner.
 */
public class AnimationHelper {

    /**
     * toShow becomes visible and fades in; toHide fades out and ends GONE.
     */
    public void crossfade(View toShow, final View toHide, int duration) {
        toShow.setAlpha(0f);
        toShow.setVisibility(View.VISIBLE);
        // Dropping the listener keeps an earlier fade-out of this view from hiding it at its end.
        toShow.animate().alpha(1f).setDuration(duration).setListener(null);

        toHide.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                toHide.setVisibility(View.GONE);
            }
        });
    }
}
