package com.calvidor.divination;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start in its host, Robolectric (README): the launcher entry, then what the user does,
 * one word a step from the property play, each followed by what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public class Start
{
	private ActivityController<? extends Activity> controller;
	private MainActivity activity;

	@Test
	public void run() throws Exception
	{
		controller = Device.open();
		show("splash", controller.get());
		activity = Device.through(controller);
		show("game screen", activity);
		Device.play(activity);
		show("surface created", activity);
		try {
			for (String step : System.getProperty("play", "shake").trim().split("[\\s,]+"))
				if (!step.isEmpty() && !activity.isFinishing())
					show(step, step(step));
		} finally {
			Device.end(activity);
		}
	}

	private Activity step(String step) throws Exception
	{
		switch (step) {
		case "shake":
			Device.shake();
			Device.until(() -> !activity.gameThread.predicting && activity.predictionText.length() > 0);
			Device.pass(1500);
			break;
		case "back":
		case "menu":
			int key = step.equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU;
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			Device.pass(100);
			break;
		case "leave":
			controller.userLeaving();
			break;
		case "surface-destroyed":
			activity.gameView.surfaceDestroyed(activity.gameView.getHolder());
			break;
		case "surface-created":
			Device.play(activity);
			break;
		case "restart":
			Device.end(activity);
			controller = Device.open();
			activity = Device.play(Device.through(controller));
			break;
		default:
			press(step);
		}
		return activity;
	}

	/** Presses and lets go of the button whose label starts with the word, as a finger does. */
	private void press(String word)
	{
		for (Button button : new Button[] {activity.resumeButton, activity.exitButton, activity.soundButton,
				activity.musicButton, activity.voiceButton, activity.vibrateButton})
			if (button.getText().toString().startsWith(word) && button.isShown()) {
				long now = SystemClock.uptimeMillis();
				button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
				System.out.printf("  (pressed: text colour %08x)%n", button.getCurrentTextColor());
				button.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
				Device.pass(100);
				return;
			}
		System.out.println("  (no button \"" + word + "\" is shown)");
	}

	private void show(String step, Activity shown)
	{
		System.out.println("== " + step + (shown.isFinishing() ? " (the app closes)" : ""));
		System.out.print(Device.screen(shown));
		DivinationThread thread = shown instanceof MainActivity ? ((MainActivity) shown).gameThread : null;
		if (thread != null && thread.backgroundMusic != null)
			System.out.println("  music: " + (thread.backgroundMusic.isPlaying() ? "playing" : "silent"));
		if (ShadowTextToSpeech.getLastTextToSpeechInstance() != null)
			System.out.println("  spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
	}
}
