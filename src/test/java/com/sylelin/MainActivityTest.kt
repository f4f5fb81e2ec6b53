/*
 * Drives MainActivity under Robolectric with swipes and clicks, reading the game only from the
 * screen's text nodes. texts() gathers each text with its top-left position, and score() and
 * tiles() rely on its order: score first, New game button last. Each drag swipes from the root's
 * centre and waits for idle, so the next read sees the settled board.
 */
package com.sylelin

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertHasClickAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Left, right, up and down; a third of each is 50 px, short of the 80 px in the test's name.
     */
    private val directions = listOf(Offset(-150f, 0f), Offset(150f, 0f), Offset(0f, -150f), Offset(0f, 150f))

    // What the screen shows, in order: the score, the tiles row by row, then the New game button.
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().map { it.boundsInRoot.topLeft to it.config[SemanticsProperties.Text].joinToString() }

    private fun score() = texts().first().second.toInt()

    private fun tiles() = texts().drop(1).dropLast(1).map { it.first to it.second.toInt() }

    // The root's centre lies inside the board.
    private fun drag(by: Offset) {
        rule.onRoot().performTouchInput { swipe(center, center + by) }
        rule.waitForIdle()
    }

    private fun assertNewGame() {
        assertEquals(0, score())
        val tiles = tiles().map { it.second }
        assertEquals(2, tiles.size)
        assertTrue(tiles.all { it == 2 || it == 4 })
        rule.onNodeWithText("New game").assertHasClickAction()
    }

    @Test
    fun opensWithScoreZeroAndTwoTiles() = assertNewGame()

    @Test
    fun swipeOver80PxMovesTilesAndShorterDoesNot() {
        val start = tiles()
        for (by in directions) drag(by / 3f)
        assertEquals(start, tiles())

        // Tries each direction in turn until the board changes; merges keep the sum of the tiles,
        // so only the one new tile of 2 or 4 adds to it.
        val moved = directions.firstNotNullOf { by -> drag(by); tiles().takeIf { it != start } }
        assertTrue(moved.sumOf { it.second } - start.sumOf { it.second } in listOf(2, 4))
    }

    @Test
    fun recreatingKeepsTheGameAndNewGameResetsIt() {
        var swipes = 0
        // Cycles through the directions, at most 100 swipes, until some merge gives a score.
        while (score() == 0 && swipes < 100) drag(directions[swipes++ % 4])
        assertTrue(score() > 0)
        val before = texts()
        // Positions are compared too, so recreation must keep every tile in its cell.
        rule.activityRule.scenario.recreate()
        assertEquals(before, texts())
        rule.onNodeWithText("New game").performClick()
        assertNewGame()
    }
}
