/*
 * Records the microphone on a background thread, encodes the samples to MP3 with the native
 * SimpleLame encoder and writes them to a file under the storage root and session directory.
 * PrepareRecording must run before StartRecording, since it sets the path, the 8000 Hz rate and
 * the standard mode that the worker reads. The volatile mIsRecording flag links callers and
 * worker: StartRecording sets it, stop clears it, and the worker loops while it holds. Each pass
 * also updates a smoothed level, and an optional Handler receives start, stop and error codes.
 */
package com.pelvovia.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.uraroji.garage.android.lame.SimpleLame;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class AudioRecorder
{
	/**
	 * Written by callers and the worker, so volatile makes each side see the other's change.
	 */
	protected volatile boolean mIsRecording;
	private String mFilePath;
	
	private String sessionDirectory;
			
	public void setSessionDirectory(String dir)
	{
		sessionDirectory = dir;
	}
	
	public static String getRootDirectory()
	{
		return Environment.getExternalStorageDirectory() + "/";
	}
	
	private String getFullSessionDirectory()
	{
		String s = "";
		if(sessionDirectory!=null)
			s = sessionDirectory + "/";
		return getRootDirectory() + s;
	}
	
	public void PrepareRecording(String fileName)
	{
		// This only clears the flag; an earlier worker may still be finishing its file.
		if(mIsRecording)
			stop();
		
		File f = new File(getFullSessionDirectory());
		if(!f.exists())
			f.mkdirs();		
		mFilePath = getFullSessionDirectory() + fileName + ".mp3";
		mSampleRate = 8000;
		recordType = RecordType.RECORD_STANDARD;
		player = null;
		mAccompPath = "";
		
		File tmp = new File(mFilePath);
		if(tmp.exists())
			tmp.delete();
	}
	
	public void StartRecording(String accompanimentPath)
	{
		Log.d("AudioRecorder", "Recording with accompaniment " + accompanimentPath);
		recordType = RecordType.RECORD_ACCOMPANIMENT;
		mAccompPath = accompanimentPath;
		
		player = new AudioPlayer();
		// The handler uses the calling thread's Looper; when the backing track ends or fails it
		// calls stop, so the take ends with it.
		player.setHandle(new Handler()
		{
			@Override
			public void handleMessage(Message inputMessage)
			{
				if(inputMessage.what == AudioPlayer.PLAYBACK_COMPLETE || inputMessage.what == AudioPlayer.PLAYBACK_ERROR)
				{
					stop();
				}
			}
			
		});
		
		StartRecording();
	}
	
	public void StartRecording()
	{
		//Prepare the looper, if necessary
		if (Looper.myLooper() == null)
			Looper.prepare();
			
		// If not currently recording, then start a worker thread to 
		// open and use the recording device in order to collect data.
		if (!mIsRecording) {
			// Set before the worker starts, so a stop() that comes first still ends the take; the
			// worker clears it again if it fails before recording.
			mIsRecording = true;
			
			// New processing thread
			new Thread() {
			
				@Override
				public void run() {
				
					Log.d("AudioRecorder","start recorder");
					
					// 1. Ensure that the thread priority is appropriate for handling 
					// audio I/O.
					android.os.Process.setThreadPriority(
							android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
							
					// 2. Allocate a read buffer. 
					int minBufferSize = AudioRecord.getMinBufferSize(mSampleRate, 
							AudioFormat.CHANNEL_IN_MONO, 
							AudioFormat.ENCODING_PCM_16BIT);
							
					// A negative value is an error code from getMinBufferSize, not a size.
					if (minBufferSize < 0) {
						if (mHandler!=null)
						{
							Log.d("AudioRecorder", "min buffersize");
							mHandler.sendEmptyMessage(MSG_ERROR_GET_MIN_BUFFERSIZE);
						}
						mIsRecording = false;
						return;
					}

					// Step 3. Open the Mic and initialize it.
					AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
							mSampleRate, 
							AudioFormat.CHANNEL_IN_MONO, 
							AudioFormat.ENCODING_PCM_16BIT,
							minBufferSize*2);
					Log.d("AudioRecorder","setting up");
					
					//Mp3 conversion
					final int audioBufferSize = mSampleRate * 2;
					short[] inputBuffer  = new short[audioBufferSize * 5];
					// At 8000 Hz the input holds 80000 samples, so this is 1.25*80000*2+6000 =
					// 206000 bytes.
					double mp3size = 1.25 * inputBuffer.length * 2 + 6000; //calculate the appropriate number of bytes
					byte[] outputBuffer  = new byte[(int) mp3size]; //create the output array
					
					FileOutputStream output;
					try
					{
						output = new FileOutputStream(new File(mFilePath));
					}
					catch (FileNotFoundException e)
					{
						Log.d("AudioRecorder","error creating file " + mFilePath);
						audioRecord.release();
						// Clearing the flag lets a later StartRecording launch a new worker.
						mIsRecording = false;
						if (mHandler != null)
							mHandler.sendEmptyMessage(MSG_ERROR_CREATE_FILE);
						return;
					}
					
					// The outer finally closes the encoder on every exit after this point.
					SimpleLame.init(mSampleRate, 1, mSampleRate, 32);
					Log.d("AudioRecorder","init lame");
					
					try
					{
						// Start recording 
						try
						{
							audioRecord.startRecording();
							//begin accompaniment
							if(recordType == RecordType.RECORD_ACCOMPANIMENT)
								player.PlayWithPath(mAccompPath);
						}
						catch (IllegalStateException e)
						{
							Log.d("AudioRecorder","error starting");
							mIsRecording = false;
							// The return skips the finally below, so the mic and file are freed here.
							audioRecord.release();
							try
							{
								output.close();
							}
							catch(IOException ce)
							{
							}
							if (mHandler!=null)
								mHandler.sendEmptyMessage(MSG_ERROR_REC_START);
							return;
						}
						
						try
						{
							Log.d("AudioRecorder","started recording");
							// Signal that recording has started.
							if (mHandler != null)
							{
								mHandler.sendEmptyMessage(MSG_REC_STARTED);
							}
							
							while (mIsRecording)
							{
								Log.d("AudioRecorder","recording...");
								// Returns the number of samples read, up to minBufferSize, or a
								// negative error code.
								int readSize = audioRecord.read(inputBuffer, 0, minBufferSize);
								processAudioFrame(inputBuffer);
								if (readSize < 0)
								{
									Log.d("AudioRecorder","error recording");
									if (mHandler != null)
									{
										mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_RECORD);
									}
									break;
								} 
								else if (readSize == 0) 
								{
									Log.d("AudioRecorder","Read size was 0");
									continue;
								}
								
								// The byte count may be 0 while the encoder buffers input; a
								// negative result is an error.
								int encResult = SimpleLame.encode(inputBuffer, inputBuffer, readSize, outputBuffer);
								if(encResult < 0)
								{
									if (mHandler != null)
										mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);
									break;
								}
								else if(encResult!=0)
								{
									try
									{
										output.write(outputBuffer, 0, encResult);
									}
									catch(IOException e)
									{
										if (mHandler != null)
											mHandler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
										break;
									}
								}
							}
							Log.d("AudioRecorder","flushing buffer");
							// Runs after every loop exit, including error breaks, writing out what
							// the encoder still holds.
							int flushResult = SimpleLame.flush(outputBuffer);
							if(flushResult < 0)
								if (mHandler != null)
									mHandler.sendEmptyMessage(MSG_ERROR_AUDIO_ENCODE);

							if(flushResult != 0)
							{
								try
								{
									output.write(outputBuffer, 0, flushResult);
								}
								catch(IOException e)
								{
									if (mHandler != null)
										mHandler.sendEmptyMessage(MSG_ERROR_WRITE_FILE);
								}
							}
							
							try
							{
								output.close();
							}
							catch(IOException e)
							{
								if (mHandler != null)
									mHandler.sendEmptyMessage(MSG_ERROR_CLOSE_FILE);
							}
						} 
						finally 
						{
							Log.d("AudioRecorder","stopped recording");
							//stop player as well, if it has been started
							if(player != null)
							{
								// Also ends a backing track that is still playing when the take
								// stops.
								player.Stop();
								player = null;
							}
							
							audioRecord.stop();
							audioRecord.release();
						}
					} finally {
						SimpleLame.close();
						// Cleared on every exit, so isRecording is false before MSG_REC_STOPPED is
						// sent.
						mIsRecording = false;
						
					}
					Log.d("AudioRecorder", "Recording stopping - sending event");
					if(mHandler!=null)
						mHandler.sendEmptyMessage(MSG_REC_STOPPED);
				}
			
			}.start();
			
		}
	}
	
	/**
	 * Weight of the previous level: with a previous 100 and a new rms of 200, the result is
	 * 0.7*100+0.3*200 = 130.
	 */
	double mAlpha = 0.7;
	double mRmsSmoothed;
	double mGain = 2500/Math.pow(10.0, 9.0/2.0);
	double currentdB = 0.0;
	
	/*
	 * Updates the smoothed rms level and the current dB value from a frame of samples.
	 */
	public void processAudioFrame(short[] audioFrame)
	{
		
		double rms = 0;
		
		for(int i = 0; i < audioFrame.length; i++){
			// The product is an int; even -32768 squared, 1073741824, fits.
			rms += audioFrame[i] * audioFrame[i]; // sum of the squared sample values
		}
		
		// For samples 3 and -4: (9+16)/2 = 12.5, whose root is about 3.54.
		rms = Math.sqrt(rms/(audioFrame.length)); // mean and sqrt
		// rms is now the rms amplitude
		
		mRmsSmoothed	=	(mRmsSmoothed)*mAlpha
				+ (1-mAlpha)*rms;

		// A smoothed rms of 0 gives log10(0), negative infinity.
		currentdB = 20*Math.log10(mGain*mRmsSmoothed);

	}
	
	public double getLevelMeter()
	{
		return currentdB;
	}
	
	private String mAccompPath;
	protected int mSampleRate;
	protected Handler mHandler;
	/**
	 * Sent with sendEmptyMessage; 0 and 1 are also AudioPlayer's completion and error codes.
	 */
	public final static int MSG_REC_STARTED = 0;
	public final static int MSG_REC_STOPPED = 0x01;
	public final static int MSG_ERROR_GET_MIN_BUFFERSIZE = 0x02;
	public final static int MSG_ERROR_CREATE_FILE = 0x03;
	public final static int MSG_ERROR_REC_START = 0x04;
	public final static int MSG_ERROR_AUDIO_RECORD = 0x05;
	public final static int MSG_ERROR_AUDIO_ENCODE = 0x06;
	public final static int MSG_ERROR_WRITE_FILE = 0x07;
	public final static int MSG_ERROR_CLOSE_FILE = 0x08;
	
	enum RecordType
	{
		RECORD_ACCOMPANIMENT, RECORD_STANDARD
	}
	
	private RecordType recordType;
	
	private AudioPlayer player;
	
	/**
	 * Returns at once; the worker stops after its current read, then flushes, closes and reports.
	 */
	public void stop()
	{
		Log.d("AudioRecorder", "stop recording v0.2.5");
		mIsRecording = false;
	}
	
	public boolean isRecording()
	{
		return mIsRecording;
	}
	
	public void setHandle(Handler handler)
	{
		mHandler = handler;
	}
	
	static{
		// Loads the native library when the class is first used, before any SimpleLame call.
		System.loadLibrary("mp3lame");
	}
}
