/*
 * Adds to the persisted category type a package-private save step that calls the inherited
 * updateOrSave with the column name "term".
 */
package com.selvevio.android.atom.xml;

import android.database.sqlite.SQLiteDatabase;

import com.selvevio.android.atom.db.AtomCategory;
import com.selvevio.android.db.DatabaseException;
import com.selvevio.android.db.DbAugmentedTable;

@DbAugmentedTable
public class ParsedAtomCategory extends AtomCategory {

    void updateOrSaveByTerm(SQLiteDatabase db) throws DatabaseException {
        this.updateOrSave(db, "term");
    }

}
