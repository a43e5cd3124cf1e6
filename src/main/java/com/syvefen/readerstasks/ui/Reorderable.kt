package com.syvefen.readerstasks.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListItemInfo
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * Long-press-drag reordering for a vertical [LazyColumn].
 *
 * The list applies a tentative reorder to its display as the user drags (so rows shift live and
 * the scroll position can track the dragged row), but it never mutates outside state until the
 * drag ends — when it calls [onReorder] **once** with the settled list. Holding past the
 * long-press timeout and releasing without crossing the touch slop calls [onLongPress] instead:
 *  - long-press-without-drag → [onLongPress],
 *  - long-press-and-drag → reorder.
 *
 * The drag is claimed in the Initial pointer pass; once dragging, scrolling is disabled until
 * release, and the list auto-scrolls when the dragged row nears either viewport edge.
 *
 * [content] adds extra items after the rows inside the underlying [LazyColumn], so they scroll
 * along with the rows.
 */
@Composable
fun <T> ReorderableColumn(
    items: List<T>,
    key: (T) -> Any,
    onReorder: (List<T>) -> Unit,
    onLongPress: (T) -> Unit,
    row: @Composable (item: T, isDragged: Boolean) -> Unit,
    modifier: Modifier = Modifier,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: LazyListScope.() -> Unit = {},
) {
    val state = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val haptic = rememberTick()
    val c = LocalColors.current
    // The gesture handler below outlives recompositions, so it reads the latest list and callbacks.
    val latestItems by rememberUpdatedState(items)
    val latestOnReorder by rememberUpdatedState(onReorder)
    val latestOnLongPress by rememberUpdatedState(onLongPress)

    // -1 means idle. This also re-enables user scrolling.
    var draggingIndex by remember { mutableIntStateOf(-1) }
    var dragOffsetY by remember { mutableFloatStateOf(0f) }

    // The display order. While dragging it's a tentative working copy (so rows shift live); when
    // idle it tracks [items], so external changes flow straight through.
    var working by remember { mutableStateOf(items) }
    // This checks identity, so state is written only when a new list arrives. During a drag,
    // outside changes are held back until release.
    if (draggingIndex < 0 && working !== items) working = items

    LazyColumn(
        state = state,
        modifier = modifier.pointerInput(Unit) {
            awaitEachGesture {
                val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                val slop = viewConfiguration.touchSlop
                val longPressDeadline = down.uptimeMillis + viewConfiguration.longPressTimeoutMillis

                // Wait up to the long-press timeout. A move past the slop first is the list
                // scrolling (leave the event alone); a held-still press becomes a drag candidate.
                var dragged = false
                while (true) {
                    val remaining = longPressDeadline - SystemClock.uptimeMillis()
                    if (remaining <= 0) break
                    // A null means the timeout elapsed while the finger stayed still, which makes
                    // it a long press.
                    val ev = withTimeoutOrNull(remaining) { awaitPointerEvent(PointerEventPass.Initial) } ?: break
                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: return@awaitEachGesture
                    // A release, or a press another handler consumed before the timeout, ends the
                    // gesture with no long press.
                    if (!ch.pressed || ch.isConsumed) return@awaitEachGesture
                    if ((ch.position - down.position).getDistance() > slop) return@awaitEachGesture
                }

                // Item offsets start below the top content padding, where viewportStartOffset is negative.
                val pressY = (down.position.y + state.layoutInfo.viewportStartOffset).toInt()
                val startIndex = state.layoutInfo.visibleItemsInfo
                    .firstOrNull { pressY in it.offset..(it.offset + it.size) }
                    ?.index ?: return@awaitEachGesture
                // A press on an item from content() has an index at or beyond working.size.
                if (startIndex >= working.size) return@awaitEachGesture

                haptic() // lift-off
                draggingIndex = startIndex
                dragOffsetY = 0f

                var prevY = down.position.y
                dragLoop@ while (true) {
                    val ev = awaitPointerEvent(PointerEventPass.Initial)
                    val ch = ev.changes.firstOrNull { it.id == down.id } ?: break@dragLoop
                    // Every change is consumed in the Initial pass, including the release, so
                    // children and the list only see consumed events.
                    ch.consume()
                    if (!ch.pressed) break@dragLoop
                    val dy = ch.position.y - prevY
                    prevY = ch.position.y
                    // The drag only starts once the finger has moved past the slop vertically.
                    if (!dragged && abs(ch.position.y - down.position.y) > slop) dragged = true
                    if (!dragged) continue@dragLoop
                    dragOffsetY += dy

                    val visible = state.layoutInfo.visibleItemsInfo
                    // Only live-reorder when the dragged row is laid out and its key still matches
                    // working[draggingIndex].
                    val from = visible.firstOrNull { it.index == draggingIndex }
                    // A key mismatch means layoutInfo predates the last reorder, so this event is
                    // skipped rather than applied to the wrong row.
                    if (from != null && from.key == key(working[draggingIndex])) {
                        val activeCenter = from.offset + from.size / 2f + dragOffsetY
                        // Rows above are checked first, so an upward move wins. The index <
                        // working.size test keeps items from content() out of the reorder.
                        val target = visible.firstOrNull { it.index < draggingIndex && activeCenter < it.middleY }
                            ?: visible.lastOrNull { it.index > draggingIndex && it.index < working.size && activeCenter > it.middleY }
                        if (target != null) {
                            val newOrder = working.toMutableList()
                            val moved = newOrder.removeAt(draggingIndex)
                            newOrder.add(target.index, moved)
                            // Keep the viewport anchored when the first visible row lies between
                            // the two slots.
                            val topIndex = state.firstVisibleItemIndex
                            val lo = minOf(target.index, draggingIndex)
                            val hi = maxOf(target.index, draggingIndex)
                            // The first visible row is pinned by index and offset, so the viewport
                            // does not jump when that row moves or shifts.
                            if (topIndex in lo..hi) {
                                state.requestScrollToItem(topIndex, state.firstVisibleItemScrollOffset)
                            }
                            working = newOrder
                            // After the swap the row is laid out at its new slot, so rebase the
                            // offset to keep it under the finger. Moving down: from.offset 100,
                            // size 80, drag 60, target 180..260 gives 60 + (180 - 260) = -20, and
                            // 180 - 20 = 160 = 100 + 60.
                            dragOffsetY += if (target.index < draggingIndex) {
                                from.offset - target.offset
                            } else {
                                (from.offset + from.size) - (target.offset + target.size)
                            }
                            draggingIndex = target.index
                        }

                        // Auto-scroll when the row nears either viewport edge.
                        val edge = 96.dp.toPx()
                        // from is the layout before any move above, but dragOffsetY was rebased
                        // there, so this is still the row's drawn position.
                        val top = from.offset + dragOffsetY
                        val bottom = from.offset + from.size + dragOffsetY
                        when {
                            top < state.layoutInfo.viewportStartOffset + edge && state.canScrollBackward -> {
                                // scrollBy runs asynchronously. Shifting the offset by the same
                                // 18px against the scroll keeps the row under the finger while the
                                // content moves.
                                scope.launch { state.scrollBy(-18f) }; dragOffsetY -= 18f
                            }
                            bottom > state.layoutInfo.viewportEndOffset - edge && state.canScrollForward -> {
                                scope.launch { state.scrollBy(18f) }; dragOffsetY += 18f
                            }
                        }
                    }
                }
                // Settle: a press that never dragged is a long-press; otherwise report the new
                // order if it changed.
                val fromIndex = draggingIndex
                // State is reset before the callbacks run. Without a drag, working is unchanged,
                // so fromIndex still names the pressed item.
                draggingIndex = -1
                dragOffsetY = 0f
                if (!dragged) {
                    working.getOrNull(fromIndex)?.let { latestOnLongPress(it) }
                } else if (working != latestItems) {
                    latestOnReorder(working)
                }
            }
        },
        contentPadding = contentPadding,
        userScrollEnabled = draggingIndex < 0,
    ) {
        itemsIndexed(
            working,
            key = { _, item -> key(item) },
        ) { index, item ->
            val isDragged = index == draggingIndex
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer { translationY = if (isDragged) dragOffsetY else 0f }
                    .background(if (isDragged) c.fg.copy(alpha = 0.12f) else c.bg),
                contentAlignment = Alignment.TopStart,
            ) { row(item, isDragged) }
        }
        // These items follow the rows, so their indices start at working.size.
        content()
    }
}

private val LazyListItemInfo.middleY: Float get() = offset + size / 2f
