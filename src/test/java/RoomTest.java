/*
 * Plays one game through rooms 8, 17 and 30 in name order, each test starting where the last one
 * left the player. The tests cover entering and leaving rooms, walking, jumping, looking and the
 * lift. They also cover dying and its ten-minute cost, shooting, searching furniture, the terminal
 * and the memory game. The helpers send keys through Handset and read the room's private fields by
 * reflection. put moves the shared GameCanvas.player directly and waits so the room's loop acts on
 * it. Test h ends with the player in the corridor at shaft 4.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The room jobs, in one game: rooms 8 and 17 lie right of the first two shafts of map row 0. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
    static LevelCanvas room() {
        return (LevelCanvas) Handset.current();
    }

    /**
     * Callers compare this with Byte values: 0 once a move settles, then 5, 7 and 11 in the tests
     * below.
     */
    static Object state() throws Exception {
        return Handset.get(room(), "state");
    }

    /**
     * Holds the key for up to 8 s until the shown screen is of the wanted class, then sleeps 300
     * ms so the new screen has run before the test reads it.
     */
    static void walk(int key, Class<?> to) throws Exception {
        Handset.hold(key, 8000, () -> to.isInstance(Handset.current()));
        Handset.waitFor(to, 2000);
        Thread.sleep(300);
    }

    /**
     * Row 0 of blockPos is the lift, and its [1] is the y it stands at: 200 at the bottom stop, 50
     * less for each floor up. One press starts the ride, and the wait ends at the stop with state
     * back at 0.
     */
    static void ride(int key, int stop) throws Exception {
        int[][] lift = (int[][]) Handset.get(room(), "blockPos");
        Handset.key(key);
        Handset.until(5000, () -> lift[0][1] == stop && state().equals((byte) 0));
        Thread.sleep(300);
    }

    /** Puts the player at x on floor f (0 top, 3 bottom), facing the given way, and waits for a frame. */
    static void put(int x, int f, boolean left) throws Exception {
        // y is (f+1)×50−32, so floor 0 gives 18, floor 2 gives 118 and floor 3 gives 168, matching
        // the y values the room sets on entry.
        GameCanvas.player.setPosition(x, (f + 1) * 50 - 32);
        GameCanvas.player.mirrored = left;
        Thread.sleep(400);
    }

    @Test
    public void a_enterRoomsAndLeaveBySides() throws Exception {
        Handset.start();
        Handset.newGame("Bo");
        Thread.sleep(300);
        walk(54, LevelCanvas.class);
        // Walking right from shaft 0 enters room 8 at its left edge on the top floor.
        assertEquals(8, Handset.get(room(), "level"));
        assertEquals(0, GameCanvas.player.x);
        assertEquals(18, GameCanvas.player.y);
        walk(52, GameCanvas.class);
        assertEquals(0, GameCanvas.cursorIndex);
        // Leaving by the left side returns to shaft 0 at corridor x 98.
        assertEquals(98, GameCanvas.player.x);
        walk(54, LevelCanvas.class);
        // x 284 on floor 0 is at the right side; leaving there comes out at shaft 1 on the upper
        // floor, at x 0.
        put(284, 0, false);
        walk(54, GameCanvas.class);
        assertEquals(1, GameCanvas.cursorIndex);
        assertEquals(0, GameCanvas.scrollPos[1]);
        assertEquals(0, GameCanvas.player.x);
        // Room 17 joins the upper floor of shaft 1 to the lower floor of shaft 2.
        walk(54, LevelCanvas.class);
        assertEquals(17, Handset.get(room(), "level"));
        put(284, 2, false);
        walk(54, GameCanvas.class);
        assertEquals(2, GameCanvas.cursorIndex);
        assertEquals(-96, GameCanvas.scrollPos[1]);
        assertEquals(0, GameCanvas.player.x);
    }

    @Test
    public void b_walkJumpLookAndFallDownTheShaft() throws Exception {
        Handset.start();
        walk(52, LevelCanvas.class);
        assertEquals(17, Handset.get(room(), "level"));
        // Entering from the right puts the player at x 290 on floor 2.
        assertEquals(290, GameCanvas.player.x);
        assertEquals(118, GameCanvas.player.y);
        Handset.hold(52, 600, () -> false);
        int x = GameCanvas.player.x;
        assertTrue(x < 280);
        final int[] top = {118};
        // 5 jumps: y rises above 110, then comes back to 118 when state returns to 0.
        Handset.key(53);
        Handset.until(3000, () -> {
            top[0] = Math.min(top[0], GameCanvas.player.y);
            return state().equals((byte) 0);
        });
        assertTrue(top[0] < 110);
        assertEquals(118, GameCanvas.player.y);
        int[] view = (int[]) Handset.get(room(), "viewOffset");
        int before = view[0];
        // Holding 3 lowers viewOffset[0].
        Handset.hold(51, 500, () -> false);
        assertTrue(view[0] < before);
        // The lift of room 17 stands at the bottom stop under columns 18-20: from the top floor the
        // player falls through the shaft onto it.
        put(144, 0, false);
        Handset.until(3000, () -> GameCanvas.player.y == 168 && state().equals((byte) 0));
    }

    @Test
    public void c_liftCarriesThePlayerAndKeepsItsStop() throws Exception {
        int[][] lift = (int[][]) Handset.get(room(), "blockPos");
        // The lift starts at the bottom stop, y 200.
        assertEquals(200, lift[0][1]);
        // The fall drifts the player on to the floor's edge; step back on to the lift.
        put(144, 3, false);
        // The lift goes up to 150, then to 100, then back down to 150; at 150 the player rides at
        // floor 2's y of 118.
        ride(50, 150);
        assertEquals(118, GameCanvas.player.y);
        ride(50, 100);
        ride(56, 150);
        assertEquals(118, GameCanvas.player.y);
        put(284, 2, false);
        walk(54, GameCanvas.class);
        // After leaving, blockSlots[17][0] reads 5, and on return the lift stands at 150 again.
        assertEquals(5, GameCanvas.blockSlots[17][0]);
        walk(52, LevelCanvas.class);
        assertEquals(150, ((int[][]) Handset.get(room(), "blockPos"))[0][1]);
        // With the lift up, the bottom floor's shaft is open: falling out costs ten minutes.
        long clock = GameCanvas.playTime;
        put(144, 3, false);
        Handset.until(3000, () -> GameCanvas.player.x == 290 && state().equals((byte) 0));
        assertEquals(118, GameCanvas.player.y);
        // The cost moves playTime back 600000 ms, adding ten minutes to the elapsed time; the
        // player restarts at x 290, y 118.
        assertEquals(clock - 600000L, GameCanvas.playTime);
    }

    /**
     * Waits for state 7, the death, then for the restart at x 290 on floor 2 with the same ten
     * minutes charged.
     */
    static void diesAndRestarts(int x) throws Exception {
        long clock = GameCanvas.playTime;
        put(x, 3, false);
        Handset.until(8000, () -> state().equals((byte) 7));
        Handset.until(8000, () -> GameCanvas.player.x == 290 && state().equals((byte) 0));
        assertEquals(118, GameCanvas.player.y);
        assertEquals(clock - 600000L, GameCanvas.playTime);
    }

    @Test
    public void d_robotTouchOrShotKills() throws Exception {
        // Room 17's robot stands on the bottom floor at x 224 and shoots to its right.
        diesAndRestarts(224);
        // At 252, right of the robot, the robot's shot is expected to kill rather than a touch.
        diesAndRestarts(252);
    }

    @Test
    public void e_shootTheRobotDown() throws Exception {
        short ammo = LevelCanvas.ammo;
        put(100, 3, false);
        // The first 0 starts the shooting. Each loop waits for state 5, fires again and waits
        // until the robot's health has dropped to hp, counting from 4 down to 0.
        Handset.key(48);
        for (int hp = 4; hp >= 0; hp--) {
            Handset.until(3000, () -> state().equals((byte) 5));
            Handset.key(48);
            final int left = hp;
            Handset.until(3000, () -> GameCanvas.enemyHealth[17][0] <= left);
        }
        assertEquals(ammo - 5, LevelCanvas.ammo);
        // After the last hit, health keeps falling below -5 and is still there a second later.
        Handset.until(3000, () -> GameCanvas.enemyHealth[17][0] < -5);
        Thread.sleep(1000);
        assertTrue(GameCanvas.enemyHealth[17][0] < -5);
    }

    static void goTo(int item) throws Exception {
        // p[2] is the x. p[1] plus frameTable[p[0]][2], divided by 50, less one, gives the floor,
        // so a sum of 200 gives floor 3.
        short[] p = ((short[][]) Handset.get(room(), "pickups"))[item];
        put(p[2], (p[1] + GameCanvas.frameTable[p[0]][2]) / 50 - 1, false);
    }

    @Test
    public void f_searchFurniture() throws Exception {
        // Page 2 (pieces 10-18) lacks 14 and 15: 14 leaves it a piece short, 15 makes it whole.
        System.arraycopy(new byte[] {10, 11, 12, 13, 16, 17, 18}, 0, GameCanvas.shuffledOrder, 0, 7);
        GameCanvas.savedCount = 7;
        // Item 1's untouched amount, put back before the final search.
        int full = GameCanvas.pickupLeft[17][1];
        // Writing each reward into shuffledOrder[count] makes it the next find: piece 14, then 37,
        // 38, 39 and 0.
        byte[] rewards = {14, 37, 38, 39, 0};
        for (int i = 1; i <= 5; i++) {
            goTo(i);
            int count = GameCanvas.savedCount;
            int score = LevelCanvas.score;
            int ammo = LevelCanvas.ammo;
            int shields = LevelCanvas.shields;
            int hints = LevelCanvas.hints;
            GameCanvas.shuffledOrder[count] = rewards[i - 1];
            if (i == 1) {
                // A 200 ms hold leaves item 1 partly searched, and the amount left does not grow
                // back while the player stands idle.
                Handset.hold(50, 200, () -> false);
                Thread.sleep(300);
                int part = GameCanvas.pickupLeft[17][1];
                assertTrue(part < full && part > 0);
                Thread.sleep(300);
                assertEquals(part, GameCanvas.pickupLeft[17][1]);
            }
            Handset.hold(50, 5000, () -> GameCanvas.savedCount == count + 1);
            assertEquals(count + 1, GameCanvas.savedCount);
            assertTrue(GameCanvas.pickupLeft[17][i] <= 0);
            // A find is worth 100 unless it is 0; 37 adds 12 ammo, 38 adds a shield and 39 adds a
            // hint.
            assertEquals(score + (i < 5 ? 100 : 0), LevelCanvas.score);
            assertEquals(ammo + (i == 2 ? 12 : 0), LevelCanvas.ammo);
            assertEquals(shields + (i == 3 ? 1 : 0), LevelCanvas.shields);
            assertEquals(hints + (i == 4 ? 1 : 0), LevelCanvas.hints);
        }
        // A searched item gives nothing more, so the count stays at 12.
        goTo(1);
        Handset.hold(50, 600, () -> false);
        assertEquals(12, GameCanvas.savedCount);
        GameCanvas.pickupLeft[17][1] = (byte) full;
        // Refilling item 1 and making 15 the next entry completes page 2, scoring 600 instead of
        // 100.
        GameCanvas.shuffledOrder[12] = 15;
        int score = LevelCanvas.score;
        Handset.hold(50, 5000, () -> GameCanvas.savedCount == 13);
        assertEquals(score + 600, LevelCanvas.score);
    }

    @Test
    public void g_securityTerminal() throws Exception {
        assertEquals(1, LevelCanvas.hints);
        assertEquals(1, LevelCanvas.shields);
        LevelCanvas lc = room();
        goTo(0);
        // 2 at item 0 opens the terminal, state 11; each 5 picks the option under the cursor, and
        // 8 moves the cursor down.
        Handset.key(50);
        assertEquals((byte) 11, state());
        Handset.key(53);
        // The first option spends a hint, sets optionFlag and leaves the lift at 200; a second 5
        // clears optionFlag.
        assertEquals(Boolean.TRUE, Handset.get(lc, "optionFlag"));
        assertEquals(0, LevelCanvas.hints);
        assertEquals(200, ((int[][]) Handset.get(lc, "blockPos"))[0][1]);
        Handset.key(53);
        assertEquals(Boolean.FALSE, Handset.get(lc, "optionFlag"));
        Handset.key(56);
        // The second option spends a shield.
        Handset.key(53);
        assertEquals(Boolean.TRUE, Handset.get(lc, "optionFlag"));
        assertEquals(0, LevelCanvas.shields);
        Handset.key(56);
        // The third option closes the terminal and sets freezeUntil about 10 s ahead.
        Handset.key(53);
        assertEquals((byte) 0, state());
        long frozen = (Long) Handset.get(lc, "freezeUntil") - System.currentTimeMillis();
        assertTrue(frozen > 9000 && frozen <= 10000);
        // A room's first pickup, when it is furniture, is searched like the others.
        ((short[][]) Handset.get(lc, "pickups"))[0][0] = 1;
        int count = GameCanvas.savedCount;
        Handset.hold(50, 5000, () -> GameCanvas.savedCount == count + 1);
        assertEquals(count + 1, GameCanvas.savedCount);
    }

    @Test
    public void h_bonusRoomMemoryGame() throws Exception {
        // Leaves room 17 by floor 2 into the corridor, then moves to shaft 4, row 4.
        put(284, 2, false);
        walk(54, GameCanvas.class);
        // Room 30 lies left of shaft 4 on the lower floor of map row 4.
        GameTest.corridor(4, -864);
        walk(52, LevelCanvas.class);
        LevelCanvas lc = room();
        assertEquals(30, Handset.get(lc, "level"));
        // 2 starts the memory game, state 11; the wait ends when revealed reaches the length of
        // the order.
        Handset.key(50);
        assertEquals((byte) 11, state());
        int[] order = (int[]) Handset.get(lc, "order");
        Handset.until(5000, () -> (Integer) Handset.get(lc, "revealed") == order.length);
        Handset.set(lc, "cursorX", 0);
        // Holding 6 moves cursorX right from 0.
        Handset.hold(54, 600, () -> false);
        assertTrue((Integer) Handset.get(lc, "cursorX") > 0);
        // (order[0]+1) % 30 always differs from order[0] for cells 0 to 29, so this guess is wrong
        // and the game ends in state 0.
        guess(lc, (order[0] + 1) % 30);
        assertEquals((byte) 0, state());
        int rewards = LevelCanvas.hints + LevelCanvas.shields;
        Handset.key(50);
        int[] again = (int[]) Handset.get(lc, "order");
        Handset.until(5000, () -> (Integer) Handset.get(lc, "revealed") == again.length);
        // Three passes over the sequence; the wait then expects one more hint or shield in total.
        for (int round = 0; round < 3; round++) {
            for (int cell : again) {
                guess(lc, cell);
            }
        }
        Handset.until(8000, () -> LevelCanvas.hints + LevelCanvas.shields == rewards + 1);
        walk(54, GameCanvas.class);
        // Leaving by the right side returns to shaft 4.
        assertEquals(4, GameCanvas.cursorIndex);
    }

    static void guess(LevelCanvas lc, int cell) throws Exception {
        // Cells run six to a row, 16 px apart, so cell 13 goes to x 16, y 32.
        Handset.set(lc, "cursorX", cell % 6 * 16);
        Handset.set(lc, "cursorY", cell / 6 * 16);
        Handset.key(53);
        Thread.sleep(300);
    }
}
