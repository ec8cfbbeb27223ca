/*
 * Lazily loads a fixed set of animations, marker drawables and one color from app resources and
 * keeps them in static arrays addressed by the public int constants. Each constant indexes both a
 * resource-id table, filled in the static block, and a cache array of the same length. The first
 * get for an index loads the resource through XRMApplication's context, and later gets return that
 * same object. clear drops the cached animations and drawables so they reload on the next get;
 * colors stay cached.
 */
package de.fentaro.gwx4.cache;

import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.XRMApplication;

/**
 * Memory cache for animations, drawables and colors
 */

public class MemoryCache {
    /**
     * Animation ids start at 1, so slot 0 of both animation arrays never receives a resource id;
     * ANIMATION_COUNT of 5 makes room for index 4.
     */
    public static int ANIMATION_LOADER_IN = 1;
    public static int ANIMATION_LOADER_OUT = 2;
    public static int ANIMATION_DARKENER_IN = 3;
    public static int ANIMATION_DARKENER_OUT = 4;
    private static int ANIMATION_COUNT = 5;

    public static int DRAWABLE_CASAWAY = 0;
    public static int DRAWABLE_HOLIDAY = 1;
    public static int DRAWABLE_CONFIDENTAL = 2;
    public static int DRAWABLE_PERSONALLY = 3;
    private static int DRAWABLE_COUNT = 4;

    public static int COLOR_ACCENT = 0;
    private static int COLOR_COUNT = 1;

    /**
     * Array sizes are fixed from the count fields when the class is initialised.
     */
    private static int animationResources[] = new int[ANIMATION_COUNT];
    private static int drawableResources[] = new int[DRAWABLE_COUNT];
    private static int colorResources[] = new int[COLOR_COUNT];

    static {
        drawableResources[DRAWABLE_CASAWAY] = R.drawable.mark_casaway;
        drawableResources[DRAWABLE_HOLIDAY] = R.drawable.mark_holiday;
        drawableResources[DRAWABLE_CONFIDENTAL] = R.drawable.mark_confidential;
        drawableResources[DRAWABLE_PERSONALLY] = R.drawable.mark_personally;

        animationResources[ANIMATION_LOADER_IN] = R.anim.slide_in_down;
        animationResources[ANIMATION_LOADER_OUT] = R.anim.slide_out_down;

        animationResources[ANIMATION_DARKENER_IN] = R.anim.fade_in;
        animationResources[ANIMATION_DARKENER_OUT] = R.anim.fade_out;

        colorResources[COLOR_ACCENT] = R.color.block_column_1;
    }

    /**
     * These cached objects are shared, so any change a caller makes to a returned Animation or
     * Drawable is seen by every later caller of the same id.
     */
    private static Animation[] ANIMATIONS = new Animation[ANIMATION_COUNT];
    private static Drawable[] DRAWABLES = new Drawable[DRAWABLE_COUNT];
    private static int[] COLORS = new int[COLOR_COUNT];


    /**
     * An id outside the array bounds throws ArrayIndexOutOfBoundsException.
     */
    public static Animation getAnimation(int animationId) {
        if (ANIMATIONS[animationId] == null) {
            ANIMATIONS[animationId] = AnimationUtils.loadAnimation(XRMApplication.getAppContext(), animationResources[animationId]);
        }

        return ANIMATIONS[animationId];
    }

    public static Drawable getDrawable(int iconId) {

        if (DRAWABLES[iconId] == null) {
            DRAWABLES[iconId] = XRMApplication.getAppContext().getResources().getDrawable(drawableResources[iconId]);
        }

        return DRAWABLES[iconId];
    }

    public static int getColor(int colorId) {

        // 0 marks an unloaded slot, so a color resource that resolves to 0 (fully transparent
        // black) is re-read from resources on every call.
        if (COLORS[colorId] == 0) {
            COLORS[colorId] = XRMApplication.getAppContext().getResources().getColor(colorResources[colorId]);
        }

        return COLORS[colorId];
    }

    /**
     * Color entries are not reset here.
     */
    public static void clear() {
        clearAnimations();
        clearDrawables();
    }

    public static void clearAnimations() {
        for (int animationId = 0; animationId < ANIMATION_COUNT; animationId++) {
            ANIMATIONS[animationId] = null;
        }
    }

    public static void clearDrawables() {
        for (int drawableId = 0; drawableId < DRAWABLE_COUNT; drawableId++) {
            DRAWABLES[drawableId] = null;
        }
    }

}
