/*
 * Defines the Room database for Rule rows at schema version 2. get() hands out one shared
 * instance, built on the application context with the 1-to-2 migration registered.
 */
package com.privarix.app.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import com.privarix.app.data.model.Rule

@Database(entities = [Rule::class], version = 2, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun ruleDao(): RuleDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        /**
         * The second null check inside synchronized stops two threads that both saw null from
         * building two separate databases.
         */
        fun get(context: Context): AppDatabase =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "gesture_commander.db"
                ).addMigrations(Migrations.MIGRATION_1_2)
                 .build().also { INSTANCE = it }
            }
    }
}
