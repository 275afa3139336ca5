/*
 * Holds a fixed catalogue of practice lessons and the Compose screens that list them, step through
 * their slides and read them aloud. LearnScreen shows either the lesson list or, once a card is
 * tapped, a LessonPlayer for that lesson, and closing the player clears the selection so the list
 * returns. The player keeps the current slide index and a play flag as Compose state. An effect
 * keyed on that state drives the platform TextToSpeech engine, and when an utterance finishes the
 * index moves on, which restarts the effect for the next slide. Illustration draws every slide
 * picture on a Canvas from fractions of the canvas size, so one drawing serves both the small list
 * thumbnail and the large slide picture.
 */
package com.draverio.smartazan

import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/* ════════════════════════════════════════════════════════════════════════
   ILLUSTRATED PRACTICE LESSONS.
   Each lesson is a sequence of slides: a minimal Canvas illustration,
   short text, optional Arabic dhikr + transliteration, and a source note.
   Slides can be read aloud with the system text-to-speech voice.
   ════════════════════════════════════════════════════════════════════════ */

val LESSONS = listOf(

/* ═══ WUDU ═══ */
Lesson(
    id = "wudu", title = "Wudu (ablution)", arabic = "الوُضُوء",
    summary = "How to make wudu step by step, as the Prophet ﷺ did.",
    minutes = 4, hasAudio = true,
    slides = listOf(
        LessonSlide(Pic.INTENT, "Intention and Bismillah",
            "Make the intention in your heart to perform wudu for the sake of Allah, and say Bismillah.",
            "بِسْمِ ٱللَّهِ", "Bismillah",
            "Sunan Abi Dawud 101"),
        LessonSlide(Pic.HANDS, "Wash your hands",
            "Wash both hands up to the wrists three times, making sure water reaches between the fingers.",
            source = "Sahih al-Bukhari 159"),
        LessonSlide(Pic.MOUTH, "Mouth and nose",
            "Rinse your mouth three times, then sniff water into your nose and blow it out three times.",
            source = "Sahih al-Bukhari 159"),
        LessonSlide(Pic.FACE, "Wash your face",
            "Wash your whole face three times – from the hairline to the chin, and from ear to ear.",
            source = "Quran 5:6"),
        LessonSlide(Pic.ARMS, "Wash your arms",
            "Wash your right arm up to and including the elbow three times, then your left arm.",
            source = "Quran 5:6"),
        LessonSlide(Pic.HEAD, "Wipe your head and ears",
            "With wet hands, wipe over your head from front to back and back again, then wipe your ears inside and out.",
            source = "Sahih al-Bukhari 185"),
        LessonSlide(Pic.FEET, "Wash your feet",
            "Wash your right foot up to and including the ankle three times, then the left, getting water between the toes.",
            source = "Quran 5:6"),
        LessonSlide(Pic.DUA, "The dua after wudu",
            "Afterwards, say the testimony of faith. The Prophet ﷺ said the eight gates of Paradise are opened for whoever says it.",
            "أَشْهَدُ أَنْ لَا إِلَٰهَ إِلَّا ٱللَّهُ وَحْدَهُ لَا شَرِيكَ لَهُ وَأَشْهَدُ أَنَّ مُحَمَّدًا عَبْدُهُ وَرَسُولُهُ",
            "Ashhadu an lā ilāha illallāhu waḥdahu lā sharīka lah, wa ashhadu anna Muḥammadan ʿabduhu wa rasūluh",
            "Sahih Muslim 234"),
        LessonSlide(Pic.BOOK, "Good to know",
            "The parts Allah commands in the Quran are washing the face, the arms to the elbows, wiping the head, and washing the feet to the ankles. The other steps are the Prophet's sunnah. Madhabs differ on some details, such as the intention and the order – follow your local scholars.",
            source = "Quran 5:6")
    )),

/* ═══ SALAH ═══ */
Lesson(
    id = "salah", title = "How to pray two rak'ahs", arabic = "صِفَةُ الصَّلَاة",
    summary = "The steps of a two-rak'ah prayer such as Fajr.",
    minutes = 6, hasAudio = false,
    slides = listOf(
        LessonSlide(Pic.MOSQUE, "Before you start",
            "Be in a state of wudu, wear clean clothes that cover what should be covered, and face the Qibla.",
            source = "Quran 2:144"),
        LessonSlide(Pic.TAKBIR, "Opening takbir",
            "Make the intention in your heart, raise your hands and say Allāhu Akbar to begin the prayer.",
            "ٱللَّٰهُ أَكْبَر", "Allāhu Akbar",
            "Sahih al-Bukhari 735"),
        LessonSlide(Pic.STAND, "Standing and recitation",
            "Place your hands on your chest or below the navel (according to your madhab), recite Surah Al-Fatihah, then another surah or some verses.",
            "ٱلْحَمْدُ لِلَّهِ رَبِّ ٱلْعَٰلَمِينَ", "Al-ḥamdu lillāhi rabbil-ʿālamīn",
            "Sahih al-Bukhari 756"),
        LessonSlide(Pic.RUKU, "Bowing (ruku)",
            "Say Allāhu Akbar and bow with your back straight and hands on your knees. Say three times:",
            "سُبْحَانَ رَبِّيَ ٱلْعَظِيم", "Subḥāna rabbiyal-ʿaẓīm",
            "Sahih Muslim 772"),
        LessonSlide(Pic.STAND, "Rising",
            "Stand up straight saying Samiʿallāhu liman ḥamidah, then Rabbanā wa lakal-ḥamd.",
            "سَمِعَ ٱللَّهُ لِمَنْ حَمِدَهُ ۝ رَبَّنَا وَلَكَ ٱلْحَمْد", "Samiʿallāhu liman ḥamidah – Rabbanā wa lakal-ḥamd",
            "Sahih al-Bukhari 789"),
        LessonSlide(Pic.SUJUD, "Prostration (sujud)",
            "Say Allāhu Akbar and prostrate on seven parts: forehead with nose, both hands, both knees and the toes of both feet. Say three times:",
            "سُبْحَانَ رَبِّيَ ٱلْأَعْلَىٰ", "Subḥāna rabbiyal-aʿlā",
            "Sahih al-Bukhari 812 · Sahih Muslim 772"),
        LessonSlide(Pic.SIT, "Sitting, then the second sujud",
            "Sit up briefly saying Allāhu Akbar, then make a second prostration the same way. This completes the first rak'ah.",
            source = "Sahih al-Bukhari 757"),
        LessonSlide(Pic.STAND, "The second rak'ah",
            "Stand up with Allāhu Akbar and repeat: Al-Fatihah, another surah, ruku, rising and two prostrations."),
        LessonSlide(Pic.SIT, "Tashahhud",
            "Sit and recite the tashahhud, then send blessings on the Prophet ﷺ (as-salāt al-Ibrāhīmiyyah).",
            "ٱلتَّحِيَّاتُ لِلَّهِ وَٱلصَّلَوَاتُ وَٱلطَّيِّبَاتُ", "At-taḥiyyātu lillāhi waṣ-ṣalawātu waṭ-ṭayyibāt…",
            "Sahih al-Bukhari 831"),
        LessonSlide(Pic.SIT, "Ending with salam",
            "Turn your head to the right and then to the left, saying each time:",
            "ٱلسَّلَامُ عَلَيْكُمْ وَرَحْمَةُ ٱللَّه", "As-salāmu ʿalaykum wa raḥmatullāh",
            "Sunan Abi Dawud 996"),
        LessonSlide(Pic.BOOK, "Pray as he prayed",
            "The Prophet ﷺ said: Pray as you have seen me praying. For the details of each madhab, see the Salah Guide in Deen360.",
            source = "Sahih al-Bukhari 631")
    )),

/* ═══ GHUSL ═══ */
Lesson(
    id = "ghusl", title = "Ghusl (full bath)", arabic = "الغُسْل",
    summary = "When ghusl is needed and how to do it.",
    minutes = 3, hasAudio = false,
    slides = listOf(
        LessonSlide(Pic.BOOK, "When it's needed",
            "Ghusl is required after sexual activity or a wet dream, and after a woman's period or post-natal bleeding ends. It is also sunnah before Jumu'ah and the Eids.",
            source = "Quran 5:6"),
        LessonSlide(Pic.INTENT, "Intention",
            "Make the intention in your heart to purify yourself, and say Bismillah."),
        LessonSlide(Pic.HANDS, "Wash hands and private parts",
            "Wash your hands, then wash away any impurity from the private parts with your left hand.",
            source = "Sahih al-Bukhari 248"),
        LessonSlide(Pic.WATER, "Make wudu",
            "Make wudu as for prayer (some leave washing the feet until the end).",
            source = "Sahih al-Bukhari 248"),
        LessonSlide(Pic.HEAD, "Pour water over your head",
            "Pour water over your head three times, letting it reach the roots of the hair.",
            source = "Sahih al-Bukhari 248"),
        LessonSlide(Pic.SHOWER, "Wash the whole body",
            "Wash the rest of your body, starting with the right side, making sure water reaches every part of the skin.",
            source = "Sahih al-Bukhari 248"),
        LessonSlide(Pic.BOOK, "Good to know",
            "The essential part is that water reaches the whole body; the Hanafi school also requires rinsing the mouth and nose. Follow your local scholars.")
    )),

/* ═══ TAYAMMUM ═══ */
Lesson(
    id = "tayammum", title = "Tayammum (dry ablution)", arabic = "التَّيَمُّم",
    summary = "Purifying with clean earth when water can't be used.",
    minutes = 2, hasAudio = false,
    slides = listOf(
        LessonSlide(Pic.BOOK, "When it's allowed",
            "When there is no water, or using it would cause harm (for example illness), Allah allows purifying with clean earth.",
            source = "Quran 5:6 · Quran 4:43"),
        LessonSlide(Pic.INTENT, "Intention", "Make the intention in your heart and say Bismillah."),
        LessonSlide(Pic.EARTH, "Strike the earth",
            "Strike clean earth, sand or dust lightly with your palms and blow off the excess.",
            source = "Sahih al-Bukhari 338"),
        LessonSlide(Pic.FACE, "Wipe your face", "Wipe your whole face once with your palms.",
            source = "Sahih al-Bukhari 338"),
        LessonSlide(Pic.HANDS, "Wipe your hands", "Wipe the back of each hand with the other palm.",
            source = "Sahih al-Bukhari 338"),
        LessonSlide(Pic.BOOK, "Good to know",
            "This is the description in the hadith of Ammar. The Hanafi and Shafi'i schools teach two strikes, wiping the arms up to the elbows. Tayammum is broken by whatever breaks wudu, and by finding water.")
    )),

/* ═══ JUMU'AH ═══ */
Lesson(
    id = "jumuah", title = "Jumu'ah (Friday prayer)", arabic = "صَلَاةُ الجُمُعَة",
    summary = "The Friday prayer and its etiquette.",
    minutes = 3, hasAudio = false,
    slides = listOf(
        LessonSlide(Pic.MOSQUE, "The day of Jumu'ah",
            "Friday is the best day of the week. When the call is made for Jumu'ah, hasten to the remembrance of Allah and leave trade.",
            source = "Quran 62:9 · Sahih Muslim 854"),
        LessonSlide(Pic.SHOWER, "Prepare", "Take a bath (ghusl), wear your best clean clothes and use perfume.",
            source = "Sahih al-Bukhari 883"),
        LessonSlide(Pic.CLOCK, "Go early",
            "Go to the mosque early. Those who come earliest have the greatest reward.",
            source = "Sahih al-Bukhari 881"),
        LessonSlide(Pic.STAND, "Listen to the khutbah",
            "Sit and listen quietly to the sermon. Even telling someone to be quiet during the khutbah is idle talk.",
            source = "Sahih al-Bukhari 934"),
        LessonSlide(Pic.SIT, "Two rak'ahs",
            "Jumu'ah is two rak'ahs prayed behind the imam, and it takes the place of Dhuhr that day."),
        LessonSlide(Pic.DUA, "Dua and blessings",
            "There is an hour on Friday when a Muslim's dua is answered. Increase your blessings on the Prophet ﷺ on this day.",
            source = "Sahih al-Bukhari 935 · Sunan Abi Dawud 1047")
    )),

/* ═══ DUA ═══ */
Lesson(
    id = "dua", title = "How to make dua", arabic = "آدَابُ الدُّعَاء",
    summary = "Etiquette of dua and the best times to ask.",
    minutes = 3, hasAudio = false,
    slides = listOf(
        LessonSlide(Pic.DUA, "Begin with praise",
            "Start by praising Allah and sending blessings on the Prophet ﷺ, then ask for what you need.",
            source = "Jami' at-Tirmidhi 3477"),
        LessonSlide(Pic.HANDS, "Raise your hands",
            "Raise your hands. Allah is too generous to send back empty the hands raised to Him.",
            source = "Sunan Abi Dawud 1488"),
        LessonSlide(Pic.INTENT, "Be certain",
            "Call upon Allah being certain of an answer, with a present heart.",
            source = "Jami' at-Tirmidhi 3479"),
        LessonSlide(Pic.SUJUD, "In sujud",
            "The closest a servant is to his Lord is while in prostration, so make plenty of dua then.",
            source = "Sahih Muslim 482"),
        LessonSlide(Pic.CLOCK, "The best times",
            "The last third of the night, between the adhan and the iqamah, and an hour on Friday.",
            source = "Sahih al-Bukhari 1145 · Jami' at-Tirmidhi 212"),
        LessonSlide(Pic.BOOK, "Don't give up",
            "Your dua is answered as long as you don't become impatient and say: I prayed but was not answered.",
            source = "Sahih al-Bukhari 6340")
    ))
)

