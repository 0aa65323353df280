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

    static Object state() throws Exception {
        return Handset.get(room(), "state");
    }

    static void walk(int key, Class<?> to) throws Exception {
        Handset.hold(key, 8000, () -> to.isInstance(Handset.current()));
        Handset.waitFor(to, 2000);
        Thread.sleep(300);
    }

    static void ride(int key, int stop) throws Exception {
        int[][] lift = (int[][]) Handset.get(room(), "blockPos");
        Handset.key(key);
        Handset.until(5000, () -> lift[0][1] == stop && state().equals((byte) 0));
        Thread.sleep(300);
    }

    /** Puts the player at x on floor f (0 top, 3 bottom), facing the given way, and waits for a frame. */
    static void put(int x, int f, boolean left) throws Exception {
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
        assertEquals(8, Handset.get(room(), "level"));
        assertEquals(0, GameCanvas.player.x);
        assertEquals(18, GameCanvas.player.y);
        walk(52, GameCanvas.class);
        assertEquals(0, GameCanvas.cursorIndex);
        assertEquals(98, GameCanvas.player.x);
        walk(54, LevelCanvas.class);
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
        assertEquals(290, GameCanvas.player.x);
        assertEquals(118, GameCanvas.player.y);
        Handset.hold(52, 600, () -> false);
        int x = GameCanvas.player.x;
        assertTrue(x < 280);
        final int[] top = {118};
        Handset.key(53);
        Handset.until(3000, () -> {
            top[0] = Math.min(top[0], GameCanvas.player.y);
            return state().equals((byte) 0);
        });
        assertTrue(top[0] < 110);
        assertEquals(118, GameCanvas.player.y);
        int[] view = (int[]) Handset.get(room(), "viewOffset");
        int before = view[0];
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
        assertEquals(200, lift[0][1]);
        // The fall drifts the player on to the floor's edge; step back on to the lift.
        put(144, 3, false);
        ride(50, 150);
        assertEquals(118, GameCanvas.player.y);
        ride(50, 100);
        ride(56, 150);
        assertEquals(118, GameCanvas.player.y);
        put(284, 2, false);
        walk(54, GameCanvas.class);
        assertEquals(5, GameCanvas.entryIds[17][0]);
        walk(52, LevelCanvas.class);
        assertEquals(150, ((int[][]) Handset.get(room(), "blockPos"))[0][1]);
        // With the lift up, the bottom floor's shaft is open: falling out costs ten minutes.
        long clock = GameCanvas.playTime;
        put(144, 3, false);
        Handset.until(3000, () -> GameCanvas.player.x == 290 && state().equals((byte) 0));
        assertEquals(118, GameCanvas.player.y);
        assertEquals(clock - 600000L, GameCanvas.playTime);
    }
}
