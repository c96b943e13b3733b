package com.briderex.orderup;

import android.opengl.GLSurfaceView;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.android.vending.expansion.downloader.Helpers;

import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's GL view. Its renderer starts the engine on the first surface, tells it of size
 * changes, and on each frame runs the queued work before the engine's step. Touches reach the
 * engine on the GL thread.
 */
public class OrderUpView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static final int TOUCH_BEGAN = 0;
	private static final int TOUCH_MOVED = 1;
	private static final int TOUCH_ENDED = 2;
	private static final int TOUCH_CANCELLED = 3;

	private final OrderUpActivity mActivity;
	private boolean mEngineStarted = false;
	private boolean mSurfaceRecreated = false;

	public OrderUpView(OrderUpActivity activity) {
		super(activity);
		mActivity = activity;
		setRenderer(this);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// A new surface after the first one means a new GL context: the engine reloads its data.
		mSurfaceRecreated = mEngineStarted;
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (!mEngineStarted) {
			mEngineStarted = true;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			Locale locale = Locale.getDefault();
			OrderUpJNILib.init(mActivity, metrics.density, width, height, OrderUpActivity.mJoymoaBuild,
					locale.getLanguage(), locale.getCountry(), mActivity.getApplicationInfo().sourceDir,
					Helpers.getSaveFilePath(mActivity),
					Settings.Secure.getString(mActivity.getContentResolver(), Settings.Secure.ANDROID_ID),
					OrderUpShellActivity.getExpansionVersion(), OrderUpShellActivity.getPatchVersion());
		} else if (mSurfaceRecreated) {
			mSurfaceRecreated = false;
			OrderUpJNILib.reinit(width, height);
		} else {
			OrderUpJNILib.resize(width, height);
		}
	}

	public void onDrawFrame(GL10 gl) {
		ProcessingInterface work;
		while ((work = OrderUpActivity.processingQueue.poll()) != null) {
			work.process();
		}
		OrderUpJNILib.step();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int phase;
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			phase = TOUCH_BEGAN;
		} else if (action == MotionEvent.ACTION_MOVE) {
			phase = TOUCH_MOVED;
		} else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
			phase = TOUCH_ENDED;
		} else {
			phase = TOUCH_CANCELLED;
		}
		// A move reports every pointer; the other actions only the pointer they are about.
		int first = action == MotionEvent.ACTION_MOVE ? 0 : event.getActionIndex();
		int last = action == MotionEvent.ACTION_MOVE ? event.getPointerCount() - 1 : first;
		for (int i = first; i <= last; i++) {
			final int touchPhase = phase;
			final int pointerId = event.getPointerId(i);
			final float x = event.getX(i);
			final float y = event.getY(i);
			queueEvent(new Runnable() {
				public void run() {
					OrderUpJNILib.touch(touchPhase, pointerId, x, y, false);
				}
			});
		}
		return true;
	}
}
