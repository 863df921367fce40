package com.mivorio.dev378700.app447192;

final class TrackInfoItemCallback implements MetadataTask.ItemCallback
{
	final Audio57244 owner;
	final AudioItem item;
	
	TrackInfoItemCallback(final Audio57244 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) 
	{
		this.owner.showTrackInfo(this.item, shoutcastInfo);
	}
	
	@Override
	public final void onStatus(final String html, final int status) {
		// Only statuses -3 and -1 record the html in lastBadHtml. All other statuses are ignored.
		if (status == -3 || status == -1) {
			this.owner.lastBadHtml = html;
		}
	}
}
