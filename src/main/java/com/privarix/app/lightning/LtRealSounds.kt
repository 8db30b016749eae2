/*
 * Finds, queues and plays real recorded sounds for the assistant's requests. find() resolves a
 * request against named tracks, then the asset catalog built by load(), then online archives, and
 * stores the result in list. play() only records a 1-based pending index; startPending() later
 * hands that item's url to the Player. The player's end callback runs finished(), which turns the
 * outcome into an app event telling the assistant to present the next sound or close. Android is
 * the MediaPlayer backend: it plays bundled assets, catalog streams, or files downloaded into a
 * size-capped disk cache, and a generation counter silences callbacks from superseded playback.
 */
package com.privarix.app.lightning

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Real recorded sounds. The catalog is data (assets/science/catalog.json and
 * catalog_*.json); what it lacks is looked up in public archives. The found
 * sounds are played one at a time, and the assistant is told when each ends.
 */
object LtRealSounds {

    /**
     * The text that find() and finished() send tells the assistant to call real_sounds and
     * real_sound_play by name, so renaming these means changing that text too.
     */
    const val FIND = "real_sounds"
    const val PLAY = "real_sound_play"
    const val STOP = "stop_sound"

    /**
     * One playable sound; keys are the names matched against requests, and parse() adds both
     * titles to them. Online results are built with empty keys and ids prefixed "ia:", "web:",
     * "nasa:" or "chandra:" followed by a hash or page name.
     */
    data class Item(
        val id: String,
        val ar: String,
        val en: String,
        val keys: List<String>,
        val url: String,
        val source: String,
        val aboutAr: String,
        val aboutEn: String,
        /** A live stream: played straight from the network, never cached. */
        val stream: Boolean = false,
        /** Extra names collected from duplicate entries; matched only as a fallback. */
        val alt: List<String> = emptyList(),
    )

    /** A named track: an ordered list of catalog ids played one after another. */
    data class Track(
        val id: String,
        val ar: String,
        val en: String,
        val keys: List<String>,
        val items: List<String>,
    )

    /**
     * Replaced as a whole list and never mutated in place; setCatalog and load are its only
     * writers, so readers on other threads see either the old list or the new one.
     */
    @Volatile private var catalog: List<Item> = emptyList()
    /** Ids of the sounds bundled under assets/real/ as <id>.ogg. */
    @Volatile var local: Set<String> = emptySet()
    @Volatile private var tracks: List<Track> = emptyList()

    fun all(): List<Item> = catalog

    fun setCatalog(items: List<Item>) { catalog = items }

    fun tracks(): List<Track> = tracks

    fun setTracks(t: List<Track>) { tracks = t }

    /** The first name of the item (id, ASCII keys, English title) that [of] resolves. */
    fun bundledId(it: Item, of: (String) -> String?): String? =
        (listOf(it.id) + it.keys.filter { k -> !k.isBlank() && k.all { ch -> ch < '\u0080' } } + listOf(it.en))
            .firstNotNullOfOrNull { k -> of(k.trim()) }

    /**
     * Diagnostics sink: startPending, finished and stopAll write one line per start, end, failure
     * or stop through it. The default discards everything.
     */
    @Volatile var log: (String) -> Unit = {}
    /** Whether the app has its own bundled recording of a sound. */
    @Volatile var bundled: (Item) -> Boolean = { false }

    /** Fetches a sound ahead of time so it starts without delay. */
    @Volatile var prefetch: ((String) -> Unit)? = null
    /** Why the current sound failed, set by the player before it reports the end. */
    @Volatile var failNote: String? = null

    /**
     * finished() treats a call of onDone as the end of the sound. A player that fails should set
     * failNote before calling onDone, so finished() reports a failure rather than a normal end.
     */
    interface Player {
        fun play(url: String, onDone: () -> Unit)
        fun stop()
    }
    /**
     * Null means no backend: startPending then resets playing, starts nothing, and no end event is
     * sent for that sound.
     */
    @Volatile var player: Player? = null
    /** Receives the app events that drive the sequence of sounds. */
    @Volatile var event: ((String) -> Unit)? = {}

    /**
     * The sounds of the current presentation, in the order the assistant presents them. Non-empty
     * means active; finished() clears it after the last sound and stop() clears it at once.
     */
    @Volatile var list: List<Item> = emptyList()
        private set
    /**
     * 1-based index of the sound started last, 0 before any start; play(null) picks current + 1.
     */
    @Volatile var current = 0
        private set
    /** index whose request is waiting for the user to stop talking */
    @Volatile var pending = 0
        private set
    /**
     * True from startPending until finished() or stop(); finished() ignores any end report that
     * arrives while this is false.
     */
    @Volatile var playing = false
        private set
    /**
     * Used only to log how long a sound ran.
     */
    @Volatile private var startedAt = 0L

    /** Last moment the user said something like stop. */
    @Volatile var stopAskAt = 0L

    /**
     * URLEncoder turns a space into '+', so a caller that needs %20 in a path must replace it
     * afterwards, as searchArchive does.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * Only whole stop words count, because n() pads the text with spaces and STOP_ASK needs
     * whitespace on both sides of the word.
     */
    fun isStopAsk(t: String): Boolean = STOP_ASK.containsMatchIn(n(t))

    fun noteUser(t: String, at: Long = System.currentTimeMillis()) {
        if (isStopAsk(t)) stopAskAt = at
    }

    /**
     * A stop request counts as recent for 15 seconds: with stopAskAt at 100000, a check at 114999
     * is true and one at 115000 is false. Zero means none has been noted yet.
     */
    fun stopAskedRecently(at: Long = System.currentTimeMillis()): Boolean =
        stopAskAt > 0L && at - stopAskAt < 15_000L

    /** asked for a whole track rather than one sound? */
    fun isTrackRequest(q: String): Boolean = TRACKW.containsMatchIn(n(q))

    /** the named track the request asks for, scored the same way names are,
     *  or null when none is mentioned. */
    fun track(q: String): Track? {
        // Only requests containing a track word are resolved, so a bare sound name never selects a
        // whole track even when it equals a track key.
        if (!isTrackRequest(q)) return null
        val nq = n(q)
        // Each track scores the length of its longest normalized key found as a whole word in the
        // query, and the highest positive score wins; keys scoring 5 and 9 give 9. A track with no
        // hit scores 0 and is dropped. maxOf needs at least one key per track, which parseTracks
        // ensures because en falls back to the non-blank id.
        return tracks.map { t -> t to t.keys.maxOf { k -> n(k).trim().let { nk -> if (nk.isNotEmpty() && nq.contains(" $nk ")) nk.length else 0 } } }
            .filter { it.second > 0 }.maxByOrNull { it.second }?.first
    }

