package com.privarix.app.edition

import z0.t_2
import z0.v_2

/** Semantics block applied to the usage log section. */
internal val UsageLogSemanticsInvisible: (v_2) -> Unit = { s -> t_2.f(s) }