// ---------- UI ----------

@Composable
fun LearnScreen() {
    // Null means the list is shown, and a non-null value is the lesson open in the player. It is
    // held with remember only, so the choice lasts while this screen stays composed but not after
    // it is removed.
    var selected by remember { mutableStateOf<Lesson?>(null) }
    // The early return makes the player replace the whole list rather than sit above it. Its close
    // callback sets the selection back to null, which removes the player from composition and lets
    // its disposal shut down the speech engine.
    selected?.let { LessonPlayer(it) { selected = null }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 20.dp)) {
        PageHeader("Learn", "تَعَلَّم", "Short illustrated lessons, read aloud", AppIcons.books)
        // One tappable card per lesson, in the order of LESSONS; tapping a card stores that lesson
        // as the selection.
        LESSONS.forEach { lesson ->
            Surface(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 5.dp)
                    .clickable { selected = lesson },
                shape = RoundedCornerShape(18.dp), color = Color.White,
                border = BorderStroke(1.dp, line)
            ) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The thumbnail uses the first slide whose picture is neither BOOK nor INTENT,
                    // skipping the generic pictures that open several lessons. For wudu that gives
                    // HANDS, for tayammum EARTH and for salah MOSQUE. Every lesson must contain at
                    // least one such slide, because first throws NoSuchElementException when
                    // nothing matches.
                    Box(
                        Modifier.size(64.dp).clip(RoundedCornerShape(14.dp)).background(navyDeep),
                        contentAlignment = Alignment.Center
                    ) { Illustration(lesson.slides.first { it.pic != Pic.BOOK && it.pic != Pic.INTENT }.pic, Modifier.size(52.dp)) }
                    // weight(1f) gives the text column all the width left after the fixed 64 dp
                    // thumbnail, so long summaries wrap instead of widening the card.
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(lesson.title, color = navyDeep, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                        Text(lesson.arabic, color = gold, fontSize = 13.sp)
                        Text(lesson.summary, color = muted, fontSize = 13.sp, lineHeight = 16.sp)
                        // The step count is the slide count, while minutes is the lesson's stored
                        // estimate and is not derived from the slides. The wudu entry, with nine
                        // slides and minutes = 4, reads "9 steps · about 4 min".
                        Text("${lesson.slides.size} steps · about ${lesson.minutes} min",
                            color = navy, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }
        // It lives inside the same scrolling column as the cards, so it scrolls with them and sits
        // below the last one.
        Text("Lessons follow widely agreed practice and note where madhabs differ. For anything you're unsure about, ask a qualified scholar.",
            modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp), color = muted, fontSize = 12.5.sp)
    }
}