    /** the catalog items a track lists, in its order, resolved by id. */
    fun trackItems(t: Track): List<Item> {
        // Ids that a track names but the catalog lacks, for example those removed through
        // no_audio.txt, are skipped silently; two ids sharing one url play only once.
        val byId = catalog.associateBy { it.id }
        return t.items.mapNotNull { byId[it] }.distinctBy { it.url }
    }
    /**
     * Set when a sound ends or is interrupted; ours() keeps reporting our own sound for 1.5 s
     * after that.
     */
    @Volatile private var endedAt = 0L
    /** True while a list of found sounds is being presented. */
    fun getActive() = list.isNotEmpty()
    /** Our own sound is playing or has just ended. */
    fun ours(at: Long = System.currentTimeMillis()): Boolean =
        playing || (endedAt > 0L && at - endedAt < 1_500L)
    /**
     * Serializes every disk-cache download in Android, so a prefetch thread and a playback thread
     * never write the same .part file at the same time.
     */
    private val CACHE_LOCK = Any()

    /** How many sounds the request asks for: a number, a number word, or
     *  five for a plural request, else one. */
    fun count(q: String): Int {
        // Checks in order: digits, Arabic number words, English number words, then a plural word.
        // "play 3 sounds" gives 3, "ten sounds please" gives 10, "sounds of space" gives 5 and
        // "thunder" gives 1. At most two digits are read and the value is clamped to 1..30, so "0"
        // gives 1 and "150" gives 15.
        val nq = n(q)
        val digits = Regex("(\\d{1,2})").find(nq)
        if (digits != null) return digits.value.toInt().coerceIn(1, 30)
        val ar = listOf("ثلاث" to 3, "ثلاثه" to 3, "اربع" to 4, "خمس" to 5, "خمسه" to 5, "ست" to 6, "سبع" to 7, "عشر" to 10, "عشره" to 10)
        for ((w, n) in ar) if (nq.contains(" $w ")) return n
        for ((w, n) in listOf("five" to 5, "ten" to 10, "three" to 3)) if (nq.contains(" $w ")) return n
        return if (Regex("اصوات|sounds").containsMatchIn(nq)) 5 else 1
    }

    /** Finds the sounds for a request: a named track, catalog matches, then
     *  the online archives for what is still missing. */
    fun find(query: String, wanted: Int?, online: (String, Int) -> List<Item> = { q, n -> searchOnline(q, n) }): JsonObject {
        // A track request without a recognizable track name returns the list of all tracks instead
        // of sounds, so the assistant can ask which one to play; list is left untouched in that
        // case.
        val t = track(query)
        if (t == null && isTrackRequest(query) && tracks.isNotEmpty()) {
            val arr = JsonArray()
            for (tr in tracks) {
                val o = JsonObject()
                o.addProperty("track", tr.ar)
                o.addProperty("track_en", tr.en)
                o.addProperty("sounds", trackItems(tr).size)
                arr.add(o)
            }
            val res = Lt.ok("${tracks.size} tracks of real recordings. Read the track names briefly and ask which one to play; then call real_sounds with that track name.")
            res.add("tracks", arr)
            return res
        }
        // An explicit wanted wins, then the full length of a matched track, then count(query), all
        // clamped to 1..30. A 12-item track with wanted null gives 12, wanted 40 gives 30, and a
        // track whose ids all resolve to nothing gives 1.
        val want = (wanted ?: t?.let { trackItems(it).size } ?: count(query)).coerceIn(1, 30)
        var found = if (t != null) trackItems(t).take(want) else match(query, want)
        // Only the shortfall is requested online: want 5 with 2 catalog matches asks for 3 more.
        // Online results sharing a url with a catalog match are dropped, so the final list can
        // still be shorter than want.
        if (found.size < want) found = (found + online(query, want - found.size)).distinctBy { it.url }
        // An empty result clears list, which ends any presentation that was active before this
        // request.
        if (found.isEmpty()) {
            list = emptyList()
            return Lt.fail("NO REAL RECORDING was found for \"$query\" (catalog and public archives). Tell the user honestly that no real recording of this exists or was found - never imitate or invent one.")
        }
        // A successful search replaces the presentation and resets both indexes, so a sound queued
        // from the earlier list is dropped.
        list = found
        current = 0
        pending = 0
        val arr = JsonArray()
        found.forEachIndexed { i, o ->
            val e = JsonObject()
            e.addProperty("n", i + 1)
            e.addProperty("title_ar", o.ar)
            e.addProperty("title_en", o.en)
            e.addProperty("about", o.aboutAr.ifBlank { o.aboutEn })
            e.addProperty("source", o.source)
            arr.add(e)
        }
        val res = Lt.ok("${found.size} real recording(s) found" + (if (found.size < want) " (only these exist here; say so)" else "") +
            ". ONE AT A TIME: he is waiting, so say only \"الصوت ${ordinalAr(1)}: <title>\" (a few words) and call real_sound_play(n=1) at once, then stop talking (why it sounds like that only after it ended, in one sentence). The app plays it after your words and tells you when it has ended; only then present the next one.")
        res.add("sounds", arr)
        // Only the first sound is warmed ahead; streams and bundled assets need no download and
        // are skipped. Exceptions from the hook are swallowed so a found list is still returned.
        val first = found.firstOrNull()
        if (first != null && !first.stream && first.id !in local) {
            try { prefetch?.invoke(first.url) } catch (_: Throwable) {}
        }
        return res
    }

    /**
     * Every utterance is checked for a stop request first, even when nothing is active. Returns
     * true when handled here: a stop word ends the presentation, and a next word skips only while
     * a sound is actually playing; otherwise the caller handles it.
     */
    fun onUser(t: String): Boolean {
        noteUser(t)
        if (!getActive()) return false
        val nt = n(t)
        return when {
            STOPW.containsMatchIn(nt) -> { stop(); true }
            NEXT.containsMatchIn(nt) -> { if (playing) { skip(); true } else false }
            else -> false
        }
    }

