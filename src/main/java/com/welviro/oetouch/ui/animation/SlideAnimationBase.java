/*
 * Loads the four slide animations for subclasses, building a new Animation from the resources on
 * each call: the left-side ones come from the platform and the right-side ones from the app.
 */
package com.welviro.oetouch.ui.animation;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.welviro.oetouch.R;

/**
 * Base for tab listeners that slide one view out and the other in, with the same animations the
 * pages use for push and back.
 */
public class SlideAnimationBase {
    /**
     * Context the animations are loaded from.
     */
    private final Context context;

    public SlideAnimationBase(Context context) {
        this.context = context;
    }

    protected Animation slideInFromLeft() {
        return AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
    }

    protected Animation slideOutToRight() {
        return AnimationUtils.loadAnimation(context, android.R.anim.slide_out_right);
    }

    /**
     * The platform's android.R.anim has no right-side counterparts, so these two come from the
     * app's resources.
     */
    protected Animation slideInFromRight() {
        return AnimationUtils.loadAnimation(context, R.anim.slide_in_right);
    }

    protected Animation slideOutToLeft() {
        return AnimationUtils.loadAnimation(context, R.anim.slide_out_left);
    }
}
