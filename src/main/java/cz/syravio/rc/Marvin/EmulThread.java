/*
 * Emulation loop paced at one frame per 20 ms of uptime, 50 per second. Each frame renders, reads
 * the joystick, steps the machine and, while an audio track is open, writes 882 mono 16-bit
 * samples, 44100 Hz divided by 50. It starts paused; while paused it holds no audio track and
 * polls every 50 ms, opens a new track on resume, and killed ends the loop.
 */
package cz.syravio.rc.Marvin;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

public class EmulThread extends Thread {
	long realTime,emulTime,startTime;
	public AudioTrack trk;
	boolean paused=true,killed=false;
	short[] audioFrame=new short[882];

	@Override
	public void run() {
		waitResume();
		while(!killed) {
			realTime=SystemClock.uptimeMillis();
			if(emulTime>realTime) try {
				sleep(emulTime-realTime);
			} catch (InterruptedException e) {
			}
			// Falling more than 100 ms behind resyncs instead of running a burst of frames; after
			// a resume emulTime is 0, so the first frame always resyncs here.
			if(realTime>emulTime+100) emulTime=realTime-20;
			ZxLib.renderFrame((byte)(ZxLib.frameToShow^1));
			ZxLib.frameToShow^=1;
			ZxLib.handleJoystick();
			ZxLib.step();
			if(trk!=null) {
				ZxLib.getAudioFrame(audioFrame);
				trk.write(audioFrame, 0, 882);
			}
			emulTime+=20;
			if(paused) {
				doPause();
				waitResume();
			}
		}
	}
	
	void waitResume() {
		while(paused && !killed) {
			try {
				sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if(!killed) doResume();
	}
	
	private void doResume() {
		try {
			int minBuffer=AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
			// 7056 bytes holds four frames: 882 samples times 2 bytes times 4.
			if(minBuffer<7056) minBuffer=7056;
			trk=new AudioTrack(AudioManager.STREAM_MUSIC, 44100,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, minBuffer, AudioTrack.MODE_STREAM);
			DebugInfo.msg("Created AudioTrack");
			trk.play();
		} catch (Exception e) {
			DebugInfo.err("Error initializing audio",e);
			trk=null;
		}
		startTime=SystemClock.uptimeMillis();
		emulTime=0;
	}
	
	private void doPause() {
		if(trk!=null) {
			trk.stop();
			trk.release();
			trk=null;
		}
	}
}
