package com.privarix.app.ui.rule

import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds each lambda as one shared instance, so recomposition passes the same object and callers
 * that compare lambdas can skip work.
 */
internal object `ComposableSingletons$Editors3Kt` {
    /**
     * The number is a fixed group key; changing it makes the runtime treat the content as a new
     * group and drop its remembered state.
     */
    internal val lambda_1: Function3<*, *, *, *> = composableLambdaInstance(-958741164, false, `ComposableSingletons$Editors3Kt$1`)
    /**
     * Function2 entries take only the composer and change flags; Function3 entries also take one
     * leading receiver or argument.
     */
    internal val lambda_10: Function2<*, *, *> = composableLambdaInstance(1307643298, false, `ComposableSingletons$Editors3Kt$2`)
    internal val lambda_11: Function3<*, *, *, *> = composableLambdaInstance(-1075730986, false, `ComposableSingletons$Editors3Kt$3`)
    internal val lambda_12: Function2<*, *, *> = composableLambdaInstance(-810888806, false, `ComposableSingletons$Editors3Kt$4`)
    internal val lambda_13: Function2<*, *, *> = composableLambdaInstance(-337369863, false, `ComposableSingletons$Editors3Kt$5`)
    internal val lambda_14: Function2<*, *, *> = composableLambdaInstance(-359221050, false, `ComposableSingletons$Editors3Kt$6`)
    internal val lambda_15: Function2<*, *, *> = composableLambdaInstance(93546938, false, `ComposableSingletons$Editors3Kt$7`)
    internal val lambda_16: Function2<*, *, *> = composableLambdaInstance(-427414797, false, `ComposableSingletons$Editors3Kt$8`)
    internal val lambda_17: Function2<*, *, *> = composableLambdaInstance(672919808, false, `ComposableSingletons$Editors3Kt$9`)
    internal val lambda_18: Function3<*, *, *, *> = composableLambdaInstance(-675551850, false, `ComposableSingletons$Editors3Kt$10`)
    internal val lambda_19: Function2<*, *, *> = composableLambdaInstance(-1562158256, false, `ComposableSingletons$Editors3Kt$11`)
    /**
     * Field numbers and class suffixes follow different orders, so look up each class by its
     * suffix, not by the field's number.
     */
    internal val lambda_2: Function2<*, *, *> = composableLambdaInstance(-647353585, false, `ComposableSingletons$Editors3Kt$12`)
    internal val lambda_20: Function2<*, *, *> = composableLambdaInstance(-461823651, false, `ComposableSingletons$Editors3Kt$13`)
    internal val lambda_21: Function2<*, *, *> = composableLambdaInstance(922905455, false, `ComposableSingletons$Editors3Kt$14`)
    internal val lambda_22: Function2<*, *, *> = composableLambdaInstance(-211838004, false, `ComposableSingletons$Editors3Kt$15`)
    internal val lambda_23: Function2<*, *, *> = composableLambdaInstance(888496601, false, `ComposableSingletons$Editors3Kt$16`)
    internal val lambda_24: Function2<*, *, *> = composableLambdaInstance(-154701023, false, `ComposableSingletons$Editors3Kt$17`)
    internal val lambda_25: Function3<*, *, *, *> = composableLambdaInstance(-211407904, false, `ComposableSingletons$Editors3Kt$18`)
    internal val lambda_26: Function2<*, *, *> = composableLambdaInstance(1791675905, false, `ComposableSingletons$Editors3Kt$19`)
    internal val lambda_27: Function2<*, *, *> = composableLambdaInstance(1805369870, false, `ComposableSingletons$Editors3Kt$20`)
    internal val lambda_28: Function2<*, *, *> = composableLambdaInstance(-1870516394, false, `ComposableSingletons$Editors3Kt$21`)
    internal val lambda_29: Function2<*, *, *> = composableLambdaInstance(-1617131315, false, `ComposableSingletons$Editors3Kt$22`)
    /**
     * The final false marks the lambda as not tracked, so it never captures changing values and
     * stays valid for the process lifetime.
     */
    internal val lambda_3: Function3<*, *, *, *> = composableLambdaInstance(1244387696, false, `ComposableSingletons$Editors3Kt$23`)
    internal val lambda_30: Function3<*, *, *, *> = composableLambdaInstance(-1487295431, false, `ComposableSingletons$Editors3Kt$24`)
    internal val lambda_31: Function3<*, *, *, *> = composableLambdaInstance(237742626, false, `ComposableSingletons$Editors3Kt$25`)
    internal val lambda_32: Function3<*, *, *, *> = composableLambdaInstance(81762084, false, `ComposableSingletons$Editors3Kt$26`)
    internal val lambda_33: Function2<*, *, *> = composableLambdaInstance(1740413150, false, `ComposableSingletons$Editors3Kt$27`)
    internal val lambda_34: Function2<*, *, *> = composableLambdaInstance(369656405, false, `ComposableSingletons$Editors3Kt$28`)
    internal val lambda_35: Function3<*, *, *, *> = composableLambdaInstance(613166647, false, `ComposableSingletons$Editors3Kt$29`)
    internal val lambda_36: Function3<*, *, *, *> = composableLambdaInstance(1560204533, false, `ComposableSingletons$Editors3Kt$30`)
    internal val lambda_37: Function2<*, *, *> = composableLambdaInstance(-1128149985, false, `ComposableSingletons$Editors3Kt$31`)
    internal val lambda_38: Function2<*, *, *> = composableLambdaInstance(1283883720, false, `ComposableSingletons$Editors3Kt$32`)
    internal val lambda_39: Function3<*, *, *, *> = composableLambdaInstance(-508562034, false, `ComposableSingletons$Editors3Kt$33`)
    internal val lambda_4: Function2<*, *, *> = composableLambdaInstance(-938548341, false, `ComposableSingletons$Editors3Kt$34`)
    internal val lambda_40: Function3<*, *, *, *> = composableLambdaInstance(-608361421, false, `ComposableSingletons$Editors3Kt$35`)
    internal val lambda_41: Function3<*, *, *, *> = composableLambdaInstance(789395004, false, `ComposableSingletons$Editors3Kt$36`)
    internal val lambda_5: Function2<*, *, *> = composableLambdaInstance(-1395434873, false, `ComposableSingletons$Editors3Kt$37`)
    internal val lambda_6: Function2<*, *, *> = composableLambdaInstance(2146806323, false, `ComposableSingletons$Editors3Kt$38`)
    internal val lambda_7: Function2<*, *, *> = composableLambdaInstance(-2085786514, false, `ComposableSingletons$Editors3Kt$39`)
    internal val lambda_8: Function3<*, *, *, *> = composableLambdaInstance(-645485165, false, `ComposableSingletons$Editors3Kt$40`)
    /**
     * Renaming or removing a field breaks every composable that reads it, since each one is
     * referenced by name.
     */
    internal val lambda_9: Function2<*, *, *> = composableLambdaInstance(1329494485, false, `ComposableSingletons$Editors3Kt$41`)
}
