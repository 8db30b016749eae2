package com.bralavan.screenreader.ui

import com.bralavan.screenreader.R
import org.json.JSONArray
import org.json.JSONObject

/**
 * Invert or delete one constraint the user tapped in the condition list.
 * Updates the action's conditions, persists the gesture's actions through the
 * activity, then reopens the list if any constraints remain or falls back to
 * the action options when the last one was removed.
 */
internal class ConstraintItemCallback(
    private val conds: JSONArray,
    private val activity: MainActivity,
    private val constraint: JSONObject,
    private val gesture: String,
    private val actions: JSONArray,
    private val position: Int,
) : Function1<Int, Unit> {

    override fun invoke(i: Int) {
        // Index i addresses the shared conds array, which is changed in place when the condition
        // is inverted.
        val c = conds.getJSONObject(i)
        activity.ui.choose(activity.condLabel(c),
            listOf(activity.formatString(R.string.cond_invert),
                activity.formatString(R.string.fsrx_delete))) { w ->
            if (w == 0) c.put("not", !c.optBoolean("not")) // invert
            else {
                // Deleting builds a new array without index i rather than removing in place.
                val rest = JSONArray()
                for (j in 0 until conds.length()) if (j != i) rest.put(conds.get(j)) // delete
                if (rest.length() == 0) {
                    // With no conditions left, "logic" and "groups" are removed together with
                    // "conds".
                    constraint.remove("conds"); constraint.remove("logic"); constraint.remove("groups")
                } else constraint.put("conds", rest)
            }
            // Save before navigating so the reopened screen shows the persisted state.
            activity.save(gesture, actions)
            // A missing "conds" counts as zero, so this falls back to the action options.
            if ((constraint.optJSONArray("conds")?.length() ?: 0) > 0)
                activity.constraints(gesture, position) else activity.actionOptions(gesture, position)
        }
    }
}
