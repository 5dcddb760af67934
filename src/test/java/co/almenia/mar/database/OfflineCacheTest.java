/*
 * Checks the local SQLite cache by opening the database through BaseDbManager and listing the
 * tables SQLite reports in sqlite_master. It compares them with each public constant in
 * DbConstants whose name ends in _TABLE. Then it writes two batches through BatchesDao and reads
 * them back three ways: as a list, by id, and by an id that was never written.
 */
package co.almenia.mar.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import co.almenia.mar.AppTestBase;
import co.almenia.mar.database.Dao.BatchesDao;
import co.almenia.mar.model.Batch;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The offline cache every list rests on (issue 3). */
public class OfflineCacheTest extends AppTestBase {

    @Test
    public void createsEveryTableAndDaoReadsBackWhatItWrote() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new BaseDbManager(context).getReadableDatabase();
        Set<String> tables = new HashSet<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        db.close();
        List<String> declared = new ArrayList<>();
        // getFields returns only public fields, so the count of eleven covers public constants
        // ending in _TABLE; get(null) works only because they are static, and the cast assumes
        // they are Strings.
        for (Field field : DbConstants.class.getFields()) {
            if (field.getName().endsWith("_TABLE")) {
                declared.add((String) field.get(null));
            }
        }
        assertEquals(11, declared.size());
        // containsAll lets SQLite hold extra tables, so the test fails only when a declared table
        // is absent.
        assertTrue("missing tables: " + declared + " vs " + tables, tables.containsAll(declared));

        BatchesDao.addBatch(context, batch("7", "Physics XI", 3));
        BatchesDao.addBatch(context, batch("8", "Maths XI", 4));
        List<Batch> batches = BatchesDao.getBatches(context);
        assertEquals(2, batches.size());
        Batch physics = BatchesDao.getBatchById(context, "7");
        assertEquals("Physics XI", physics.getName());
        assertEquals(3, physics.getSubjectId());
        assertEquals("Mr Rao", physics.getTutor());
        // An id that was never added must come back as null rather than an empty Batch.
        assertNull(BatchesDao.getBatchById(context, "9"));
    }

    /**
     * Every built batch gets the same class and tutor, so the tutor check above proves only that
     * the field survives the round trip.
     */
    private static Batch batch(String id, String name, int subjectId) {
        Batch batch = new Batch();
        batch.setId(id);
        batch.setName(name);
        batch.setSubjectId(subjectId);
        batch.setSubject("Subject " + subjectId);
        batch.setmClass("11");
        batch.setTutor("Mr Rao");
        return batch;
    }
}
