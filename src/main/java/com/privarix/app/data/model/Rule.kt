package com.privarix.app.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Actions, conditions, trigger, local variables and options are kept as JSON text columns;
 * createdAt is set when the object is built, not on insert.
 */
@Entity(tableName = "rules")
data class Rule(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val gestureType: String,
    val actionsJson: String = "[]",
    val conditionsJson: String = "[]",
    val enabled: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val triggerJson: String = "",
    // JSON array of local variable definitions
    val localVarsJson: String = "[]",
    // JSON object of per-rule options: {"allowShell": bool, "allowAutoReply": bool}
    val optionsJson: String = "{}",
)
