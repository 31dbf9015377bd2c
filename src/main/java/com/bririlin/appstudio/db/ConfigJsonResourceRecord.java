package com.bririlin.appstudio.db;

import com.selvevio.android.db.DbColumn;
import com.selvevio.android.http.db.ResourceRecord;

/** A config fetched from a URL that also keeps the JSON body it was last parsed from. */
public abstract class ConfigJsonResourceRecord extends ResourceRecord {
	@DbColumn public String configJson;

	public String getConfigJson() {
		return configJson;
	}

	public void setConfigJson(String configJson) {
		this.configJson = configJson;
	}
}
