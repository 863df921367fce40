/*
 * Removes the owner's dialog 3, then shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57240_TrackInfoErrorRunnable implements Runnable
{

	Audio57240_TrackInfoErrorRunnable(Audio57240 audio)
	{
		owner = audio;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio57240 owner;
}
