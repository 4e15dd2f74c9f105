/*
 * Starts MainActivity under Robolectric, answers cordova.js's handshake to get the bridge secret
 * and the _cordovaNative interface, then calls AudioEngine actions by name with JSON argument
 * arrays and checks the replies as raw strings. A fake microphone feeds a steady tone in real
 * time, and a create listener collects every MediaPlayer the plug-in makes, so tests can check
 * player states and the MP3 the recorder writes. Recording tests call setSessionDir,
 * prepareRecording and startRecording in that order, then find the worker thread and join it
 * before reading tmp.mp3 frame by frame.
 */
package com.elrero.charmsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.pelvovia.audio.AudioRecorder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app and drives the AudioEngine plug-in through Cordova's bridge, as the page does.
 * The microphone and media player are Robolectric's shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest
{
	/**
	 * Cordova's reply: S or F, a keep-callback flag of 0 and the status (1 OK, 7 invalid action, 9
	 * error), then the callback id and the payload, where s marks a string.
	 */
	private static final String OK = "S01 cb sOK";
	private static final String INVALID_ACTION = "F07 cb sInvalid action";

	private ExposedJsApi bridge;
	private int secret;
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	@Before
	public void startApp()
	{
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// CordovaActivity gives its web view the id 100.
		WebView webView = (WebView) activity.findViewById(100);
		// cordova.js's handshake: a gap_init: prompt, answered with the bridge secret.
		JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver()
		{
			@Override
			public void onJsResultComplete(JsResult r)
			{
			}
		});
		// The origin is the app's own page, because the bridge answers gap_init only for origins
		// it accepts.
		webView.getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", result);
		secret = Integer.parseInt(result.getStringResult());
		bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");

		// The microphone: a 440 Hz tone, delivered at the 8 kHz rate the recorder asks for.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource()
		{
			// The sample counter carries over between reads, so the tone stays continuous across
			// buffers.
			private int t;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking)
			{
				for (int i = 0; i < size; i++)
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t++ / 8000));
				try
				{
					// Sleeping one millisecond per 8 samples delivers audio in real time: 4000
					// samples take 500 ms.
					Thread.sleep(size / 8);
				}
				catch (InterruptedException e)
				{
					// An interrupted read returns a negative count, as AudioRecord.read does on
					// error.
					return -1;
				}
				return size;
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow)
			{
				// Players are kept in creation order, so players.get(0) is the first one the
				// plug-in made in this test.
				players.add(player);
			}
		});
	}

	/** Calls the action as cordova.exec does and returns the reply without its length prefix. */
	private String exec(String action, String args) throws Exception
	{
		String reply = bridge.exec(secret, "AudioEngine", action, "cb", args);
		// A reply of "10 S01 cb sOK" becomes "S01 cb sOK"; with no queued reply, null is passed on
		// unchanged.
		return reply == null ? null : reply.substring(reply.indexOf(' ') + 1);
	}

	private static File session(String name)
	{
		// The name is appended to getRootDirectory() directly, with no separator added here.
		return new File(AudioRecorder.getRootDirectory() + name);
	}

	/** Tells the media player how long a file of the session folder plays. */
	private static void media(String name, int ms)
	{
		String path = AudioRecorder.getRootDirectory() + "s1/" + name;
		// The duration is ms and the preparation delay 0, so the shadow player is prepared at
		// once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(ms, 0));
	}

	/** The recorder's worker thread, while one runs. */
	private static Thread recorderThread()
	{
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getEnclosingClass() == AudioRecorder.class)
				return t;
		return null;
	}

	/** Records for about ms milliseconds and waits for the take to be written. */
	private File record(long ms) throws Exception
	{
		exec("setSessionDir", "[\"s1\"]");
		exec("prepareRecording", "[]");
		assertEquals(OK, exec("startRecording", "[null]"));
		Thread worker = recorderThread();
		Thread.sleep(ms);
		assertEquals(OK, exec("stopRecording", "[]"));
		// Joining is capped at 5 s, and the next assert makes sure the thread really ended rather
		// than timed out.
		worker.join(5000);
		assertFalse(worker.isAlive());
		// The take is the session folder's tmp.mp3, the path getRecorderPath reports as s1/tmp.
		return new File(session("s1"), "tmp.mp3");
	}

	/**
	 * Walks the MPEG frames from the file's first byte to its last, each one 8 kHz mono layer III at
	 * 32 kbps, and returns the milliseconds of audio they hold.
	 */
	private static int mp3Length(File mp3) throws Exception
	{
		byte[] b = Files.readAllBytes(mp3.toPath());
		int frames = 0;
		int i = 0;
		while (i < b.length)
		{
			assertEquals("frame sync at " + i, 0xFF, b[i] & 0xFF);
			// MPEG 2.5, layer III; bitrate index 4 (32 kbps), sample rate index 2 (8 kHz); mono.
			assertEquals(0xE2, b[i + 1] & 0xFE);
			// Bits 1 and 0 hold padding and private flags, so they are masked off.
			assertEquals(0x48, b[i + 2] & 0xFC);
			assertEquals(0xC0, b[i + 3] & 0xC0);
			// An MPEG 2.5 layer III frame takes 72 × 32000 / 8000 = 288 bytes, plus one when the
			// padding bit is set.
			i += 288 + ((b[i + 2] >> 1) & 1);
			frames++;
		}
		// The last frame must end exactly at the file's end, with no trailing bytes or tag.
		assertEquals(b.length, i);
		// Each frame holds 576 samples, which is 72 ms at 8 kHz.
		return frames * 72;
	}

	@Test
	public void setSessionDirSetsTheFolderAndRefusesNull() throws Exception
	{
		assertEquals(OK, exec("setSessionDir", "[\"s1\"]"));
		// Android's org.json escapes the slash, hence s1\/tmp.
		assertEquals("S01 cb {\"path\":\"s1\\/tmp\"}", exec("getRecorderPath", "[]"));
		assertEquals("F09 cb sDid not send session directory to set.", exec("setSessionDir", "[null]"));
	}

	@Test
	public void audioRouteActionsSucceed() throws Exception
	{
		assertEquals(OK, exec("setAudioRoute", "[\"speaker\"]"));
		assertEquals(OK, exec("getAudioRoute", "[]"));
	}

	@Test
	public void recorderPathWithoutSessionIsTmp() throws Exception
	{
		assertEquals("S01 cb {\"path\":\"tmp\"}", exec("getRecorderPath", "[]"));
	}

	@Test
	public void prepareRecordingMakesTheFolderAndRemovesAnOldTake() throws Exception
	{
		exec("setSessionDir", "[\"s1\"]");
		// mkdirs returning true proves the folder is new, so the old take is placed by this test.
		assertTrue(session("s1").mkdirs());
		File old = new File(session("s1"), "tmp.mp3");
		Files.write(old.toPath(), new byte[] {1, 2, 3});
		assertEquals(OK, exec("prepareRecording", "[]"));
		assertFalse(old.exists());

		exec("setSessionDir", "[\"s2\"]");
		exec("prepareRecording", "[]");
		assertTrue(session("s2").isDirectory());
	}

	@Test
	public void startRecordingEncodesTheMicrophoneToMp3() throws Exception
	{
		int ms = mp3Length(record(1500));
		// The window leaves room for start-up delay and the 500 ms microphone reads on either side
		// of 1500 ms.
		assertTrue("recorded " + ms + " ms", ms >= 1200 && ms <= 2200);
	}

	@Test
	public void accompanimentPlaysAndItsEndEndsTheTake() throws Exception
	{
		exec("setSessionDir", "[\"s1\"]");
		media("song.mp3", 1000);
		exec("prepareRecording", "[]");
		// The name comes without .mp3 while the media info is registered for song.mp3, so the
		// plug-in is expected to add the extension.
		assertEquals(OK, exec("startRecording", "[\"song\"]"));
		Thread worker = recorderThread();
		// Wall-clock sleep doesn't advance the shadow player's clock, so the 1000 ms song hasn't
		// ended yet.
		Thread.sleep(500);
		assertTrue(worker.isAlive());
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());

		// Advancing the main looper 1000 ms lets the song finish and its completion end the
		// recording.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		worker.join(5000);
		assertFalse(worker.isAlive());
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertTrue(mp3Length(new File(session("s1"), "tmp.mp3")) > 0);
	}

	@Test
	public void levelMeterReportsTheInputLevel() throws Exception
	{
		exec("setSessionDir", "[\"s1\"]");
		exec("prepareRecording", "[]");
		exec("startRecording", "[null]");
		Thread worker = recorderThread();
		// The recorder reads the microphone 500 ms at a time and updates the meter after each read.
		Thread.sleep(1200);
		String reply = exec("getLevelMeter", "[]");
		exec("stopRecording", "[]");
		worker.join(5000);
		assertTrue(reply, reply.startsWith("S01 cb "));
		// Dropping the first 7 characters, "S01 cb ", leaves the JSON object.
		double db = new JSONObject(reply.substring(7)).getDouble("value");
		assertTrue("level " + db, db > 0 && db < 100);
	}

	@Test
	public void stopRecordingFlushesAndClosesTheTake() throws Exception
	{
		// LAME holds back the last frames until the flush.
		int ms = mp3Length(record(300));
		// A 300 ms take must come out at least 300 ms long, which takes the flushed frames.
		assertTrue("recorded " + ms + " ms", ms >= 300);
	}

	@Test
	public void saveRecordingRenamesTheTake() throws Exception
	{
		File tmp = record(300);
		long size = tmp.length();
		assertEquals(OK, exec("saveRecording", "[\"take1\"]"));
		assertFalse(tmp.exists());
		assertEquals(size, new File(session("s1"), "take1.mp3").length());
		// With no take left to move, the save fails and says so.
		assertEquals("F09 cb sFailed to save recording.", exec("saveRecording", "[\"take2\"]"));
	}

	@Test
	public void playFileStopsThePreviousFile() throws Exception
	{
		exec("setSessionDir", "[\"s1\"]");
		media("take1.mp3", 3000);
		media("take2.mp3", 2000);
		assertEquals(OK, exec("playFile", "[\"take1.mp3\"]"));
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
		assertEquals(OK, exec("playFile", "[\"take2.mp3\"]"));
		// END means the first player was released, not merely paused or stopped.
		assertEquals(State.END, shadowOf(players.get(0)).getState());
		assertEquals(State.STARTED, shadowOf(players.get(1)).getState());
	}

	@Test
	public void clipLengthIsThePlayingFilesOrZero() throws Exception
	{
		assertEquals("S01 cb {\"length\":0}", exec("getClipLength", "[]"));
		exec("setSessionDir", "[\"s1\"]");
		media("take1.mp3", 3000);
		exec("playFile", "[\"take1.mp3\"]");
		assertEquals("S01 cb {\"length\":3000}", exec("getClipLength", "[]"));
	}

	@Test
	public void playbackControlsPauseResumeSeekWhilePlayingAndStop() throws Exception
	{
		exec("setSessionDir", "[\"s1\"]");
		media("take1.mp3", 3000);
		exec("playFile", "[\"take1.mp3\"]");
		MediaPlayer player = players.get(0);
		assertEquals(OK, exec("pause", "[]"));
		assertEquals(State.PAUSED, shadowOf(player).getState());
		assertEquals(OK, exec("scrubToTime", "[1000]"));
		// Running the main looper's queued work lets any seek take effect; while paused, the
		// position is expected to stay at 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, player.getCurrentPosition());
		assertEquals(OK, exec("resume", "[]"));
		assertEquals(State.STARTED, shadowOf(player).getState());
		assertEquals(OK, exec("scrubToTime", "[1000]"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1000, player.getCurrentPosition());
		assertEquals(OK, exec("stop", "[]"));
		assertEquals(State.END, shadowOf(player).getState());
		// Stop releases and forgets the player: nothing resumes, and no clip has a length.
		assertEquals(OK, exec("resume", "[]"));
		assertEquals(State.END, shadowOf(player).getState());
		assertEquals("S01 cb {\"length\":0}", exec("getClipLength", "[]"));
	}

	@Test
	public void unknownOrFailingActionsAreInvalid() throws Exception
	{
		assertEquals(INVALID_ACTION, exec("fly", "[]"));
		// An action that fails on its arguments, here a missing file name, also comes back as
		// invalid action.
		assertEquals(INVALID_ACTION, exec("playFile", "[]"));
	}

	@Test
	public void everyNameOutsideTheSessionFolderIsRefused() throws Exception
	{
		assertEquals("F09 cb sInvalid session directory.", exec("setSessionDir", "[\"../x\"]"));
		exec("setSessionDir", "[\"s1\"]");
		exec("prepareRecording", "[]");
		assertEquals("F09 cb sInvalid accompaniment name.", exec("startRecording", "[\"../x\"]"));
		// No worker thread may start for a rejected accompaniment.
		assertEquals(null, recorderThread());
		// A take exists, so only the file name can make this save fail.
		Files.write(new File(session("s1"), "tmp.mp3").toPath(), new byte[] {1});
		assertEquals("F09 cb sInvalid file name.", exec("saveRecording", "[\"../x\"]"));
		// ../x would have landed as x.mp3 in the root folder, one level above s1.
		assertFalse(new File(AudioRecorder.getRootDirectory() + "x.mp3").exists());
		assertEquals("F09 cb sInvalid file name.", exec("playFile", "[\"../x.mp3\"]"));
		// A rejected name must not even create a player.
		assertTrue(players.isEmpty());
	}
}
