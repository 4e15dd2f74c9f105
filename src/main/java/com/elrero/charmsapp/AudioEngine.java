/*
 * Exposes audio recording and playback to a Cordova web app. execute maps each action name onto
 * the public method of the same name that takes the argument JSONArray, and that method replies
 * through the stored callback. A session directory, set first and checked to stay under the
 * storage root, decides where recordings, accompaniments and played files live. One AudioRecorder
 * is rebuilt by prepareRecording, then started, stopped and renamed by saveRecording, while each
 * playFile call replaces the single AudioPlayer.
 */
package com.elrero.charmsapp;

import android.util.Log;

import com.pelvovia.audio.AudioPlayer;
import com.pelvovia.audio.AudioRecorder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioEngine extends CordovaPlugin
{
	/**
	 * Base name of every take, without ".mp3"; nothing here assigns it, so each take is written as
	 * "tmp.mp3" until saveRecording renames it.
	 */
	private String filename="tmp";
	private String accomp;
	private AudioRecorder recorder;
	private AudioPlayer player;
	/**
	 * Overwritten by every execute call, so each action replies to the call that invoked it.
	 */
	private CallbackContext currentContext;
	/**
	 * Relative to the storage root, which already ends in "/"; empty means the root itself.
	 */
	private String sessionDir = "";
	
	@Override
	public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException
	{
		currentContext = callbackContext;

		Method m;
		try
		{
			// getMethod finds public methods, inherited ones included, whose only parameter is a
			// JSONArray; the boolean they return is ignored.
			m = getClass().getMethod(action, JSONArray.class);
		}
		catch (NoSuchMethodException e)
		{
			Log.d("AudioEngine","Unable to find method with name: " + action);
			// Cordova treats a false return as an invalid action.
			return false;
		}
		try
		{
			m.invoke(this, data);
		}
		catch(Exception e)
		{
			// Exceptions thrown inside the action, such as a JSONException for a missing argument,
			// arrive here wrapped by invoke.
			Log.d("AudioEngine", "Failed to call method " + action + " with error" +e.getMessage());
			return false;
		}
		return true;
	}
	
	/**
	 * Compares canonical paths, so ".." and symlinks are resolved first: "/sdcard/../etc" becomes
	 * "/etc" and fails, and the separator suffix keeps "/sdcard2" from matching "/sdcard". An
	 * IOException counts as outside.
	 */
	private static boolean isWithin(File base, File target)
	{
		try
		{
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
		}
		catch (IOException e)
		{
			return false;
		}
	}
	
	private File getSessionFolder()
	{
		return new File(AudioRecorder.getRootDirectory() + sessionDir);
	}
	
	public void setSessionDir(JSONArray data) throws JSONException
	{
		if(!data.isNull(0))
		{
			String dir = data.getString(0);
			// The name is appended directly to the root, so an empty string equals the root and
			// passes.
			if(!isWithin(new File(AudioRecorder.getRootDirectory()), new File(AudioRecorder.getRootDirectory() + dir)))
			{
				currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid session directory."));
				return;
			}
			sessionDir = dir;
			Log.d("AudioEngine", "Set sessionDir to be " + sessionDir);
			currentContext.success();
		}
		else
		{
			currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Did not send session directory to set."));
		}
	}
	
	public void setAudioRoute(JSONArray data)
	{
		//Does nothing on this platform
		currentContext.success();
	}
	
	public void getAudioRoute(JSONArray data)
	{
		//Does nothing on this platform
		currentContext.success();
	}

	public void getRecorderPath(JSONArray data) throws JSONException
	{
		//Return the path that the file is saved to
		JSONObject jo = new JSONObject();
		// Relative to the root and without extension: session "songs" gives "songs/tmp", no
		// session gives "tmp".
		jo.put("path", !sessionDir.isEmpty() ? sessionDir + "/" + filename : filename);
		currentContext.success(jo);
	}
	
	public boolean prepareRecording(JSONArray data)
	{
		// A take still running on the old recorder is stopped before that recorder is dropped.
		if(recorder!=null)
			recorder.stop();
		recorder = new AudioRecorder();
		recorder.setSessionDirectory(sessionDir);
		try
		{
			Log.d("AudioEngine", "PrepareRecording with filename: " + filename);
			// PrepareRecording deletes any existing file with this name, so an unsaved take is
			// discarded here.
			recorder.PrepareRecording(filename);
		}
		catch(Exception e)
		{
			Log.d("AudioEngine", "Failed to prepare recording: "  + e.getMessage());
			currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to prepare recording."));
			return true;
		}
		currentContext.success();
		return true;
	}
	
	public boolean startRecording(JSONArray data) throws JSONException
	{
		// With no prepared recorder nothing starts, yet success is still sent.
		if(recorder!=null)
		{
			accomp = "";
			if(!data.isNull(0))
			{
				accomp = data.getString(0);
			}
			Log.d("AudioEngine", "Starting recording with accomp: '" + accomp + "'");
			if(accomp.length() == 0)
			{
				recorder.StartRecording();
			}
			else
			{
				// Names come without extension: session "s" and name "beat" give
				// "<root>s/beat.mp3".
				String accompPath = AudioRecorder.getRootDirectory() + sessionDir + "/" + accomp + ".mp3";
				if(!isWithin(getSessionFolder(), new File(accompPath)))
				{
					currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid accompaniment name."));
					return true;
				}
				recorder.StartRecording(accompPath);
				
			}
		}
		currentContext.success();
		return true;
	}
	
	public boolean stopRecording(JSONArray data)
	{
		if(recorder!=null)
			recorder.stop();
		currentContext.success();
		return true;
	}
	
	public void saveRecording(JSONArray data) throws JSONException
	{
		String mergedName = "";
		if(!data.isNull(0))
			mergedName = data.getString(0);
		
		//now move the file
		Log.d("AudioEngine", "Trying to save " + filename + ".mp3 and move it to " + mergedName + ".mp3");
		String createdFileDir = AudioRecorder.getRootDirectory() + "/" + sessionDir + "/";
		File from=new File(createdFileDir,filename+".mp3");
		// A missing or empty name gives a target of ".mp3" in the session folder.
		File to=new File(createdFileDir,mergedName + ".mp3");
		if(!isWithin(new File(createdFileDir), to))
		{
			currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid file name."));
			return;
		}
		// renameTo reports failure as false, for example when no take exists under filename.
		if(!from.renameTo(to))
		{
			currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to save recording."));
			return;
		}
		
		currentContext.success();
	}
	
	public void getLevelMeter(JSONArray data) throws JSONException
	{
		if(recorder!= null)
		{
			JSONObject jo = new JSONObject();
			jo.put("value", recorder.getLevelMeter());
			currentContext.success(jo);
		}
	}
	
	public boolean playFile(JSONArray data) throws JSONException
	{
		String name = data.getString(0);
		if(!isWithin(getSessionFolder(), new File(AudioRecorder.getRootDirectory() + sessionDir + "/" + name)))
		{
			currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid file name."));
			return true;
		}
		// The old player is stopped and released first, so only one clip plays at a time.
		if(player!=null)
			player.Stop();
		player = new AudioPlayer();
		player.setSessionDirectory(sessionDir);
		player.Play(name);
		currentContext.success();
		return true;
	}
	
	public boolean getClipLength(JSONArray data) throws JSONException
	{
		int len = 0;
		if(player!=null)
			len = player.getClipLength();
		JSONObject jo = new JSONObject();
		jo.put("length", len);
		currentContext.success(jo);
		return true;
	}
	
	public boolean pause(JSONArray data)
	{
		if(player!=null)
			player.Pause();
		currentContext.success();
		return true;
	}

	public boolean resume(JSONArray data)
	{
		if(player!=null)
			player.Resume();
		currentContext.success();
		return true;		
	}
	
	public boolean scrubToTime(JSONArray data) throws JSONException
	{
		if(player!=null)
			player.ScrubToTime(data.getInt(0));
		currentContext.success();
		return true;
	}
	
	public boolean stop(JSONArray data)
	{
		if(player!=null)
			player.Stop();
		// With no player, getClipLength reports 0 afterwards.
		player=null;
		currentContext.success();
		return true;		
	}
}
