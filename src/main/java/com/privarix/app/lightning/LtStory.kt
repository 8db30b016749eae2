/*
 * Recognises story requests and story endings in text, builds the story-mode instruction text, and
 * maps narrated text to sound-effect ids (FX) and ambience scene ids (SCENE) through ordered
 * phrase tables. Effect lookup takes the first match of every FX row, orders the hits by position,
 * keeps one per base name and then one per sound family, and caps the count. Scene lookup keeps
 * the latest-ending match that no longer match encloses. The only state the methods share is the
 * volatile startedAt, set by start() and cleared by stop(); it makes on true for 15 minutes after
 * a start.
 */
package com.privarix.app.lightning

/**
 * Story mode: detection of story requests and story endings, the sound-effect
 * cue phrases (FX) and the ambience scene phrases (SCENE).
 */
object LtStory {

    // An Arabic alternative only matches when no letter of any script touches
    // it on either side; \b is not used because it does not treat Arabic
    // letters as word characters.
    private fun wordBounded(phrase: String): String = "(?<!\\p{L})($phrase)(?!\\p{L})"

    // Arabic phrases bounded by letters, English phrases starting at a \b.
    private fun cue(ar: String, en: String): Regex =
        Regex(wordBounded(ar) + "|\\b(" + en + ")")

    /**
     * Searched only through asked(), which normalises first, so each alternative matches only in
     * the form LtSfx.Cues.norm leaves it. Arabic alternatives carry no boundary and so also match
     * inside longer words, while the English ones use \b. The alternative "bedtime" has no
     * boundary on either side, so "bedtimes" counts too. The regex is case-sensitive, so English
     * matching depends on the case that norm leaves.
     */
    private val ASK = Regex("قصه|قصص|حكايه|حكايات|احكي لي|احك لي|سوالف|سالفه|\\bstor(y|ies)\\b|\\btale\\b|bedtime")
    /**
     * Applied to the string passed to ends(), both as given and after LtSfx.Cues.norm as in asked().
     * The Arabic closing phrases are written in that normalised spelling.
     */
    private val END = Regex("النهايه|توته توته|خلصت (ال)?(قصه|حكايه|سالفه)|انتهت (ال)?(قصه|حكايه)|\\bthe end\\b|happily ever after")

