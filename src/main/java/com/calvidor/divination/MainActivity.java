/*
 * Runs the app's single screen. A splash layout fades out while a logo tune plays once; then the
 * game layout is loaded, its widgets are styled and handed to the GameView, and the game thread is
 * configured. Sound, music, voice and vibration settings live in toggles, are mirrored from shared
 * preferences and are pushed to the game thread on each change. Button clicks, the back key and
 * the menu key drive pause, resume, settings and exit. gameThread stays null until the splash fade
 * ends, and several handlers use that to tell the splash phase from the game.
 */
package com.calvidor.divination;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdView;

public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * Static, so it is shared; it stays null until the splash fade ends and the font asset is
	 * loaded.
	 */
	static Typeface typeface;
	Button exitButton,voiceButton,soundButton,musicButton,vibrateButton,resumeButton;
	TextView levelText,predictionText,loadingText,floatingText;
	private int screenWidth,screenHeight;
	Animation fadeAnimation;
	/**
	 * Plays the logo tune during the splash; it is released and set to null once the game layout
	 * takes over, on exit, or on destroy.
	 */
	MediaPlayer musicPlayer;
	AdView adView;
	DivinationThread gameThread;
	GameView gameView;
	Animation[] scaleAnimations = new Animation[6];

	/**
	 * Starts at 0; onRestart replays music only when it equals 3.
	 */
	private int state = 0;
	
 	
 	
 	/**
 	 * Indices: 0 sound, 1 music, 2 voice, 3 vibrate; loadSettings fills them from preferences.
 	 */
 	boolean[] toggles = new boolean[4];
 	
 	
 	
	private void styleButton(Button button)
    {
    	// Sizes scale with the screen: on a 1920 by 1080 display the text size is 1920/35 = 54
    	// after integer division, and the width is 1080/1.6 = 675 px.
    	button.setTextSize(screenHeight/35);
        button.setTextColor(0xffffe4e1);
        button.setWidth((int)((screenWidth)/1.6));
        button.setTypeface(typeface);
        // TouchColorListener recolours the text while pressed and returns false, so the click
        // listener still receives the click.
        button.setOnTouchListener(new TouchColorListener());
        button.setOnClickListener(this);
    }

 	private void styleTextView(TextView textView)
    {
    	textView.setTypeface(typeface);
 		// For a 1080-wide screen, 1080/14 = 77 after integer division.
 		textView.setTextSize(screenWidth/14);
       
    }
 	
 	private void playMusic(Boolean looping) 
	{
 		
                // Reloads preferences first, so the stored music setting decides whether the
                // player starts.
                loadSettings();
                if(toggles[1] && musicPlayer != null) 
                {
                	musicPlayer.setLooping(looping);
                    musicPlayer.start();
                }
    }
 	
 	private void updateButtonLabels()
	{
	    // Labels read toggles, so loadSettings must run before this for them to reflect the saved
	    // state.
	    soundButton.setText("Sound " + (toggles[0] ? "on" : "off"));
	    musicButton.setText("Music " + (toggles[1] ? "on" : "off"));
	    voiceButton.setText("Voice " + (toggles[2] ? "on" : "off"));
	    vibrateButton.setText("Vibration " + (toggles[3] ? "on" : "off"));
	}
	
	final void loadSettings()
	{
		// Every setting defaults to on when never saved.
		SharedPreferences sharedpreferences = getSharedPreferences("GameSettings", MODE_PRIVATE);
		toggles[0] = sharedpreferences.getBoolean("sound", true);
		toggles[1] = sharedpreferences.getBoolean("music", true);
		toggles[2] = sharedpreferences.getBoolean("voice", true);
		toggles[3] = sharedpreferences.getBoolean("vibrate", true);
	}
	
	public final void commitPreferences()
	{
		getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit().commit();
	}
 	
	@Override
	public void onBackPressed() {

		// During the game, the back key pauses or unpauses instead of leaving.
		if (gameThread != null) {
			gameThread.togglePause();
		}
		// Still on the splash: stop and free the logo player, show one of five random messages,
		// then close.
		if (gameThread == null){
			if(musicPlayer != null) 
			{
	 	      	musicPlayer.stop();
	 	    	musicPlayer.release();
	 	    	musicPlayer = null;
			}
			// 1 + random x 5 lies in [1, 6), so the cast yields 1 to 5, one per case.
			switch ((int)(1.0 + Math.random() * 5.0)){
			case 1 : Toast.makeText(this, "Get rid of Ads, buy it.", Toast.LENGTH_LONG).show();	 	        	 
        	 	break;
			case 2 : Toast.makeText(this, "Do not ask too much...", Toast.LENGTH_LONG).show();
  	           	break;
			case 3 : Toast.makeText(this, "Goodbye...", Toast.LENGTH_LONG).show();
  	           	break;
			case 4 : Toast.makeText(this, "Asking too much can be bad...", Toast.LENGTH_LONG).show();
  	           	break;
			case 5 : Toast.makeText(this, "Clean your karma with Ads.", Toast.LENGTH_LONG).show();
  	           	break;
            } 
		finish();
		}
	}
 	
	@Override
	public void onClick(View view)
	{
		
		// Each toggle case writes the negated current value, commits, reloads toggles from
		// preferences and relabels, so toggles and storage agree before the game thread is
		// updated.
		SharedPreferences.Editor editor = getSharedPreferences("GameSettings",MODE_PRIVATE).edit();
		
		switch(view.getId()){
		case R.id.buttonresume:
			
			if(gameThread != null)
        	{
        		gameThread.resumeGame();
        		
        	}
			
			// The prediction reappears once the pause buttons are hidden.
			gameView.hideButtons();
			gameView.predictionText.setVisibility(View.VISIBLE); 
			gameView.requestLayout(); 
			
			break;
		
		case R.id.buttonmusic: 
	         
             editor.putBoolean("music", !toggles[1]);
             editor.commit();
             loadSettings();
             updateButtonLabels();
             
             // Turning music off stops the logo player if it still exists; the game thread learns
             // of the change through musicEnabled and applySettings.
             if(!toggles[1] && musicPlayer != null) 
                  musicPlayer.stop(); 
             
             if(toggles[1])
             	 gameThread.musicEnabled=true;
             else
            	 gameThread.musicEnabled=false;
             
             // applySettings receives the whole toggles array, not just the music value.
             gameThread.applySettings(toggles);
			 break;
			 
		case R.id.buttonsound:
	         
             editor.putBoolean("sound", !toggles[0]); 
             editor.commit();
             loadSettings();
             updateButtonLabels();
             
             
             if(toggles[0])
               	gameThread.soundEnabled=true;
             else
            	 gameThread.soundEnabled=false;
             gameThread.applySettings(toggles);
			 break;
			 
		case R.id.buttonvoice:
	         
             editor.putBoolean("voice", !toggles[2]); 
             editor.commit();
             loadSettings();
             updateButtonLabels();
             
             
             if(toggles[2])
             	gameThread.speechEnabled=true;
             else
            	 gameThread.speechEnabled=false;
			 // Voice only updates speechEnabled; applySettings is not called for this case.
			 break;
			 
		case R.id.buttonvibrate:
	         
             editor.putBoolean("vibrate", !toggles[3]); 
             editor.commit();
             loadSettings();
             updateButtonLabels();
             
             gameThread.applySettings(toggles);
             if(toggles[3])
             	gameThread.vibrationEnabled=true;
             else
            	 gameThread.vibrationEnabled=false;
			 break;
			 
		case R.id.buttonexit: 
			// Exit frees the logo player and shuts down the game thread before finishing the
			// activity.
			if(musicPlayer != null) 
			{
	 	      	musicPlayer.stop();
	 	    	musicPlayer.release();
	 	    	musicPlayer = null;
			}
			
			  if(gameThread != null)
              {
                  gameThread.shutdown();
              }
      		finish();
			break;
		}
		
	}
    
   
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
     super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so these calls come
        // before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        final DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);

        Log.e("Guess My Day", "Metric: density " + metrics.density);
        Log.e("Guess My Day", "Metric: densityDpi " + metrics.densityDpi);
        Log.e("Guess My Day", "Metric: scaledDensity " +  metrics.scaledDensity);
        Log.e("Guess My Day", "Metric: heightPixels " + metrics.heightPixels);
        // Screen size is captured here because styleButton and styleTextView read these fields
        // later.
        screenHeight=metrics.heightPixels;
        Log.e("Guess My Day", "Metric: widthPixels " + metrics.widthPixels);
        screenWidth=metrics.widthPixels;
        Log.e("Guess My Day", "Metric: density " + metrics.xdpi);
        Log.e("Guess My Day", "Metric: density " + metrics.ydpi);
        

        this.setContentView(R.layout.splash);
        
        
        
        
        // The logo tune plays once (looping false) if music is enabled in saved settings.
        musicPlayer = MediaPlayer.create(getBaseContext(), R.raw.logo);
        playMusic(false);      
        
        fadeAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade_long);
        // When the splash fade ends, switch to the game layout and wire up the widgets
        fadeAnimation.setAnimationListener(new Animation.AnimationListener() {
        	

			@Override
			public final void onAnimationEnd(Animation animation) {
				
				 
		        setContentView(R.layout.main);
  
		        // The font must load before the widgets below are styled, since styleButton and
		        // styleTextView apply it.
		        typeface = Typeface.createFromAsset(getAssets(),"data/fonts/divination.ttf");
 	
		        if(musicPlayer != null) 
		        {
		 	      	musicPlayer.stop();
		 	    	musicPlayer.release();
		 	    	musicPlayer = null;
		        }
		 	    
		        WindowManager windowmanager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		        // These dimensions are read from the display at this point and passed to
		        // DivinationThread.setScreenSize below.
		        int width = windowmanager.getDefaultDisplay().getWidth();
		        int height = windowmanager.getDefaultDisplay().getHeight();
		        
		        
		        resumeButton = (Button)findViewById(R.id.buttonresume);
		 	    resumeButton.setText("Resume");
		 	   styleButton(resumeButton);
		 	    // Pause controls start hidden; GameHandler shows them when the thread reports
		 	    // STATE_PAUSED.
		 	    resumeButton.setVisibility(View.INVISIBLE);
		 	   
		        exitButton = (Button)findViewById(R.id.buttonexit);
		 	    exitButton.setText("Exit");
		 	   styleButton(exitButton);
		 	  
		 	    exitButton.setVisibility(View.INVISIBLE);
		 	    
		 	    
		 	    soundButton = (Button)findViewById(R.id.buttonsound);
		 	    soundButton.setText("Sound " + (toggles[0] ? "on" : "off"));
		 	   styleButton(soundButton);
		 	   soundButton.setVisibility(View.INVISIBLE);
		 	    
		 	   musicButton = (Button)findViewById(R.id.buttonmusic);
		 	   musicButton.setText("Music " + (toggles[1] ? "on" : "off"));
		 	   styleButton(musicButton);
		 	    
		 	   musicButton.setVisibility(View.INVISIBLE);
		 	   
		 	    
		 	    voiceButton = (Button)findViewById(R.id.buttonvoice);
		 	   voiceButton.setText("Voice " + (toggles[2] ? "on" : "off"));
		 	  styleButton(voiceButton);
		 	    
		 	  voiceButton.setVisibility(View.INVISIBLE);
		 	    
		 	   vibrateButton = (Button)findViewById(R.id.buttonvibrate);
		 	   vibrateButton.setText("Vibration " + (toggles[3] ? "on" : "off"));
		 	  styleButton(vibrateButton);
		 	  
		 	 vibrateButton.setVisibility(View.INVISIBLE);
		        
		        gameView = (GameView)findViewById(R.id.game);
		        adView = (AdView)findViewById(R.id.adViewMain);
		        
		        floatingText = (TextView)findViewById(R.id.floatingtext);
		        
		        // The loading text stays shown until GameHandler hides it on a state message.
		        loadingText = (TextView)findViewById(R.id.loading);
		        styleTextView(loadingText);
		        loadingText.setVisibility(View.VISIBLE);
		 	    
		 	  levelText = (TextView)findViewById(R.id.textlevel);
		 	  styleTextView(levelText);
		 	 levelText.setVisibility(View.INVISIBLE);
		 	  
		 	 predictionText = (TextView)findViewById(R.id.textprediction);
		 	 styleTextView(predictionText);
		 	 predictionText.setVisibility(View.VISIBLE);
		 	 
		 	 floatingText = (TextView)findViewById(R.id.floatingtext);
		 	 styleTextView(floatingText);
		 	 floatingText.setVisibility(View.INVISIBLE);
		 	  
		        // GameView built the thread in its constructor; the activity only obtains and
		        // configures it.
		        gameThread = gameView.getGameThread();
		        
		        gameThread.setActivity(MainActivity.this);
		        
		        gameThread.setGameView(gameView);
		        
		        
		        
		        // Settings are reloaded and applied before the widgets and animations are handed
		        // to the view.
		        loadSettings();
		        gameThread.applySettings(toggles);
		        
		       DivinationThread.setScreenSize(width,height);
		       // GameHandler reaches these widgets through GameView, so they must be copied there
		       // before the thread posts UI messages.
		       gameView.activity=MainActivity.this;
		       gameView.exitButton=exitButton;
		       gameView.soundButton=soundButton;
		       gameView.musicButton=musicButton;
		       gameView.voiceButton=voiceButton;
		       gameView.vibrateButton=vibrateButton;
		       gameView.resumeButton=resumeButton;
		       gameView.predictionText=predictionText;
		       gameView.levelText=levelText;
		       gameView.loadingText=loadingText;
		       gameView.floatingText=floatingText;
		       gameView.predictionText=predictionText;
		       gameView.adView=adView;
		       
		       
		        
		        // Reassigns the field from the long splash fade to the shorter fade used for
		        // predictions.
		        fadeAnimation = AnimationUtils.loadAnimation(getBaseContext(), R.anim.fade);
		        
		        scaleAnimations[0] = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_center);
		        scaleAnimations[1] = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_top_left);
		        scaleAnimations[2] = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_top_right);
		        scaleAnimations[3] = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_bottom_left);
		        scaleAnimations[4] = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_bottom_right);
		        // Two slots hold scale_center, so randomIndex picks the centred animation twice as
		        // often as each of the others.
		        scaleAnimations[5] = AnimationUtils.loadAnimation(getBaseContext(), R.anim.scale_center);
		        
		        gameView.fadeAnimation = fadeAnimation;
		        // The arrays are shared with GameView by reference, not copied.
		        gameView.scaleAnimations = scaleAnimations;
			}

			@Override
			public final void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public final void onAnimationStart(Animation animation) {
				
			}
		});
        
       findViewById(R.id.splashlayout).startAnimation(fadeAnimation);
     
    }
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu is consumed here; other keys fall through to the default handling.
        boolean result = true;

        // Game pause / unpause controls
        if (keyCode == KeyEvent.KEYCODE_MENU) {
        	
            if(gameThread != null)
            {
            	gameThread.togglePause();
            }
        } else {
            // If not a game control, default to super's handler
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
	
	@Override
    public void onRestart() {
		
		 
		// The tune is replayed, this time looping, only when state is 3; onStart is then called
		// directly.
		if(state == 3){
			if(musicPlayer !=  null) {
				playMusic(true);
			}
		}
    	onStart();
    }
	
	/**
	 * Pauses the music when the user leaves
	 */
	
	@Override
	protected void onUserLeaveHint()  {
		
    	// Before the game exists, onStop is invoked directly; afterwards only the game music is
    	// paused.
    	if(gameThread == null)
		{
		onStop();
		}
    	else
    	{
    		 if(gameThread.backgroundMusic != null) 
     			gameThread.backgroundMusic.pause();
    	}
    	
    	 // The logo player is also paused if it has not yet been released.
    	 if(musicPlayer != null) {
    		 musicPlayer.pause();
    	 }
	}

	@Override
	protected void onDestroy() {
		// The logo player is still held when the activity goes before the splash fade ends.
		if(musicPlayer != null)
		{
			musicPlayer.release();
			musicPlayer = null;
		}
		super.onDestroy();
	}
	
	
	
}