    /**
     * Takes a 1-based index; from 11 upward it falls back to the numeric form.
     */
    fun ordinalAr(i: Int): String =
        listOf("الأول", "الثاني", "الثالث", "الرابع", "الخامس", "السادس", "السابع", "الثامن", "التاسع", "العاشر")
            .getOrNull(i - 1) ?: "رقم $i"

    /** Load the catalog once. */
    fun load(c: Context) {
        // Runs once: a non-empty catalog, whether loaded here or passed to setCatalog, makes later
        // calls return at once.
        if (catalog.isNotEmpty()) return
        // catalog.json is always read first, then the catalog_*.json files in name order; since
        // merge keeps the first entry per id and per url, earlier files win. A missing or broken
        // file contributes nothing instead of failing the load.
        val files = try { c.assets.list("science")?.filter { it.startsWith("catalog_") && it.endsWith(".json") }?.sorted() } catch (_: Exception) { null }
        val placed = listOf("catalog.json") + (files ?: emptyList())
        // Ids listed in real/no_audio.txt are left out of the catalog.
        val no_audio = try { c.assets.open("real/no_audio.txt").bufferedReader().readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.toSet() } catch (_: Exception) { emptySet() }
        // Only names ending in .ogg count. local affects the ranking in match(), localAsset, and
        // the "bundled in the app" log text.
        local = (try { c.assets.list("real")?.filter { it.endsWith(".ogg") }?.map { it.removeSuffix(".ogg") }?.toSet() } catch (_: Exception) { null }) ?: emptySet()
        catalog = merge(placed.map { name ->
            try { parse(c.assets.open("science/$name").bufferedReader().readText()) } catch (_: Exception) { emptyList() }
        }).filter { it.id !in no_audio }
        // Tracks are read only if setTracks has not supplied some; a missing tracks.json leaves
        // them empty, which turns off the track listing in find().
        if (tracks.isEmpty()) tracks = try { parseTracks(c.assets.open("science/tracks.json").bufferedReader().readText()) } catch (_: Exception) { emptyList() }
    }

    /** The bundled asset path of a catalog url, or null when it is not bundled. */
    fun localAsset(url: String): String? =
        catalog.firstOrNull { it.url == url }?.id?.takeIf { it in local }?.let { "real/$it.ogg" }