    /**
     * Every row is built by cue(). An Arabic phrase needs a non-letter or the text edge on both
     * sides, so each inflected form is listed on its own. An English phrase needs a word boundary
     * only before it, so stems such as "skydiv", "rustl" or "dripp" match the longer words they
     * start. Row order decides ties: effectsAt keeps each row's first match, sorts stably by start
     * index and keeps one hit per base name. For a base name used in several rows, such as
     * explosion or footsteps_run, the earliest-starting phrase wins, and on an equal start the row
     * listed first wins.
     */
    val FX: List<Pair<Regex, String>> = listOf(
        cue("صرخت|تصرخ|صرخه|صاحت", "she screamed|she shrieked") to "scream_woman",
        cue("صرخ|يصرخ|صراخ", "screamed|scream") to "scream_man",
        cue("الناس يصرخون|الناس تصرخ|صراخ الناس|الكل يصرخ", "people screamed|crowd screamed") to "scream_crowd",
        cue("فتح الباب|فتحت الباب|انفتح الباب|يفتح الباب", "opened the door|door opened") to "door_open_wood",
        cue("سكر الباب|سكرت الباب|قفل الباب|صك الباب|اغلق الباب|اغلقت الباب|تسكر الباب", "closed the door|shut the door") to "door_close_wood",
        cue("صفق الباب|رزع الباب|الباب انصفق", "slammed the door") to "door_slam_heavy",
        cue("طلع الدرج|صعد الدرج|يطلع الدرج|طلعت الدرج|صعدت الدرج|يصعد الدرج", "climbed the stairs|went upstairs|up the stairs") to "stairs_up",
        cue("نزل الدرج|نزلت الدرج|ينزل الدرج", "went downstairs|down the stairs") to "stairs_down",
        cue("انهارت العماره|انهار المبنى|طاح المبنى|طاحت العماره|انهيار المبنى|العماره طاحت", "building collapsed|collapse") to "building_collapse",
        cue("زلزال|الزلزال|الارض تهتز|الارض اهتزت|هزه ارضيه", "earthquake|the ground shook") to "earthquake",
        cue("بركان|البركان|ثار البركان|الحمم", "volcano|lava|erupt") to "volcano",
        cue("صفاره الانذار|صفارات الانذار|انذار|الانذار", "siren|alarm") to "alarm_siren",
        cue("حريق|الحريق|النار اشتعلت|اشتعلت النار|اشتعل|النيران", "fire broke|blaze|flames") to "fire_big",
        cue("انهار الجبل|انهيار صخري|انهيار الجبل|الجبل انهار", "rockslide|landslide|mountain collapsed") to "rockslide",
        cue("الصخور تطيح|صخور تتساقط|تساقطت الصخور|صخره طاحت|طاحت صخره", "rocks fell|falling rocks|boulder fell") to "falling_rocks",
        cue("انهيار ثلجي|الانهيار الثلجي", "avalanche") to "avalanche",
        cue("طاح من فوق|سقط من|يطيح من|طاحت من فوق|هوى|سقوط حر|قفز بالمظله|قفز من الطياره", "fell from|free fall|skydiv|parachute") to "fall_whoosh",
        cue("طاح على الارض|طاحت على الارض|سقط على الارض", "fell to the ground|hit the ground") to "body_fall",
        cue("انكسرت الدريشه|تكسر الزجاج|انكسر الزجاج|الزجاج تكسر", "window shattered|glass broke") to "glass_shatter",
        cue("الشجره طاحت|طاحت الشجره|سقطت الشجره", "tree fell") to "tree_fall",
        cue("انفجار|انفجر", "explosion|exploded") to "explosion",
        cue("الجليد تشقق|تكسر الجليد|الثلج تشقق", "ice cracked") to "ice_crack",
        cue("حزام الامان|ربطوا الاحزمه|ربط الحزام", "seatbelt|fasten") to "seatbelt",
        cue("اقلعت|تقلع|اقلاع|الاقلاع|طارت الطياره", "took off|takeoff|take off") to "plane_takeoff",
        cue("هبطت الطياره|الطياره هبطت|الهبوط|نزلت الطياره", "landed|landing") to "plane_landing",
        cue("ركضوا|يركضون|ركض|تركض|يركض", "ran|running") to "footsteps_run:3",
        cue("الديك|ديك|صاح الديك", "rooster") to "rooster_crow",
        cue("البقره|بقره|البقر|بقر", "cows?") to "cow_moo",
        cue("الغنم|غنم|خروف|الخروف|خراف|نعجه", "sheep|lambs?") to "sheep_flock",
        cue("ماعز|الماعز|عنز|العنز|تيس", "goats?") to "goat_bleat",
        cue("الدجاج|دجاج|دجاجه|الدجاجه", "chickens?|hens?") to "hen_cluck",
        cue("الصوص|صوص|كتاكيت", "chicks") to "chicks",
        cue("صهل|وصهل|فصهل|يصهل|صهيل|الصهيل", "neigh(ed|s|ing)?|whinn") to "horse_neigh",
        cue("يركض بحصانه|الخيول تركض|الخيل تركض|ركض الحصان|على حصانه|ركب الحصان|ركب حصانه|الخيل|خيل|الخيول|خيول|الحصان|حصان|الفرس|فرس", "horses?|galloped|galloping|rider|knight on") to "horse_gallop:3",
        cue("الحمار|حمار", "donkeys?") to "donkey",
        cue("الجمل|جمل|ناقه|الناقه|بعير|البعير|الجمال|جمال", "camels?") to "camel_groan",
        cue("البط|بطه|البطه", "ducks?") to "duck_quack",
        cue("ضفدع|الضفدع|ضفادع|الضفادع", "frogs?") to "frog_croak",
        cue("الاسد|اسد|زئير|زار", "lions?|roared") to "lion_roar",
        cue("النمر|نمر", "tigers?") to "tiger_growl",
        cue("الدب|دب", "bears?") to "bear_growl",
        cue("الفيل|فيل", "elephants?") to "elephant_trumpet",
        cue("القرد|قرد|قرود|القرود", "monkeys?") to "monkey_chatter",
        cue("ببغاء|الببغاء|ببغاوات", "parrots?") to "parrot",
        cue("عصفور|العصفور|عصافير|العصافير|الطيور تغرد|تغرد", "birds?|sparrows?") to "sparrow",
        cue("الصقر|صقر|النسر|نسر", "eagles?|falcons?|hawks?") to "eagle",
        cue("الحمامه|حمامه|الحمام", "pigeons?|doves?") to "pigeon_coo",
        cue("البومه|بومه|البوم", "owls?") to "owl",
        cue("الغراب|غراب|غربان", "crows?|ravens?") to "crow_caw",
        cue("النحل|نحل|نحله|النحله|خليه نحل", "bees?|hive") to "bees_swarm",
        cue("القطه|قطه|القط|قطوه|بسه|مواء", "cats?|kittens?|meow") to "kitten",
        cue("نبح|ينبح|الكلب|كلب|الكلاب|كلاب", "dogs?|barked|barking") to "dog_bark_big",
        cue("الذئب|ذئب|ذيب|الذيب|عوا|عوي", "wolf|wolves|howled") to "wolf_howl",
        cue("ثعبان|الثعبان|افعى|الافعى|حيه", "snakes?|hissed") to "snake_hiss",
        cue("الحوت|حوت", "whales?") to "whale",
        cue("فار|الفار", "mouse|mice") to "mouse_squeak",
        cue("تنين|التنين", "dragons?") to "dragon_roar",
        cue("وحش|الوحش", "monsters?") to "monster_growl",
        cue("ساحره|الساحره", "witch") to "witch_cackle",
        cue("شبح|الشبح|اشباح", "ghosts?") to "ghost",
        cue("عملاق|العملاق", "giants?") to "giant_steps",
        cue("الرعد|رعد|البرق|برق", "thunder|lightning") to "thunder_crack",
        cue("صندوق الكنز|فتح الصندوق|الكنز|كنز", "treasure|chest") to "chest_open",
        cue("سحب سيفه|استل سيفه", "drew (his|her) sword") to "sword_draw",
        cue("السيوف|سيوف|السيف|سيف|سيفه", "swords?") to "sword_clash",
        cue("سهم|السهم|قوسه", "arrows?|bow") to "bow_shot",
        cue("تعويذه|سحر|السحر|عصا سحريه|ساحر|الساحر", "magic|spell|wizard") to "magic_sparkle",
        cue("القطار|قطار", "trains?") to "train_whistle",
        cue("السفينه|سفينه", "ship") to "ship_horn",
        cue("مجاديف|يجدف|جدف|القارب|قارب", "rowed|rowing|boat") to "oars_rowing",
        cue("السياره|سياره|سيارته", "car") to "car_start",
        cue("الجرس|جرس|اجراس|الاجراس", "bells?") to "bell_small",
        cue("مشي على الرمل|الرمال|على الرمل", "on the sand") to "footsteps_sand:3",
        cue("الثلج|ثلج", "snow") to "footsteps_snow:3",
        cue("العشب|عشب", "grass") to "footsteps_grass:3",
        cue("خطوات|مشى ببطء|تسلل|يمشي بهدوء", "footsteps|tiptoed") to "footsteps_stone:3",
        cue("ركض|يركض|هرب|يهرب", "ran|running|fled") to "footsteps_run:2",
        cue("طرق الباب|دق الباب|طق الباب|طرقات", "knocked|knocking") to "knock_heavy",
        cue("البوابه|بوابه", "gate") to "gate_creak",
        cue("فتح الباب|انفتح الباب|الباب انفتح|صرير الباب", "opened the door|door creaked") to "door_creak",
        cue("المفتاح|مفتاح|القفل", "key|lock") to "door_lock",
        cue("يقطع الحطب|فاس|الفاس", "axe|chopped") to "wood_chop",
        cue("مطرقه|المطرقه", "hammer") to "hammer_nail",
        cue("اشعل|ولع|عود كبريت", "lit a|match") to "match_strike",
        cue("النار|نار|الحطب", "fire|flames") to "campfire_crackle:3",
        cue("شمعه|الشمعه", "candle") to "candle_blow",
        cue("غصن|الغصن|انكسر غصن", "branch|twig") to "branch_snap",
        cue("الاوراق|حفيف", "leaves|rustl") to "leaves_rustle",
        cue("صخور|الصخور|انهيار", "rocks|boulder|landslide") to "rock_fall",
        cue("زلزال|الارض تهتز", "earthquake|rumbl") to "rumble",
        cue("قفز في الماء|قفز في الماي|غطس|طاح في الماي|طاح في الماء", "dived|jumped into the water|fell into the water") to "dive",
        cue("قطرات|تقطر|يقطر", "dripp") to "water_drip",
        cue("صب|سكب|يصب", "poured") to "pour_water",
        cue("فقاعات", "bubbles") to "bubbles",
        cue("الريح|ريح|هبت|هبوب", "wind|gust") to "wind_gust",
        cue("المطبخ|الطبخ|يطبخ|المقلاه", "cooking|fried") to "frying",
        cue("يقطع الخضار|سكين", "knife|chopping") to "knife_chop",
        cue("السلاسل|سلاسل|سلسله", "chains?") to "chain_rattle",
        cue("الابريق|الغلايه|الشاي", "kettle|tea") to "kettle",
        cue("ضحك|ضحكت|يضحك|تضحك|ضحكوا|قهقه|ضحكه", "laughed|laughing|laughter") to "laugh",
        cue("ضحكه شريره|ضحك بشر|قهقهه شريره", "evil laugh|cackled") to "evil_laugh",
        cue("بكي|بكت|يبكي|تبكي|بكوا|دموعه|دموعها|انفجر بالبكاء|صاح يبكي", "cried|crying|wept|sobbed|tears") to "crying",
        cue("بكاء الطفل|الطفل يبكي|البيبي يبكي|بكي الرضيع", "baby cried|baby crying") to "baby_cry",
        cue("شهق|شهقت|انصدم|انصدمت|صدمه|يا الهي|يا ربي", "gasped|gasp|shocked") to "gasp",
        cue("تنهد|تنهدت|تنهيده|زفر", "sighed|sigh") to "sigh",
        cue("قلبه يدق|قلبها يدق|دقات قلبه|دقات قلبها|نبض|قلبه يرجف", "heart pounded|heartbeat|heart raced") to "heartbeat_fast",
        cue("همس|همست|يهمس|تهمس|وشوش", "whispered|whisper") to "whisper",
        cue("باسها|باسه|قبله|بوسه", "kissed|kiss") to "kiss",
        cue("تثاوب|تثاوبت", "yawned") to "yawn",
        cue("شخر|يشخر|نام نوم عميق", "snored|snoring") to "snore",
        cue("عطس|عطست", "sneezed") to "sneeze",
        cue("كح|كحت|سعل|سعلت", "coughed") to "cough",
        cue("صفق|صفقوا|تصفيق|يصفقون", "clapped|applause") to "applause",
        cue("هتف|هتفوا|الجمهور يهتف|فرحه كبيره", "cheered|cheering") to "crowd_cheer_big",
        cue("الناس يتكلمون|زحمه|ازدحام|الجمهور|الحشد", "crowd|murmur") to "crowd_murmur",
        cue("ضربه|لكمه|ضربه بقوه|لكم", "punched|punch|hit him") to "punch",
        cue("كف|صفعه|صفعته|لطمه", "slapped|slap") to "slap",
        cue("طاح|طاحت|سقط|سقطت|وقع|وقعت", "fell down|fell over|tripped") to "body_fall",
        cue("انكسر الزجاج|كسر الشباك|تحطم الزجاج|انكسرت الدريشه", "glass broke|window shattered|smashed") to "glass_break",
        cue("انفجار|انفجر|انفجرت", "explosion|exploded|blast") to "explosion",
        cue("العاب ناريه|الالعاب الناريه|مفرقعات", "fireworks") to "firework",
        cue("صفر|صفرت|صفاره", "whistled|whistle") to "whistle",
        cue("رن الجرس|دق الجرس|جرس الباب", "doorbell|bell rang") to "ding_dong",
        cue("رن التلفون|رن الجوال|رن الهاتف|اتصال", "phone rang|ringing phone") to "phone_ring",
        cue("الساعه دقت|دقت الساعه|منتصف الليل", "clock struck|midnight") to "clock_chime",
        cue("الكنيسه|جرس الكنيسه", "church bell") to "bell_church",
        cue("قلب الصفحه|قلب الصفحات|فتح الكتاب|يقرا", "turned the page|opened the book") to "page_flip",
        cue("يكتب|يطقطق على الكيبورد|الكمبيوتر", "typed|typing|keyboard") to "typing",
        cue("المفاتيح|سلسله المفاتيح", "keys jingled") to "keys",
        cue("سحاب|سكر الشنطه", "zipper|zipped") to "zipper",
        cue("ياكل|اكل|تاكل|ياكلون|الاكل", "ate|eating") to "eating",
        cue("شرب|يشرب|تشرب|شربت", "drank|sipped") to "slurp",
        cue("صب الماي|صب الشاي|سكب", "poured") to "pour",
        cue("قفز في البركه|سبح|يسبح|تسبح|السباحه", "swam|swimming|splashed") to "splash",
        cue("هرن|البوري|زمر|زمور", "honked|horn") to "car_horn",
        cue("فرمل|فرامل|الفرامل", "braked|brakes|screeched") to "tyre_screech",
        cue("سكر باب السياره|باب السياره", "car door") to "car_door",
        cue("ساق|يسوق|السياره تمشي|السياره مرت", "drove|drove off|car passed") to "car_pass",
        cue("دراجه ناريه|الموتر|موتر|الدباب|دباب", "motorcycle|motorbike") to "motorcycle",
        cue("دراجه|السيكل|سيكل|البسكليت", "bicycle|bike") to "bicycle_bell",
        cue("هليكوبتر|المروحيه|طياره هليكوبتر", "helicopter") to "helicopter",
        cue("طراد|لنش|الطراد|قارب سريع", "speedboat|motorboat") to "boat_motor",
        cue("الصاروخ|صاروخ|انطلق الصاروخ", "rocket launched|rocket") to "rocket",
        cue("روبوت|الروبوت|الالي", "robot") to "robot",
        cue("الصراصير|صرصور الليل|صرار", "crickets") to "cricket",
        cue("النوارس|نورس", "seagulls?|gulls") to "seagulls",
        cue("رفرف|جناحيه|طار الطير|طارت", "flapped|wings|flew away") to "wings_flap",
        cue("البعوض|بعوضه|ناموس", "mosquito") to "mosquito",
        cue("ذبابه|الذباب|ذباب", "fly buzzed|flies") to "fly_buzz",
        cue("الخنزير|خنزير", "pigs?") to "pig",
        cue("وزه|الوز|الاوز", "geese|goose") to "goose",
        cue("نقار الخشب", "woodpecker") to "woodpecker",
        cue("البلبل|بلبل|العندليب", "nightingale") to "nightingale",
        cue("جرو|جراء|كلب صغير", "puppy") to "puppy",
        cue("خرخر|تخرخر", "purred") to "cat_purr",
        cue("زمجر|يزمجر|هدر", "growled|snarled") to "dog_growl",
        cue("موج|الموج|الامواج", "waves crashed") to "ocean",
        cue("قطرات الماي|حنفيه|يقطر", "tap|faucet") to "water_drop",
        cue("الجليد انكسر|تكسر الجليد|تشقق الجليد", "ice cracked") to "ice_crack",
        cue("انهيار ثلجي", "avalanche") to "avalanche",
        cue("شجره طاحت|سقطت الشجره|طاحت الشجره", "tree fell") to "tree_fall",
        cue("خشب يطقطق|الارضيه تطقطق|الخشب يصر", "creaked|floorboards") to "wood_creak",
        cue("خطوات على الخشب|الارضيه الخشبيه", "wooden floor") to "footsteps_wood:3",
        cue("الحصي|الحصى|الطريق الترابي|الصخور الصغيره", "gravel") to "footsteps_gravel:3",
        cue("مشي على الثلج|يمشي على الثلج", "crunched through the snow") to "snow_crunch",
        cue("لغز|غامض|غموض|الغموض", "mystery|mysterious") to "mystery",
        cue("توتر|متوتر|ترقب", "tension|suspense") to "suspense",
        cue("اختفي|اختفت|تبخر|انتقل فجاه", "vanished|disappeared|teleported") to "teleport",
        cue("جرعه|الجرعه|القدر يغلي|يغلي", "potion|bubbling") to "potion_bubble",
        cue("درع|الدرع", "shield") to "shield_hit",
    )

