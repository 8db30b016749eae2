package com.privarix.app.lightning

import android.content.Context
import android.view.accessibility.AccessibilityNodeInfo
import com.privarix.app.data.model.Rule
import com.privarix.app.system.AppUninstall
import com.privarix.app.system.NameMatch
import com.privarix.app.system.SystemActions
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LightningTools(val context: Context) {
  // The call waiting for the user to pick one of its options.
  @Volatile private var pending: Pending? = null

  /**
   * Use of this callback is not shown here.
   */
  @Volatile var self: ((String) -> String?)? = null

  class UiEl(
      val label: String,
      val pkg: String,
      val node: AccessibilityNodeInfo,
      val onScreen: Boolean,
      val clickable: Boolean,
      val role: String,
      val own: Boolean
  )

  data class Feat(
      val label: Int,
      val ns: String,
      val key: String,
      val on: String,
      val off: String,
      val extraKeys: List<String> = emptyList()
  )

  data class Contact(val name: String, val number: String)

  /** A call waiting for the user to choose among [options], created at [at]. */
  data class Pending(val call: LtCall, val options: List<NameMatch.Target>, val at: Long)

  sealed class AppPick {
    data class One(val check: AppUninstall.Check) : AppPick()

    data class Many(val options: List<NameMatch.Target>) : AppPick()

    data class None(val near: String) : AppPick()

    object Missing : AppPick()
  }

  suspend fun resolve(s: String): Any? = withContext(Dispatchers.IO) {
    // A blank name returns null without a search, and the lookup runs on the IO dispatcher.
    if (s.isBlank()) null else servicePick(s)
  }

  /** Maps a name to a concrete call: an accessibility service first, then a rule
   *  (score 80), then an app (score 78). */
  suspend fun resolveNamed(call: LtCall): LtCall? {
    val name = call.str("name")
    val state = call.str("state")
    if (name.isBlank()) return null
    // Services are checked first, so a name that also fits a rule or app goes to the service.
    val s = servicePick(name)
    if (s is NameMatch.Pick.One)
        return LtCall(
            "set_a11y_service",
            JsonObject().apply {
              addProperty("name", s.target.label)
              addProperty("state", state)
              addProperty("component", s.target.id)
            })
    // Several services match, so the call carries only the typed name and no component, leaving
    // the choice among them open.
    if (s is NameMatch.Pick.Many)
        return LtCall("set_a11y_service", JsonObject().apply { addProperty("name", name); addProperty("state", state) })
    // Rules and apps cannot be switched off, so an OFF request that matched no service resolves to
    // nothing.
    if (mode(state) == "OFF") return null
    // Rules are tried before apps and need a score of at least 80, against 78 for apps.
    LtLocal.best(name, rules(), 80) { rule: Rule -> rule.name }?.let {
      return LtCall("run_rule", JsonObject().apply { addProperty("rule_name", it.first.name) })
    }
    LtLocal.best(name, apps(), 78) { it.first }?.let { a ->
      return LtCall("open_app", JsonObject().apply { addProperty("app_name", a.first.first) })
    }
    return null
  }

  /** The single accessibility service matching [name], with its match score;
   *  null unless exactly one matches. */
  fun serviceByName(name: String, kind: NameMatch.Kind): Pair<SystemActions.A11yService, Int?>? {
    val s = servicePick(name, kind)
    val one = s as? NameMatch.Pick.One ?: return null
    // The picked target is looked up again in the current service list; if it is no longer there,
    // the result is null.
    val svc = services().firstOrNull { it.component == one.target.id } ?: return null
    return Pair(svc, one.score)
  }

  fun servicePick(name: String, kind: NameMatch.Kind = NameMatch.Kind.ANY): NameMatch.Pick =
      NameMatch.pick(name, services().map { target(it) }, LtLocal::score, kind = kind)

  /** Only uninstall calls need the strict confirmation. */
  fun strictConfirm(call: LtCall): Boolean = call.name == "uninstall_app"
}
