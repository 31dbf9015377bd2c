/*
 * Robolectric tests of ActiveRecord persistence against a SQLite database that
 * SelveVioDatabaseHelper opens from three model classes before each test. Every test starts from
 * one saved Ward, "Oak" with 12 beds, and the helper is closed after each test. The tests cover
 * save as insert then update, reading back through refresh, selectOne and byId, updateOrSave,
 * delete, cascades from a Ward to the rows that reference it, and lazy or eager loading of
 * reference columns.
 */
package com.selvevio.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ActiveRecordTest {

    public static class Ward extends ActiveRecord {
        @DbColumn public String name;
        @DbColumn public Integer beds;
        @DbColumn public Date opened;
        @DbColumn public Boolean open;
    }

    public static class Bed extends ActiveRecord {
        /**
         * cascadeDelete: deleting the referenced Ward deletes this Bed row too.
         */
        @DbColumn(cascadeDelete = true) public Ward ward;
        @DbColumn public String label;
    }

    public static class Nurse extends ActiveRecord {
        /**
         * cascadeSetNull: deleting the referenced Ward keeps the Nurse row but nulls this column.
         */
        @DbColumn(cascadeSetNull = true) public Ward ward;
        /**
         * lazy = false makes byId load this Ward's fields at once rather than only its id.
         */
        @DbColumn(lazy = false, cascadeSetNull = true) public Ward homeWard;
        @DbColumn public String name;
    }

    private SelveVioDatabaseHelper helper;
    private SQLiteDatabase db;
    private Ward ward;

    @Before
    public void createDatabase() throws Exception {
        helper = new SelveVioDatabaseHelper(RuntimeEnvironment.getApplication(), "records.db", 1,
                Ward.class, Bed.class, Nurse.class);
        db = helper.getWritableDatabase();
        ward = new Ward();
        ward.name = "Oak";
        ward.beds = 12;
        ward.opened = new Date(1000L);
        ward.open = true;
        // The first save inserts the row and gives it the id the tests read with getId.
        ward.save(db);
    }

    @After
    public void closeDatabase() {
        helper.close();
    }

    @Test
    public void saveInsertsThenUpdatesAndRefreshReadsBackWithNulls() throws Exception {
        Long id = ward.getId();
        ward.name = "Elm";
        ward.beds = null;
        // A second save of a record that has an id updates it: the id is unchanged and the count
        // stays 1.
        assertEquals(id, ward.save(db));
        assertEquals(1, ward.countAll(db));

        Ward read = new Ward();
        read._id = id;
        assertTrue(read.refresh(db));
        assertEquals("Elm", read.name);
        assertNull(read.beds);
        assertEquals(new Date(1000L), read.opened);
        assertEquals(Boolean.TRUE, read.open);

        Ward byExample = new Ward();
        byExample.name = "Elm";
        // Null fields of the example are skipped here: opened is null on byExample but set on the
        // row, yet the row matches on name.
        assertEquals(id, ((Ward) byExample.selectOne(db)).getId());

        // updateOrSave matches on the named column, where null matches IS NULL
        Ward same = new Ward();
        same.name = "Elm";
        // With beds null on both sides, "Elm" and IS NULL match the existing row, so its id is
        // adopted and no row is inserted.
        same.updateOrSave(db, "name", "beds");
        assertEquals(id, same.getId());
        assertEquals(1, ward.countAll(db));

        assertTrue(read.delete(db));
        assertNull(read.getId());
        assertEquals(0, ward.countAll(db));
        read._id = id;
        assertFalse(read.refresh(db));
    }

    @Test
    public void deletingARecordCascadesToItsReferences() throws Exception {
        Bed bed = new Bed();
        bed.ward = ward;
        bed.label = "1A";
        bed.save(db);
        Nurse nurse = new Nurse();
        nurse.ward = ward;
        nurse.homeWard = ward;
        nurse.name = "Kay";
        nurse.save(db);

        ward.delete(db);

        assertEquals(0, new Bed().countAll(db));
        List<Nurse> nurses = new Nurse().selectAll(db);
        assertEquals(1, nurses.size());
        assertNull(nurses.get(0).ward);
        assertNull(nurses.get(0).homeWard);
    }

    @Test
    public void foreignKeysLoadLazilyUnlessTheColumnSaysOtherwise() throws Exception {
        Nurse nurse = new Nurse();
        nurse.ward = ward;
        nurse.homeWard = ward;
        nurse.save(db);

        Nurse read = new Nurse().byId(db, nurse.getId());
        assertTrue(read.ward.isLazy());
        assertNull(read.ward.name);
        assertFalse(read.homeWard.isLazy());
        assertEquals("Oak", read.homeWard.name);

        assertTrue(read.ward.refreshIfLazy(db));
        assertEquals("Oak", read.ward.name);
        // false the second time, because the first call already loaded the Ward.
        assertFalse(read.ward.refreshIfLazy(db));
    }
}
