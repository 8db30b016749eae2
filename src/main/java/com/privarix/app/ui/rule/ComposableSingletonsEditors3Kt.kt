package com.privarix.app.ui.rule

import V.ComposableLambdaImpl

/**
 * Holds each lambda as one shared instance, so recomposition passes the same object and callers
 * that compare lambdas can skip work.
 */
internal object `ComposableSingletons$Editors3Kt` {
    /**
     * The number is a fixed group key; changing it makes the runtime treat the content as a new
     * group and drop its remembered state.
     */
    internal val lambda_1: Function3<*, *, *, *> = ComposableLambdaImpl(-958741164, `ComposableSingletons$Editors3Kt$1`.INSTANCE, false)
    /**
     * Function2 entries take only the composer and change flags; Function3 entries also take one
     * leading receiver or argument.
     */
    internal val lambda_10: Function2<*, *, *> = ComposableLambdaImpl(1307643298, `ComposableSingletons$Editors3Kt$2`.INSTANCE, false)
    internal val lambda_11: Function3<*, *, *, *> = ComposableLambdaImpl(-1075730986, `ComposableSingletons$Editors3Kt$3`.INSTANCE, false)
    internal val lambda_12: Function2<*, *, *> = ComposableLambdaImpl(-810888806, `ComposableSingletons$Editors3Kt$4`.INSTANCE, false)
    internal val lambda_13: Function2<*, *, *> = ComposableLambdaImpl(-337369863, `ComposableSingletons$Editors3Kt$5`.INSTANCE, false)
    internal val lambda_14: Function2<*, *, *> = ComposableLambdaImpl(-359221050, `ComposableSingletons$Editors3Kt$6`.INSTANCE, false)
    internal val lambda_15: Function2<*, *, *> = ComposableLambdaImpl(93546938, `ComposableSingletons$Editors3Kt$7`.INSTANCE, false)
    internal val lambda_16: Function2<*, *, *> = ComposableLambdaImpl(-427414797, `ComposableSingletons$Editors3Kt$8`.INSTANCE, false)
    internal val lambda_17: Function2<*, *, *> = ComposableLambdaImpl(672919808, `ComposableSingletons$Editors3Kt$9`.INSTANCE, false)
    internal val lambda_18: Function3<*, *, *, *> = ComposableLambdaImpl(-675551850, `ComposableSingletons$Editors3Kt$10`.INSTANCE, false)
    internal val lambda_19: Function2<*, *, *> = ComposableLambdaImpl(-1562158256, `ComposableSingletons$Editors3Kt$11`.INSTANCE, false)
    /**
     * Field numbers and class suffixes follow different orders, so look up each class by its
     * suffix, not by the field's number.
     */
    internal val lambda_2: Function2<*, *, *> = ComposableLambdaImpl(-647353585, `ComposableSingletons$Editors3Kt$12`.INSTANCE, false)
    internal val lambda_20: Function2<*, *, *> = ComposableLambdaImpl(-461823651, `ComposableSingletons$Editors3Kt$13`.INSTANCE, false)
    internal val lambda_21: Function2<*, *, *> = ComposableLambdaImpl(922905455, `ComposableSingletons$Editors3Kt$14`.INSTANCE, false)
    internal val lambda_22: Function2<*, *, *> = ComposableLambdaImpl(-211838004, `ComposableSingletons$Editors3Kt$15`.INSTANCE, false)
    internal val lambda_23: Function2<*, *, *> = ComposableLambdaImpl(888496601, `ComposableSingletons$Editors3Kt$16`.INSTANCE, false)
    internal val lambda_24: Function2<*, *, *> = ComposableLambdaImpl(-154701023, `ComposableSingletons$Editors3Kt$17`.INSTANCE, false)
    internal val lambda_25: Function3<*, *, *, *> = ComposableLambdaImpl(-211407904, `ComposableSingletons$Editors3Kt$18`.INSTANCE, false)
    internal val lambda_26: Function2<*, *, *> = ComposableLambdaImpl(1791675905, `ComposableSingletons$Editors3Kt$19`.INSTANCE, false)
    internal val lambda_27: Function2<*, *, *> = ComposableLambdaImpl(1805369870, `ComposableSingletons$Editors3Kt$20`.INSTANCE, false)
    internal val lambda_28: Function2<*, *, *> = ComposableLambdaImpl(-1870516394, `ComposableSingletons$Editors3Kt$21`.INSTANCE, false)
    internal val lambda_29: Function2<*, *, *> = ComposableLambdaImpl(-1617131315, `ComposableSingletons$Editors3Kt$22`.INSTANCE, false)
    /**
     * The final false marks the lambda as not tracked, so it never captures changing values and
     * stays valid for the process lifetime.
     */
    internal val lambda_3: Function3<*, *, *, *> = ComposableLambdaImpl(1244387696, `ComposableSingletons$Editors3Kt$23`.INSTANCE, false)
    internal val lambda_30: Function3<*, *, *, *> = ComposableLambdaImpl(-1487295431, `ComposableSingletons$Editors3Kt$24`.INSTANCE, false)
    internal val lambda_31: Function3<*, *, *, *> = ComposableLambdaImpl(237742626, `ComposableSingletons$Editors3Kt$25`.INSTANCE, false)
    internal val lambda_32: Function3<*, *, *, *> = ComposableLambdaImpl(81762084, `ComposableSingletons$Editors3Kt$26`.INSTANCE, false)
    internal val lambda_33: Function2<*, *, *> = ComposableLambdaImpl(1740413150, `ComposableSingletons$Editors3Kt$27`.INSTANCE, false)
    internal val lambda_34: Function2<*, *, *> = ComposableLambdaImpl(369656405, `ComposableSingletons$Editors3Kt$28`.INSTANCE, false)
    internal val lambda_35: Function3<*, *, *, *> = ComposableLambdaImpl(613166647, `ComposableSingletons$Editors3Kt$29`.INSTANCE, false)
    internal val lambda_36: Function3<*, *, *, *> = ComposableLambdaImpl(1560204533, `ComposableSingletons$Editors3Kt$30`.INSTANCE, false)
    internal val lambda_37: Function2<*, *, *> = ComposableLambdaImpl(-1128149985, `ComposableSingletons$Editors3Kt$31`.INSTANCE, false)
    internal val lambda_38: Function2<*, *, *> = ComposableLambdaImpl(1283883720, `ComposableSingletons$Editors3Kt$32`.INSTANCE, false)
    internal val lambda_39: Function3<*, *, *, *> = ComposableLambdaImpl(-508562034, `ComposableSingletons$Editors3Kt$33`.INSTANCE, false)
    internal val lambda_4: Function2<*, *, *> = ComposableLambdaImpl(-938548341, `ComposableSingletons$Editors3Kt$34`.INSTANCE, false)
    internal val lambda_40: Function3<*, *, *, *> = ComposableLambdaImpl(-608361421, `ComposableSingletons$Editors3Kt$35`.INSTANCE, false)
    internal val lambda_41: Function3<*, *, *, *> = ComposableLambdaImpl(789395004, `ComposableSingletons$Editors3Kt$36`.INSTANCE, false)
    internal val lambda_5: Function2<*, *, *> = ComposableLambdaImpl(-1395434873, `ComposableSingletons$Editors3Kt$37`.INSTANCE, false)
    internal val lambda_6: Function2<*, *, *> = ComposableLambdaImpl(2146806323, `ComposableSingletons$Editors3Kt$38`.INSTANCE, false)
    internal val lambda_7: Function2<*, *, *> = ComposableLambdaImpl(-2085786514, `ComposableSingletons$Editors3Kt$39`.INSTANCE, false)
    internal val lambda_8: Function3<*, *, *, *> = ComposableLambdaImpl(-645485165, `ComposableSingletons$Editors3Kt$40`.INSTANCE, false)
    /**
     * Renaming or removing a field breaks every composable that reads it, since each one is
     * referenced by name.
     */
    internal val lambda_9: Function2<*, *, *> = ComposableLambdaImpl(1329494485, `ComposableSingletons$Editors3Kt$41`.INSTANCE, false)
}
