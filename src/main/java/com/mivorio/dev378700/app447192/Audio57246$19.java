package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57246$19 implements Runnable {
	final Audio57246 this$0;
	Audio57246$19(Audio57246 audio) {
		this$0 = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and reports the failure with a long toast.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
