/*
 * Removes dialog 3 from the owner and shows a long toast saying track info could not be obtained.
 */
package com.mivorio.dev378700.app447192;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable
{
	final Audio57244 owner;
	
	UnableToGetInfoRunnable(final Audio57244 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run() 
	{
		this.owner.removeDialog(3);
    	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
