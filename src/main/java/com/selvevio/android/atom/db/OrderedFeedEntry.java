/*
 * Joins an Atom feed to one of its entries and records the entry's position in the feed.
 */
package com.selvevio.android.atom.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/** An entry's place in a feed. */
public class OrderedFeedEntry extends ActiveRecord {
	/**
	 * With cascadeDelete on both keys, deleting the feed or the entry also deletes this record.
	 */
	@DbColumn(cascadeDelete = true) public AtomFeed feed;
	@DbColumn(cascadeDelete = true) public AtomEntry entry;
	@DbColumn public Integer indexInFeed;

	public void setFeed(AtomFeed feed) {
		this.feed = feed;
	}

	public AtomEntry getEntry() {
		return entry;
	}

	public void setEntry(AtomEntry entry) {
		this.entry = entry;
	}

	public void setIndexInFeed(Integer indexInFeed) {
		this.indexInFeed = indexInFeed;
	}
}
