/*
 * Wraps an Android MediaRecorder that records microphone audio and video to an MPEG-4 file while
 * showing a preview; callers must go constructor, preview, start, stop, and stop releases the
 * recorder for good.
 */
package com.quamenix.apps.mobile.android.Trackmaster.camera;

import android.media.MediaRecorder;
import android.view.SurfaceHolder;

public class Camera {
	private MediaRecorder recorder = new MediaRecorder();

	public Camera(SurfaceHolder preview) {
		preview.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		recorder.setPreviewDisplay(preview.getSurface());
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
		// MediaRecorder requires the sources before the output format, and the format before the
		// encoders and video size.
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
		recorder.setVideoSize(320, 240);
		recorder.setVideoFrameRate(15);
	}

	public void preview(String videoFile) throws Exception {
		recorder.setOutputFile(videoFile);
		// The output file must be set before prepare().
		recorder.prepare();
	}

	public void start() {
		recorder.start();
	}

	public void stop() {
		recorder.stop();
		// Reset then release frees the recorder, so this object cannot record again.
		recorder.reset();
		recorder.release();
	}
}