    /** Parse the track file (assets/science/tracks.json): an array of
     *  {id, ar, en, keys, items[]}. Items are catalog ids, in their order. */
    fun parseTracks(json: String): List<Track> {
        // Entries without an id or with an empty items array are dropped. A blank en becomes the
        // id and a blank ar becomes en, and both titles join the keys.
        val arr = JsonParser.parseString(json).asJsonArray
        fun strs(o: JsonObject, k: String) =
            o.getAsJsonArray(k)?.mapNotNull { if (it.isJsonPrimitive) it.asString else null } ?: emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            val id = o.str("id").ifBlank { return@mapNotNull null }
            val seq = strs(o, "items").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            val ar = o.str("ar"); val en = o.str("en").ifBlank { id }
            Track(id = id, ar = ar.ifBlank { en }, en = en, items = seq,
                keys = (strs(o, "keys") + listOf(ar, en)).filter { it.isNotBlank() }.distinct())
        }
    }

    /**
     * Ids left out when a plural space or strange request falls back to arbitrary catalog sounds
     * in match().
     */
    private val EARTHLY = setOf("thunder","rockslide","humpback","apollo_step","apollo_countdown","eagle_landed","houston_problem","shuttle_launch","atlas_launch","sls_test","sts131_launch","quindar","gemini_jingle","voyager_greetings","voyager_hello")

    /**
     * REAL, FAKE and LICENSE are matched case-insensitively over Commons metadata in acceptable();
     * the ^pd alternative matches only at the start of the trimmed license name.
     */
    private val REAL = Regex("(?i)record|captur|spacecraft|probe|rover|lander|mission|instrument|microphone|hydrophone|seismo|NASA|ESA|NOAA|USGS|JPL|field recording|sonif|radio emission|plasma wave")
    private val FAKE = Regex("(?i)synth|generated|\\bAI\\b|artificial|sound design|simulat|music|song|composition|pronunciation|spoken|wikipedia article|podcast|interview|narrat|ringtone|game|remix|imitation")
    private val LICENSE = Regex("(?i)public domain|^pd|cc0|cc by")
    /**
     * Sent with the archive, NASA and Chandra requests; the Commons search and the cache
     * downloader set their own header.
     */
    private val UA = mapOf("User-Agent" to "SoundClient/5.1 (real recordings)")

    /** A Commons file counts only when it is freely licensed, described as a
     *  real recording and not as made-up audio. Language-prefixed
     *  pronunciation files are skipped. */
    fun acceptable(title: String, license: String, desc: String, artist: String): Boolean {
        // Rejects titles that begin with a short capitalized prefix and a dash, such as
        // "File:En-us-thunder.ogg", or with "LL-", before the license is checked.
        if (Regex("^(File:)?(LL-|[A-Z][a-z]{1,2}(-[a-z]{2})?-)").containsMatchIn(title)) return false
        if (!LICENSE.containsMatchIn(license.trim())) return false
        // A file passes only if some REAL term appears in its title, description or artist and no
        // FAKE term does; "recorded music" fails on "music" even though "record" matches.
        val all = "$title $desc $artist"
        return REAL.containsMatchIn(all) && !FAKE.containsMatchIn(all)
    }

    /**
     * The text is lowercased first. "Launch audio" passes on "launch"; "Episode 5 launch sound"
     * fails on "episode", because any excluded word rejects a hit no matter which recording words
     * it also has.
     */
    fun nasaReal(title: String, desc: String): Boolean {
        val t = "$title $desc".lowercase()
        return !Regex("\\bep\\s?\\d|episode|podcast|hwhap|houston we have a podcast|interview|lecture|music|song|small steps, giant leaps|gravity assist").containsMatchIn(t) &&
            Regex("sound|recording|recorded|audio of|audio from|sonif|radio emission|plasma wave|countdown|liftoff|launch|transmission|says|said|quote").containsMatchIn(t)
    }

    /** Union of several catalogs. Duplicate ids and urls keep the first entry;
     *  the names of the dropped duplicates become its alt names. */
    fun merge(lists: List<List<Item>>): List<Item> {
        // The first pass gathers every key seen under each id across all lists, in first-seen
        // order.
        val byId = HashMap<String, LinkedHashSet<String>>()
        lists.flatten().forEach { byId.getOrPut(it.id) { LinkedHashSet() }.addAll(it.keys) }
        val seen = HashSet<String>(); val url = HashSet<String>()
        // seen.add runs before url.add, so an item rejected for a taken url still claims its id,
        // and a later item with that id is dropped too; blank urls are discarded first and claim
        // nothing. A kept item with keys [a, b] whose dropped duplicate had [b, c] gets alt [c].
        return lists.flatten().filter { it.url.isNotBlank() && seen.add(it.id) && url.add(it.url) }
            .map { o -> val ks = byId[o.id]?.filter { it !in o.keys }; if (ks.isNullOrEmpty()) o else o.copy(alt = ks) }
    }

    /**
     * Returns the first listed key present as a JSON primitive, else an empty string; numbers and
     * booleans come back in their string form.
     */
    private fun JsonObject.str(vararg keys: String): String {
        for (k in keys) {
            val e = get(k)
            if (e != null && e.isJsonPrimitive) return e.asString
        }
        return ""
    }

    fun parse(json: String): List<Item> {
        val tree = JsonParser.parseString(json)
        // Accepts either a bare array or an object holding it under "items"; any other shape
        // throws, which load() turns into an empty list.
        val arr = if (tree.isJsonObject) tree.asJsonObject.getAsJsonArray("items") else tree.asJsonArray
        fun strs(a: JsonArray?) =
            a?.mapNotNull { if (it.isJsonPrimitive) it.asString else null } ?: emptyList()
        return arr.mapNotNull { el ->
            val o = el.asJsonObject
            val id = o.str("id").ifBlank { return@mapNotNull null }
            // The url is taken from the first of three field names present; an entry lacking an id
            // or a url is skipped.
            val url = o.str("url", "download_url", "audio_url").ifBlank { return@mapNotNull null }
            val en = o.str("en", "title_en", "title")
            val ar = o.str("ar", "title_ar").ifBlank { en }
            // Keys come from "keys", or from "keywords" when "keys" is absent, plus the two
            // titles. aboutAr falls back to the English description, and stream is true only for a
            // primitive that reads as true.
            Item(id = id, ar = ar, en = en,
                keys = (strs(o.getAsJsonArray("keys") ?: o.getAsJsonArray("keywords")) + listOf(ar, en)).filter { it.isNotBlank() }.distinct(),
                url = url,
                source = o.str("source", "credit", "mission"),
                aboutAr = o.str("about_ar", "description_ar").ifBlank { o.str("about_en", "description_en", "description") },
                aboutEn = o.str("about_en", "description_en", "description"),
                stream = o.get("stream")?.let { it.isJsonPrimitive && it.asBoolean } == true)
        }
    }

    /**
     * The lookarounds need a space on each side, which paddedNorm always supplies. They do not consume
     * those spaces, and the replacement is trimmed, so no extra spaces appear.
     */
    private val FUZZY = listOf(
        Regex("(?<=\\s)(ال)?(مطاردي|مطارد|عطاردي)(?=\\s)") to " عطارد ",
    )
    /** Fold interchangeable spellings so one written form reaches the catalog. */
    private fun fuzzy(s: String): String { var r = s; for ((p, to) in FUZZY) r = p.replace(r, to.trim()); return r }
    /** Normalisation for matching only. */
    private fun n(s: String): String = fuzzy(paddedNorm(s))
    /**
     * Characters other than letters, digits and spaces become spaces, runs of spaces collapse, and
     * one space is added at each end, so the " $k " containment checks elsewhere match whole words
     * even at the start or end of the text.
     */
    private fun paddedNorm(s: String) = " ${LtSfx.Cues.norm(s).replace(Regex("[^\\p{L}\\p{N} ]"), " ").replace(Regex("\\s+"), " ").trim()} "

    /**
     * Each item scores its best key: a whole-word hit scores the key's length, and a plain
     * substring hit of a key at least 4 long scores one less. A key normalized to "thunder" scores
     * 7 in " thunder now " and 6 in " thunderstorm ". Equal scores put bundled items first, and
     * maxOf needs every catalog item to have at least one key.
     */
    fun match(q: String, max: Int = 1): List<Item> {
        val nq = n(q)
        val scored = catalog.map { o ->
            val s = o.keys.maxOf { key ->
                val k = n(key).trim()
                when {
                    k.isNotEmpty() && nq.contains(" $k ") -> k.length
                    k.length >= 4 && nq.contains(k) -> k.length - 1
                    else -> 0
                }
            }
            o to s
        }.filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<Item, Int>> { it.second }.thenByDescending { it.first.id in local })
            .map { it.first }
        return when {
            // distinctBy matters only for catalogs given through setCatalog; merged catalogs
            // already have unique ids.
            scored.isNotEmpty() -> scored.distinctBy { it.id }.take(max)
            else -> {
                // Fallback: the alt names merged in from duplicate entries.
                val found = catalog.filter { o -> o.alt.any { a -> val k = n(a).trim(); k.isNotEmpty() && nq.contains(" $k ") } }.distinctBy { it.id }.take(max)
                when {
                    found.isNotEmpty() -> found
                    // A plural request for space or strange sounds gets any non-earthly ones.
                    max > 1 && (SPACE.containsMatchIn(nq) || STRANGE.containsMatchIn(nq)) -> catalog.filter { it.id !in EARTHLY }.take(max)
                    else -> emptyList()
                }
            }
        }
    }
    /**
     * SPACE and STRANGE are plain substring patterns without word boundaries, so they also match
     * inside longer words.
     */
    private val SPACE = Regex("فضاء|فضا|الفضاء|كون|كواكب|space|planet|cosmic|universe")
    private val STRANGE = Regex("اغرب|غريب|غريبه|مخيف|عجيب|strange|weird|spooky|creepy|eerie")
    /**
     * TRACKW, STOP_ASK, NEXT and STOPW need whitespace on both sides and rely on n()'s padding.
     * STOPW is narrower than STOP_ASK: a word found only in STOP_ASK is remembered by noteUser but
     * does not stop playback in onUser.
     */
    private val TRACKW = Regex("(?<=\\s)(مسار|المسار|مسارات|المسارات|بمسار|قائمه|قايمه|playlist|playlists|track|tracks)(?=\\s)")
    private val STOP_ASK = Regex("(?<=\\s)(وقف|وقفه|بس|خلاص|اسكت|طفي|طفه|سكر|سكره|اقفل|stop|enough|mute)(?=\\s)")
    private val NEXT = Regex("(?<=\\s)(التالي|اللي بعده|بعده|غيره|next|skip)(?=\\s)")
    private val STOPW = Regex("(?<=\\s)(وقف|بس|خلاص|اسكت|stop|enough)(?=\\s)")

    /** Queue the sound at a 1-based index; it starts once talking has stopped. */
    @Synchronized fun play(index: Int?): JsonObject {
        // With no index, the sound after the last started one is queued: current 2 gives 3.
        // Indexes are 1-based, so 0 or anything past list.size fails, and a new request replaces
        // any earlier pending index.
        val want = index ?: (current + 1)
        val idx = want - 1
        if (list.isEmpty() || idx < 0 || idx >= list.size) return Lt.fail("No such sound; call real_sounds first.")
        pending = want
        return Lt.ok("Sound $want plays as soon as you stop talking. Stop talking now.")
    }

    /** Starts the queued sound, if any. */
    @Synchronized fun startPending() {
        // pending is cleared before anything else can return, so one queued request starts at most
        // once.
        val idx = pending
        if (idx <= 0) return
        pending = 0
        val o = list.getOrNull(idx - 1) ?: return
        current = idx
        playing = true
        startedAt = System.currentTimeMillis()
        failNote = null
        // Without a player, playing is reset but current has already moved to this index.
        val p = player ?: run { playing = false; return }
        // Only the host is logged, for example upload.wikimedia.org for a Commons file.
        val host = if (o.id in local) "bundled in the app" else o.url.substringAfter("://").substringBefore('/')
        log("real sound ${idx}/${list.size} ${o.id} start ($host)")
        // The callback locks the same object as the @Synchronized methods and passes the index it
        // started with, so finished() can tell a late report about an earlier sound from one about
        // the current sound.
        p.play(o.url) {
            synchronized(this) { finished(idx) }
        }
    }

    /**
     * Reports about a sound that was replaced, skipped or stopped are ignored, since then idx
     * differs from current or playing is false. failNote is taken and cleared here so a note from
     * one sound never carries over to the next.
     */
    @Synchronized private fun finished(idx: Int) {
        if (!playing || idx != current) return
        playing = false
        endedAt = System.currentTimeMillis()
        // The failure note belongs to this sound only, so it is consumed here.
        val note = failNote.also { failNote = null }
        val last = list.getOrNull(idx - 1)
        val ms = (System.currentTimeMillis() - startedAt)
        val left = list.size - idx
        if (note != null) {
            // bundled is an outside hook; a throw counts as no bundled copy.
            val have_clip = last != null &&
                try { bundled(last) } catch (_: Throwable) { false }
            log("real sound $idx ${last?.id} FAILED after $ms ms: $note" +
                if (have_clip) " -> bundled clip played instead" else " -> nothing played")
            val tail = if (have_clip)
                "could not be loaded, so the app played its own bundled real recording of it instead (it is playing now)"
            else
                "could NOT be played (the file did not load). Tell the user honestly in one short sentence"
            // After a failure with sounds left, the assistant is asked to present the next one;
            // after the last, list is cleared so getActive() turns false.
            if (left > 0) {
                event?.invoke("[APP EVENT: real sound $idx of ${list.size} $tail. Then present sound ${idx + 1} and call real_sound_play(n=${idx + 1}).]")
            } else {
                event?.invoke("[APP EVENT: real sound $idx $tail. Do not say it finished playing.]")
                list = emptyList()
            }
            return
        }
        log("real sound $idx ${last?.id} ended after $ms ms")
        // left counts the sounds after this one: idx 2 of 5 leaves 3 and asks for sound 3, while
        // idx 5 of 5 sends the closing event and clears list.
        if (left > 0) {
            event?.invoke("[APP EVENT: real sound $idx of ${list.size} has finished playing. Now present sound ${idx + 1}: say \"الصوت ${ordinalAr(idx + 1)}: ...\" with why it sounds like that, then call real_sound_play(n=${idx + 1}).]")
        } else {
            event?.invoke("[APP EVENT: the last real sound has finished. Close in one short sentence.]")
            list = emptyList()
        }
    }

    /**
     * Stops the backend and reports the end at once; finished() then sets playing false, so the
     * backend's own later onDone is ignored.
     */
    @Synchronized fun skip() {
        if (!playing) return
        player?.stop(); finished(current)
    }
    /**
     * Resets all state, but moves endedAt only when a sound was actually playing, so ours() stays
     * true briefly after a real interruption. Errors from player.stop are swallowed.
     */
    @Synchronized fun stop() { if (playing) endedAt = System.currentTimeMillis(); playing = false; pending = 0; list = emptyList(); current = 0; failNote = null; try { player?.stop() } catch (_: Exception) {} }

    /**
     * silent is read before stop() resets the state, so a log line is written only when something
     * was playing or queued.
     */
    fun stopAll(why: String) {
        val silent = !playing && pending <= 0
        stop()
        if (!silent) log("real sound stopped: $why")
    }

    /**
     * A url counts as a stream only when a catalog item with that exact url carries the stream
     * flag.
     */
    fun streamed(url: String): Boolean = catalog.any { it.stream && it.url == url }

    /** the Chandra sonification page a question names, or null */
    fun chandraPage(q: String): String? {
        // CHANDRA keeps insertion order and the first page with a matching phrase wins: "black
        // hole in a nebula" gives perseus, not carina, and "crab nebula" gives crab because crab
        // is checked before carina.
        val s = LtSfx.Cues.norm(q).lowercase()
        return CHANDRA.entries.firstOrNull { (_, words) -> words.any { it in s } }?.key
    }

    val CHANDRA = linkedMapOf(
        "perseus" to listOf("black hole", "ثقب اسود", "perseus", "برسيوس"),
        "sgra" to listOf("milky way", "galactic center", "sagittarius", "درب التبانه", "مركز المجره"),
        "m87" to listOf("m87"),
        "crab" to listOf("crab nebula", "pulsar", "سديم السرطان", "نباض"),
        "casa" to listOf("supernova", "cassiopeia", "سوبرنوفا", "مستعر"),
        "carina" to listOf("carina", "nebula", "سديم"),
        "andromeda" to listOf("andromeda", "اندروميدا"),
        "bullet" to listOf("dark matter", "bullet cluster", "الماده المظلمه"))

    /** The URLs to try, in order: a Wikimedia Commons audio file also has
     *  ogg and mp3 transcodes. */
    fun candidates(url: String): List<String> {
        // Only Commons originals under the two-level hashed directory are expanded; any other url
        // is tried as it is.
        val m = Regex("^https://upload\\.wikimedia\\.org/wikipedia/commons/([0-9a-f]/[0-9a-f]{2})/([^/?#]+)").find(url) ?: return listOf(url)
        val dir = m.groupValues[1]; val file = m.groupValues[2]
        val base = "https://upload.wikimedia.org/wikipedia/commons/transcoded/$dir/$file/$file"
        val ogg = "$base.ogg"
        val mp3 = "$base.mp3"
        val ext = file.substringAfterLast('.', "").lowercase()
        // For .../commons/a/ab/X.flac the order is transcoded/a/ab/X.flac/X.flac.ogg, then the
        // .mp3 transcode, then the original; for X.wav the original comes first. Other extensions,
        // such as mp3, keep only the original.
        if (ext !in setOf("oga", "ogg", "flac", "wav", "opus")) return listOf(url)
        // oga, flac and opus originals are tried after their transcodes.
        return if (ext in setOf("oga", "flac", "opus")) listOf(ogg, mp3, url) else listOf(url, ogg, mp3)
    }

    fun searchArchive(q: String, max: Int): List<Item> {
        // Restricts the search to audio in the NASA, NOAA and USGS collections; the request asks
        // for 10 rows, so at most 10 hits are examined even when max is larger.
        val query = "($q) AND mediatype:audio AND (collection:nasa OR collection:nasaaudiocollection OR collection:noaa OR collection:usgs OR collection:noaa-sounds)"
        val r = LtHttp.request("https://archive.org/advancedsearch.php?fl%5B%5D=identifier&fl%5B%5D=title&fl%5B%5D=description&rows=10&output=json&q=" + enc(query), "GET", UA, null)
        if (r.code !in 200..299) return emptyList()
        val docs = JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("response").getAsJsonArray("docs")
        val out = ArrayList<Item>()
        for (el in docs) {
            if (out.size >= max) break
            val o = el.asJsonObject
            val ident = o.get("identifier").asString
            val title = o.get("title")?.asString ?: ident
            val desc = try {
                val d = o.get("description")
                if (d != null) { if (d.isJsonArray) d.asJsonArray.firstOrNull()?.asString else d.asString } else null
            } catch (_: Exception) { null } ?: ""
            val about = desc.replace(Regex("<[^>]+>"), "").take(400)
            // Hits mentioning music, podcasts, synthesis and similar are skipped before the second
            // request is made.
            if (Regex("music|song|podcast|episode|synth|ai generated|remix", RegexOption.IGNORE_CASE).containsMatchIn("$title $about")) continue
            // One metadata request per remaining hit; a hit without an mp3 or ogg file is skipped,
            // with mp3 preferred.
            val meta = LtHttp.request("https://archive.org/metadata/" + enc(ident), "GET", UA, null)
            if (meta.code !in 200..299) continue
            val files = JsonParser.parseString(meta.body).asJsonObject.getAsJsonArray("files") ?: continue
            val names = files.map { it.asJsonObject.get("name").asString }
            val file = names.firstOrNull { it.endsWith(".mp3") } ?: names.firstOrNull { it.endsWith(".ogg") } ?: continue
            // The file name is URL-encoded and its '+' for spaces turned into %20 for the download
            // path. The description lands in aboutEn, which find() shows because aboutAr is blank.
            out.add(Item("ia:${ident.hashCode()}", title, title, emptyList(),
                "https://archive.org/download/${enc(ident)}/${enc(file).replace("+", "%20")}",
                "archive.org - $ident (NASA / NOAA / USGS collection)", "", about))
        }
        return out
    }

    fun searchChandra(q: String, max: Int): List<Item> {
        // No request is made unless the question names a known Chandra topic, and at most one item
        // results.
        val page = chandraPage(q) ?: return emptyList()
        val r = LtHttp.request("https://chandra.si.edu/sound/$page.html", "GET", UA, null)
        if (r.code !in 200..299) return emptyList()
        // Takes the first quoted href or src ending in an audio or mp4 extension; relative links
        // are joined to the /sound/ directory after removing "./" or "/sound/".
        val href = Regex("(?:href|src)=\"([^\"]+\\.(?:mp3|mp4|m4a|wav))\"", RegexOption.IGNORE_CASE).find(r.body)?.groupValues?.get(1)
            ?: return emptyList()
        val url = if (!href.startsWith("http")) "https://chandra.si.edu/sound/" + href.removePrefix("./").removePrefix("/sound/") else href
        return listOf(Item("chandra:$page", page, page, emptyList(), url,
            "NASA Chandra X-ray Center - SONIFICATION of real telescope data (not a microphone recording; sound cannot travel through space, this turns the measured data into sound)",
            "", "")).take(max)
    }

    /**
     * Any exception, including unexpected JSON, yields an empty list. Up to 15 files come back;
     * the kept ones follow the order of the response's pages object and are cut to max after
     * filtering.
     */
    fun searchCommons(q: String, max: Int = 1): List<Item> {
        try {
            val url = "https://commons.wikimedia.org/w/api.php?action=query&format=json&generator=search&gsrnamespace=6&gsrlimit=15&gsrsearch=" +
                URLEncoder.encode("$q filetype:audio", "UTF-8") + "&prop=imageinfo&iiprop=url|extmetadata"
            val r = LtHttp.request(url, "GET", mapOf("User-Agent" to "SoundClient/5.0 (real recordings)"), null)
            if (r.code !in 200..299) return emptyList()
            val pages = JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("query")?.getAsJsonObject("pages")
                ?: return emptyList()
            val out = pages.entrySet().mapNotNull { entry ->
                fun g(meta: JsonObject?, k: String) =
                    (meta?.getAsJsonObject(k)?.get("value")?.asString ?: "").replace(Regex("<[^>]+>"), "").trim()
                val page = entry.value.asJsonObject
                val info = page.getAsJsonArray("imageinfo")?.firstOrNull()?.asJsonObject ?: return@mapNotNull null
                val meta = info.getAsJsonObject("extmetadata")
                val title = page.get("title").asString
                val desc = g(meta, "ImageDescription").take(400)
                // Files that are not freely licensed or not described as real recordings are
                // dropped through acceptable(); tags are stripped from metadata values first.
                if (!acceptable(title, g(meta, "LicenseShortName"), desc, g(meta, "Artist"))) return@mapNotNull null
                val name = title.removePrefix("File:").substringBeforeLast('.')
                Item("web:${title.hashCode()}", name, name, emptyList(), info.get("url").asString,
                    "Wikimedia Commons - ${g(meta, "Artist").take(80)} (${g(meta, "LicenseShortName")})", "", desc)
            }
            return out.take(max)
        } catch (_: Exception) {
            return emptyList()
        }
    }

    fun searchNasa(q: String, max: Int): List<Item> {
        // Each hit needs a second request to its href, which returns a JSON array of file urls.
        val r = LtHttp.request("https://images-api.nasa.gov/search?media_type=audio&q=" + enc(q), "GET", UA, null)
        if (r.code !in 200..299) return emptyList()
        val items = JsonParser.parseString(r.body).asJsonObject.getAsJsonObject("collection").getAsJsonArray("items")
        val out = ArrayList<Item>()
        for (el in items) {
            if (out.size >= max) break
            val o = el.asJsonObject
            val data = o.getAsJsonArray("data")?.firstOrNull()?.asJsonObject ?: continue
            val title = data.get("title")?.asString ?: ""
            val desc = (data.get("description")?.asString ?: "").take(400)
            if (!nasaReal(title, desc)) continue
            // http links become https and spaces are encoded before the request.
            val m = LtHttp.request(o.get("href").asString.replace("http://", "https://").replace(" ", "%20"), "GET", UA, null)
            if (m.code !in 200..299) continue
            val files = JsonParser.parseString(m.body).asJsonArray.map { it.asString.replace("http://", "https://").replace(" ", "%20") }
            // Prefers the original mp3, then any mp3, m4a or wav file.
            val file = files.firstOrNull { it.endsWith("~orig.mp3") }
                ?: files.firstOrNull { it.endsWith(".mp3") || it.endsWith(".m4a") || it.endsWith(".wav") }
                ?: continue
            out.add(Item("nasa:${title.hashCode()}", title, title, emptyList(), file,
                "NASA Image and Video Library (public domain)", "", desc))
        }
        return out
    }

    /** Asks the online sources in turn until enough new urls are found. */
    fun searchOnline(q: String, max: Int = 1): List<Item> {
        // Sources are asked in a fixed order, Commons, NASA, Internet Archive, then Chandra, each
        // only for the remaining count. A source that throws is skipped, and results whose url is
        // already in out are dropped.
        val out = ArrayList<Item>()
        for (src in listOf<(String, Int) -> List<Item>>(::searchCommons, ::searchNasa, ::searchArchive, ::searchChandra)) {
            if (out.size >= max) break
            try {
                out += src(q, max - out.size).filter { o -> out.none { it.url == o.url } }
            } catch (_: Exception) {}
        }
        return out.take(max)
    }

    /** The default player: Android's MediaPlayer. A bundled asset plays first,
     *  a live stream plays from the network, any other file is downloaded to
     *  the disk cache and played from there. */
    class Android(c: Context) : Player {
        private val ctx = c.applicationContext
        @Volatile private var mp: MediaPlayer? = null
        /**
         * Each play, playNet and stop bumps gen; every callback compares the value it captured, so
         * callbacks from older playback do nothing.
         */
        @Volatile private var gen = 0

        /**
         * Creating an Android player installs the global prefetch hook, which runs
         * LightningDispatchRunnable with this instance on a new thread; a later instance replaces
         * it.
         */
        init {
            // Warm the disk cache for the next sound.
            LtRealSounds.prefetch = { url -> Thread(LightningDispatchRunnable(url, this)).start() }
        }

        @Throws(IOException::class)
        private fun cached(url: String): File = synchronized(CACHE_LOCK) { fetchToCache(url) }

        private fun fetchToCache(url: String): File {
            val dir = File(ctx.cacheDir, "realsounds")
            dir.mkdirs()
            // The name is the url hash in hex plus up to four characters of its extension with the
            // query removed: ".../x.mp3?dl=1" gives "<hex>.mp3".
            val f = File(dir, Integer.toHexString(url.hashCode()) + "." + url.substringAfterLast('.', url).substringBefore('?').take(4))
            // A file over 1000 bytes counts as cached; touching it marks it as recently used for
            // the eviction below.
            if (f.length() > 1000L) { f.setLastModified(System.currentTimeMillis()); return f }
            val c = URL(url).openConnection() as HttpURLConnection
            c.setRequestProperty("User-Agent", "SoundClient/5.0 (real recordings)")
            // 10 s to connect and 30 s per read; errors propagate to the caller, where attempt
            // records them as download failures.
            c.connectTimeout = 10000; c.readTimeout = 30000
            // Writing to a .part file and renaming it means a half-finished download never has the
            // final name.
            val tmp = File(dir, f.name + ".part")
            c.inputStream.use { ins -> FileOutputStream(tmp).use { outs -> ins.copyTo(outs) } }
            tmp.renameTo(f)
            // Keep the cache under 200 MiB, oldest files go first.
            try {
                // Eviction runs oldest first by last-modified time; the file just fetched is never
                // deleted, even when it alone exceeds the limit.
                val files = dir.listFiles()?.sortedBy { it.lastModified() }.orEmpty()
                var total = files.sumOf { it.length() }
                for (old in files) {
                    if (total <= 200L * 1024 * 1024) break
                    if (old != f) { total -= old.length(); old.delete() }
                }
            } catch (_: Exception) {}
            return f
        }

        override fun play(url: String, onDone: () -> Unit) {
            gen++; val g = gen
            val asset = LtRealSounds.localAsset(url)
            if (asset != null) {
                Handler(Looper.getMainLooper()).post {
                    // A newer play or stop since posting makes this one quit without touching the
                    // current player.
                    if (g != gen) return@post
                    try {
                        stopNow()
                        val p = MediaPlayer().apply {
                            setAudioAttributes(AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                            // Play the asset in place through its file descriptor.
                            ctx.assets.openFd(asset).use { afd -> setDataSource(afd.fileDescriptor, afd.startOffset, afd.length) }
                            setOnCompletionListener(RealSoundCompletionListener(this@Android, g, onDone, 0))
                            setOnErrorListener(RealSoundErrorListener(this@Android, g, onDone, 1))
                            prepare()
                            // A newer request that arrived during the blocking prepare discards
                            // this player before it starts.
                            if (g != gen) { release(); return@post }
                            start()
                        }
                        mp = p
                        return@post
                    } catch (e: Exception) {
                        // A broken bundled copy falls back to the network.
                    }
                    stopNow()
                    // gen-- undoes this method's own bump so that playNet's bump lands back on g;
                    // it runs only when no newer request arrived.
                    if (g == gen) { gen--; playNet(url, onDone) }
                }
                return
            }
            playNet(url, onDone)
        }

        private fun playNet(url: String, onDone: () -> Unit) {
            // Each network play gets its own generation, captured by attempt and by the stream
            // path.
            gen++; val g = gen

            // Tries the candidate urls in order until one downloads and plays.
            fun attempt(urls: List<String>, i: Int, lastMsg: String) {
                if (g != gen) return
                val u = urls.getOrNull(i)
                // All candidates failed: the last reason becomes failNote, and onDone reports the
                // end, which finished() turns into a failure event.
                if (u == null) { failNote = lastMsg; onDone(); return }
                // The download runs on a plain thread under CACHE_LOCK; playback starts back on
                // the main looper.
                Thread {
                    var fail: String? = null
                    val done = try { cached(u) } catch (e: Exception) { fail = "download " + e.javaClass.simpleName; null }
                    Handler(Looper.getMainLooper()).post {
                        if (g != gen) return@post
                        // A failed download moves on to the next candidate and carries its
                        // exception name as the reason.
                        if (done == null) { attempt(urls, i + 1, fail ?: "download"); return@post }
                        try {
                            stopNow()
                            mp = MediaPlayer().apply {
                                setAudioAttributes(AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                                setDataSource(done.absolutePath)
                                setOnCompletionListener(RealSoundCompletionListener(this@Android, g, onDone, 1))
                                setOnErrorListener(RealSoundErrorListener(this@Android, g, onDone, 2))
                                prepare()
                                if (g != gen) { release(); return@post }
                                start()
                            }
                        } catch (e: Exception) {
                            stopNow()
                            // A downloaded file that MediaPlayer cannot open is deleted so the
                            // cache does not serve it again, then the next candidate is tried.
                            try { done.delete() } catch (_: Exception) {}
                            attempt(urls, i + 1, "cannot play ${done.name.substringAfterLast('.', "")} (${e.javaClass.simpleName})")
                        }
                    }
                }.start()
            }

            // Catalog streams skip the cache and the candidate list and prepare asynchronously;
            // they start only if still current once prepared.
            if (streamed(url)) {
                Handler(Looper.getMainLooper()).post {
                    if (g != gen) return@post
                    try {
                        stopNow()
                        val p = MediaPlayer()
                        mp = p
                        p.setAudioAttributes(AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build())
                        p.setDataSource(ctx, Uri.parse(url), mapOf("User-Agent" to "SoundClient/5.3 (real recordings)"))
                        p.setOnCompletionListener(RealSoundCompletionListener(this, g, onDone, 2))
                        p.setOnErrorListener(RealSoundErrorListener(this, g, onDone, 0))
                        p.setOnPreparedListener { player -> if (g == gen) player.start() }
                        p.prepareAsync()
                    } catch (e: Exception) {
                        stopNow()
                        // A stream that fails during setup reports through failNote and onDone
                        // directly.
                        failNote = "stream " + e.javaClass.simpleName
                        onDone()
                    }
                }
                return
            }
            // Non-stream urls try the candidates from index 0; the initial reason is replaced by
            // any real failure along the way.
            attempt(candidates(url), 0, "no file")
        }

        /**
         * A null or already stopped player is tolerated: errors from stop and release are ignored,
         * and mp is cleared either way.
         */
        private fun stopNow() {
            mp?.let {
                try { it.stop() } catch (_: Exception) {}
                try { it.release() } catch (_: Exception) {}
            }
            mp = null
        }

        /**
         * Bumping gen before posting makes callbacks and downloads of the old sound stale even
         * before the posted task runs.
         */
        override fun stop() { gen++; Handler(Looper.getMainLooper()).post(LightningTaskRunnable(2, this)) }

        /**
         * Every completion hook releases the player but calls onDone only for the current
         * generation. The error hooks also set failNote and return true; for MediaPlayer a true
         * result means the error was handled, so no completion callback follows it.
         */
        companion object {
            /** Warms the disk cache with the first candidate of [url]. */
            @JvmStatic
            fun tryCandidates(url: String, a: Android) { try { a.cached(candidates(url).first()) } catch (_: Exception) {} }

            @JvmStatic
            fun stopNowOf(a: Android) = a.stopNow()

            @JvmStatic
            fun onBundledComplete(a: Android, g: Int, onDone: () -> Unit, mp: MediaPlayer) { a.stopNow(); if (g == a.gen) onDone() }

            @JvmStatic
            fun onDownloadedComplete(a: Android, g: Int, onDone: () -> Unit, mp: MediaPlayer) { a.stopNow(); if (g == a.gen) onDone() }

            @JvmStatic
            fun onStreamComplete(a: Android, g: Int, onDone: () -> Unit, mp: MediaPlayer) { a.stopNow(); if (g == a.gen) onDone() }

            @JvmStatic
            fun onBundledError(a: Android, g: Int, onDone: () -> Unit, mp: MediaPlayer, what: Int, extra: Int): Boolean {
                a.stopNow()
                if (g == a.gen) { failNote = "bundled player error $what/$extra"; onDone() }
                return true
            }

            @JvmStatic
            fun onDownloadedPlayerError(a: Android, g: Int, onDone: () -> Unit, mp: MediaPlayer, what: Int, extra: Int): Boolean {
                a.stopNow(); if (g == a.gen) { failNote = "player error $what/$extra"; onDone() }; return true
            }

            @JvmStatic
            fun onStreamError(a: Android, g: Int, onDone: () -> Unit, mp: MediaPlayer, what: Int, extra: Int): Boolean {
                a.stopNow(); if (g == a.gen) { failNote = "stream error $what/$extra"; onDone() }; return true
            }
        }
    }

}
