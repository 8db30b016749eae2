package com.privarix.app.ui

/**
 * 导航路由常量集中管理。
 *
 *   home          首页
 *   rules         动作列表
 *   edit_rule     动作编辑器
 *   templates     推荐动作
 *   variables     自定义变量
 *   ai            AI 配置
 *   import_export 导入/导出
 *   settings      设置
 *   about         关于
 */
object Routes {
    const val HOME = "home"
    const val RULES = "rules"
    /**
     * The route keeps ruleId as an optional query argument, so "edit_rule" with no query still
     * matches this pattern.
     */
    const val EDIT_RULE = "edit_rule?ruleId={ruleId}"
    const val TEMPLATES = "templates"
    const val VARIABLES = "variables"
    const val AI = "ai"
    const val IMPORT_EXPORT = "import_export"
    const val SETTINGS = "settings"
    const val ABOUT = "about"

    /** 构造编辑规则的路由，ruleId 默认为 -1。 */
    fun editRule(ruleId: Long = -1L): String = "edit_rule?ruleId=$ruleId"
}
