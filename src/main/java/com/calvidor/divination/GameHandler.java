/*
 * Applies UI changes on the main thread for messages posted by the game thread. Each message
 * bundle is checked for a STATE string, a prediction and a floating word, and more than one of
 * these can act on the same message. A floating word starts a randomly chosen scale animation.
 * That animation's end callback asks the game thread for the next word, which arrives here as
 * another message. Words therefore keep cycling for as long as the thread is predicting.
 */
package com.calvidor.divination;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;

final class GameHandler extends Handler
{
    final GameView gameView;

    GameHandler(GameView gameView)
    {
        super();
        this.gameView = gameView;
    }

    public final void handleMessage(Message message)
    {
    	
    	// Paused: show the six control buttons and the ad, and hide the level, prediction and
    	// loading text.
    	if(message.getData().getString("STATE") == "STATE_PAUSED")
		{
             gameView.exitButton.setVisibility(View.VISIBLE);
             gameView.resumeButton.setVisibility(View.VISIBLE);
             gameView.voiceButton.setVisibility(View.VISIBLE);
             gameView.soundButton.setVisibility(View.VISIBLE);
             gameView.musicButton.setVisibility(View.VISIBLE);
             gameView.vibrateButton.setVisibility(View.VISIBLE);
             gameView.hideLevelText();
             gameView.predictionText.setVisibility(View.INVISIBLE); 
             gameView.loadingText.setVisibility(View.INVISIBLE);
             gameView.adView.setVisibility(View.VISIBLE);
             gameView.requestLayout();
		}
    	
    	// Gaming: hide the buttons and the level, loading and floating text, keeping the ad
    	// visible and leaving the prediction as it is.
    	if(message.getData().getString("STATE") == "STATE_GAMING")
		{
             gameView.hideButtons();
             gameView.hideLevelText();
             gameView.loadingText.setVisibility(View.INVISIBLE);
             gameView.adView.setVisibility(View.VISIBLE);
             gameView.floatingText.setVisibility(View.INVISIBLE); 
             gameView.requestLayout();
		}
    	
        Bundle bundle = message.getData();
        // A new prediction fades in and replaces the pause buttons.
        if(bundle.getString("prediction") != null)
        {
        	gameView.predictionText.setText(bundle.getString("prediction"));
        	gameView.predictionText.setAnimation(gameView.fadeAnimation);
        	gameView.predictionText.startAnimation(gameView.fadeAnimation);
        	gameView.predictionText.setVisibility(View.VISIBLE);
        	gameView.hideButtons();
        	gameView.requestLayout();
        }
        
        if(bundle.getString("floatingText") != null)
        {
        	
        	// randomIndex(length - 1) returns 0 to length - 1 inclusive, so any of the six
        	// animations can be picked.
        	Animation a = gameView.scaleAnimations[GameView.randomIndex(gameView.scaleAnimations.length-1)];
        	
        	gameView.floatingText.setAnimation(a);
        	// When a floating word has finished animating, show another random word while predicting
        	a.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public final void onAnimationEnd(Animation arg0) {
					// The old word is cleared before the next one is chosen, whether or not
					// another follows.
					gameView.gameThread.clearFloatingText();
              	 
					// The chain stops once predicting is false or state is 9; no new message is
					// sent, so no further animation starts.
					if(gameView.gameThread.predicting && gameView.gameThread.state != 9)
	        		{
						// randomIndex(9) yields 0 to 9, one value per word list below, so each
						// list has an equal chance; for example, 4 draws from badThings.
						int i = GameView.randomIndex(9);
		            	 
		            	 if(i == 0 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.openings[GameView.randomIndex(gameView.gameThread.openings.length-1)]);
		            	 }  
		            	 if(i == 1 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.adverbs[GameView.randomIndex(gameView.gameThread.adverbs.length-1)]);
		            	 } 
		            	 if(i == 2 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.verbs[GameView.randomIndex(gameView.gameThread.verbs.length-1)]);
		            	 } 
		            	 if(i == 3 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.goodThings[GameView.randomIndex(gameView.gameThread.goodThings.length-1)]);
		            	 } 
		            	 if(i == 4 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.badThings[GameView.randomIndex(gameView.gameThread.badThings.length-1)]);
		            	 }
		            	 if(i == 5 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.people[GameView.randomIndex(gameView.gameThread.people.length-1)]);
		            	 }
		            	 if(i == 6 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.negativeAdjectives[GameView.randomIndex(gameView.gameThread.negativeAdjectives.length-1)]);
		            	 }
		            	 if(i == 7 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.positiveAdjectives[GameView.randomIndex(gameView.gameThread.positiveAdjectives.length-1)]);
		            	 }
		            	 if(i == 8 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.timePhrases[GameView.randomIndex(gameView.gameThread.timePhrases.length-1)]);
		            	 }
		            	 if(i == 9 )
		            	 {
		            		 gameView.gameThread.sendFloatingText(gameView.gameThread.negations[GameView.randomIndex(gameView.gameThread.negations.length-1)]);
		            	 }
	        		}
				}

				@Override
				public final void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public final void onAnimationStart(Animation arg0) {
					
				}
        	});
        	// The listener is attached before the animation starts, so its end callback fires for
        	// this word.
        	gameView.floatingText.startAnimation(a);
        	gameView.floatingText.setText(bundle.getString("floatingText"));
        	gameView.floatingText.setVisibility(View.VISIBLE);
        	// Buttons are hidden while a word is on screen.
        	gameView.hideButtons();
        	gameView.requestLayout();
        	
        }


    }
}
