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
	public final void onResult(String message, int type)
	{
		// Only error types -3 and -1 keep their message in lastBadHtml. All other types are
		// dropped.
		if(-3 == type || -1 == type)
		{
			owner.lastBadHtml = message;
		}
	}
}
