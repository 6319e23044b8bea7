package com.calvidor.divination;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import com.google.ads.AdView;

/**
 *  The surface view of the game. Game logic runs in <code>{@link com.calvidor.divination.DivinationThread}</code>;
 *  this view forwards touch and surface events to it and holds the UI widgets the game shows.
 *
 * */
class GameView extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener
{

	/**Android UI widgets*/
	public Button exitButton,voiceButton,soundButton,musicButton,vibrateButton,resumeButton;
	public TextView levelText,predictionText,loadingText,floatingText;
	public AdView adView;
	public Animation fadeAnimation;
	public Animation[] scaleAnimations = new Animation[6];
	
	/**The thread that runs the game */
	DivinationThread gameThread;
	public MainActivity activity;
	
	/**
	* Constructor for an existing GameView. 
	* 
	* @param  context the application context
	* @param  aset                the set of properties specified for the view in the layout xml  file
	 * 
	 * */
	
	public GameView(Context context, AttributeSet aset)
	{
		super(context, aset);
		SurfaceHolder surfaceholder = getHolder();
		surfaceholder.addCallback(this);
		setOnTouchListener(this);
		activity = null;
		// The thread is built here but started only once the surface exists; activity stays null
		// until MainActivity sets it after the splash.
		gameThread = new DivinationThread(surfaceholder, context, new GameHandler(this));
		setFocusable(true);
	}
	
	/**
	 * Returns a uniform int in 0..i inclusive, because Math.random() is below 1; randomIndex(9)
	 * gives 0..9. Callers pass length-1 to get a valid index, and randomIndex(-1) returns 0.
	 */
	static int randomIndex(int i)
	{
		return (int)(Math.random() * (i + 1));
	}
	
	public final DivinationThread getGameThread()
	{
		return gameThread;
	}
	
	public final void hideButtons()
	{
		// The buttons keep their layout space while hidden.
		exitButton.setVisibility(View.INVISIBLE);
 		voiceButton.setVisibility(View.INVISIBLE);
 		soundButton.setVisibility(View.INVISIBLE);
 		musicButton.setVisibility(View.INVISIBLE);
 		vibrateButton.setVisibility(View.INVISIBLE);
 		resumeButton.setVisibility(View.INVISIBLE);
	}
	
	public final void hideLevelText()
	{
		levelText.setVisibility(View.INVISIBLE);
	}
	
	public boolean onTouch(View view, MotionEvent motionevent)
	{
		boolean flag;
		// Any Throwable from the thread's touch handling is printed and the touch is reported as
		// handled, so a failure there never reaches the UI thread.
		try{
			flag = gameThread.onTouch(motionevent);
		}catch(Throwable ae){
			
			ae.printStackTrace();
			flag = true;
		}
		return flag;
	}
	
	private boolean started;
	
	public void surfaceChanged(SurfaceHolder surfaceholder, int format, int width, int height)
	{
	}

	/* surfaceCreated and surfaceDestroyed indicate when the surface is
    being created and destroyed and is being used to control the animation */
	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		// Thread.start() may be called only once per thread, so later surface creations resume the
		// existing thread instead of starting it again.
		if(!started)
		{
			
			started = true;
			gameThread.markRunning();
			gameThread.start();
			gameThread.resetFrameTimer();
		} else
		{
			// The surface is recreated after surfaceDestroyed paused rendering; music restarts
			// only if enabled, loaded and the thread's state is not 9.
			gameThread.resumeRendering();
			if(gameThread.musicEnabled && gameThread.backgroundMusic != null && gameThread.state != 9)
				gameThread.backgroundMusic.start();
			gameThread.markRunning();
		}
	}

	public void surfaceDestroyed(SurfaceHolder surfaceholder)
	{
		// Only pauses drawing; the thread keeps living so surfaceCreated can resume it.
		gameThread.pauseRendering();
	}
}
