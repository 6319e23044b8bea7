/*
 * Robolectric tests of the pause menu, settings, exit, back on the splash and leaving the app,
 * driven by keys and touches through Device. assertPaused checks the three signs of pause
 * together: the six buttons shown, the thread's state and the music stopped. Settings are checked
 * both on the thread and in the GameSettings shared preferences, which outlive an activity within
 * one test.
 */
package com.calvidor.divination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** Jobs 4 to 8: pause and resume, the settings, exit, back on the splash, leaving and returning. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public class PauseTest
{
	private MainActivity activity;

	@After
	public void end()
	{
		Device.end(activity);
	}

	private String labels()
	{
		// The four setting labels joined by spaces, for comparing them all in one assertion.
		return activity.soundButton.getText() + " " + activity.musicButton.getText() + " "
				+ activity.voiceButton.getText() + " " + activity.vibrateButton.getText();
	}

	private void assertPaused(boolean paused)
	{
		for (Button button : Device.buttons(activity))
			assertEquals(paused ? View.VISIBLE : View.INVISIBLE, button.getVisibility());
		// 9 while paused and 5 while playing, the same value Device.play waits for.
		assertEquals(paused ? 9 : 5, activity.gameThread.state);
		assertEquals(!paused, activity.gameThread.backgroundMusic.isPlaying());
	}

	@Test
	public void backAndMenuKeysTogglePause() throws Exception
	{
		activity = Device.play(Device.launch());
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		assertPaused(true);
		assertEquals(View.INVISIBLE, activity.predictionText.getVisibility());
		// The pressed colour is returned by Device.press while the finger is down; after release
		// the button shows its normal colour.
		assertEquals(0xff8b0000, Device.press(activity.resumeButton));
		assertEquals(0xffffe4e1, activity.resumeButton.getCurrentTextColor());
		assertPaused(false);
		assertEquals(View.VISIBLE, activity.predictionText.getVisibility());
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		assertPaused(true);
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		assertPaused(false);
	}

	@Test
	public void settingsFlipAndSurviveARestart() throws Exception
	{
		activity = Device.play(Device.launch());
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		// Indices 2 to 5 are sound, music, voice and vibration; all start on, so one press each
		// turns every one off.
		for (Button button : Arrays.copyOfRange(Device.buttons(activity), 2, 6))
			Device.press(button);
		assertEquals("Sound off Music off Voice off Vibration off", labels());
		for (String setting : new String[] {"sound", "music", "voice", "vibrate"})
			assertFalse(setting, activity.getSharedPreferences("GameSettings", Context.MODE_PRIVATE).getBoolean(setting, true));
		DivinationThread thread = activity.gameThread;
		assertFalse(thread.soundEnabled || thread.musicEnabled || thread.speechEnabled || thread.vibrationEnabled);
		Device.press(activity.resumeButton);
		// Resuming with music off leaves the music silent.
		assertFalse(thread.backgroundMusic.isPlaying());
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		Device.press(activity.musicButton);
		assertEquals("Music on", activity.musicButton.getText().toString());
		Device.press(activity.resumeButton);
		assertTrue(thread.backgroundMusic.isPlaying());

		// The old thread ends before a new launch, which reads its labels back from the stored
		// preferences.
		Device.end(activity);
		activity = Device.launch();
		assertEquals("Sound off Music on Voice off Vibration off", labels());
	}

	@Test
	public void exitEndsTheGame() throws Exception
	{
		activity = Device.play(Device.launch());
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		Device.press(activity.exitButton);
		// Exit drops the music, shuts speech down, stops the thread, unregisters every sensor
		// listener and finishes the activity.
		assertNull(activity.gameThread.backgroundMusic);
		assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown());
		assertFalse(activity.gameThread.isAlive());
		assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitWithMusicOffStillReleasesTheMusic() throws Exception
	{
		activity = Device.play(Device.launch());
		// Held before exit, since exit sets the field to null; END means the player was released
		// even with music turned off.
		MediaPlayer music = activity.gameThread.backgroundMusic;
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		Device.press(activity.musicButton);
		Device.press(activity.exitButton);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());
	}

	@Test
	public void backOnTheSplashCloses() throws Exception
	{
		// Only open, not through, so the activity is still showing the splash.
		activity = (MainActivity) Device.open().get();
		Device.key(activity, KeyEvent.KEYCODE_BACK);
		assertNull(activity.musicPlayer);
		// The toast is one of five messages; its text is the assertion's message when it fails.
		assertTrue(ShadowToast.getTextOfLatestToast(), Arrays.asList("Get rid of Ads, buy it.", "Do not ask too much...",
				"Goodbye...", "Asking too much can be bad...", "Clean your karma with Ads.").contains(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingPausesMusicAndTheSurfaceTheLoop() throws Exception
	{
		activity = Device.play(Device.launch());
		// Called directly, as the controller's userLeaving would.
		activity.onUserLeaveHint(); // as the device does when the user leaves
		assertFalse(activity.gameThread.backgroundMusic.isPlaying());
		activity.gameView.surfaceDestroyed(activity.gameView.getHolder());
		// After the surface goes, 50 ms let a frame already in progress finish; then no new frame
		// may come in the next 200 ms.
		Device.pass(50);
		int frames = Device.frames;
		Device.pass(200);
		assertEquals(frames, Device.frames);
		activity.gameView.surfaceCreated(activity.gameView.getHolder());
		// Frames start again after a new surface, and the music plays again.
		Device.until(() -> Device.frames > frames + 5);
		assertTrue(activity.gameThread.backgroundMusic.isPlaying());
	}

	@Test
	public void outsideGamingAndPausedTogglePauseSendsNothing() throws Exception
	{
		// Launched but without a surface: the thread is in state 1, so toggling pause returns
		// false and the menu key changes nothing shown.
		activity = Device.launch();
		assertFalse(activity.gameThread.togglePause());
		Device.key(activity, KeyEvent.KEYCODE_MENU);
		assertEquals(1, activity.gameThread.state);
		assertEquals(View.INVISIBLE, activity.resumeButton.getVisibility());
		assertEquals(View.VISIBLE, activity.loadingText.getVisibility());
	}
}
