/*
 * Records drag gestures as strokes of points. Each drag start opens a new stroke, adds it to
 * strokes and holds it in current. Each move adds the pointer position to that stroke. End or
 * cancel clears current, so later moves are dropped until the next drag starts.
 */
package com.ralvitec.fleet

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class SignatureDragHandler(
  private val strokes: SnapshotStateList<SnapshotStateList<Offset>>,
  private val current: MutableState<SnapshotStateList<Offset>?>
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    detectDragGestures(
      onDragStart = { offset ->
        val stroke = mutableStateListOf(offset)
        current.value = stroke
        strokes.add(stroke)
      },
      onDragEnd = { current.value = null },
      onDragCancel = { current.value = null },
      onDrag = { change, _ ->
        current.value?.add(change.position)
        change.consume()
      }
    )
  }
}
