/*
 * Robolectric tests of the running game: each launches through the splash, creates the surface via
 * Device and then shakes or reads state. Private fields of the render thread and detector
 * (soundPool, soundIds, rotation, templates, lastTime) are read with ReflectionHelpers, while
 * shadows of SoundPool, Vibrator and TextToSpeech record what was played, felt and spoken. @After
 * ends any running render thread so that none outlives its test.
 */
package com.calvidor.divination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;
import android.os.Vibrator;
import android.view.View;

import java.util.Arrays;
import java.util.Map;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 and 3: the game loop, and a shake that ends in a prediction; the rules beneath them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public class GameTest
{
	private MainActivity activity;

	@After
	public void end()
	{
		Device.end(activity);
	}

	private ShadowSoundPool sounds()
	{
		// The shadow of the thread's private SoundPool records every resource played since it was
		// cleared.
		return shadowOf((SoundPool) ReflectionHelpers.getField(activity.gameThread, "soundPool"));
	}

	private ShadowVibrator vibrator()
	{
		return shadowOf(activity.getSystemService(Vibrator.class));
	}

	private boolean collided()
	{
		// A collision counts if any of the three collision sounds was played.
		return sounds().wasResourcePlayed(R.raw.collide) || sounds().wasResourcePlayed(R.raw.collidebis)
				|| sounds().wasResourcePlayed(R.raw.collideter);
	}

	@Test
	public void surfaceStartsTheGame() throws Exception
	{
		activity = Device.play(Device.launch());
		assertEquals(View.INVISIBLE, activity.loadingText.getVisibility());
		assertTrue(activity.gameThread.backgroundMusic.isPlaying());
		// Four sound ids loaded into the pool.
		assertEquals(4, ((Map<?, ?>) ReflectionHelpers.getField(activity.gameThread, "soundIds")).size());
		String screen = Device.screen(activity);
		assertTrue(screen, screen.contains("drawable/pentacle"));
		assertTrue(screen, screen.contains("Text \"Shake your phone.\" drawn"));
		// Read once, then again 100 ms later on both clocks; a different value shows the loop is
		// turning the pentacle.
		float rotation = ReflectionHelpers.getField(activity.gameThread, "rotation");
		Device.pass(100);
		assertNotEquals(rotation, ReflectionHelpers.getField(activity.gameThread, "rotation"));
	}

	@Test
	public void shakeEndsInAPrediction() throws Exception
	{
		activity = Device.play(Device.launch());
		DivinationThread thread = activity.gameThread;
		String floating = Device.shake(activity);
		assertTrue(floating, Arrays.asList(thread.verbs).contains(floating));
		assertTrue(collided());
		// Each shake with vibration on gives a 100 ms vibration.
		assertEquals(100, vibrator().getMilliseconds());
		String sentence = activity.predictionText.getText().toString();
		assertEquals(sentence, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
		assertTrue(sentence, Character.isUpperCase(sentence.charAt(0)) && sentence.endsWith("."));
		// The sentence is one of its verb's templates, each letter filled from its word list.
		String[] templates = ReflectionHelpers.getField(thread, "templates");
		boolean matched = false;
		for (int verb = 0; verb < thread.verbs.length; verb++)
			for (String template : templates[verb].split(",")) {
				StringBuilder pattern = new StringBuilder();
				for (char letter : template.toCharArray()) {
					// Letter A means an opening, C this verb alone, D a good thing, E a bad thing,
					// and any other letter a time phrase.
					String[] words = letter == 'A' ? thread.openings : letter == 'C' ? new String[] {thread.verbs[verb]}
							: letter == 'D' ? thread.goodThings : letter == 'E' ? thread.badThings : thread.timePhrases;
					// Each letter becomes a group of its quoted words joined by |, groups
					// separated by one space; for "AC" with verb "meet" this gives "(o1|o2|...)
					// (meet|".
					pattern.append(pattern.length() == 0 ? "(" : " (");
					for (String word : words)
						pattern.append(Pattern.quote(word)).append('|');
					// The trailing | is replaced by ), closing the group, as in "(meet)".
					pattern.setCharAt(pattern.length() - 1, ')');
				}
				// The sentence with its first letter lowercased and its final period removed,
				// matched in full and case-insensitively, so capitalisation of the words does not
				// matter.
				String text = Character.toLowerCase(sentence.charAt(0)) + sentence.substring(1, sentence.length() - 1);
				matched |= Pattern.compile(pattern.toString(), Pattern.CASE_INSENSITIVE).matcher(text).matches();
			}
		assertTrue(sentence, matched);
	}

	@Test
	public void eachSettingOffSilencesOnlyItsOwnPart() throws Exception
	{
		activity = Device.play(Device.launch());
		ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The array is sound, music, speech, vibration in that order: here only vibration is off,
		// so nothing vibrates while the collision and speech stay.
		activity.gameThread.applySettings(new boolean[] {true, true, true, false});
		Device.shake(activity);
		// The shadow vibrator starts at zero in each test, so zero means this shake did not
		// vibrate.
		assertEquals(0, vibrator().getMilliseconds());
		assertTrue(collided());
		assertEquals(activity.predictionText.getText().toString(), speech.getLastSpokenText());

		activity.gameThread.applySettings(new boolean[] {false, true, true, true});
		// Played sounds are cleared here so that collided only sees this shake; after this round
		// nothing was played, so the third round needs no clearing.
		sounds().clearPlayed();
		speech.clearLastSpokenText();
		Device.shake(activity);
		assertFalse(collided());
		// The first round left zero, so 100 ms comes from this shake.
		assertEquals(100, vibrator().getMilliseconds());
		assertEquals(activity.predictionText.getText().toString(), speech.getLastSpokenText());

		activity.gameThread.applySettings(new boolean[] {true, true, false, true});
		speech.clearLastSpokenText();
		Device.shake(activity);
		assertNull(speech.getLastSpokenText());
		assertTrue(collided());
	}

	@Test
	public void shutdownWhileGamingEndsTheLoopWithoutACrash() throws Exception
	{
		activity = Device.play(Device.launch());
		Throwable[] crash = new Throwable[1];
		// The handler records any uncaught exception thrown on the render thread; the check right
		// after shutdown expects none.
		activity.gameThread.setUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		activity.gameThread.shutdown();
		assertNull(crash[0]);
	}

	@Test
	public void shakeThresholdAndTimeout()
	{
		// The detector registers itself with the SensorManager, so readings sent by
		// Device.accelerate reach it without a game.
		ShakeDetector detector = new ShakeDetector(RuntimeEnvironment.getApplication());
		Device.accelerate(12.5f); // 156.25, above (1.25 g)² = 150.3
		// magnitude is the squared length of the reading, 12.5² = 156.25 here, compared against
		// the squared threshold.
		assertTrue(detector.shaking);
		assertEquals(156.25, detector.magnitude, 1e-9);
		Device.accelerate(12f); // 144, below
		assertFalse(detector.shaking);
		// A shake reading stamps lastTime, and a reading below the threshold does not clear it at
		// once.
		assertNotEquals(0L, (long) ReflectionHelpers.getField(detector, "lastTime"));
		Device.pass(60);
		// After 60 ms on both clocks, a reading at rest resets lastTime to 0.
		Device.accelerate(9.8f);
		assertEquals(0L, (long) ReflectionHelpers.getField(detector, "lastTime"));
	}
}
