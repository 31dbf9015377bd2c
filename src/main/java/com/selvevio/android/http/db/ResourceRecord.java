package com.selvevio.android.http.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

import java.util.Date;

/** A record fetched from a URL, with what the server said of it when it was last fetched. */
public abstract class ResourceRecord extends ActiveRecord {
	/**
	 * etag and lastModified keep what the server reported at the last fetch; only url and
	 * lastModified can be read back here.
	 */
	@DbColumn public String url;
	@DbColumn public String etag;
	@DbColumn public Date lastModified;
	@DbColumn public Date lastPolled;

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Date getLastModified() {
		return lastModified;
	}

	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}

	public void setLastPolled(Date lastPolled) {
		this.lastPolled = lastPolled;
	}

	public void setEtag(String etag) {
		this.etag = etag;
	}
}
