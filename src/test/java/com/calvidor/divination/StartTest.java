/*
 * A Robolectric test that the launcher entry shows the splash layout, then the game layout with
 * its loading and prediction texts shown, the six pause buttons hidden and the music label on. It
 * checks that the game view, its thread and its activity point at one another, and that the fifth
 * scale animation was built.
 */
package com.calvidor.divination;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 1: the launcher entry shows the splash, then the game screen joined to its thread. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.class)
public class StartTest
{
	private MainActivity activity;

	@After
	public void end()
	{
		Device.end(activity);
	}

	@Test
	public void splashFadesIntoTheGameScreen() throws Exception
	{
		ActivityController<? extends Activity> splash = Device.open();
		assertNotNull(splash.get().findViewById(R.id.splashlayout));
		activity = Device.through(splash);
		assertNotNull(activity.findViewById(R.id.game));
		assertEquals(View.VISIBLE, activity.loadingText.getVisibility());
		assertEquals(View.VISIBLE, activity.predictionText.getVisibility());
		for (View button : Device.buttons(activity))
			assertEquals(View.INVISIBLE, button.getVisibility());
		assertEquals("Music on", activity.musicButton.getText().toString());
		assertSame(activity.gameThread, activity.gameView.getGameThread());
		assertSame(activity, activity.gameView.activity);
		assertNotNull(activity.gameView.scaleAnimations[4]);
	}
}
