/*
 * A Robolectric shadow of SurfaceView plus static helpers that drive the app the way a user and
 * the device would. The shadow's holder gives every lock a fresh Canvas and keeps each posted one
 * in the static frame and frames, which the render thread writes and the test thread reads. open
 * launches the launcher activity with paused animation frames and media that always prepares,
 * through idles past the splash, and play fires surface creation and waits for steady frames.
 * until and pass advance the main looper's clock and real time together, so UI work and the render
 * thread both move. The remaining helpers send sensor readings, keys and touches, and screen turns
 * the views and the last frame into text.
 */
package com.calvidor.divination;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The device's part under Robolectric, for the tests and the start: a surface whose holder hands
 * out canvases, media that loads, the user's launch, shakes and keys, and a look at the screen.
 */
@Implements(SurfaceView.class)
public class Device extends ShadowSurfaceView
{
	/** The last frame the render thread posted, and how many it posted. */
	static volatile Canvas frame;
	static volatile int frames;

	/**
	 * A new Canvas for every lock means the ShadowCanvas of frame records only what that one frame
	 * drew, which is what screen prints.
	 */
	private final FakeSurfaceHolder holder = new FakeSurfaceHolder()
	{
		@Override
		public Canvas lockCanvas(Rect dirty)
		{
			return new Canvas();
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas)
		{
			// The posted canvas replaces the previous one, so frame always holds the latest
			// completed frame.
			frame = canvas;
			frames++;
		}
	};

	/**
	 * With this shadow in a test's Config, every SurfaceView returns this one holder per view, so
	 * the game view draws into these canvases.
	 */
	@Implementation
	protected SurfaceHolder getHolder()
	{
		return holder;
	}

	/**
	 * Starts the launcher entry of the manifest: it shows the splash. Animation frames come only
	 * as the clock passes, so that the splash and the floating words keep its pace.
	 */
	static ActivityController<? extends Activity> open() throws Exception
	{
		ShadowChoreographer.setPaused(true);
		// Every data source is reported as 1000 ms long with no preparation delay, so whatever the
		// app opens is known to the shadow and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// The intent comes from the package manager's launcher entry; if the manifest had none it
		// would be null and the next line would throw.
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The class is resolved from the intent's component, so the start activity is the one the
		// manifest names.
		Class<? extends Activity> start = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup carries the activity through create, start, post-create, resume and visible, as a
		// real launch does.
		ActivityController<? extends Activity> splash = Robolectric.buildActivity(start, intent).setup();
		// A first 20 ms step lets work posted during startup run before the caller looks at the
		// splash.
		pass(20);
		return splash;
	}

	/** The launcher entry, run through the splash into the game screen. */
	static MainActivity launch() throws Exception
	{
		return through(open());
	}

	static MainActivity through(ActivityController<? extends Activity> splash)
	{
		// The cast requires the launcher activity to be MainActivity, which shows the splash first
		// and the game later; anything else throws ClassCastException.
		MainActivity activity = (MainActivity) splash.get();
		// Three seconds on the looper clock run at once, covering the splash timers without
		// waiting them out; until then polls until gameView exists.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		until(() -> activity.gameView != null);
		return activity;
	}

	/** The surface appears, as the device makes it; returns once the thread games. */
	static MainActivity play(MainActivity activity)
	{
		// Reset so that the more than 40 frames counted below are only those drawn after this
		// surface creation.
		frames = 0;
		// The view's own callback is called directly, as the system would call it when the surface
		// is created.
		activity.gameView.surfaceCreated(activity.gameView.getHolder());
		// State 5 is the value assertPaused in PauseTest expects when the game is not paused; more
		// than 40 frames shows the loop is drawing steadily.
		until(() -> activity.gameThread.state == 5 && frames > 40);
		return activity;
	}

	/** Lets the main looper and its clock run, 10 ms a step, until done or 10 s have gone. */
	static void until(BooleanSupplier done)
	{
		// At most 1000 steps of 10 ms, so the wait is bounded at 10 s of both clocks.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
			pass(10);
		// A final check after the loop gives the condition one more chance before failing.
		if (!done.getAsBoolean())
			throw new AssertionError("timed out");
	}

