package com.sylelin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class GameLogicTest {
    // A board whose first row, or first column, holds the given values.
    private fun row(vararg v: Int) = Array(4) { r -> IntArray(4) { c -> if (r == 0) v[c] else 0 } }
    private fun column(vararg v: Int) = Array(4) { r -> IntArray(4) { c -> if (c == 0) v[r] else 0 } }

    // Moves from score 10 and checks the board against the expected one, but for one new tile of 2
    // or 4 in a cell that was empty, and the score against 10 plus the merged values.
    private fun assertMove(board: Array<IntArray>, direction: Direction, expected: Array<IntArray>, merged: Int) {
        val before = copyBoard(board)
        val next = move(GameState(board, 10), direction)!!
        assertTrue(boardsEqual(before, board))
        assertEquals(10 + merged, next.score)
        val changed = (0..15).filter { next.board[it / 4][it % 4] != expected[it / 4][it % 4] }
        assertEquals(1, changed.size)
        val (r, c) = changed[0] / 4 to changed[0] % 4
        assertEquals(0, expected[r][c])
        assertTrue(next.board[r][c] == 2 || next.board[r][c] == 4)
    }

    @Test
    fun eachTileMergesOnceTowardTheMove() {
        assertMove(row(2, 2, 2, 2), Direction.Left, row(4, 4, 0, 0), 8)
        assertMove(row(2, 2, 4, 0), Direction.Left, row(4, 4, 0, 0), 4)
        assertMove(row(2, 2, 2, 0), Direction.Right, row(0, 0, 2, 4), 4)
        assertMove(column(2, 2, 2, 0), Direction.Up, column(4, 2, 0, 0), 4)
        assertMove(column(2, 2, 2, 0), Direction.Down, column(0, 0, 2, 4), 4)
    }

    @Test
    fun moveThatShiftsAndMergesNothingReturnsNull() {
        assertNull(move(GameState(row(2, 4, 0, 0), 10), Direction.Left))
    }

    @Test
    fun fullBoardGetsNoTileAndNewGameHasTwo() {
        val full = Array(4) { r -> IntArray(4) { c -> 2 shl (r * 4 + c) } }
        val before = copyBoard(full)
        addTile(full)
        assertTrue(boardsEqual(before, full))

        val game = newGame()
        assertEquals(0, game.score)
        val tiles = game.board.flatMap { it.filter { v -> v != 0 } }
        assertEquals(2, tiles.size)
        assertTrue(tiles.all { it == 2 || it == 4 })
    }
}