/**
 * Shows one lesson slide by slide, with back and next controls and a read-aloud mode that advances
 * on its own. index is the slide shown, playing is the user's play toggle, and ready turns true
 * only after the speech engine reports successful initialisation. Speech is produced only while
 * playing and ready are both true.
 */
@Composable
private fun LessonPlayer(lesson: Lesson, onClose: () -> Unit) {
    val context = LocalContext.current
    // Starts at 0 for every lesson opened, because closing removes the player and the next
    // selection composes a fresh one.
    var index by remember { mutableIntStateOf(0) }
    var playing by remember { mutableStateOf(false) }
    var ready by remember { mutableStateOf(false) }

    // Created once per player by remember, so recomposition reuses the same engine instead of
    // binding a new one.
    val tts = remember {
        // The nullable var lets the init callback reach the engine under construction. The lambda
        // is handed to the constructor before the assignment happens and reads engine only when
        // the callback fires. The null-safe call below tolerates the case where it is still
        // unassigned.
        var engine: TextToSpeech? = null
        engine = TextToSpeech(context) { status ->
            if (status == TextToSpeech.SUCCESS) {
                // The British English locale is applied before ready is set, so nothing is spoken
                // before the language is chosen.
                engine?.language = Locale.UK
                // Setting this state restarts the speaking effect, so pressing play before
                // initialisation finishes still starts reading once the engine is ready. If status
                // is not SUCCESS, ready stays false and this player never speaks.
                ready = true
            }
        }
        // It is smart-cast to non-null here because it was just assigned and no lambda writes it,
        // which gives tts a non-null type.
        engine
    }
    // Keyed on Unit, so it is set up once per player. Disposal runs when the player leaves
    // composition, for example on close: it stops any speech and then releases the engine with
    // shutdown.
    DisposableEffect(Unit) {
        onDispose { tts.stop(); tts.shutdown() }
    }
    // Read during composition, so the effect below, which restarts whenever index changes, always
    // sees the slide that matches its own index.
    val slide = lesson.slides[index]

    // Read the current slide whenever play is on and the slide changes
    LaunchedEffect(playing, index, ready) {
        // Both flags must hold, because playing alone is not enough while the engine is still
        // initialising.
        if (playing && ready) {
            // The listener is replaced on every run of the effect, so its callbacks read and
            // change this player's state.
            tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                // onStart is abstract in UtteranceProgressListener and must be overridden; nothing
                // is done when speech starts.
                override fun onStart(id: String?) {}
                override fun onDone(id: String?) {
                    // auto-advance to the next slide
                    if (id == "s$index") {
                        // Raising index restarts the effect, which speaks the next slide, so
                        // reading runs to the end of the lesson. On the last slide play turns off
                        // instead: with nine slides, the completion of "s8" finds index 8 equal to
                        // lastIndex, and the effect's else branch then calls stop.
                        if (index < lesson.slides.lastIndex) index += 1
                        else playing = false
                    }
                }
                // The single-argument onError is deprecated in the platform class but still
                // abstract, so it must be overridden. Any reported error ends play mode.
                @Suppress("OVERRIDE_DEPRECATION")
                override fun onError(id: String?) { playing = false }
            })
            // Only the Latin-script fields are spoken: title, body and transliteration. The Arabic
            // line is never read. For the ruku slide the text becomes "Bowing (ruku). Say Allāhu
            // Akbar and bow … Say three times: Subḥāna rabbiyal-ʿaẓīm."
            val text = buildString {
                append(slide.title).append(". ")
                append(slide.text)
                // A slide without transliteration ends with its body text, with no extra full stop
                // added.
                slide.translit?.let { append(" ").append(it).append(".") }
            }
            // QUEUE_FLUSH drops anything still queued or being spoken, so jumping between slides
            // never stacks two readings. The utterance id, "s" plus the index, is what onDone
            // matches against. Null params leave the engine's defaults in place.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "s$index")
        } else {
            // Pausing, or reaching the end, silences the current utterance. The index stays where
            // it is, so playing again restarts the same slide from its beginning.
            tts.stop()
        }
    }

    // A full-screen column holds the top bar, the progress dots, a weighted slide area and the
    // controls. The weight on the slide area keeps the controls pinned to the bottom while long
    // slides scroll.
    Column(Modifier.fillMaxSize().background(navyDeep)) {
        // Top bar
        Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // Closing does not stop speech itself. The player leaves composition, and its
            // DisposableEffect stops and shuts down the engine.
            Text("‹ Lessons", Modifier.clickable { onClose() }, color = gold, fontWeight = FontWeight.Bold)
            Text(lesson.title, Modifier.weight(1f), color = Color.White, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center)
            // The counter is one-based, so the first wudu slide reads "1/9".
            Text("${index + 1}/${lesson.slides.size}", color = Color.White.copy(0.7f), fontSize = 13.sp)
        }

        // Progress dots
        Row(Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Dots up to and including the current slide are gold. At index 2 of nine slides, the
            // first three are gold and six are faint. Equal weights split the width evenly
            // whatever the slide count.
            lesson.slides.indices.forEach { i ->
                Box(
                    Modifier.weight(1f).height(4.dp).clip(RoundedCornerShape(50))
                        .background(if (i <= index) gold else Color.White.copy(0.2f))
                )
            }
        }

        // Slide content
        AnimatedContent(targetState = index, modifier = Modifier.weight(1f), label = "slide") { i ->
            val s = lesson.slides[i]
            // Built from the animated state i rather than the outer slide, so the outgoing slide
            // keeps its own content while the transition runs. Each target index composes its own
            // scroll state.
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A 150 dp drawing sits inside a faint 200 dp disc; Illustration scales to
                // whatever square size it is given.
                Box(
                    Modifier.size(200.dp).clip(CircleShape).background(Color.White.copy(0.06f)),
                    contentAlignment = Alignment.Center
                ) { Illustration(s.pic, Modifier.size(150.dp)) }
                Text(s.title, modifier = Modifier.padding(top = 18.dp), color = Color.White,
                    fontSize = 22.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
                Text(s.text, modifier = Modifier.padding(top = 8.dp),
                    color = Color.White.copy(0.9f), fontSize = 16.sp, textAlign = TextAlign.Center, lineHeight = 23.sp)
                // Optional parts are drawn only when present. The tayammum "Intention" slide, for
                // example, shows just its title and text.
                s.arabic?.let {
                    // A 36 sp line height against 22 sp text leaves vertical room for the vowel
                    // marks.
                    Text(it, modifier = Modifier.padding(top = 14.dp), color = gold,
                        fontSize = 22.sp, textAlign = TextAlign.Center, lineHeight = 36.sp)
                }
                s.translit?.let {
                    Text(it, modifier = Modifier.padding(top = 4.dp), color = Color.White.copy(0.85f),
                        fontSize = 14.sp, fontStyle = FontStyle.Italic, textAlign = TextAlign.Center)
                }
                // The source note is shown on screen but never spoken.
                s.source?.let {
                    Text(it, modifier = Modifier.padding(top = 12.dp), color = gold,
                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }

        // Controls
        Row(Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // On the first slide the button is disabled and dimmed to 30% alpha, so index cannot
            // go below 0. Changing index while playing restarts reading on the new slide.
            Text("‹ Back",
                Modifier.clip(RoundedCornerShape(12.dp))
                    .clickable(enabled = index > 0) { index -= 1 }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = if (index > 0) Color.White else Color.White.copy(0.3f), fontWeight = FontWeight.Bold)
            // Toggles play; the effect reacts to the new value by starting speech on the current
            // slide or stopping it.
            Row(
                Modifier.weight(1f).clip(RoundedCornerShape(14.dp)).background(gold)
                    .clickable { playing = !playing }.padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
            ) {
                // The stop icon shows while playing. The content description is null because the
                // text label beside the icon names the action.
                Icon(if (playing) AppIcons.stop else AppIcons.play, null,
                    Modifier.size(20.dp), tint = navyDeep)
                // The leading spaces make the gap between the icon and the label.
                Text(if (playing) "  Pause" else "  Play lesson", color = navyDeep, fontWeight = FontWeight.ExtraBold)
            }
            // Before the last slide this button advances by one, just as auto-advance does. On the
            // last slide it becomes Done and closes the player.
            Text(if (index < lesson.slides.lastIndex) "Next ›" else "Done",
                Modifier.clip(RoundedCornerShape(12.dp))
                    .clickable { if (index < lesson.slides.lastIndex) index += 1 else onClose() }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                color = Color.White, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Every coordinate is a fraction of the canvas width or height, and stroke widths scale with the
 * width, so one drawing fits any square size.
 */
@Composable
fun Illustration(pic: Pic, modifier: Modifier = Modifier) {
    val gold = gold
    val white = Color.White
    // The water colour is used only by drop. Gold and white are copied into locals before Canvas,
    // so the draw lambda uses plain values.
    val water = Color(0xFF6FB7E8)
    Canvas(modifier) {
        // w and h are in pixels: at 150 dp on a screen with density 2.0, both are 300.
        val w = size.width; val h = size.height
        // 5.5% of the width, about 16.5 px on a 300 px canvas. This matches the width used by
        // line, so outlined shapes and lines look alike.
        val st = Stroke(w * 0.055f, cap = StrokeCap.Round)
        // Takes fractional endpoints: on a 300 px canvas, line(0.5f, 0.25f, 0.5f, 0.58f) runs from
        // (150, 75) to (150, 174). The colour defaults to white.
        fun line(x1: Float, y1: Float, x2: Float, y2: Float, color: Color = white) =
            drawLine(color, Offset(w * x1, h * y1), Offset(w * x2, h * y2),
                strokeWidth = w * 0.055f, cap = StrokeCap.Round)
        // Small person figure helpers
        fun head(x: Float, y: Float) = drawCircle(gold, w * 0.075f, Offset(w * x, h * y))
        // A faint bar under the figures, spanning 8% to 92% of the width near the bottom. Its 8 px
        // corner radius is fixed in pixels and does not scale.
        fun floor() { drawRoundRect(white.copy(alpha = 0.15f), Offset(w * 0.08f, h * 0.88f),
            Size(w * 0.84f, h * 0.05f), CornerRadius(8f)) }
        // A water drop: a circle with a rounded tail above it
        fun drop(x: Float, y: Float, r: Float = 0.05f) {
            drawCircle(water, w * r, Offset(w * x, h * y))
            // The tail starts 2.2 radii above the centre: for r = 0.05 at y = 0.4, it runs from
            // 0.29 of the height down to the centre. The radius comes from the width and the tail
            // from the height, so their proportions match only on a square canvas, which is what
            // both callers pass.
            drawLine(water, Offset(w * x, (y - 2.2f * r) * h), Offset(w * x, h * y),
                strokeWidth = w * r * 0.9f, cap = StrokeCap.Round)
        }

        // Each branch paints only its own picture on an otherwise empty canvas.
        when (pic) {
            // Standing figure: a body from 0.25 to 0.58, legs spreading to 0.44 and 0.56 at floor
            // level, and both arms folding inward to meet at (0.5, 0.45) on the chest.
            Pic.STAND -> {
                floor(); head(0.5f, 0.16f); line(0.5f, 0.25f, 0.5f, 0.58f)
                line(0.5f, 0.58f, 0.44f, 0.86f); line(0.5f, 0.58f, 0.56f, 0.86f)
                line(0.5f, 0.32f, 0.42f, 0.42f); line(0.42f, 0.42f, 0.5f, 0.45f)
                line(0.5f, 0.32f, 0.58f, 0.42f); line(0.58f, 0.42f, 0.5f, 0.45f)
            }
            // The forearms rise to 0.16, beside the head, which is centred at 0.2.
            Pic.TAKBIR -> { // hands raised to ears
                floor(); head(0.5f, 0.2f); line(0.5f, 0.29f, 0.5f, 0.6f)
                line(0.5f, 0.6f, 0.44f, 0.86f); line(0.5f, 0.6f, 0.56f, 0.86f)
                line(0.5f, 0.34f, 0.38f, 0.3f); line(0.38f, 0.3f, 0.38f, 0.16f)
                line(0.5f, 0.34f, 0.62f, 0.3f); line(0.62f, 0.3f, 0.62f, 0.16f)
            }
            // The back is level at 0.42, running from the shoulder at 0.32 to the hip at 0.62,
            // with the legs dropping from the hip to the floor line at 0.86.
            Pic.RUKU -> { // bowing
                floor(); head(0.24f, 0.42f); line(0.32f, 0.42f, 0.62f, 0.42f)
                line(0.62f, 0.42f, 0.62f, 0.86f); line(0.62f, 0.42f, 0.68f, 0.86f)
                line(0.42f, 0.43f, 0.6f, 0.62f) // arm to knee
            }
            // The head rests near the floor at 0.82 and the hip is the highest point at 0.55, with
            // the lower leg lying along the floor.
            Pic.SUJUD -> { // forehead to floor
                floor(); head(0.2f, 0.82f); line(0.27f, 0.78f, 0.55f, 0.55f)
                line(0.55f, 0.55f, 0.68f, 0.84f); line(0.68f, 0.84f, 0.85f, 0.86f)
                line(0.35f, 0.7f, 0.3f, 0.86f) // arm to floor
            }
            Pic.SIT -> { // sitting on heels
                floor(); head(0.45f, 0.3f); line(0.45f, 0.39f, 0.47f, 0.7f)
                line(0.47f, 0.7f, 0.7f, 0.86f); line(0.7f, 0.86f, 0.3f, 0.86f)
                line(0.46f, 0.47f, 0.6f, 0.72f)
            }
            // Three drops of different radii, spread unevenly so they do not line up.
            Pic.WATER -> { // droplets
                drop(0.35f, 0.4f, 0.08f)
                drop(0.6f, 0.3f, 0.06f)
                drop(0.55f, 0.65f, 0.1f)
            }
            // Two outlined palms, each 22% wide, with a gap between 0.44 and 0.56 of the width;
            // the drops fall above them.
            Pic.HANDS -> { // two cupped hands with water
                drawRoundRect(white, Offset(w * 0.22f, h * 0.45f), Size(w * 0.22f, h * 0.35f), CornerRadius(w * 0.08f),
                    style = st)
                drawRoundRect(white, Offset(w * 0.56f, h * 0.45f), Size(w * 0.22f, h * 0.35f), CornerRadius(w * 0.08f),
                    style = st)
                drop(0.4f, 0.22f)
                drop(0.55f, 0.3f)
                drop(0.65f, 0.18f)
            }
            // An outlined circle with a radius of 30% of the width, with a larger drop inside and
            // a small one near the rim.
            Pic.MOUTH -> {
                drawCircle(white, w * 0.3f, Offset(w * 0.5f, h * 0.5f), style = st)
                drop(0.5f, 0.62f, 0.07f)
                drop(0.66f, 0.4f, 0.04f)
            }
            // An outlined oval for the face, with drops on both sides and a small one below the
            // chin.
            Pic.FACE -> {
                drawOval(white, Offset(w * 0.28f, h * 0.18f), Size(w * 0.44f, h * 0.6f), style = st)
                drop(0.2f, 0.35f)
                drop(0.82f, 0.45f)
                drop(0.5f, 0.88f, 0.04f)
            }
            Pic.ARMS -> {
                line(0.15f, 0.7f, 0.5f, 0.55f); line(0.5f, 0.55f, 0.85f, 0.3f) // arm down to elbow then hand
                drawCircle(gold, w * 0.04f, Offset(w * 0.5f, h * 0.55f)) // elbow
                drop(0.35f, 0.42f)
                drop(0.7f, 0.25f)
            }
            // Compose angles are in degrees, clockwise from the 3 o'clock direction, so a start of
            // 200 with a sweep of 140 ends at 340 and forms an arc over the top. The white arc is
            // the head, and the wider gold arc above it is the wiping hand.
            Pic.HEAD -> {
                drawArc(white, 200f, 140f, false, Offset(w * 0.2f, h * 0.3f), Size(w * 0.6f, h * 0.6f),
                    style = st)
                drawArc(gold, 210f, 120f, false, Offset(w * 0.12f, h * 0.18f), Size(w * 0.76f, h * 0.6f),
                    style = st) // hand wiping
            }
            // Two outlined feet side by side, with drops above; the smaller drop sits between
            // them.
            Pic.FEET -> {
                drawRoundRect(white, Offset(w * 0.2f, h * 0.55f), Size(w * 0.25f, h * 0.15f),
                    CornerRadius(w * 0.07f), style = st)
                drawRoundRect(white, Offset(w * 0.55f, h * 0.55f), Size(w * 0.25f, h * 0.15f),
                    CornerRadius(w * 0.07f), style = st)
                drop(0.3f, 0.35f)
                drop(0.66f, 0.3f)
                drop(0.48f, 0.45f, 0.04f)
            }
            // A gold spine runs from 0.3 to 0.78. The two arcs from 180 with a sweep of 180 are
            // the upper halves of ellipses and form the curved page tops, and the side and base
            // lines close the pages.
            Pic.BOOK -> {
                line(0.5f, 0.3f, 0.5f, 0.78f, gold)
                drawArc(white, 180f, 180f, false, Offset(w * 0.15f, h * 0.25f), Size(w * 0.35f, h * 0.2f),
                    style = st)
                drawArc(white, 180f, 180f, false, Offset(w * 0.5f, h * 0.25f), Size(w * 0.35f, h * 0.2f),
                    style = st)
                line(0.15f, 0.35f, 0.15f, 0.78f); line(0.85f, 0.35f, 0.85f, 0.78f); line(0.15f, 0.78f, 0.85f, 0.78f)
            }
            // The dome is filled, since useCenter is true and no stroke is given. Its box spans
            // 0.3 to 0.66 in height, so its flat edge sits at 0.48, exactly the top of the white
            // building. The two tall gold bars are the side towers.
            Pic.MOSQUE -> {
                drawArc(gold, 180f, 180f, true, Offset(w * 0.3f, h * 0.3f), Size(w * 0.4f, h * 0.36f))
                drawRect(white, Offset(w * 0.28f, h * 0.48f), Size(w * 0.44f, h * 0.36f))
                drawRect(gold, Offset(w * 0.12f, h * 0.3f), Size(w * 0.07f, h * 0.54f))
                drawRect(gold, Offset(w * 0.81f, h * 0.3f), Size(w * 0.07f, h * 0.54f))
            }
            // The gold hands point to 12 and to about 4 o'clock.
            Pic.CLOCK -> {
                drawCircle(white, w * 0.32f, Offset(w * 0.5f, h * 0.5f), style = st)
                line(0.5f, 0.5f, 0.5f, 0.3f, gold)
                line(0.5f, 0.5f, 0.64f, 0.58f, gold)
            }
            // Sweeping from 20 to 160 degrees passes through the bottom of each oval, giving two
            // hands cupped upward, with a gold dot above them.
            Pic.DUA -> {
                drawArc(white, 20f, 140f, false, Offset(w * 0.18f, h * 0.35f), Size(w * 0.3f, h * 0.45f),
                    style = st)
                drawArc(white, 20f, 140f, false, Offset(w * 0.52f, h * 0.35f), Size(w * 0.3f, h * 0.45f),
                    style = st)
                drawCircle(gold, w * 0.06f, Offset(w * 0.5f, h * 0.2f))
            }
            // A brown earth strip with fixed 12 px corners, and an outlined palm above it.
            Pic.EARTH -> {
                drawRoundRect(Color(0xFFB08A5A), Offset(w * 0.12f, h * 0.62f), Size(w * 0.76f, h * 0.2f), CornerRadius(12f))
                drawRoundRect(white, Offset(w * 0.3f, h * 0.3f), Size(w * 0.4f, h * 0.26f),
                    CornerRadius(w * 0.1f), style = st) // palm
            }
            // A bar and a short pipe at the top form the shower head, with five drops falling
            // below.
            Pic.SHOWER -> {
                line(0.3f, 0.2f, 0.7f, 0.2f); line(0.5f, 0.12f, 0.5f, 0.2f)
                drop(0.36f, 0.4f)
                drop(0.5f, 0.5f)
                drop(0.64f, 0.4f)
                drop(0.43f, 0.7f)
                drop(0.57f, 0.78f)
            }
            // A filled gold core inside a white ring, plus a fainter outer ring drawn with a
            // thinner stroke of 2% of the width.
            Pic.INTENT -> {
                drawCircle(gold, w * 0.12f, Offset(w * 0.5f, h * 0.5f))
                drawCircle(white, w * 0.26f, Offset(w * 0.5f, h * 0.5f), style = st)
                drawCircle(white.copy(alpha = 0.4f), w * 0.38f, Offset(w * 0.5f, h * 0.5f), style = Stroke(w * 0.02f))
            }
        }
    }
}

private fun DrawScope.noop() {}
