package com.privarix.app.data.db

import android.database.Cursor
import android.os.CancellationSignal
import androidx.room.EntityDeletionOrUpdateAdapter
import androidx.room.EntityInsertionAdapter
import androidx.room.RoomDatabase
import androidx.room.RoomSQLiteQuery
import androidx.room.RoomSQLiteQuery.Companion.acquire
import androidx.room.SharedSQLiteStatement
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.query
import androidx.sqlite.db.SupportSQLiteStatement
import com.privarix.app.`data`.model.Rule
import kotlinx.coroutines.flow.Flow
import java.util.concurrent.Callable

/**
 * Data access for the rules table. Every write runs in its own transaction, and every read maps
 * all ten columns back into a Rule in the same fixed order.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class RuleDao_Impl(
  __db: RoomDatabase,
) : RuleDao {
  private val __db: RoomDatabase

  private val __insertionAdapterOfRule: EntityInsertionAdapter<Rule>

  private val __deletionAdapterOfRule: EntityDeletionOrUpdateAdapter<Rule>

  private val __updateAdapterOfRule: EntityDeletionOrUpdateAdapter<Rule>

  private val __preparedStmtOfDeleteById: SharedSQLiteStatement
  init {
    this.__db = __db
    // Binding is positional. The index of each bind call must match the column order in the
    // statement, and that order must match the Rule constructor used by the reads.
    this.__insertionAdapterOfRule = object : EntityInsertionAdapter<Rule>(__db) {
      // nullif turns an id of 0 into NULL, so a Rule that was never saved gets a fresh id from
      // SQLite. With OR REPLACE, a nonzero id that already exists replaces that row instead of
      // failing.
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `rules` (`id`,`name`,`gestureType`,`actionsJson`,`conditionsJson`,`enabled`,`createdAt`,`triggerJson`,`localVarsJson`,`optionsJson`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SupportSQLiteStatement, entity: Rule) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.name)
        statement.bindString(3, entity.gestureType)
        statement.bindString(4, entity.actionsJson)
        statement.bindString(5, entity.conditionsJson)
        // The boolean is stored as an integer, 1 for true and 0 for false. The reads map any
        // nonzero value back to true.
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindString(8, entity.triggerJson)
        statement.bindString(9, entity.localVarsJson)
        statement.bindString(10, entity.optionsJson)
      }
    }
    // Only the id is matched. A Rule whose id is not in the table deletes nothing and raises no
    // error.
    this.__deletionAdapterOfRule = object : EntityDeletionOrUpdateAdapter<Rule>(__db) {
      protected override fun createQuery(): String = "DELETE FROM `rules` WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: Rule) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfRule = object : EntityDeletionOrUpdateAdapter<Rule>(__db) {
      // With OR ABORT, a constraint conflict fails this statement and the transaction around it
      // rolls back. A Rule whose id matches no row updates nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `rules` SET `id` = ?,`name` = ?,`gestureType` = ?,`actionsJson` = ?,`conditionsJson` = ?,`enabled` = ?,`createdAt` = ?,`triggerJson` = ?,`localVarsJson` = ?,`optionsJson` = ? WHERE `id` = ?"

      protected override fun bind(statement: SupportSQLiteStatement, entity: Rule) {
        statement.bindLong(1, entity.id)
        statement.bindString(2, entity.name)
        statement.bindString(3, entity.gestureType)
        statement.bindString(4, entity.actionsJson)
        statement.bindString(5, entity.conditionsJson)
        val _tmp: Int = if (entity.enabled) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        statement.bindLong(7, entity.createdAt)
        statement.bindString(8, entity.triggerJson)
        statement.bindString(9, entity.localVarsJson)
        statement.bindString(10, entity.optionsJson)
        // The id is bound twice, once as the SET value and once in the WHERE clause. Both come
        // from the same field, so an update never moves a row to a different id.
        statement.bindLong(11, entity.id)
      }
    }
    // A single statement is shared across calls. acquire must always be paired with release, or
    // later calls cannot reuse it.
    this.__preparedStmtOfDeleteById = object : SharedSQLiteStatement(__db) {
      public override fun createQuery(): String {
        val _query: String = "DELETE FROM rules WHERE id = ?"
        return _query
      }
    }
  }

  /**
   * The true flag runs the write inside a transaction. The returned value is the row id SQLite
   * assigned or replaced. For example, inserting a Rule with id 0 into an empty table returns a
   * new id such as 1.
   */
  public override suspend fun insert(rule: Rule): Long = CoroutinesRoom.execute(__db, true, object :
      Callable<Long> {
    public override fun call(): Long {
      // If insertAndReturnId throws, setTransactionSuccessful is skipped, and endTransaction then
      // rolls the insert back.
      __db.beginTransaction()
      try {
        val _result: Long = __insertionAdapterOfRule.insertAndReturnId(rule)
        __db.setTransactionSuccessful()
        return _result
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * A missing row is not reported here, because the count from handle is discarded.
   */
  public override suspend fun update(rule: Rule): Unit = CoroutinesRoom.execute(__db, true, object :
      Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __updateAdapterOfRule.handle(rule)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  /**
   * Deletion matches on id alone, so the other fields of the passed Rule do not matter.
   */
  public override suspend fun delete(rule: Rule): Unit = CoroutinesRoom.execute(__db, true, object :
      Callable<Unit> {
    public override fun call() {
      __db.beginTransaction()
      try {
        __deletionAdapterOfRule.handle(rule)
        __db.setTransactionSuccessful()
      } finally {
        __db.endTransaction()
      }
    }
  })

  public override suspend fun deleteById(id: Long): Unit = CoroutinesRoom.execute(__db, true, object :
      Callable<Unit> {
    public override fun call() {
      // The statement is acquired and bound before the transaction begins. The outer finally
      // returns it even if beginTransaction or the delete throws.
      val _stmt: SupportSQLiteStatement = __preparedStmtOfDeleteById.acquire()
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      try {
        // Deleting an id that does not exist affects zero rows and still commits.
        __db.beginTransaction()
        try {
          _stmt.executeUpdateDelete()
          __db.setTransactionSuccessful()
        } finally {
          __db.endTransaction()
        }
      } finally {
        __preparedStmtOfDeleteById.release(_stmt)
      }
    }
  })

  /**
   * Newest rules come first because the query orders by createdAt descending. Rules with equal
   * createdAt values have no defined order among themselves.
   */
  public override fun observeAll(): Flow<List<Rule>> {
    val _sql: String = "SELECT * FROM rules ORDER BY createdAt DESC"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    // The flow re-runs the query whenever the rules table is invalidated. Any write through this
    // DAO therefore triggers a fresh emission. The false flag means the read does not run in a
    // transaction.
    return CoroutinesRoom.createFlow(__db, false, arrayOf("rules"), object : Callable<List<Rule>> {
      public override fun call(): List<Rule> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          // Each index lookup throws if the column is absent from the result. A renamed column
          // fails here rather than reading the wrong data.
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          // The list is presized to the row count. An empty table yields an empty list, not null.
          val _result: MutableList<Rule> = ArrayList<Rule>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Rule
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _item =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The query is reused on every emission, so it is released only with the callable
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * There is no ORDER BY, so the order of the emitted rules is not defined and may differ between
   * emissions.
   */
  public override fun observeEnabled(): Flow<List<Rule>> {
    // The filter compares against 1 exactly. A stored enabled value other than 0 or 1 is left out
    // here, but the reads would still map it to true.
    val _sql: String = "SELECT * FROM rules WHERE enabled = 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.createFlow(__db, false, arrayOf("rules"), object : Callable<List<Rule>> {
      public override fun call(): List<Rule> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          val _result: MutableList<Rule> = ArrayList<Rule>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Rule
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _item =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
        }
      }

      // The query is reused on every emission, so it is released only with the callable
      protected fun finalize() {
        _statement.release()
      }
    })
  }

  /**
   * This is a one-shot read with the same ordering as observeAll. The CancellationSignal lets a
   * cancelled coroutine cancel the running query.
   */
  public override suspend fun getAll(): List<Rule> {
    val _sql: String = "SELECT * FROM rules ORDER BY createdAt DESC"
    // The statement serves a single call. It is released in the finally block once the cursor is
    // closed.
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.execute(__db, false, CancellationSignal(), object : Callable<List<Rule>> {
      public override fun call(): List<Rule> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          val _result: MutableList<Rule> = ArrayList<Rule>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Rule
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _item =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          // The statement is released after the cursor is closed, on both the success path and the
          // failure path. It must not be used again after this point.
          _statement.release()
        }
      }
    })
  }

  /**
   * The gesture type must match exactly, as a case-sensitive string comparison under SQLite's
   * default collation. The query also requires enabled = 1, so disabled rules are never returned.
   * Results have no defined order.
   */
  public override suspend fun getEnabledByGesture(gestureType: String): List<Rule> {
    val _sql: String = "SELECT * FROM rules WHERE gestureType = ? AND enabled = 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    // The argument is bound before execution, at index 1, which matches the single placeholder.
    _statement.bindString(_argIndex, gestureType)
    return CoroutinesRoom.execute(__db, false, CancellationSignal(), object : Callable<List<Rule>> {
      public override fun call(): List<Rule> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          val _result: MutableList<Rule> = ArrayList<Rule>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Rule
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _item =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * This is a one-shot version of observeEnabled, and its result order is likewise undefined.
   */
  public override suspend fun getEnabled(): List<Rule> {
    val _sql: String = "SELECT * FROM rules WHERE enabled = 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 0)
    return CoroutinesRoom.execute(__db, false, CancellationSignal(), object : Callable<List<Rule>> {
      public override fun call(): List<Rule> {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          val _result: MutableList<Rule> = ArrayList<Rule>(_cursor.getCount())
          while (_cursor.moveToNext()) {
            val _item: Rule
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _item =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
            _result.add(_item)
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * Returns null when no row has this id. Only the first row of the cursor is read.
   */
  public override suspend fun getById(id: Long): Rule? {
    val _sql: String = "SELECT * FROM rules WHERE id = ?"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindLong(_argIndex, id)
    return CoroutinesRoom.execute(__db, false, CancellationSignal(), object : Callable<Rule?> {
      public override fun call(): Rule? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          val _result: Rule?
          if (_cursor.moveToFirst()) {
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _result =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * LIMIT 1 keeps only one row. If several rules share a name, the query does not define which one
   * is returned. Returns null when no rule has the name.
   */
  public override suspend fun getByName(name: String): Rule? {
    val _sql: String = "SELECT * FROM rules WHERE name = ? LIMIT 1"
    val _statement: RoomSQLiteQuery = acquire(_sql, 1)
    var _argIndex: Int = 1
    _statement.bindString(_argIndex, name)
    return CoroutinesRoom.execute(__db, false, CancellationSignal(), object : Callable<Rule?> {
      public override fun call(): Rule? {
        val _cursor: Cursor = query(__db, _statement, false, null)
        try {
          val _cursorIndexOfId: Int = getColumnIndexOrThrow(_cursor, "id")
          val _cursorIndexOfName: Int = getColumnIndexOrThrow(_cursor, "name")
          val _cursorIndexOfGestureType: Int = getColumnIndexOrThrow(_cursor, "gestureType")
          val _cursorIndexOfActionsJson: Int = getColumnIndexOrThrow(_cursor, "actionsJson")
          val _cursorIndexOfConditionsJson: Int = getColumnIndexOrThrow(_cursor, "conditionsJson")
          val _cursorIndexOfEnabled: Int = getColumnIndexOrThrow(_cursor, "enabled")
          val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_cursor, "createdAt")
          val _cursorIndexOfTriggerJson: Int = getColumnIndexOrThrow(_cursor, "triggerJson")
          val _cursorIndexOfLocalVarsJson: Int = getColumnIndexOrThrow(_cursor, "localVarsJson")
          val _cursorIndexOfOptionsJson: Int = getColumnIndexOrThrow(_cursor, "optionsJson")
          val _result: Rule?
          if (_cursor.moveToFirst()) {
            val _tmpId: Long
            _tmpId = _cursor.getLong(_cursorIndexOfId)
            val _tmpName: String
            _tmpName = _cursor.getString(_cursorIndexOfName)
            val _tmpGestureType: String
            _tmpGestureType = _cursor.getString(_cursorIndexOfGestureType)
            val _tmpActionsJson: String
            _tmpActionsJson = _cursor.getString(_cursorIndexOfActionsJson)
            val _tmpConditionsJson: String
            _tmpConditionsJson = _cursor.getString(_cursorIndexOfConditionsJson)
            val _tmpEnabled: Boolean
            val _tmp: Int
            _tmp = _cursor.getInt(_cursorIndexOfEnabled)
            _tmpEnabled = _tmp != 0
            val _tmpCreatedAt: Long
            _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt)
            val _tmpTriggerJson: String
            _tmpTriggerJson = _cursor.getString(_cursorIndexOfTriggerJson)
            val _tmpLocalVarsJson: String
            _tmpLocalVarsJson = _cursor.getString(_cursorIndexOfLocalVarsJson)
            val _tmpOptionsJson: String
            _tmpOptionsJson = _cursor.getString(_cursorIndexOfOptionsJson)
            _result =
                Rule(_tmpId,_tmpName,_tmpGestureType,_tmpActionsJson,_tmpConditionsJson,_tmpEnabled,_tmpCreatedAt,_tmpTriggerJson,_tmpLocalVarsJson,_tmpOptionsJson)
          } else {
            _result = null
          }
          return _result
        } finally {
          _cursor.close()
          _statement.release()
        }
      }
    })
  }

  /**
   * No type converters are needed, because every Rule field maps directly to an integer or text
   * column.
   */
  public companion object {
    @JvmStatic
    public fun getRequiredConverters(): List<Class<*>> = emptyList()
  }
}
