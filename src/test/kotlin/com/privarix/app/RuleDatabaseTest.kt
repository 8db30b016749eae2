/*
 * Checks the database file the app opens by name. A rule that is written, updated and closed must
 * be read back by a new database instance. A hand-built version 1 file must be upgraded by
 * MIGRATION_1_2 and pass Room's schema check. Both tests open the file through reopen, so they use
 * the same name and migration list. Each instance is closed before the next one opens the same
 * file.
 */
package com.privarix.app

import android.database.sqlite.SQLiteDatabase
import androidx.room.Room
import com.privarix.app.data.db.AppDatabase
import com.privarix.app.data.db.Migrations
import com.privarix.app.data.model.Rule
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RuleDatabaseTest {
    private val ctx: android.content.Context = RuntimeEnvironment.getApplication()

    /** A second database on the same file, as the app builds it after a restart. */
    private fun reopen(): AppDatabase =
        Room.databaseBuilder(ctx, AppDatabase::class.java, "gesture_commander.db").addMigrations(Migrations.MIGRATION_1_2).build()

    @Test
    fun aSavedRuleIsOnDiskAfterTheDatabaseIsOpenedAgain() = runBlocking {
        val db = reopen()
        // insert returns the new row's id, and every later lookup and the delete use it.
        val id = db.ruleDao().insert(Rule(name = "Torch", gestureType = "VOLUME_UP_DOUBLE"))
        // The rule is switched to disabled so that the reread proves the update reached the file,
        // not only the insert.
        db.ruleDao().update(db.ruleDao().getById(id)!!.copy(enabled = false))
        db.close()

        val again = reopen()
        // first() takes the Flow's first emission, which holds the table's contents when the query
        // runs.
        val rules = again.ruleDao().observeAll().first()
        // Expecting a one-element list means no other rule may be in the file at this point.
        assertEquals(listOf("Torch"), rules.map { it.name })
        assertEquals(false, rules.single().enabled)
        again.ruleDao().deleteById(id)
        // After deleteById, getById for the same id must find no row.
        assertNull(again.ruleDao().getById(id))
        again.close()
    }

    @Test
    fun aVersion1DatabaseIsMigratedAndPassesRoomsSchemaCheck() = runBlocking {
        // getDatabasePath gives the file Room opens under the same name. The parent directory is
        // made first because opening the database does not create directories.
        val file = ctx.getDatabasePath("gesture_commander.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE `rules` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `gestureType` TEXT NOT NULL, `actionsJson` TEXT NOT NULL, `conditionsJson` TEXT NOT NULL, `enabled` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL)")
            // A room_master_table is created with no row, so the file carries no identity hash.
            v1.execSQL("CREATE TABLE room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
            // A single row named 'Old' is added so the migrated row can be looked up by name
            // afterwards.
            v1.execSQL("INSERT INTO rules (name, gestureType, actionsJson, conditionsJson, enabled, createdAt) VALUES ('Old', 'VOLUME_DOWN_LONG', '[]', '[]', 1, 5)")
            // This sets the SQLite user_version. Room compares it with its own version and so
            // picks MIGRATION_1_2 on the next open.
            v1.version = 1
        }
        // Opening runs the migration and then Room's schema check. If the migrated table does not
        // match the entity, the failure surfaces at this open rather than inside an assertion.
        val db = reopen()
        val old = db.ruleDao().getByName("Old")!!
        // The migration must fill the columns the old row lacks: triggerJson with "",
        // localVarsJson with "[]" and optionsJson with "{}".
        assertEquals(Triple("", "[]", "{}"), Triple(old.triggerJson, old.localVarsJson, old.optionsJson))
        db.close()
    }
}
