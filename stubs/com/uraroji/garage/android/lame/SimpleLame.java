// Stand-in for the outside JNI wrapper of the LAME MP3 encoder: hands each call on to the real LAME
// library (libmp3lame) through JNA. Only the members that AudioRecorder calls.
package com.uraroji.garage.android.lame;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

/**
 * One encoder at a time: init opens it, encode and flush return the count of MP3 bytes written
 * into mp3buf (negative on error), close releases it.
 */
public class SimpleLame
{
	interface Lame extends Library
	{
		Pointer lame_init();
		int lame_set_in_samplerate(Pointer gfp, int rate);
		int lame_set_num_channels(Pointer gfp, int channels);
		int lame_set_out_samplerate(Pointer gfp, int rate);
		int lame_set_brate(Pointer gfp, int kbps);
		int lame_init_params(Pointer gfp);
		int lame_encode_buffer(Pointer gfp, short[] left, short[] right, int samples, byte[] mp3buf, int size);
		int lame_encode_flush(Pointer gfp, byte[] mp3buf, int size);
		int lame_close(Pointer gfp);
	}

	private static final Lame LAME = Native.load("mp3lame", Lame.class);
	private static Pointer gfp;

	public static void init(int inSamplerate, int outChannel, int outSamplerate, int outBitrate)
	{
		gfp = LAME.lame_init();
		LAME.lame_set_in_samplerate(gfp, inSamplerate);
		LAME.lame_set_num_channels(gfp, outChannel);
		LAME.lame_set_out_samplerate(gfp, outSamplerate);
		LAME.lame_set_brate(gfp, outBitrate);
		// This init sets no encoder quality, so LAME keeps its own default, while the library's
		// four-argument init passes quality 7.
		LAME.lame_init_params(gfp);
	}

	public static int encode(short[] bufferLeft, short[] bufferRight, int samples, byte[] mp3buf)
	{
		return LAME.lame_encode_buffer(gfp, bufferLeft, bufferRight, samples, mp3buf, mp3buf.length);
	}

	public static int flush(byte[] mp3buf)
	{
		return LAME.lame_encode_flush(gfp, mp3buf, mp3buf.length);
	}

	public static void close()
	{
		LAME.lame_close(gfp);
		gfp = null;
	}
}
