/*
 * Gathers the rule editor's fixed labels, hints and button contents into one object, so callers
 * read each one as a stored value instead of creating a lambda where it is used. The entries come
 * in three kinds. Some reference a label object or value directly. Some are small lambdas that
 * call a label object's content(). The rest are built with composableLambdaInstance from a numeric
 * key, a boolean and a block object. The RowScope entries fit button content slots, and the
 * no-argument entries fit label and placeholder slots. The untyped Function2 and Function3 entries
 * must be cast by whoever reads them. All fields are set together when the object is first
 * accessed.
 */
package com.privarix.app.ui.rule

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each lambda as one shared instance, so recomposition passes the same object and callers
 * that compare lambdas can skip work.
 */
// Named after its file: the Compose compiler generates ComposableSingletons$RuleEditorFieldsKt itself.
internal object ComposableSingletonsRuleEditorFieldsKt {
    /**
     * The number is a fixed group key; changing it makes the runtime treat the content as a new
     * group and drop its remembered state.
     */
    internal val lambda_1: @Composable RowScope.() -> Unit = InsertValueLabel
    /**
     * Function2 entries take only the composer and change flags; Function3 entries also take one
     * leading receiver or argument.
     */
    internal val lambda_10: @Composable () -> Unit = { VibPatternHint.content() }
    /**
     * with(AddNotifButtonLabel) brings that object's RowScope.content extension into scope, and
     * the lambda's own RowScope receiver is the row it is called in.
     */
    internal val lambda_11: @Composable RowScope.() -> Unit = { with(AddNotifButtonLabel) { content() } }
    /**
     * Typed only as Function2 with star projections, so a reader must cast it to the composable
     * type it expects before calling it; the block object passed in decides what is drawn.
     */
    internal val lambda_12: Function2<*, *, *> = composableLambdaInstance(-810888806, false, `ComposableSingletons$RuleEditorFieldsKt$4`)
    internal val lambda_13: Function2<*, *, *> = composableLambdaInstance(-337369863, false, `ComposableSingletons$RuleEditorFieldsKt$5`)
    internal val lambda_14: Function2<*, *, *> = composableLambdaInstance(-359221050, false, `ComposableSingletons$RuleEditorFieldsKt$6`)
    internal val lambda_15: Function2<*, *, *> = composableLambdaInstance(93546938, false, `ComposableSingletons$RuleEditorFieldsKt$7`)
    internal val lambda_16: Function2<*, *, *> = composableLambdaInstance(-427414797, false, `ComposableSingletons$RuleEditorFieldsKt$8`)
    internal val lambda_17: Function2<*, *, *> = composableLambdaInstance(672919808, false, `ComposableSingletons$RuleEditorFieldsKt$9`)
    /**
     * CurrentSsidLabel is an object implementing the RowScope composable function type, so it is
     * stored directly with no wrapping lambda.
     */
    internal val lambda_18: @Composable RowScope.() -> Unit = CurrentSsidLabel
    /**
     * Stored without a wrapper, as are lambda_1, lambda_2, lambda_18 and lambda_20 to lambda_22.
     */
    internal val lambda_19: @Composable () -> Unit = TriggerNumberLabel
    /**
     * Field numbers and class suffixes follow different orders, so look up each class by its
     * suffix, not by the field's number.
     */
    internal val lambda_2: @Composable () -> Unit = NoContent
    internal val lambda_20: @Composable () -> Unit = TriggerNumberHint
    internal val lambda_21: @Composable () -> Unit = NotifTextLabel
    internal val lambda_22: @Composable () -> Unit = TriggerDateLabel
    /**
     * Wraps the content() call in a lambda so the field has the plain composable type that label
     * and placeholder slots take.
     */
    internal val lambda_23: @Composable () -> Unit = { TriggerDateHint.content() }
    internal val lambda_24: @Composable () -> Unit = { TriggerPlaceLabel.content() }
    internal val lambda_25: @Composable RowScope.() -> Unit = { with(OpenExactAlarmLabel) { content() } }
    internal val lambda_26: @Composable () -> Unit = { TriggerTimeLabel.content() }
    internal val lambda_27: @Composable () -> Unit = { TriggerTimeHint.content() }
    internal val lambda_28: @Composable () -> Unit = { LatitudeLabel.content() }
    internal val lambda_29: @Composable () -> Unit = { LongitudeLabel.content() }
    /**
     * The final false marks the lambda as not tracked, so it never captures changing values and
     * stays valid for the process lifetime.
     */
    internal val lambda_3: @Composable RowScope.() -> Unit = { with(CancelLabel) { content() } }
    internal val lambda_30: @Composable RowScope.() -> Unit = { with(UseCurrentLocationLabel) { content() } }
    internal val lambda_31: @Composable RowScope.() -> Unit = { with(PlaceDialogSaveLabel) { content() } }
    internal val lambda_32: @Composable RowScope.() -> Unit = { with(PlaceDialogCancelLabel) { content() } }
    internal val lambda_33: @Composable () -> Unit = { RangeFromLabel.content() }
    internal val lambda_34: @Composable () -> Unit = { RangeToLabel.content() }
    internal val lambda_35: @Composable RowScope.() -> Unit = { with(RangeDialogSaveLabel) { content() } }
    internal val lambda_36: @Composable RowScope.() -> Unit = { with(RangeDialogCancelLabel) { content() } }
    internal val lambda_37: @Composable () -> Unit = { VarNameLabel.content() }
    internal val lambda_38: @Composable () -> Unit = { VarValueLabel.content() }
    /**
     * lambda_8 and lambda_39 to lambda_41 are the Function3 entries; every other
     * composableLambdaInstance entry here is a Function2.
     */
    internal val lambda_39: Function3<*, *, *, *> = composableLambdaInstance(-508562034, false, `ComposableSingletons$RuleEditorFieldsKt$33`)
    /**
     * Each composableLambdaInstance call runs once, during the object's initialisation, so every
     * read of this field returns the same instance.
     */
    internal val lambda_4: Function2<*, *, *> = composableLambdaInstance(-938548341, false, `ComposableSingletons$RuleEditorFieldsKt$34`)
    internal val lambda_40: Function3<*, *, *, *> = composableLambdaInstance(-608361421, false, `ComposableSingletons$RuleEditorFieldsKt$35`)
    internal val lambda_41: Function3<*, *, *, *> = composableLambdaInstance(789395004, false, `ComposableSingletons$RuleEditorFieldsKt$36`)
    internal val lambda_5: Function2<*, *, *> = composableLambdaInstance(-1395434873, false, `ComposableSingletons$RuleEditorFieldsKt$37`)
    internal val lambda_6: Function2<*, *, *> = composableLambdaInstance(2146806323, false, `ComposableSingletons$RuleEditorFieldsKt$38`)
    internal val lambda_7: Function2<*, *, *> = composableLambdaInstance(-2085786514, false, `ComposableSingletons$RuleEditorFieldsKt$39`)
    internal val lambda_8: Function3<*, *, *, *> = composableLambdaInstance(-645485165, false, `ComposableSingletons$RuleEditorFieldsKt$40`)
    /**
     * Renaming or removing a field breaks every composable that reads it, since each one is
     * referenced by name.
     */
    internal val lambda_9: Function2<*, *, *> = composableLambdaInstance(1329494485, false, `ComposableSingletons$RuleEditorFieldsKt$41`)
}
