/*
 * Static helpers that run several nineoldandroids animators in parallel through one AnimatorSet,
 * and that swap an ImageView's image with a cross-fade. The varargs and single-list overloads of
 * animateTogether pass through to one of the two list-plus-listener forms. Those two differ only
 * in whether the duration comes from the animation_duration_default resource or from the caller.
 * setImageBitmapWithFade wraps the bitmap in a BitmapDrawable and passes it to
 * setImageDrawableWithFade, using the thumbnail fade duration resource.
 */
package de.fentaro.gwx4.animation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Animations {

    public static void animateTogether(Animator... objectAnimators) {

        List<Animator> animators = new ArrayList<>();
        Collections.addAll(animators, objectAnimators);

        animateTogether(animators, null);
    }

    public static void animateTogether(int length, Animator... objectAnimators) {
        List<Animator> animators = new ArrayList<>();
        Collections.addAll(animators, objectAnimators);

        animateTogether(animators, null, length);
    }

    public static void animateTogether(List<Animator> objectAnimators) {
        animateTogether(objectAnimators, null);
    }

    public static void animateTogether(List<Animator> objectAnimators, Animator.AnimatorListener listener) {

        // The duration is read from resources on every call, so XRMApplication.getAppContext()
        // must already return a context here.
        int length = XRMApplication.getAppContext().getResources().getInteger(R.integer.animation_duration_default);

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);

        if (listener != null) {
            animSet.addListener(listener);
        }
        // AnimatorSet.setDuration applies this length to every child animator, replacing any
        // duration the caller set on them individually.
        animSet.setDuration(length);
        animSet.start();
    }

    public static void animateTogether(List<Animator> objectAnimators, Animator.AnimatorListener listener, int length) {

        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);

        if (listener != null) {
            animSet.addListener(listener);
        }
        // Same as the overload above, but the caller chooses the length in milliseconds.
        animSet.setDuration(length);
        animSet.start();
    }

    public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
        Resources resources = imageView.getResources();
        int length = resources.getInteger(R.integer.animation_duration_thumbnail_fade);

        Drawable drawable = new BitmapDrawable(resources, bitmap);

        setImageDrawableWithFade(imageView, drawable, length);
    }

    private static void setImageDrawableWithFade(ImageView imageView, Drawable drawable, int length) {
        Drawable currentDrawable = imageView.getDrawable();
        // If an earlier fade left a TransitionDrawable in the view, its last layer is the image
        // now showing. Fading from that layer keeps every new transition at two layers instead of
        // nesting transitions inside each other.
        if (currentDrawable instanceof TransitionDrawable) {
            TransitionDrawable previous = (TransitionDrawable) currentDrawable;
            currentDrawable = previous.getDrawable(previous.getNumberOfLayers() - 1);
        }

        // With no current image there is nothing to fade from, so the new drawable is shown at
        // once without a transition.
        if (currentDrawable != null) {
            Drawable[] arrayDrawable = {currentDrawable, drawable};

            TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            // Cross-fading makes the first layer fade out while the second fades in; without it
            // the old image would stay fully drawn beneath the new one.
            transitionDrawable.setCrossFadeEnabled(true);

            // The view keeps the TransitionDrawable, so the next call fades from its last layer.
            imageView.setImageDrawable(transitionDrawable);

            transitionDrawable.startTransition(length);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

}
