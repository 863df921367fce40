/*
 * Run on the owning screen, it removes dialog 3 and shows the unable-to-get-track-info string as a
 * long toast.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57246_TrackInfoErrorRunnable implements Runnable {
	final Audio57246 owner;
	Audio57246_TrackInfoErrorRunnable(Audio57246 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
