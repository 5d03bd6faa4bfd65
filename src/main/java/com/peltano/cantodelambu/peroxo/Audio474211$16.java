package com.peltano.cantodelambu.peroxo;

/**
 * Gets metadata for one AudioItem on behalf of outer.
 */
final class Audio474211$16
		implements MetadataLoader.Listener
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;
	final AudioItem item;
	// Retrieve track information...
	Audio474211$16(final Audio474211 this$0, final AudioItem item)
	{
		outer = this$0;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final StreamMetadata metaData)
	{
		outer.fetchTrackMetadata(item, metaData);
	}

	@Override
	public final void onResult(final String html, final int code)
	{
		// Only result codes -3 and -1 record the html. Other codes leave lastBadHtml as it was.
		if (code == -3 || code == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
