/*
 * Runnable that starts a stored animation on a view; the view is held only weakly, so a pending
 * task does not by itself keep the view from being collected.
 */
package com.ralrotra.gendaphool.fauz;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
	private final WeakReference<View> viewRef;
	private final Animation animation;
	public AnimationStarter(View view, Animation animation) {
		this.viewRef = new WeakReference<View>(view);
		this.animation = animation;
	}
	@Override
	public final void run() {
		View view = viewRef.get();
		if (view == null || animation == null)
			return;
		// Views set to GONE are skipped, as are views already collected.
		if (view.getVisibility() == View.GONE)
			return;
		view.startAnimation(animation);
	}
}
