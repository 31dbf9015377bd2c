/*
 * Stores an Atom feed's own data as a database record: identifier, title, subtitle, summary,
 * alternate link and dates, set through the setters. The feed's entries are not fields here;
 * OrderedFeedEntry records point at the feed and hold each entry's index in it.
 */
package com.selvevio.android.atom.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.Date;

public class AtomFeed extends ActiveRecord {
	@DbColumn public String identifier;
	@DbColumn public String title;
	@DbColumn public String subTitle;
	@DbColumn public String summary;
	@DbColumn public String alternateUrl;
	@DbColumn public Date updated;
	@DbColumn public Date published;
	@DbColumn public Date dcDate;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setAlternateUrl(String alternateUrl) {
		this.alternateUrl = alternateUrl;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public void setPublished(Date published) {
		this.published = published;
	}

	public void setDcDate(Date dcDate) {
		this.dcDate = dcDate;
	}
}
