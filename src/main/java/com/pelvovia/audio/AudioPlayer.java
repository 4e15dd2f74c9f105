package com.pelvovia.audio;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;

/**
 * Plays one file at a time with a MediaPlayer that is reused until Stop releases it, and reports
 * completion or error to an optional Handler.
 */
public class AudioPlayer
{
	MediaPlayer player = null;

private String sessionDirectory;
	
	public void setSessionDirectory(String dir)
	{
		sessionDirectory = dir;
	}
	
	/**
	 * A null session directory means files are read straight from the storage root.
	 */
	private String getFullSessionDirectory()
	{
		String s = "";
		if(sessionDirectory!=null)
			s = sessionDirectory + "/";
		return AudioRecorder.getRootDirectory() + s;
	}
	
	private Handler mHandler;
	
	public final static int PLAYBACK_COMPLETE = 0;
	public final static int PLAYBACK_ERROR = 0x01;

	public void PlayWithPath(String path)
	{
		//the first time this will be null - after that the same player is reused
		if (player == null)
			player = new MediaPlayer();
		else
		{
			// Reset puts the player back in the idle state, the only state in which setDataSource
			// is accepted.
			player.stop();
			player.reset();
		}
		
		try
		{
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					if (mHandler != null)
						mHandler.sendEmptyMessage(PLAYBACK_COMPLETE);
				}
			});
			
			player.setOnErrorListener(new MediaPlayer.OnErrorListener()
			{
				@Override
				public boolean onError(MediaPlayer mp, int what, int extra)
				{
					if (mHandler != null)
						mHandler.sendEmptyMessage(PLAYBACK_ERROR);
					// Returning true marks the error as handled, so the completion listener is not
					// also called.
					return true;
				}
			});
			
			player.setDataSource(path);
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			
			//Synchronously load the file
			player.prepare();
			
			//Playing it
			player.start();
		}
		catch (Exception e)
		{
			// A failure here sends no handler message; it only shows in the log.
			Log.e("Charms.AudioPlayer", "Failed to play");
		}
	}
	public void setHandle(Handler handler)
	{
		mHandler = handler;
	}
	
	public void Play(String filename)
	{
		String path = getFullSessionDirectory() + filename;
		PlayWithPath(path);
	}
	
	public void Pause()
	{
		if(player!=null)
			player.pause();
	}
	
	public void Resume()
	{
		if(player!=null)
			player.start();
	}
	
	public void Stop()
	{
		if(player!=null)
		{
			player.stop();
			// No caller plays a stopped player again, so its native resources are freed here.
			player.release();
			player = null;
		}
	}
	
	public void ScrubToTime(int time)
	{
		// Seeks are ignored while paused or stopped.
		if(player!=null && player.isPlaying())
		{
			player.seekTo(time);
		}
	}
	
	public int getClipLength()
	{
		return player!=null ? player.getDuration() : 0;
	}

}
