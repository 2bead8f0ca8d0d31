/*
 * Renders one lyrics line from items as a lazy-list item, styling each whitespace-separated token
 * from the current playback frame held in state. Tokens are matched to timed words by position and
 * text, and the whole line is tinted when it is the frame's current line.
 */
package com.lorviria.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorviria.android.core.TimedWord

class LyricsItemContent(
    private val items: List<String>,
    private val state: PlayerState,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val line = items[index]
        // A line is active when the frame's line index equals this item's index. Active lines get
        // white text and a dark background.
        val active = state.frame.lineIndex == index
        // Only this line's timed words are kept. Any word with a null wordIndex is dropped when
        // the map is built, so it never highlights.
        val words: List<TimedWord> = state.frame.activeWords.filter { it.lineIndex == index }
        // Un même texte peut apparaître plusieurs fois sur une ligne : on conserve
        // chaque mot par sa position et non par sa valeur.
        val timings = words
            .mapNotNull { word -> word.wordIndex?.let { it to word.text.trim() } }
            .toMap()
        val annotated = buildAnnotatedString {
            var cursor = 0
            // The index counts non-space runs. In "la la la", wordIndex 2 is the third "la", so
            // each repeat highlights on its own.
            Regex("\\S+").findAll(line).forEachIndexed { wordIndex, match ->
                append(line.substring(cursor, match.range.first))
                // Both position and trimmed text must match. A timed "la" never highlights a token
                // "la," at that position.
                val highlight = timings[wordIndex] == match.value
                val color = when {
                    highlight -> Color(0xFF68DCC5)
                    active -> Color.White
                    else -> Color(0xFFA8B3C5)
                }
                val weight = if (highlight) FontWeight.Bold else FontWeight.Normal
                withStyle(SpanStyle(color = color, fontWeight = weight)) { append(match.value) }
                cursor = match.range.last + 1
            }
            // The gaps and the tail are appended unstyled, so the original spacing is kept. A
            // blank line has no match and is appended as is.
            append(line.substring(cursor))
        }
        Text(
            annotated,
            Modifier
                .fillMaxWidth()
                .background(if (active) Color(0xFF233342) else Color.Transparent)
                .padding(8.dp),
            fontSize = 24.sp,
            lineHeight = 32.sp,
        )
    }
}
