/*
 * Builds forty-six composable lambda objects once, when the object is first touched, and keeps
 * them as read-only internal fields that other code in this module passes wherever a composable
 * content slot is expected. Every value comes from composableLambdaInstance, which wraps a named
 * block object under an integer key and, with the false flag used throughout, leaves it untracked.
 * Two shapes appear: Function2 values take only the Composer and an Int of change flags, while
 * Function3 values take one extra leading argument first. Kotlin initializes object properties in
 * declaration order on first access, so all fields exist together afterwards and are never
 * reassigned.
 */
package com.privarix.app.ui.rule

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each composable lambda that captures nothing as one shared instance. Every recomposition
 * then passes the same object, so callers can skip content that has not changed.
 */
// Named after its file: the Compose compiler generates ComposableSingletons$EditRuleScreenKt itself.
object ComposableSingletonsEditRuleScreen {
  /**
   * The first argument is the group key Compose records for this lambda in composition; the false
   * flag marks the instance untracked, so no recompose scope is set up for it, which suits a block
   * that reads no changing outside state.
   */
  internal val lambda_1: Function2<Composer, Int, Any?> = composableLambdaInstance(-103961594, false, `ComposableSingletons$EditRuleScreenKt$1`)

  /**
   * Field order and block order do not match: lambda_1 wraps block 1 but lambda_2 wraps block 12,
   * so find a field's content by the block it names, not by its position in the list.
   */
  internal val lambda_2: Function2<Composer, Int, Any?> = composableLambdaInstance(1162884424, false, `ComposableSingletons$EditRuleScreenKt$12`)

  /**
   * The leading Any? parameter carries the single value the receiving slot hands in, such as a
   * scope receiver, ahead of the Composer and the change-flag Int; its static type is erased here,
   * so the block itself decides how to read it.
   */
  internal val lambda_3: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(42143931, false, `ComposableSingletons$EditRuleScreenKt$23`)

  internal val lambda_4: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(859579983, false, `ComposableSingletons$EditRuleScreenKt$34`)

