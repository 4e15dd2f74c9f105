/*
 * Routes each JavaScript plugin call by reflection to the public method named after the action,
 * which reads its arguments from the JSONArray and replies through the stored callback context.
 * Recording runs prepareRecording, startRecording, stopRecording, then saveRecording, which
 * renames the fixed temporary file inside the session directory. Playback goes through one
 * AudioPlayer that each playFile replaces. The session directory from setSessionDir is shared by
 * the recorder path, recorder, player and save step, so set it before recording or playback.
 */
package com.mellevio.charms;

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

public class AudioEngine extends CordovaPlugin {
    private AudioRecorder recorder;
    private AudioPlayer player;
    private String accomp;
    /**
     * Overwritten by every execute call before dispatch, so each action method replies to
     * whichever call ran last.
     */
    private CallbackContext currentContext;
    /**
     * Base name of the recording without extension; saveRecording appends ".mp3" to it.
     */
    private String filename = "tmp";
    private String sessionDir = "";

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        currentContext = callbackContext;
        Method m = null;
        try {
            // Actions are dispatched to the public method of the same name
            m = this.getClass().getMethod(action, JSONArray.class);
        } catch (NoSuchMethodException e) {
            // Returning false for an unknown name lets Cordova report the action as invalid.
            Log.d("AudioEngine", "Unable to find method with name: " + action);
            return result;
        }

        try {
            // Exceptions thrown inside the action, such as a JSONException for a missing argument,
            // arrive wrapped and are caught below, leaving result false; the boolean an action
            // returns is ignored.
            m.invoke(this, data);
            result = true;
        } catch (Exception e) {
            Log.d("AudioEngine", "Failed to call method " + action + " with error" + e.getMessage());
        }

        return result;
    }

    public void setSessionDir(JSONArray data) throws JSONException {
        Log.d("AudioEngine", "Attempting to set sessionDir");
        // isNull(0) is also true for an empty array, so a missing argument takes the error branch.
        if (!data.isNull(0)) {
            sessionDir = data.getString(0);
            Log.d("AudioEngine", "Set sessionDir to be " + sessionDir);
            currentContext.success();
        }
        else {
            currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Did not send session directory to set."));
        }
    }

    public void setAudioRoute(JSONArray data) {
        currentContext.success();
    }

    public void getAudioRoute(JSONArray data) {
        currentContext.success();
    }

    public void getRecorderPath(JSONArray data) throws JSONException {
        JSONObject jo = new JSONObject();
        //TODO: Should this be a GUID?
        jo.put("path", !sessionDir.isEmpty() ? sessionDir + "/" + filename : filename);

        currentContext.success(jo);
    }

    public boolean prepareRecording(JSONArray data) {
        // Stops any earlier recorder before it is replaced.
        if (recorder != null)
            recorder.stop();
        recorder = new AudioRecorder();
        recorder.setSessionDirectory(sessionDir);
        try {
            Log.d("AudioEngine", "PrepareRecording with filename: " + filename);
            recorder.PrepareRecording(filename);
        } catch (Exception e) {
            Log.d("AudioEngine", "Failed to prepare recording: " + e.getMessage());
            currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to prepare recording."));
            // The failure is already reported through the error result, so the returned value
            // changes nothing.
            return true;
        }

        currentContext.success();

        return true;
    }

    public boolean startRecording(JSONArray data) throws JSONException {
        // Without a prior prepareRecording the recorder is null, and this still reports success
        // without recording.
        if (recorder != null) {
            accomp = "";
            if (!data.isNull(0))
                accomp = data.getString(0);

            Log.d("AudioEngine", "Starting recording with accomp: '" + accomp + "'");
            if (accomp.length() == 0) {
                recorder.StartRecording();
            } else {
                // The accompaniment name is given without extension; ".mp3" is appended here.
                recorder.StartRecording(AudioRecorder.getRootDirectory() + sessionDir + "/" + accomp + ".mp3");
            }
        }

        currentContext.success();

        return true;
    }

    public boolean stopRecording(JSONArray data) {
        if (recorder != null)
            recorder.stop();

        currentContext.success();

        return true;
    }

    public void saveRecording(JSONArray data) throws JSONException {
        // With no argument the target becomes ".mp3" in the session directory.
        String mergedName = "";

        if (!data.isNull(0))
            mergedName = data.getString(0);

        Log.d("AudioEngine", "Trying to save " + filename + ".mp3 and move it to " + mergedName + ".mp3");
        String createdFileDir = AudioRecorder.getRootDirectory() + "/" + sessionDir + "/";
        File from = new File(createdFileDir, filename + ".mp3");
        File to = new File(createdFileDir, mergedName + ".mp3");
        // Canonical paths resolve "..", so a name such as "../x" that would land outside the root
        // is rejected before anything is moved.
        if (!isWithinRoot(from) || !isWithinRoot(to)) {
            currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Invalid recording name."));
            return;
        }
        // renameTo signals failure by returning false rather than throwing.
        if (!from.renameTo(to)) {
            currentContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Failed to save recording."));
            return;
        }

        currentContext.success();
    }

    private static boolean isWithinRoot(File file) {
        try {
            String root = new File(AudioRecorder.getRootDirectory()).getCanonicalPath();
            String path = file.getCanonicalPath();
            // Requiring the trailing separator keeps a sibling such as "/data/root2" from matching
            // root "/data/root", and the root itself never matches.
            String prefix = root.endsWith(File.separator) ? root : root + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside the root.
            return false;
        }
    }

    public void getLevelMeter(JSONArray data) throws JSONException {
        // With no recorder no reply is sent for this call.
        if (recorder != null) {
            JSONObject jo = new JSONObject();
            jo.put("value", recorder.getLevelMeter());
            currentContext.success(jo);
        }
    }

    public boolean playFile(JSONArray data) throws JSONException {
        if (player != null) {
            // Stops the earlier clip so only one player is active.
            player.Stop();
        }
        player = new AudioPlayer();
        player.setSessionDirectory(sessionDir);
        player.Play(data.getString(0));

        currentContext.success();

        return true;
    }

    public boolean getClipLength(JSONArray data) throws JSONException {
        // Reports length 0 when nothing has been played.
        int len = 0;
        if (player != null) {
            len = player.getClipLength();
        }
        JSONObject jo = new JSONObject();
        jo.put("length", len);
        currentContext.success(jo);

        return true;
    }

    public boolean pause(JSONArray data) {
        if (player != null)
            player.Pause();

        currentContext.success();

        return true;
    }

    public boolean resume(JSONArray data) {
        if (player != null)
            player.Resume();

        currentContext.success();

        return true;
    }

    public boolean scrubToTime(JSONArray data) throws JSONException {
        if (player != null)
            player.ScrubToTime(data.getInt(0));

        currentContext.success();

        return true;
    }

    public boolean stop(JSONArray data) {
        if (player != null)
            player.Stop();
        // Clearing the player makes later pause, resume and scrubToTime do nothing and
        // getClipLength report 0.
        player = null;

        currentContext.success();

        return true;
    }
}
