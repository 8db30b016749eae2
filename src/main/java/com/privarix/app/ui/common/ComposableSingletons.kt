package com.privarix.app.ui.common

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.privarix.app.R

// 文本按钮内容：“完成”
internal val doneLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.done)) }