    /**
     * Read only by scene(). There, an equal span matched by two rows goes to the row listed first,
     * and a phrase lying inside a longer match is ignored. Example: "inside the plane" hits
     * plane_cabin over 0..15 and the later plane row over 11..15; the shorter span is enclosed and
     * dropped, so the result is plane_cabin. Likewise "الكثبان" is matched by both the desert_wind
     * and desert rows with the same span, and desert_wind wins because it comes first.
     */
    val SCENE: List<Pair<Regex, String>> = listOf(
        cue("يركبون الطياره|راكبين الطياره|على متن الطياره|داخل الطائره|ركبوا الطائره|داخل الطياره|في الطياره|ركبوا الطياره|ركب الطياره|ركبت الطياره|المقصوره|على مقاعدهم|مقعده في الطياره|بعد الاقلاع|فوق الغيوم", "inside the plane|on board|in the cabin|boarded the plane|above the clouds") to "plane_cabin",
        cue("اقلعت|تقلع|المطار|مدرج", "airport|runway|took off|takeoff") to "plane",
        cue("عاصفه رمليه|عاصفه ترابيه|غبار|الغبار|طوز|الطوز", "sandstorm|dust storm") to "sandstorm",
        cue("عاصفه ثلجيه|العاصفه الثلجيه", "blizzard|snowstorm") to "blizzard",
        cue("القطب|القطب الشمالي|القطب الجنوبي|الجليد", "arctic|antarctic|north pole|south pole|polar|ice") to "polar",
        cue("يتساقط الثلج|الثلج ينزل|ثلج ينزل|نزل الثلج|تساقط الثلج", "snow fell|snowing|snowfall") to "snowfall",
        cue("رعد|الرعد|برق|البرق", "thunder") to "thunderstorm",
        cue("حريق|الحريق|النيران|اشتعلت النار", "fire|flames|blaze") to "fire",
        cue("زلزال|الزلزال|الارض تهتز", "earthquake") to "earthquake",
        cue("رياح قويه|الرياح|ريح قويه|هبت الريح", "strong wind|windy") to "wind_strong",
        cue("الكثبان|رمال الصحراء|ريح الصحراء", "desert wind") to "desert_wind",
        cue("مطر خفيف|رذاذ", "light rain|drizzle") to "rain_light",
        cue("مطر غزير|امطار غزيره|سيل|سيول", "heavy rain|downpour") to "rain_heavy",
        cue("عاصفه|العاصفه", "storm") to "thunderstorm",
        cue("المطر|مطر|تمطر", "rain|raining") to "rain",
        cue("المزرعه|مزرعه|العزبه|عزبه", "farm") to "farm",
        cue("الادغال|ادغال", "jungle") to "jungle",
        cue("الغابه|غابه|الغابات", "forest|woods") to "forest",
        cue("الشلال|شلال", "waterfall") to "waterfall",
        cue("جدول|ساقيه|الجدول", "stream|brook") to "stream",
        cue("النهر|نهر", "river") to "river",
        cue("تحت الماء|تحت الماي|اعماق البحر", "underwater") to "underwater",
        cue("الميناء|ميناء|المرفا|المينا", "harbou?r|port") to "harbor",
        cue("السفينه|القارب|مركب|المركب|ابحر", "boat|ship|sail") to "boat",
        cue("البحر|بحر|الشاطئ|شاطئ|الموج|امواج", "sea|beach|ocean|waves") to "waves",
        cue("الصحراء|صحراء|البر|الكثبان", "desert|dunes") to "desert",
        cue("السوق|سوق", "market|souq|bazaar") to "market",
        cue("المدينه|مدينه|شوارع|الشارع", "city|street") to "traffic",
        cue("المطبخ|مطبخ", "kitchen") to "kitchen",
        cue("المطعم|مطعم", "restaurant") to "restaurant",
        cue("المقهى|مقهى|كوفي", "cafe|coffee shop") to "cafe",
        cue("القطار|قطار", "train") to "train",
        cue("الطياره|طياره|الطائره", "plane|flight") to "plane",
        cue("القلعه|قلعه|القصر|قصر", "castle|palace") to "castle",
        cue("مسكون|مسكونه|المقبره", "haunted|graveyard") to "haunted",
        cue("الكهف|كهف|مغاره", "cave") to "cave",
        cue("القريه|قريه|الفريج|فريج", "village") to "village",
        cue("المدرسه|مدرسه", "school") to "school",
        cue("الملعب|ملعب|المباراه", "stadium|match") to "stadium",
        cue("المكتبه|مكتبه", "library") to "library",
        cue("الحديقه|حديقه|المنتزه", "park|garden") to "park",
        cue("المستنقع|مستنقع", "swamp") to "swamp",
        cue("الفضاء|فضاء|صاروخ", "space|rocket") to "space",
        cue("المخيم|مخيم|الشبه|حول النار", "campfire|camp") to "campfire",
        cue("الثلج|ثلوج|الثلوج", "snow") to "snow",
        cue("الفجر|الصباح|الصبح|صباح|اشرقت الشمس", "dawn|morning|sunrise") to "morning",
        cue("الليل|ليل|ليله|الليله|منتصف الليل|الظلام", "night|midnight|dark") to "night",
    )

