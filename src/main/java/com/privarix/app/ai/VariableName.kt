/*
 * Maps a Variable to its name, for joining the preview's variable list.
 */
package com.privarix.app.ai

import com.privarix.app.data.model.Variable

internal val VariableName = { v: Variable -> v.name }
