/*
 * Loads an animation resource by id, attaches the given listener and starts it on the given view.
 */
package com.km.inpainteraser.ui;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

public class AnimationHelper {

    public static void playAnimation(Context context, View view, int id, Animation.AnimationListener animListener) {
        Animation anim = AnimationUtils.loadAnimation(context, id);
        anim.setAnimationListener(animListener);
        view.startAnimation(anim);
    }
}
