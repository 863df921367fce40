package com.mivorio.dev378700.app447192;

/**
 * Listener for one item's track info load; found info is shown for that item.
 */
final class Audio57241$16 implements MetadataTask.ItemCallback
{

	Audio57241$16(Audio57241 audio57241, AudioItem audioitem)
	{
		owner = audio57241;
		item = audioitem;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo trackinfo)
	{
		Audio57241.showTrackInfo(owner, item, trackinfo);
	}

	@Override
	public void onStatus(String s, int i)
	{
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio57241 owner;
	final AudioItem item;
}
