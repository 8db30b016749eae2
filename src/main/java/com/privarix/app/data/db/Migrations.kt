package com.privarix.app.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Room schema migrations.
 */
object Migrations {

    // Version 2 adds the trigger, local variables and options columns to rules.
    val SQL_1_2: List<String> = listOf(
        "ALTER TABLE rules ADD COLUMN triggerJson TEXT NOT NULL DEFAULT ''",
        "ALTER TABLE rules ADD COLUMN localVarsJson TEXT NOT NULL DEFAULT '[]'",
        "ALTER TABLE rules ADD COLUMN optionsJson TEXT NOT NULL DEFAULT '{}'",
    )

    /**
     * Each added column is NOT NULL, so it needs a DEFAULT to fill existing rows. These defaults
     * are values the parse functions read as an empty trigger, no variables and default options.
     */
    val MIGRATION_1_2: Migration = object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
            for (sql in SQL_1_2) {
                db.execSQL(sql)
            }
        }
    }
}
