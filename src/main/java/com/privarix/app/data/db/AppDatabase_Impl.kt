package com.privarix.app.data.db

import androidx.room.DatabaseConfiguration
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenHelper
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

import com.bralavan.screenreader.service.ServiceUtils

import java.util.TreeMap

class AppDatabase_Impl : AppDatabase() {
    @Volatile
    private var _ruleDao: RuleDao? = null

    override fun clearAllTables() {
        // Fails fast when called on the main thread, because the delete, checkpoint and VACUUM
        // below all block on disk I/O.
        super.assertNotMainThread()
        val db = super.openHelper.writableDatabase
        try {
            // If execSQL throws, setTransactionSuccessful is skipped, and endTransaction in the
            // finally block rolls the delete back instead of committing it.
            super.beginTransaction()
            db.execSQL("DELETE FROM `rules`")
            super.setTransactionSuccessful()
        } finally {
            super.endTransaction()
            // A FULL checkpoint of the write-ahead log moves the emptied pages into the main file;
            // the cursor is closed at once because only the side effect is wanted.
            db.query("PRAGMA wal_checkpoint(FULL)").close()
            // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction
            // is still open, and the file is then not shrunk.
            if (!db.inTransaction()) {
                db.execSQL("VACUUM")
            }
        }
    }

