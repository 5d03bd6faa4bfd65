package com.peltano.cantodelambu.peroxo;

/**
 * This callback forwards loaded metadata for one item to its owner.
 */
final class MetadataCallback implements MetadataLoader.Listener
{
	final Audio474211 owner;
	final AudioItem item;
	
	MetadataCallback(Audio474211 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		owner.fetchTrackMetadata(item, metadata);
	}

	@Override
	public final void onResult(String url, int code)
	{
		// Only an error answer or a page that is no status page keeps its url in lastBadHtml. All
		// other codes are dropped.
		if(MetadataLoader.ERROR_ANSWER == code || MetadataLoader.NOT_A_STATUS_PAGE == code)
		{
			owner.lastBadHtml = url;
		}
	}
}