    const val MAX_FX = 7
    const val QUIET_FADE_MS = 10_000L
    // story mode counts as on for 15 minutes after start
    val on: Boolean get() = startedAt > 0L && System.currentTimeMillis() - startedAt < 900_000L

    /**
     * A match anywhere in the message counts, so a request inside a longer sentence is detected.
     * This only reports the request; story mode itself begins only through start().
     */
    fun asked(user: String): Boolean = ASK.containsMatchIn(LtSfx.Cues.norm(user))
    /**
     * The raw text is tried first and the normalised text only if that fails, so a closing phrase
     * counts whether it already has END's spelling or only reaches it after norm. A match anywhere
     * counts: "they lived happily ever after" ends the story. The English "the end" needs a
     * boundary on both sides, so "the endless sea" does not.
     */
    fun ends(s: String): Boolean = END.containsMatchIn(s) || END.containsMatchIn(LtSfx.Cues.norm(s))

    /**
     * Scene names are joined with ", " into the middle of a fixed text, so an empty collection
     * leaves nothing after "Scenes:". The text asks for a closing line of the kind ends() looks
     * for, followed by set_ambience("off"). The effect ids it lists are spelled as in FX, so
     * renaming an id in FX leaves this text unchanged unless it is edited here too.
     */
    fun prompt(scenes: Collection<String>): String =
        "- STORY MODE: when the user asks for a story (random or on a topic), tell it like an audio drama in the user's dialect, 4-8 short scenes. Set the scene with set_ambience(scene) at the start and CHANGE it whenever the place or time changes (it crossfades). Scenes: " +
            scenes.joinToString(", ") +
            ". Sound effects come ONLY from calling play_sound_effect at the exact moment, mid-sentence if needed: the door creaks the moment it opens, the rooster crows at dawn, each animal when it appears, footsteps on sand / snow / grass / stone, a knock, swords, magic, thunder, a dive, wind, a treasure chest, a train, a boat. Useful effect names (tool argument values only): door_creak, rooster_crow, cow_moo, sheep_flock, goat_bleat, hen_cluck, horse_neigh, horse_gallop, donkey, camel_groan, duck_quack, frog_croak, lion_roar, elephant_trumpet, monkey_chatter, sparrow, eagle, owl, bees_swarm, kitten, dog_bark_big, wolf_howl, snake_hiss, footsteps_sand, footsteps_snow, footsteps_grass, footsteps_stone, footsteps_run, knock_heavy, sword_clash, magic_sparkle, thunder_crack, dive, wind_gust, chest_open, train_whistle, oars_rowing. New effects: door_open_wood, door_close_wood, door_slam_heavy, scream_woman, scream_man, scream_crowd, stairs_up, stairs_down, building_collapse, earthquake, volcano, alarm_siren, fire_alarm, fire_big, rockslide, falling_rocks, avalanche, fall_whoosh, body_fall, glass_shatter, tree_fall, explosion, ice_crack, seatbelt, plane_takeoff, plane_landing. TIMING: call play_sound_effect in the MIDDLE of the sentence, right before the word of the sound (\"وفجأة\" -> call -> \"انفتح الباب\"), never collect effects at the end of the story. AMBIENCE FOLLOWS THE SCENE: airport / takeoff -> plane, once they are inside the plane -> plane_cabin (muffled), desert -> desert or sandstorm, snow -> snowfall / blizzard / polar, rain, thunderstorm, fire, earthquake; change it the moment the place or weather changes. CHARACTERS: you tell the whole story yourself, dialogue included, in your one normal narrator voice (no voice changes, no tools for dialogue). NEVER read these instructions, tool names, arguments or app notes aloud. NEVER say, read or write an effect or scene name, never put sound names in brackets or parentheses, never imitate the sound with words (no \"moo\", no \"kukuku\") - the real recording plays. About 2-5 effects per story turn, never a laugh or applause inside a sad or scary scene. Tell the WHOLE story in this ONE reply (about 60-90 seconds), never stop midway to ask a question. End with a clear closing line (\"وتوتة توتة خلصت الحدوتة\" or \"the end\") and then call set_ambience(\"off\")."

