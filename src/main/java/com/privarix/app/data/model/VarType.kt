package com.privarix.app.data.model

/**
 * How a [Variable]'s text value is read: as plain text, a number, or a boolean.
 */
enum class VarType { TEXT, NUMBER, BOOLEAN }
