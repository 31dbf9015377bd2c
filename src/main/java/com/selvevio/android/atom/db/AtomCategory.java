/*
 * Stores an Atom category as a database record, with its scheme, term and label columns filled
 * through the setters.
 */
package com.selvevio.android.atom.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

public class AtomCategory extends ActiveRecord {
	@DbColumn public String scheme;
	@DbColumn public String term;
	@DbColumn public String label;

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public void setTerm(String term) {
		this.term = term;
	}

	public void setLabel(String label) {
		this.label = label;
	}
}