    public override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps are empty, so there are no views or shadow tables, and `rules` is the only
        // table tracked for change notifications.
        return InvalidationTracker(this, HashMap<String, String>(0), HashMap<String, Set<String>>(0), "rules")
    }

    public override fun createOpenHelper(config: DatabaseConfiguration): SupportSQLiteOpenHelper {
        // RoomOpenHelper compares this version with the one stored in the file to choose between
        // creating, migrating or just opening.
        val delegate = object : RoomOpenHelper.Delegate(2) {
            override fun createAllTables(db: SupportSQLiteDatabase) {
                // The three trailing DEFAULT clauses fill columns left out of an insert, e.g. a
                // row inserted without optionsJson gets '{}'; onValidateSchema expects exactly
                // these defaults.
                db.execSQL("CREATE TABLE IF NOT EXISTS `rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `gestureType` TEXT NOT NULL, `actionsJson` TEXT NOT NULL, `conditionsJson` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `triggerJson` TEXT NOT NULL DEFAULT '', `localVarsJson` TEXT NOT NULL DEFAULT '[]', `optionsJson` TEXT NOT NULL DEFAULT '{}')")
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // Room keeps the schema identity hash in row 42 of room_master_table; it must
                // equal the hash passed to RoomOpenHelper further down, or opening the file fails.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '822ce25f9eea9e35012535e940968202')")
            }

            override fun dropAllTables(db: SupportSQLiteDatabase) {
                // Removes the table so that createAllTables can rebuild it when Room recreates the
                // database destructively.
                db.execSQL("DROP TABLE IF EXISTS `rules`")
                val callbacks = this@AppDatabase_Impl.mCallbacks
                if (callbacks != null) {
                    val iterator = callbacks.iterator()
                    // A registered callback cannot be dispatched here and ends in an exception.
                    if (iterator.hasNext()) {
                        ServiceUtils.assertNotCastable(iterator.next())
                        throw NullPointerException()
                    }
                }
            }

            // Runs after createAllTables on a new file; with no callbacks registered it does
            // nothing.
            override fun onCreate(db: SupportSQLiteDatabase) {
                val callbacks = this@AppDatabase_Impl.mCallbacks
                if (callbacks != null) {
                    val iterator = callbacks.iterator()
                    if (iterator.hasNext()) {
                        ServiceUtils.assertNotCastable(iterator.next())
                        throw NullPointerException()
                    }
                }
            }

            override fun onOpen(db: SupportSQLiteDatabase) {
                // The open database is recorded first so Room's query and transaction methods can
                // reach it, and the tracker is then set up on that same connection.
                this@AppDatabase_Impl.mDatabase = db
                this@AppDatabase_Impl.internalInitInvalidationTracker(db)
                val callbacks = this@AppDatabase_Impl.mCallbacks
                if (callbacks != null) {
                    val iterator = callbacks.iterator()
                    if (iterator.hasNext()) {
                        ServiceUtils.assertNotCastable(iterator.next())
                        throw NullPointerException()
                    }
                }
            }

            // Left empty: no extra work is done once migrations finish.
            override fun onPostMigrate(db: SupportSQLiteDatabase) {
            }

            override fun onPreMigrate(db: SupportSQLiteDatabase) {
                // Drop leftover FTS content sync triggers before migrating.
                val triggerNames = buildList<String> {
                    // Names are collected into a list first, so no trigger is dropped while the
                    // sqlite_master cursor is still being read.
                    db.query("SELECT name FROM sqlite_master WHERE type = 'trigger'").use { cursor ->
                        while (cursor.moveToNext()) {
                            add(cursor.getString(0))
                        }
                    }
                }
                for (triggerName in triggerNames) {
                    // Only triggers with this prefix are dropped; any other trigger survives the
                    // migration.
                    if (triggerName.startsWith("room_fts_content_sync_")) {
                        db.execSQL("DROP TRIGGER IF EXISTS $triggerName")
                    }
                }
            }

            override fun onValidateSchema(db: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
                // Compare the expected `rules` table with what the database reports.
                val columns = HashMap<String, TableInfo.Column>(10)
                columns.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
                columns.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
                columns.put("gestureType", TableInfo.Column("gestureType", "TEXT", true, 0, null, 1))
                columns.put("actionsJson", TableInfo.Column("actionsJson", "TEXT", true, 0, null, 1))
                columns.put("conditionsJson", TableInfo.Column("conditionsJson", "TEXT", true, 0, null, 1))
                columns.put("enabled", TableInfo.Column("enabled", "INTEGER", true, 0, null, 1))
                columns.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
                columns.put("triggerJson", TableInfo.Column("triggerJson", "TEXT", true, 0, "''", 1))
                columns.put("localVarsJson", TableInfo.Column("localVarsJson", "TEXT", true, 0, "'[]'", 1))
                columns.put("optionsJson", TableInfo.Column("optionsJson", "TEXT", true, 0, "'{}'", 1))
                // Nothing is declared here, so the found foreign keys and indices must also be
                // empty for the two tables to match.
                val foreignKeys = HashSet<TableInfo.ForeignKey>(0)
                val indices = HashSet<TableInfo.Index>(0)
                val expected = TableInfo("rules", columns, foreignKeys, indices)

                val foundColumns: Map<String, TableInfo.Column> = db.query("PRAGMA table_info(`rules`)").use { cursor ->
                    if (cursor.columnCount <= 0) {
                        emptyMap()
                    } else {
                        val nameIndex = cursor.getColumnIndex("name")
                        val typeIndex = cursor.getColumnIndex("type")
                        val notNullIndex = cursor.getColumnIndex("notnull")
                        val pkIndex = cursor.getColumnIndex("pk")
                        val defaultValueIndex = cursor.getColumnIndex("dflt_value")
                        buildMap {
                            while (cursor.moveToNext()) {
                                val name: String = cursor.getString(nameIndex)
                                val type: String = cursor.getString(typeIndex)
                                val notNull = cursor.getInt(notNullIndex) != 0
                                // pk is 0 for non-key columns and otherwise the 1-based position
                                // in the primary key, so `id` reads back as 1.
                                val primaryKeyPosition = cursor.getInt(pkIndex)
                                // dflt_value is null for a column with no DEFAULT and otherwise
                                // holds its SQL text, so optionsJson reads back as '{}' with its
                                // quotes.
                                val defaultValue: String? = cursor.getString(defaultValueIndex)
                                put(name, TableInfo.Column(name, type, notNull, primaryKeyPosition, defaultValue, 2))
                            }
                        }
                    }
                }

                // Makes two passes over one cursor. The first gathers every column pair, sorted by
                // key id and sequence. The second keeps one row per key (seq 0) and attaches its
                // pairs in order. E.g. key 0 with rows seq 0 (a→x) and seq 1 (b→y) becomes one
                // ForeignKey with from [a, b] and to [x, y].
                val foundForeignKeys: Set<TableInfo.ForeignKey> = db.query("PRAGMA foreign_key_list(`rules`)").use { cursor ->
                    val idIndex = cursor.getColumnIndex("id")
                    val seqIndex = cursor.getColumnIndex("seq")
                    val tableIndex = cursor.getColumnIndex("table")
                    val onDeleteIndex = cursor.getColumnIndex("on_delete")
                    val onUpdateIndex = cursor.getColumnIndex("on_update")
                    val mappingIdIndex = cursor.getColumnIndex("id")
                    val mappingSeqIndex = cursor.getColumnIndex("seq")
                    val fromIndex = cursor.getColumnIndex("from")
                    val toIndex = cursor.getColumnIndex("to")
                    val sequences = buildList<ForeignKeyWithSequence> {
                        while (cursor.moveToNext()) {
                            val id = cursor.getInt(mappingIdIndex)
                            val sequence = cursor.getInt(mappingSeqIndex)
                            val from: String = cursor.getString(fromIndex)
                            val to: String = cursor.getString(toIndex)
                            add(ForeignKeyWithSequence(id, sequence, from, to))
                        }
                    }.sorted()
                    // Rewinds to before the first row so that the second loop reads every row
                    // again from the top.
                    cursor.moveToPosition(-1)
                    buildSet {
                        while (cursor.moveToNext()) {
                            if (cursor.getInt(seqIndex) != 0) {
                                continue
                            }
                            val id = cursor.getInt(idIndex)
                            val fromColumns = ArrayList<String>()
                            val toColumns = ArrayList<String>()
                            val matching = ArrayList<ForeignKeyWithSequence>()
                            for (sequence in sequences) {
                                if (sequence.id == id) {
                                    matching.add(sequence)
                                }
                            }
                            for (sequence in matching) {
                                fromColumns.add(sequence.from)
                                toColumns.add(sequence.to)
                            }
                            val table: String = cursor.getString(tableIndex)
                            val onDelete: String = cursor.getString(onDeleteIndex)
                            val onUpdate: String = cursor.getString(onUpdateIndex)
                            add(TableInfo.ForeignKey(table, onDelete, onUpdate, fromColumns, toColumns))
                        }
                    }
                }

                val foundIndices: Set<TableInfo.Index>? = db.query("PRAGMA index_list(`rules`)").use { cursor ->
                    val nameIndex = cursor.getColumnIndex("name")
                    val originIndex = cursor.getColumnIndex("origin")
                    val uniqueIndex = cursor.getColumnIndex("unique")
                    if (nameIndex == -1 || originIndex == -1 || uniqueIndex == -1) {
                        null
                    } else {
                        buildSet {
                            while (cursor.moveToNext()) {
                                // Only indices with origin "c", made by CREATE INDEX, are
                                // compared; those SQLite creates for UNIQUE or PRIMARY KEY
                                // constraints are skipped.
                                if ("c" != cursor.getString(originIndex)) {
                                    continue
                                }
                                val indexName: String = cursor.getString(nameIndex)
                                val unique = cursor.getInt(uniqueIndex) == 1
                                val index: TableInfo.Index? = db.query("PRAGMA index_xinfo(`$indexName`)").use { indexCursor ->
                                    val seqnoIndex = indexCursor.getColumnIndex("seqno")
                                    val cidIndex = indexCursor.getColumnIndex("cid")
                                    val columnNameIndex = indexCursor.getColumnIndex("name")
                                    val descIndex = indexCursor.getColumnIndex("desc")
                                    if (seqnoIndex == -1 || cidIndex == -1 || columnNameIndex == -1
                                            || descIndex == -1) {
                                        null
                                    } else {
                                        // TreeMaps keyed by seqno keep the column names and their
                                        // ASC/DESC orders in index order, whatever order the rows
                                        // arrive in.
                                        val columnsMap = TreeMap<Int, String>()
                                        val ordersMap = TreeMap<Int, String>()
                                        while (indexCursor.moveToNext()) {
                                            // index_xinfo also lists entries with negative cid,
                                            // such as the rowid or an expression; skipping them
                                            // keeps only named table columns.
                                            if (indexCursor.getInt(cidIndex) < 0) {
                                                continue
                                            }
                                            val seqno = indexCursor.getInt(seqnoIndex)
                                            val columnName: String = indexCursor.getString(columnNameIndex)
                                            val order = if (indexCursor.getInt(descIndex) > 0) "DESC" else "ASC"
                                            columnsMap.put(seqno, columnName)
                                            ordersMap.put(seqno, order)
                                        }
                                        TableInfo.Index(indexName, unique, columnsMap.values.toList(), ordersMap.values.toList())
                                    }
                                }
                                if (index == null) {
                                    // return@use leaves the outer index_list block, so one
                                    // unreadable index makes the whole found index set null
                                    // instead of partial.
                                    return@use null
                                }
                                add(index)
                            }
                        }
                    }
                }

                val found = TableInfo("rules", foundColumns, foundForeignKeys, foundIndices)
                // Any difference in columns, foreign keys or indices fails validation, and the
                // message prints both sides so the mismatch can be read off directly.
                if (expected != found) {
                    val message = "rules(com.privarix.app.data.model.Rule).\n Expected:\n" + expected + "\n Found:\n" + found
                    return RoomOpenHelper.ValidationResult(false, message)
                }
                return RoomOpenHelper.ValidationResult(true, null)
            }
        }
        // RoomOpenHelper drives the delegate above, checking the stored version and the identity
        // hash when the file is opened.
        val openHelperCallback = RoomOpenHelper(config, delegate, "822ce25f9eea9e35012535e940968202")
        // The framework factory opens the file named in config; a null name gives an in-memory
        // database.
        return FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration(config.context, config.name, openHelperCallback))
    }

    override fun getAutoMigrations(map: Map<Class<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        // No auto-migrations are used: the 1-to-2 step comes only from Migrations.MIGRATION_1_2,
        // added in AppDatabase.get.
        return ArrayList()
    }

    override fun getRequiredAutoMigrationSpecs(): Set<Class<out AutoMigrationSpec>> {
        return HashSet()
    }

    public override fun getRequiredTypeConverters(): Map<Class<*>, List<Class<*>>> {
        val map = HashMap<Class<*>, List<Class<*>>>()
        // Reports, keyed by the DAO interface, which type converters RuleDao_Impl needs from the
        // database builder.
        map.put(RuleDao::class.java, RuleDao_Impl.getRequiredConverters())
        return map
    }

    override fun ruleDao(): RuleDao {
        // This fast path skips locking once the DAO exists; the re-check inside synchronized
        // ensures at most one RuleDao_Impl per database instance.
        _ruleDao?.let { return it }
        val ruleDao: RuleDao
        synchronized(this) {
            if (_ruleDao == null) {
                _ruleDao = RuleDao_Impl(this)
            }
            ruleDao = _ruleDao!!
        }
        return ruleDao
    }
}

/**
 * One column pair of a foreign key from PRAGMA foreign_key_list, ordered by key id, then by
 * sequence (Room's own TableInfo.ForeignKeyWithSequence is internal to Room).
 */
private class ForeignKeyWithSequence(val id: Int, val sequence: Int, val from: String, val to: String) :
    Comparable<ForeignKeyWithSequence> {
    /**
     * E.g. (0,1) against (0,0): the ids are equal, so the result is 1 − 0 = 1 and seq 0 sorts
     * first; (1,0) against (0,5) gives 1 from the id alone.
     */
    override fun compareTo(other: ForeignKeyWithSequence): Int {
        val idCmp = id - other.id
        return if (idCmp == 0) sequence - other.sequence else idCmp
    }
}
