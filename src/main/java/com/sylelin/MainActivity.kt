/*
 * Runs a sliding-tile number game in Jetpack Compose: the screen shows the score, a 4x4 grid and a
 * button that starts a new game. Swipes on the grid become a Direction and go to move(), which
 * merges every row or column toward that side, adds one random tile and returns a new GameState,
 * or returns null when nothing would change. The current GameState lives in rememberSaveable, and
 * gameStateSaver flattens it into 17 ints. Boards are plain mutable arrays that addTile changes in
 * place, so move works only on copies and the shown GameState's board is never edited.
 */
package com.sylelin

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import kotlin.random.Random

/**
 * Sets GameScreen as the whole content; all game state is held inside the composition, not in the
 * activity.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { GameScreen() }
    }
}

@Composable
fun GameScreen() {
    // Saved, so a rotation or a restarted process keeps the game.
    var state by rememberSaveable(stateSaver = gameStateSaver) { mutableStateOf(newGame()) }

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = state.score.toString(),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineMedium
        )
        Spacer(Modifier.height(12.dp))
        // A null from move means the swipe changed nothing, so the old state object stays and no
        // tile is added.
        Board(state.board) { dir ->
            val next = move(state, dir)
            if (next != null) state = next
        }
        Spacer(Modifier.height(12.dp))
        Box(Modifier.fillMaxWidth()) {
            TextButton(
                onClick = { state = newGame() },
                modifier = Modifier.align(Alignment.CenterEnd)
            ) { Text("New game") }
        }
    }
}

@Composable
fun Board(board: Array<IntArray>, onSwipe: (Direction) -> Unit) {
    Column(
        modifier = Modifier
            .background(Color(0xFFBBADA0), RoundedCornerShape(12.dp))
            .padding(8.dp)
            .pointerInput(Unit) {
                // Accumulated drag; a swipe counts once it exceeds 80px
                var dragX = 0f
                // Horizontal and vertical drags are read in separate pointerInput blocks, so each
                // gesture is classed by its own axis. The 80 threshold is in raw pixels, so the
                // needed finger travel varies with screen density. For example, a total dragX of
                // -120 gives Left, and -50 gives nothing.
                detectHorizontalDragGestures(
                    onDragEnd = {
                        if (abs(dragX) > 80f) onSwipe(if (dragX > 0f) Direction.Right else Direction.Left)
                        dragX = 0f
                    },
                    onHorizontalDrag = { _, a -> dragX += a }
                )
            }
            .pointerInput(Unit) {
                var dragY = 0f
                detectVerticalDragGestures(
                    onDragEnd = {
                        if (abs(dragY) > 80f) onSwipe(if (dragY > 0f) Direction.Down else Direction.Up)
                        dragY = 0f
                    },
                    onVerticalDrag = { _, a -> dragY += a }
                )
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Each cell has weight 1f, so the four cells split the row width. Cell's aspectRatio then
        // makes each one square.
        for (r in board.indices) {
            Row(Modifier.fillMaxWidth()) {
                for (c in board[r].indices) {
                    Cell(board[r][c], modifier = Modifier.weight(1f))
                }
            }
        }
    }
}

@Composable
fun Cell(value: Int, modifier: Modifier = Modifier) {
    // Values above 2048, or any value not listed, fall to black. The text check below then turns
    // their digits white.
    val bg = when (value) {
        0 -> Color(0xFFCDC1B4)
        2 -> Color(0xFFEEE4DA)
        4 -> Color(0xFFEDE0C8)
        8 -> Color(0xFFF2B179)
        16 -> Color(0xFFF59563)
        32 -> Color(0xFFF67C5F)
        64 -> Color(0xFFF65E3B)
        128 -> Color(0xFFEDCF72)
        256 -> Color(0xFFEDCC61)
        512 -> Color(0xFFEDC850)
        1024 -> Color(0xFFEDC53F)
        2048 -> Color(0xFFEDC22E)
        else -> Color.Black
    }
    Box(
        modifier = modifier.padding(4.dp).aspectRatio(1f).background(bg, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center
    ) {
        // Empty cells keep their background but show no number.
        if (value != 0) {
            Text(
                text = value.toString(),
                color = if (bg == Color.Black) Color.White else Color.Black,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}

// ==== Game logic ====
// A new game is an empty 4x4 board with score 0; move() hands in the new board and total score.
class GameState(val board: Array<IntArray> = Array(4) { IntArray(4) }, val score: Int = 0)

/**
 * Direction is the only input move() takes besides the current state.
 */
