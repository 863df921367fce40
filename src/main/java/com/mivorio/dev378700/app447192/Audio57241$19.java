package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57241$19 implements Runnable
{

	Audio57241$19(Audio57241 audio57241)
	{
		owner = audio57241;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio57241 owner;
}
