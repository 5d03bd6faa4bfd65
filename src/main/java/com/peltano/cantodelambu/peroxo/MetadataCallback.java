package com.peltano.cantodelambu.peroxo;

/**
 * This callback forwards loaded metadata for one item to its owner.
 */
final class MetadataCallback implements MetadataLoader.Callback
{
	final Audio474201 owner;
	final AudioItem item;
	
	MetadataCallback(Audio474201 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onMetadataLoaded(StreamMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String message, int type)
	{
		// Only error types -3 and -1 keep their message in lastErrorHtml. All other types are
		// dropped.
		if(-3 == type || -1 == type)
		{
			owner.lastErrorHtml = message;
		}
	}
}
