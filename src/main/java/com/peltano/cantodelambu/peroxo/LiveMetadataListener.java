/*
 * Bridges a MetadataLoader to outer for one item. Loaded metadata goes with the item to
 * outer.fetchTrackMetadata on the main thread, while a failed status page's url is stored in
 * outer.lastBadHtml from the loader's background work.
 */
package com.peltano.cantodelambu.peroxo;

/**
 * Gets metadata for one AudioItem on behalf of outer.
 */
final class LiveMetadataListener
		implements MetadataLoader.Listener
{
	final com.peltano.cantodelambu.peroxo.Audio474211 outer;
	final AudioItem item;
	// Retrieve track information...
	LiveMetadataListener(final Audio474211 outer, final AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(final StreamMetadata metaData)
	{
		outer.fetchTrackMetadata(item, metaData);
	}

	@Override
	public final void onResult(final String url, final int code)
	{
		// Only an error answer or a page that is no status page records the url. Other codes leave
		// lastBadHtml as it was.
		if (code == MetadataLoader.ERROR_ANSWER || code == MetadataLoader.NOT_A_STATUS_PAGE)
		{
			outer.lastBadHtml = url;
		}
	}
}