enum class Direction { Left, Right, Up, Down }

// Saves the 16 cells row by row, then the score.
val gameStateSaver = Saver<GameState, IntArray>(
    { g -> IntArray(17) { if (it < 16) g.board[it / 4][it % 4] else g.score } },
    { a -> GameState(Array(4) { r -> a.copyOfRange(r * 4, r * 4 + 4) }, a[16]) }
)

/**
 * The second addTile sees one fewer empty cell, so the two starting tiles never land on the same
 * square.
 */
fun newGame(): GameState {
    val g = GameState()
    addTile(g.board); addTile(g.board)
    return g
}

/**
 * Changes the board in place. When no cell is empty it returns without adding anything. Otherwise
 * it picks one empty cell uniformly and puts a 2 or a 4 in it with even odds.
 */
fun addTile(board: Array<IntArray>) {
    val empty = ArrayList<Pair<Int, Int>>()
    for (r in 0..3) for (c in 0..3) if (board[r][c] == 0) empty.add(r to c)
    if (empty.isEmpty()) return
    val (r, c) = empty.random(Random)
    board[r][c] = if (Random.nextBoolean()) 2 else 4
}

fun move(game: GameState, direction: Direction): GameState? {
    // Kept unchanged so the result can be compared, because b is overwritten line by line.
    val original = copyBoard(game.board)
    val b = copyBoard(game.board)
    // Starts from the current score, so it ends as the new total, not the points gained by
    // this move.
    var score = game.score

    // Slides the non-zero values toward index 0 and merges equal neighbours left to right. A
    // merged tile is skipped by i += 2, so it cannot merge again. For example, [2,2,2,0] becomes
    // [4,2,0,0] and adds 4 to score, and [2,2,2,2] becomes [4,4,0,0] and adds 8.
    fun mergeLine(line: IntArray): IntArray {
        val nz = line.filter { it != 0 }
        val merged = ArrayList<Int>()
        var i = 0
        while (i < nz.size) {
            if (i + 1 < nz.size && nz[i] == nz[i + 1]) {
                val v = nz[i] * 2
                merged.add(v); score += v; i += 2
            } else {
                merged.add(nz[i]); i += 1
            }
        }
        // Pads with zeros back to length 4, so the line keeps its board width.
        while (merged.size < 4) merged.add(0)
        return merged.toIntArray()
    }

    when (direction) {
        Direction.Left -> for (r in 0..3) b[r] = mergeLine(b[r])
        // Reversing makes index 0 the right edge, and reversing again restores the order. For
        // example, [0,2,0,2] becomes [2,0,2,0], then [4,0,0,0], then [0,0,0,4].
        Direction.Right -> for (r in 0..3) b[r] = mergeLine(b[r].reversedArray()).reversedArray()
        // Columns are copied into a temporary line and then written back cell by cell, because the
        // board is stored by rows.
        Direction.Up -> for (c in 0..3) {
            val col = IntArray(4) { r -> b[r][c] }
            val m = mergeLine(col)
            for (r in 0..3) b[r][c] = m[r]
        }
        Direction.Down -> for (c in 0..3) {
            val col = IntArray(4) { r -> b[r][c] }
            // Same reverse trick as Right, so tiles gather at the bottom row.
            val m = mergeLine(col.reversedArray()).reversedArray()
            for (r in 0..3) b[r][c] = m[r]
        }
    }

    // The boards are compared rather than the score, because a slide with no merge changes the
    // board but not the score. A new tile appears only after a real change.
    return if (!boardsEqual(original, b)) {
        addTile(b)
        GameState(b, score)
    } else null
}

// utils
fun copyBoard(board: Array<IntArray>): Array<IntArray> = Array(4) { board[it].clone() }
/**
 * Compares the boards cell by cell and stops at the first difference. Only the 4x4 cells are read.
 */
fun boardsEqual(a: Array<IntArray>, b: Array<IntArray>): Boolean {
    for (r in 0..3) for (c in 0..3) if (a[r][c] != b[r][c]) return false
    return true
}
