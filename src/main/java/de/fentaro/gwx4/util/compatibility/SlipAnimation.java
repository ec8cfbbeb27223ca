/*
 * Both methods build the same pair of opposed translations and play them together for the login
 * duration: api11 with the framework animators, old with the nineoldandroids ones through
 * Animations.animateTogether. Each animation starts from 0, so a layer already moved jumps back to
 * its place before slipping.
 */
package de.fentaro.gwx4.util.compatibility;

import android.annotation.TargetApi;
import android.animation.AnimatorSet;
import android.os.Build;
import android.view.ViewGroup;

import com.nineoldandroids.animation.ObjectAnimator;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.animation.Animations;

/**
 * The slip of the login screen when a login starts: the introduction (logo) layer
 * and the settings (form) layer move towards each other, on phones vertically by
 * half of their height, on tablets horizontally by 180dp. Login.open() moves them
 * back.
 */
public class SlipAnimation {

	private static final float TABLET_SLIP_DP = 180f;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void api11(boolean isPhone, ViewGroup introductionLayer, ViewGroup settingsLayer) {
		android.animation.ObjectAnimator introductionAnimation, settingsAnimation;
		if (isPhone) {
			// getHeight() / 2 is integer division, so an odd height of 301px moves 150px; a layer
			// not laid out yet has height 0 and does not move.
			introductionAnimation = android.animation.ObjectAnimator.ofFloat(introductionLayer, "translationY", 0, introductionLayer.getHeight() / 2);
			settingsAnimation = android.animation.ObjectAnimator.ofFloat(settingsLayer, "translationY", 0, -settingsLayer.getHeight() / 2);
		} else {
			// 180dp becomes pixels by the screen density, e.g. 270px at density 1.5; both layers
			// travel that distance in opposite directions.
			float distance = TABLET_SLIP_DP * introductionLayer.getResources().getDisplayMetrics().density;
			introductionAnimation = android.animation.ObjectAnimator.ofFloat(introductionLayer, "translationX", 0, distance);
			settingsAnimation = android.animation.ObjectAnimator.ofFloat(settingsLayer, "translationX", 0, -distance);
		}
		AnimatorSet animSet = new AnimatorSet();
		// playTogether starts both animations at once so the two layers stay in step.
		animSet.playTogether(introductionAnimation, settingsAnimation);
		animSet.setDuration(getDuration(introductionLayer));
		animSet.start();
	}

	public static void old(boolean isPhone, ViewGroup introductionLayer, ViewGroup settingsLayer) {
		ObjectAnimator introductionAnimation, settingsAnimation;
		if (isPhone) {
			introductionAnimation = ObjectAnimator.ofFloat(introductionLayer, "translationY", 0, introductionLayer.getHeight() / 2);
			settingsAnimation = ObjectAnimator.ofFloat(settingsLayer, "translationY", 0, -settingsLayer.getHeight() / 2);
		} else {
			float distance = TABLET_SLIP_DP * introductionLayer.getResources().getDisplayMetrics().density;
			introductionAnimation = ObjectAnimator.ofFloat(introductionLayer, "translationX", 0, distance);
			settingsAnimation = ObjectAnimator.ofFloat(settingsLayer, "translationX", 0, -distance);
		}
		Animations.animateTogether(getDuration(introductionLayer), introductionAnimation, settingsAnimation);
	}

	/**
	 * Duration in milliseconds from the resource animation_duration_login, read through the given
	 * layer's resources.
	 */
	private static int getDuration(ViewGroup layer) {
		return layer.getResources().getInteger(R.integer.animation_duration_login);
	}
}