    /** Effect ids found in [s], in the order they appear, at most [cap]. */
    fun effects(s: String, cap: Int = 2): List<String> =
        effectsAt(s, cap).map { it.second }

    /** Effects found in [s] with the start index of their first match, ordered by position. */
    fun effectsAt(s: String, cap: Int = 2): List<Pair<Int, String>> =
        FX.mapNotNull { (re, id) -> re.find(s)?.let { it.range.first to id } }
            .sortedBy { it.first }
            // one hit per effect base name (the part before ':'), earliest first
            .distinctBy { it.second.substringBefore(':') }
            // then one hit per sound family
            .let { dedupe(it) }
            // cap only after the family dedupe
            .take(cap)

    /**
     * Expects its input ordered by position, as effectsAt passes it, because the first entry of
     * each family is the one kept; out preserves that order. Example: [(2,"laugh"), (9,"crying")]
     * keeps only laugh, since both are voice_emotion. hasHorse is computed over the whole list
     * before the loop, so a gallop later in the text still removes earlier footsteps:
     * [(5,"footsteps_sand:3"), (20,"horse_gallop:3")] yields only horse_gallop:3, although the
     * footsteps came first.
     */
    fun dedupe(l: List<Pair<Int, String>>): List<Pair<Int, String>> {
        val out = ArrayList<Pair<Int, String>>()
        // with a galloping horse present, other step sounds are skipped
        val hasHorse = l.any { it.second.startsWith("horse_gallop") }
        l.forEach { p ->
            val id = p.second
            // Families are compared on the base name, so the ':' suffix never keeps two entries
            // apart. Ids outside the grouped sets form their own family, and identical bases were
            // already removed by distinctBy in effectsAt.
            val fam = dedupeFam(id)
            // keep only the first effect of each family
            if (!(hasHorse && fam == "steps" &&
                    !id.startsWith("horse_gallop"))
                && out.none { dedupeFam(it.second) == fam }
            ) out.add(p)
        }
        return out
    }

