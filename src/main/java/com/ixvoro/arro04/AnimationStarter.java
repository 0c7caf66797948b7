/*
 * Runnable that starts a stored Animation on a View. It holds the View only weakly, so a queued
 * task does not keep it alive.
 */
package com.ixvoro.arro04;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {

    private final WeakReference viewRef;
    private final Animation animation;


    public AnimationStarter(View view, Animation anim) {
        this.viewRef = new WeakReference<>(view);
        this.animation = anim;
    }


    @Override
    public final void run() {
        View view = (View) viewRef.get();
        Animation anim = animation;
        boolean isVisible;
        if ((view != null) && (anim != null)) {
            // GONE views are skipped; VISIBLE and INVISIBLE ones still get the animation.
            isVisible = view.getVisibility() != View.GONE;
            if (isVisible) {
                view.startAnimation(anim);
            }
        }
    }
}
