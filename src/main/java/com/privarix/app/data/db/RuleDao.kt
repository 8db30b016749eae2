package com.privarix.app.data.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.privarix.app.data.model.Rule
import kotlinx.coroutines.flow.Flow

/**
 * Room DAO for the rules table; RuleDao_Impl is its generated implementation.
 */
@Dao
interface RuleDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(rule: Rule): Long

    @Update
    suspend fun update(rule: Rule)

    @Delete
    suspend fun delete(rule: Rule)

    @Query("DELETE FROM rules WHERE id = :id")
    suspend fun deleteById(id: Long)

    @Query("SELECT * FROM rules ORDER BY createdAt DESC")
    fun observeAll(): Flow<List<Rule>>

    @Query("SELECT * FROM rules WHERE enabled = 1")
    fun observeEnabled(): Flow<List<Rule>>

    @Query("SELECT * FROM rules ORDER BY createdAt DESC")
    suspend fun getAll(): List<Rule>

    @Query("SELECT * FROM rules WHERE gestureType = :gestureType AND enabled = 1")
    suspend fun getEnabledByGesture(gestureType: String): List<Rule>

    @Query("SELECT * FROM rules WHERE enabled = 1")
    suspend fun getEnabled(): List<Rule>

    @Query("SELECT * FROM rules WHERE id = :id")
    suspend fun getById(id: Long): Rule?

    @Query("SELECT * FROM rules WHERE name = :name LIMIT 1")
    suspend fun getByName(name: String): Rule?
}
