/*
 * Holds the fixed catalog of remote filter lists that the update job downloads. Each entry has a
 * short name, a download URL and a license note. The job reads the entries in list order and
 * passes each name, with its downloaded text, to the compiler.
 */
package com.privarix.app.roles.browser.ab

/**
 * Filter-list catalog: each entry's name, download URL and license.
 */
object AbLists {
    /**
     * One catalog entry. The name goes to the compiler along with the text, the url is fetched
     * with a default GET request, and the license is text that the update path never reads.
     */
    data class FilterList(val name: String, val url: String, val license: String)

    /**
     * The order here sets the download order. Each entry adds one more request, and that request
     * must return 200 with at least 200 characters, or the whole update fails.
     */
    val ALL = listOf(
        FilterList("easylist", "https://easylist.to/easylist/easylist.txt",
            "EasyList: GPLv3 / CC BY-SA 3.0"),
        FilterList("easyprivacy", "https://easylist.to/easylist/easyprivacy.txt",
            "EasyPrivacy: GPLv3 / CC BY-SA 3.0"),
        FilterList("easylist_arabic", "https://easylist-downloads.adblockplus.org/Liste_AR.txt",
            "Liste AR (EasyList Arabic): CC BY-SA 3.0"),
        FilterList("adguard_base", "https://filters.adtidy.org/extension/ublock/filters/2.txt",
            "AdGuard Base: GPLv3"),
        FilterList("adguard_mobile", "https://filters.adtidy.org/extension/ublock/filters/11.txt",
            "AdGuard Mobile Ads: GPLv3"),
        FilterList("adguard_tracking", "https://filters.adtidy.org/extension/ublock/filters/3.txt",
            "AdGuard Tracking Protection: GPLv3"),
        FilterList("ubo_filters", "https://ublockorigin.github.io/uAssets/filters/filters.txt",
            "uBlock filters: GPLv3"),
        FilterList("ubo_privacy", "https://ublockorigin.github.io/uAssets/filters/privacy.txt",
            "uBlock filters – Privacy: GPLv3"),
        FilterList("ubo_unbreak", "https://ublockorigin.github.io/uAssets/filters/unbreak.txt",
            "uBlock filters – Unbreak: GPLv3"),
        FilterList("ubo_annoyances_lite", "https://ublockorigin.github.io/uAssets/filters/annoyances-others.txt",
            "uBlock filters – Annoyances (others): GPLv3"),
        FilterList("ubo_quickfixes", "https://ublockorigin.github.io/uAssets/filters/quick-fixes.txt",
            "uBlock filters – Quick fixes: GPLv3"),
        FilterList("peter_lowe", "https://pgl.yoyo.org/adservers/serverlist.php?hostformat=adblockplus&showintro=1&mimetype=plaintext",
            "Peter Lowe's list: free for personal use (pgl.yoyo.org)"),
        FilterList("oisd_big", "https://big.oisd.nl/",
            "OISD big: GPLv3"),
    )
}