    /** The scene whose phrase matches latest in [s], or null when none matches. */
    fun scene(s: String): String? {
        // Every match of every row is collected with findAll as (range, row index, scene id), so a
        // phrase repeated later in the text is also counted at its later place. Partly overlapping
        // matches are both kept, and the one ending later wins. Example: "in the forest at night"
        // leaves forest ending at 12 and night at 21, so the result is night. Text with no match
        // gives null.
        val m = SCENE.withIndex()
            .flatMap { (pos, p) -> p.first.findAll(s).map { Triple(it.range, pos, p.second) }.toList() }
        // drop a match lying inside a longer one, or an equal span matched by an earlier row
        return m.filterNot { a -> m.any { b -> b !== a && b.first.first <= a.first.first && b.first.last >= a.first.last && (b.first.last - b.first.first > a.first.last - a.first.first || b.first == a.first && b.second < a.second) } }
            // latest-ending match wins; on a tie the earlier row
            .maxWithOrNull(compareBy<Triple<IntRange, Int, String>> { it.first.last }.thenByDescending { it.second })
            ?.third
    }

    /**
     * startedAt's setter is private, so this method and stop() are its only writers. Calling
     * start() again while on is true restarts the window. on measures 900_000 ms (15 minutes) from
     * nowMs against the system clock. Example: start(t) gives on true until t + 899_999 and false
     * from t + 900_000.
     */
    fun start(nowMs: Long = System.currentTimeMillis()) { startedAt = nowMs }

