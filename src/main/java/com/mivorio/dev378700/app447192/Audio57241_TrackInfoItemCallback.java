/*
 * Passes a metadata task's results to an Audio57241: a ShoutcastInfo goes to its static
 * showTrackInfo with the item, and HTML of an HTTP error or non-status page goes to lastBadHtml.
 */
package com.mivorio.dev378700.app447192;

final class Audio57241_TrackInfoItemCallback implements MetadataTask.ItemCallback
{

	Audio57241_TrackInfoItemCallback(Audio57241 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	@Override
	public void onShoutcastInfo(ShoutcastInfo shoutcastInfo)
	{
		Audio57241.showTrackInfo(owner, item, shoutcastInfo);
	}

	@Override
	public void onStatus(String html, int status)
	{
		if(status == MetadataTask.HTTP_ERROR || status == MetadataTask.NOT_A_STATUS_PAGE)
			owner.lastBadHtml = html;
	}

	final Audio57241 owner;
	final AudioItem item;
}
