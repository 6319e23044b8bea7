/*
 * A runnable walk-through instead of an assertion test: it launches the app, plays the words of
 * the play system property one by one, and prints after each what the screen shows and what was
 * heard, spoken, felt or toasted. back as the first word is acted on the splash and ends the run;
 * otherwise the game is entered and its surface created before the steps. Unknown words are taken
 * as button labels, and the render thread is always ended in the finally block.
 */
package com.calvidor.divination;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Vibrator;
import android.view.KeyEvent;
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
		// Split on spaces or commas, so "menu, Music" gives menu and Music; an empty property
		// gives one empty word, which the loop skips.
		String[] steps = System.getProperty("play", "shake").trim().split("[\\s,]+");
		controller = Device.open();
		activity = (MainActivity) controller.get();
		show("splash");
		// back is handled on the splash only as the first word, and any later words are then
		// ignored.
		if (steps[0].equals("back")) {
			Device.key(activity, KeyEvent.KEYCODE_BACK);
			show("back");
			return;
		}
		Device.through(controller);
		show("game screen");
		Device.play(activity);
		show("surface created");
		try {
			for (String step : steps)
				if (!step.isEmpty() && !activity.isFinishing()) {
					System.out.println("== " + step);
					step(step);
					show(null);
				}
		} finally {
			Device.end(activity);
		}
	}

	private void step(String step) throws Exception
	{
		switch (step) {
		case "shake":
			System.out.println("  floating word: " + Device.shake(activity));
			// An extra 1.5 s lets the prediction settle before the screen is printed.
			Device.pass(1500);
			break;
		case "back":
			Device.key(activity, KeyEvent.KEYCODE_BACK);
			break;
		case "menu":
			Device.key(activity, KeyEvent.KEYCODE_MENU);
			break;
		case "leave":
			// The controller calls onUserLeaveHint as the system does when the user leaves.
			controller.userLeaving();
			break;
		case "surface-destroyed":
			activity.gameView.surfaceDestroyed(activity.gameView.getHolder());
			break;
		case "surface-created":
			activity.gameView.surfaceCreated(activity.gameView.getHolder());
			Device.pass(100);
			break;
		case "restart":
			// The old thread ends first; the new launch reads the stored settings.
			Device.end(activity);
			controller = Device.open();
			activity = Device.play(Device.through(controller));
			break;
		default:
			// Any other word is a button label prefix, matched case-sensitively.
			press(step);
		}
	}

	/** Presses and lets go of the button whose label starts with the word, as a finger does. */
	private void press(String word)
	{
		for (Button button : Device.buttons(activity))
			if (button.getText().toString().startsWith(word) && button.isShown()) {
				System.out.printf("  (pressed, its text colour is %08x)%n", Device.press(button));
				return;
			}
		System.out.println("  (no button \"" + word + "\" is shown)");
	}

	private void show(String step)
	{
		if (step != null)
			System.out.println("== " + step);
		System.out.print(Device.screen(activity));
		// Music, spoken text, vibration and toast are never cleared between steps, so earlier
		// values print again until something replaces them.
		if (activity.gameThread != null && activity.gameThread.backgroundMusic != null)
			System.out.println("  music: " + (activity.gameThread.backgroundMusic.isPlaying() ? "playing" : "silent"));
		if (ShadowTextToSpeech.getLastTextToSpeechInstance() != null
				&& shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText() != null)
			System.out.println("  spoken: " + shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		if (shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() > 0)
			System.out.println("  vibrated: " + shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds() + " ms");
		if (ShadowToast.getTextOfLatestToast() != null)
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		if (activity.isFinishing())
			System.out.println("  the app closes");
	}
}