  /**
   * Blocks 42 through 46 are wrapped by five consecutive fields, lambda_5 to lambda_9, before the
   * list returns to block 2.
   */
  internal val lambda_5: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1502456053, false, `ComposableSingletons$EditRuleScreenKt$42`)

  internal val lambda_6: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1093462686, false, `ComposableSingletons$EditRuleScreenKt$43`)

  internal val lambda_7: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-753132620, false, `ComposableSingletons$EditRuleScreenKt$44`)

  internal val lambda_8: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-539515534, false, `ComposableSingletons$EditRuleScreenKt$45`)

  internal val lambda_9: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(4417230, false, `ComposableSingletons$EditRuleScreenKt$46`)

  /**
   * A Function2 field like this fits a slot that supplies no argument; Compose calls it with just
   * the current Composer and an Int whose bits report which inputs changed.
   */
  internal val lambda_10: Function2<Composer, Int, Any?> = composableLambdaInstance(-209426033, false, `ComposableSingletons$EditRuleScreenKt$2`)

  internal val lambda_11: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1112186632, false, `ComposableSingletons$EditRuleScreenKt$3`)

  internal val lambda_12: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1745631567, false, `ComposableSingletons$EditRuleScreenKt$4`)

  internal val lambda_13: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1820347587, false, `ComposableSingletons$EditRuleScreenKt$5`)

  internal val lambda_14: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(192213420, false, `ComposableSingletons$EditRuleScreenKt$6`)

  internal val lambda_15: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(325800331, false, `ComposableSingletons$EditRuleScreenKt$7`)

  internal val lambda_16: Function2<Composer, Int, Any?> = composableLambdaInstance(893084228, false, `ComposableSingletons$EditRuleScreenKt$8`)

  internal val lambda_17: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(460271193, false, `ComposableSingletons$EditRuleScreenKt$9`)

  internal val lambda_18: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1157169257, false, `ComposableSingletons$EditRuleScreenKt$10`)

  /**
   * Block 12 is skipped in this run because lambda_2 already holds it, so the next field jumps to
   * block 13.
   */
  internal val lambda_19: Function2<Composer, Int, Any?> = composableLambdaInstance(-1222447566, false, `ComposableSingletons$EditRuleScreenKt$11`)

  internal val lambda_20: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-475382841, false, `ComposableSingletons$EditRuleScreenKt$13`)

  internal val lambda_21: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1510747920, false, `ComposableSingletons$EditRuleScreenKt$14`)

  internal val lambda_22: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1721475858, false, `ComposableSingletons$EditRuleScreenKt$15`)

  internal val lambda_23: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1629320279, false, `ComposableSingletons$EditRuleScreenKt$16`)

  internal val lambda_24: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(2121849264, false, `ComposableSingletons$EditRuleScreenKt$17`)

  internal val lambda_25: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-73379602, false, `ComposableSingletons$EditRuleScreenKt$18`)

  internal val lambda_26: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1552119230, false, `ComposableSingletons$EditRuleScreenKt$19`)

  internal val lambda_27: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(50897411, false, `ComposableSingletons$EditRuleScreenKt$20`)

  internal val lambda_28: Function2<Composer, Int, Any?> = composableLambdaInstance(1183410969, false, `ComposableSingletons$EditRuleScreenKt$21`)

  internal val lambda_29: Function2<Composer, Int, Any?> = composableLambdaInstance(346616026, false, `ComposableSingletons$EditRuleScreenKt$22`)

  /**
   * Block 23 is likewise absent here because lambda_3 wraps it, and block 34 is later skipped for
   * the same reason, held by lambda_4.
   */
  internal val lambda_30: Function2<Composer, Int, Any?> = composableLambdaInstance(-490178917, false, `ComposableSingletons$EditRuleScreenKt$24`)

  internal val lambda_31: Function2<Composer, Int, Any?> = composableLambdaInstance(-538978492, false, `ComposableSingletons$EditRuleScreenKt$25`)

  internal val lambda_32: Function2<Composer, Int, Any?> = composableLambdaInstance(-946535384, false, `ComposableSingletons$EditRuleScreenKt$26`)

  internal val lambda_33: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(2021425097, false, `ComposableSingletons$EditRuleScreenKt$27`)

  internal val lambda_34: Function2<Composer, Int, Any?> = composableLambdaInstance(1968768932, false, `ComposableSingletons$EditRuleScreenKt$28`)

  internal val lambda_35: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(1911461903, false, `ComposableSingletons$EditRuleScreenKt$29`)

  internal val lambda_36: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(436924319, false, `ComposableSingletons$EditRuleScreenKt$30`)

  internal val lambda_37: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(228068147, false, `ComposableSingletons$EditRuleScreenKt$31`)

  internal val lambda_38: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-312361359, false, `ComposableSingletons$EditRuleScreenKt$32`)

  /**
   * Fields keep their declared type through composableLambdaInstance, so a Function2 value cannot
   * be passed where a Function3 slot is expected, or the reverse.
   */
  internal val lambda_39: Function2<Composer, Int, Any?> = composableLambdaInstance(52355596, false, `ComposableSingletons$EditRuleScreenKt$33`)

  internal val lambda_40: Function2<Composer, Int, Any?> = composableLambdaInstance(-933168203, false, `ComposableSingletons$EditRuleScreenKt$35`)

  internal val lambda_41: Function3<Any?, Composer, Int, Any?> = composableLambdaInstance(-1495125034, false, `ComposableSingletons$EditRuleScreenKt$36`)

  internal val lambda_42: Function2<Composer, Int, Any?> = composableLambdaInstance(-355529423, false, `ComposableSingletons$EditRuleScreenKt$37`)

  internal val lambda_43: Function2<Composer, Int, Any?> = composableLambdaInstance(1349533223, false, `ComposableSingletons$EditRuleScreenKt$38`)

  internal val lambda_44: Function2<Composer, Int, Any?> = composableLambdaInstance(241131828, false, `ComposableSingletons$EditRuleScreenKt$39`)

  internal val lambda_45: Function2<Composer, Int, Any?> = composableLambdaInstance(216285089, false, `ComposableSingletons$EditRuleScreenKt$40`)

  /**
   * As the last declaration, this field is created last during the object's first access, after
   * every field above it has been set.
   */
  internal val lambda_46: Function2<Composer, Int, Any?> = composableLambdaInstance(-623840978, false, `ComposableSingletons$EditRuleScreenKt$41`)
}