    /**
     * on requires startedAt > 0, so writing 0 turns story mode off at once, whatever time has
     * elapsed.
     */
    fun stop() {
        startedAt = 0L
    }

    /** Start index in [text] (searching from [from]) of the phrase of the effect with [id]'s base name. */
    fun wordPos(id: String, text: String, from: Int = 0): Int? =
        FX.firstOrNull { (_, name) -> name.substringBefore(':') == id.substringBefore(':') }
            ?.let { (re, _) -> re.find(text, from.coerceIn(0, text.length))?.range?.first }

    @Volatile
    var startedAt: Long = 0L
        private set

    /**
     * Unlike startedAt, any caller may assign this field; start() and stop() leave it untouched.
     */
    @Volatile
    var lastSceneAt: Long = 0L

    // Sound family of an effect id; effects of one family are not played together.
    private fun dedupeFam(id: String): String =
        id.substringBefore(':').let { base ->
            when {
                // horse_gallop shares the steps family. This lets dedupe drop other step sounds
                // when a gallop is present while still keeping the gallop itself.
                base.startsWith("footsteps") || base == "horse_gallop" ||
                    base == "giant_steps" || base == "snow_crunch" -> "steps"
                // Branches are tested from top to bottom, and any base starting with "scream" is
                // put in this family. As a result, scream_woman and scream_man never play
                // together.
                base.startsWith("scream") -> "scream"
                // evil_laugh and laugh are different base names, so distinctBy keeps both of them.
                // Only this family grouping stops them from playing together.
                base == "laugh" || base == "evil_laugh" || base == "crying" ||
                    base == "baby_cry" || base == "giggle" -> "voice_emotion"
                // The car sounds are mutually exclusive. Example: "the car honked" hits car_start
                // at 4 ("car") and car_horn at 8 ("honked"), and only car_start is kept.
                base == "car_pass" || base == "car_start" || base == "car_horn" ||
                    base == "tyre_screech" || base == "car_door" -> "car"
                // Example: "they cheered and applause" hits crowd_cheer_big at 5 and applause at
                // 17. Both belong to the crowd family, so only crowd_cheer_big is kept.
                base == "crowd_murmur" || base == "crowd_cheer_big" || base == "applause" ||
                    base == "scream_crowd" -> "crowd"
                // Example: "the explosion made the building collapse" yields explosion and
                // building_collapse, and only the earlier explosion survives. Any base not named
                // in a branch forms a family of its own.
                base == "explosion" || base == "building_collapse" ||
                    base == "rockslide" || base == "falling_rocks" ||
                    base == "rock_fall" -> "blast"
                else -> base
            }
        }
}
