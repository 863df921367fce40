package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class Audio57240$19 implements Runnable
{

	Audio57240$19(Audio57240 audio57240)
	{
		owner = audio57240;
	}

	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio57240 owner;
}
