/*
 * Joins an Atom entry to one of its categories and records the category's position within that
 * entry.
 */
package com.selvevio.android.atom.db;

import com.selvevio.android.db.ActiveRecord;
import com.selvevio.android.db.DbColumn;

/** A category's place in an entry. */
public class OrderedCategoryEntry extends ActiveRecord {
	/**
	 * Both foreign keys cascade, so deleting either the entry or the category deletes this join
	 * record too.
	 */
	@DbColumn(cascadeDelete = true) public AtomEntry atomEntry;
	@DbColumn(cascadeDelete = true) public AtomCategory category;
	@DbColumn public Integer indexInEntry;

	public void setAtomEntry(AtomEntry atomEntry) {
		this.atomEntry = atomEntry;
	}

	public AtomCategory getCategory() {
		return category;
	}

	public void setCategory(AtomCategory category) {
		this.category = category;
	}

	public void setIndexInEntry(Integer indexInEntry) {
		this.indexInEntry = indexInEntry;
	}
}