	/**
	 * idleFor runs every looper task due within millis, and the sleep gives other threads, such as
	 * the render thread, the same span of real time.
	 */
	static void pass(int millis)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// An interrupt becomes a test failure instead of silently ending the wait early.
			throw new AssertionError(e);
		}
	}

	/** An accelerometer reading of g on the z axis. */
	static void accelerate(float g)
	{
		SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
		// The event goes to every listener registered with the shadow manager, carrying only the z
		// value, with x and y at zero.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
				ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), new float[] {0, 0, g}).build());
	}

	/**
	 * A strong shake while the pentacle turns a few frames, then the phone at rest; waits until
	 * the prediction is shown and returns the word that floated during the shake.
	 */
	static String shake(MainActivity activity)
	{
		// Cleared first so that the final wait can tell a new prediction from one left by an
		// earlier shake.
		activity.predictionText.setText("");
		accelerate(30);
		// Five more frames after the strong reading let the pentacle turn and the floating word
		// appear before it is read.
		int start = frames;
		until(() -> frames > start + 5);
		String floating = activity.floatingText.getText().toString();
		// 9.8 on z is the phone lying still, which ends the shake.
		accelerate(9.8f);
		until(() -> !activity.gameThread.predicting && activity.predictionText.length() > 0);
		return floating;
	}

	/** The six pause-menu buttons. */
	static Button[] buttons(MainActivity activity)
	{
		// The order matters to callers: indices 2 to 5 are the four settings, in the same order as
		// the applySettings array.
		return new Button[] {activity.resumeButton, activity.exitButton, activity.soundButton,
				activity.musicButton, activity.voiceButton, activity.vibrateButton};
	}

	/** A key pressed and let go, as the user does. */
	static void key(Activity activity, int key)
	{
		// Down and up are both sent, since the activity may act on either; 100 ms then let any
		// posted work run.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
		pass(100);
	}

	/** A finger presses the button and lets go; returns its text colour while pressed. */
	static int press(Button button)
	{
		long now = SystemClock.uptimeMillis();
		// The touch lands at (1, 1), inside the button, so it takes the pressed state.
		button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Read between the two events, while the button is still pressed.
		int pressed = button.getCurrentTextColor();
		button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
		// The up event is 50 ms later in event time only; the clocks move just afterwards, to run
		// the click.
		pass(100);
		return pressed;
	}

	/** Ends the render thread, as Exit does, so that none is left for the next test. */
	static void end(MainActivity activity)
	{
		// The null and alive checks let @After call this even when a test never launched the game
		// or already exited.
		if (activity != null && activity.gameThread != null && activity.gameThread.isAlive()) {
			activity.gameThread.resumeRendering();
			activity.gameThread.shutdown();
		}
	}

	/** What the screen shows: each visible text and button, then what the last frame drew. */
	static String screen(Activity activity)
	{
		StringBuilder out = new StringBuilder();
		describe(activity.getWindow().getDecorView(), out);
		// frame is static and may come from an earlier activity, so it is read only when the game
		// layout is present; Shadow.extract gives the recording ShadowCanvas.
		ShadowCanvas drawn = frame == null || activity.findViewById(R.id.game) == null ? null : Shadow.extract(frame);
		if (drawn != null) {
			// The description lists what was drawn, such as the drawable/pentacle bitmap GameTest
			// looks for; text draws are listed one per line after it.
			out.append(drawn.getDescription()).append('\n');
			for (int i = 0; i < drawn.getTextHistoryCount(); i++)
				out.append("Text \"").append(drawn.getDrawnTextEvent(i).text).append("\" drawn\n");
		}
		return out.toString();
	}

	private static void describe(View view, StringBuilder out)
	{
		// An invisible or gone view hides its whole subtree, so its children are not visited.
		if (view.getVisibility() != View.VISIBLE)
			return;
		// Only ids in the app's own package space, top byte 0x7f, are printed; framework views and
		// views without ids are skipped while their children are still walked.
		if (view.getId() > 0 && view.getId() >>> 24 == 0x7f)
			out.append(view.getClass().getSimpleName()).append(' ')
					.append(view.getResources().getResourceEntryName(view.getId()))
					.append(view instanceof TextView ? ": " + ((TextView) view).getText() : "").append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), out);
	}
}
