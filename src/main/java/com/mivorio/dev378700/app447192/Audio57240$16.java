package com.mivorio.dev378700.app447192;

/**
 * Listener for one item's track info load; found info is shown for that item.
 */
final class Audio57240$16 implements MetadataTask.ItemCallback
{

	Audio57240$16(Audio57240 audio57240, AudioItem audioitem)
	{
		owner = audio57240;
		item = audioitem;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo trackinfo)
	{
		Audio57240.showTrackInfo(owner, item, trackinfo);
	}

	@Override
	public void onStatus(String s, int i)
	{
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio57240 owner;
	final AudioItem item;
}
