/*
 * On track completion, calls the game thread's chooseMusic and then starts its backgroundMusic
 * player, so playback continues after each track.
 */
package com.calvidor.divination;

import android.media.MediaPlayer;

final class MusicCompletionListener
    implements MediaPlayer.OnCompletionListener
{
    private DivinationThread gameThread;

    MusicCompletionListener(DivinationThread gameThread)
    {
        this.gameThread = gameThread;
    }

    public final void onCompletion(MediaPlayer mediaplayer)
    {
        gameThread.chooseMusic();
        gameThread.backgroundMusic.start();
    }
}
