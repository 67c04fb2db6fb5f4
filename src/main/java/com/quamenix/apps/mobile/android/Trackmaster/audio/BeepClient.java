/*
 * Plays a short bundled sound through one MediaPlayer owned by a process-wide instance that
 * getInstance creates on first call. Each play call starts a new thread that builds the player on
 * first use and then starts it. The active flag is kept separately, for callers to set and query.
 */
package com.quamenix.apps.mobile.android.Trackmaster.audio;

import android.content.Context;
import android.media.MediaPlayer;

import com.quamenix.apps.mobile.android.Trackmaster.R;

public class BeepClient
{
	private static BeepClient beepClient = null;
	private MediaPlayer mediaPlayer;
	private boolean active = false;

	private Context context;

	protected BeepClient(Context context)
	{
		this.context = context;
	}

	public static BeepClient getInstance(Context context)
	{
		if (beepClient == null) {
			beepClient = new BeepClient(context);
		}

		return beepClient;
	}

	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public void play()
	{
		new PlayBeepThread().start();
	}

	class PlayBeepThread extends Thread
	{
		@Override
		public void run()
		{
			try
			{
				// Locking on the outer instance makes concurrent beep threads create the player
				// only once; later beeps start the same player again.
				synchronized (BeepClient.this)
				{
					if (mediaPlayer == null)
					{
						mediaPlayer = MediaPlayer.create(context, R.raw.ding);
						mediaPlayer.setVolume(1.0f, 1.0f);
					}
				}

				mediaPlayer.start();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

}
