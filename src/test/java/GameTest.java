/*
 * Plays one game from start to end, with the tests run in name order. Each test starts from the
 * screen and the static GameCanvas and LevelCanvas state that the test before it left. In turn the
 * tests walk the corridor and a room, make the last search that completes the pocket computer,
 * save and continue, fill the save slots, win in the control room and lose on the clock. The
 * hi-score list then holds both endings. The last test checks signed frame fields and tile
 * mirroring apart from the game. Keys go through Handset as digit key codes, 48 to 56 for 0 to 8.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.*;

/** The corridor, the pocket computer, saving and the endings, in one run. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Reads the private state byte of the screen now shown, by reflection; callers compare it with
     * Byte values.
     */
    static Object state() throws Exception {
        return Handset.get(Handset.current(), "state");
    }

    /** Puts the corridor at a shaft and floor (scroll), as the map panel rebuilds it. */
    static void corridor(int shaft, int scroll) throws Exception {
        // Sets the shaft, the scroll and the player's spot, then refreshBoard redraws the corridor
        // there. On a lower floor the scroll is -(192 × row + 96), so row 1 gives -288, row 3
        // gives -672 and row 4 gives -864.
        GameCanvas.cursorIndex = (byte) shaft;
        GameCanvas.scrollPos[1] = scroll;
        GameCanvas.player.setPosition(49, 31);
        ((GameCanvas) Handset.current()).refreshBoard();
    }

    @Test
    public void a_corridorShaftDoorsAndMap() throws Exception {
        // start does nothing if the MIDlet is already running, so later tests and classes reuse
        // the same emulator.
        Handset.start();
        Handset.newGame("Cy");
        // Waits until drawState row 0, column 1 reads 7 before any key is sent.
        Handset.until(3000, () -> GameCanvas.drawState[0][1] == 7);
        // Shaft 0 has no door on its left, so the player stays in the shaft.
        Handset.hold(52, 800, () -> false);
        // The hold always runs its full 800 ms, and x must still be at least 43 afterwards.
        assertTrue(GameCanvas.player.x >= 43);
        // 8 rides down to the next floor with a door: the lower floor of map row 1.
        Handset.key(56);
        // The ride moves the scroll step by step, so the test waits for -288 and then sleeps to
        // show it stays there.
        Handset.until(5000, () -> GameCanvas.scrollPos[1] == -288);
        Thread.sleep(500);
        assertEquals(-288, GameCanvas.scrollPos[1]);
        assertEquals(5, GameCanvas.drawState[1][1]);
        // Key 2 rides back up to scroll 0 and key 8 rides down again, checking both directions.
        Handset.key(50);
        Handset.until(5000, () -> GameCanvas.scrollPos[1] == 0);
        Handset.key(56);
        Handset.until(5000, () -> GameCanvas.scrollPos[1] == -288);
        // Walking right from shaft 0 on this floor enters room 29, and walking left comes back out
        // at the same scroll.
        RoomTest.walk(54, LevelCanvas.class);
        assertEquals(29, Handset.get(Handset.current(), "level"));
        RoomTest.walk(52, GameCanvas.class);
        assertEquals(-288, GameCanvas.scrollPos[1]);
        // After the visit, drawState row 1, column 2 is nonzero; test c saves and compares this
        // row.
        assertTrue(GameCanvas.drawState[1][2] != 0);
    }

    /** Opens the pocket computer on page 1 (pieces 10-18). */
    static Image pageOne() throws Exception {
        // State 2 is the pocket computer. The five presses of 2 bring page 1 up, and shot paints
        // it into a 128 by 128 image.
        Handset.key(53);
        assertEquals((byte) 2, state());
        for (int i = 0; i < 5; i++) {
            Handset.key(50);
        }
        return Handset.shot();
    }

    @Test
    public void b_lastSearchAndPocketComputer() throws Exception {
        // Every room's item 0 is its terminal, and the control room has no items: 128 to search.
        int items = 0;
        for (int level = 0; level < 30; level++) {
            // Bits 18 to 21 of each map's header hold its item count, read unsigned, summed over
            // levels 0 to 29.
            items += Sprite.extractBits(GameCanvas.loadMap(level, null, null, null, null), 18, 4, false);
        }
        assertEquals(128 + 29, items);
        // Pieces 1-36 but 14 are among the first 127 entries, and 14 is the 128th.
        for (int i = 0; i < 127; i++) {
            // i+1 for i below 13 gives pieces 1 to 13, and i+2 for i from 13 to 34 gives 15 to 36,
            // skipping 14; every other entry is 0.
            GameCanvas.shuffledOrder[i] = (byte) (i < 13 ? i + 1 : i < 35 ? i + 2 : 0);
        }
        GameCanvas.shuffledOrder[127] = 14;
        // With 127 entries taken, the next search takes entry 127, which is piece 14.
        GameCanvas.savedCount = 127;
        // Piece 14 is page 1, cell 5 (column 1, row 2); piece 15 is cell 6 (column 2, row 0).
        Image page = pageOne();
        // Missing piece 14 paints dark grey and found piece 15 paints green.
        assertEquals(0x333333, Handset.pixel(page, 57, 94));
        assertEquals(0x50a050, Handset.pixel(page, 87, 34));
        // Five presses of 8 page back, and 5 closes the computer before the walk into room 29.
        for (int i = 0; i < 5; i++) {
            Handset.key(56);
        }
        Handset.key(53);
        RoomTest.walk(54, LevelCanvas.class);
        // Standing at item 4, holding 2 searches until the count reaches 128.
        RoomTest.goTo(4);
        Handset.hold(50, 5000, () -> GameCanvas.savedCount == 128);
        assertEquals(128, GameCanvas.savedCount);
        // With all 36 found the room shows its message, and the control room's door will open.
        Handset.until(3000, () -> (Long) Handset.get(Handset.current(), "messageUntil") > System.currentTimeMillis());
        RoomTest.walk(52, GameCanvas.class);
        // After the find, piece 14's cell turns green.
        assertEquals(0x50a050, Handset.pixel(pageOne(), 57, 94));
        Handset.key(56);
        Handset.key(56);
        Handset.key(56);
        // Moves playTime back 3725000 ms, which is 1 h 2 min 5 s. The shot runs paint, and the
        // assertion relies on that paint to refresh timeText.
        GameCanvas.playTime = System.currentTimeMillis() - 3725000L;
        Handset.shot();
        assertTrue(((GameCanvas) Handset.current()).timeText.startsWith("13:02:0"));
        Handset.key(56);
        Handset.key(56);
        // The last 5 closes the computer, returning to corridor state 1.
        Handset.key(53);
        assertEquals((byte) 1, state());
    }

    @Test
    public void c_saveAndContinue() throws Exception {
        // Odd values in the counters and in room 29's block slot and enemy health make the restore
        // checkable. The order and the row 1 marks are cloned so they can be compared with their
        // values at save time.
        LevelCanvas.hints = 3;
        LevelCanvas.shields = 2;
        LevelCanvas.ammo = 30;
        GameCanvas.blockSlots[29][0] = 4;
        GameCanvas.enemyHealth[29][0] = -10;
        byte[] order = (byte[]) GameCanvas.shuffledOrder.clone();
        byte[] marks = (byte[]) GameCanvas.drawState[1].clone();
        // 5, then 2, then 5 opens the computer, moves to the save entry and saves; a message
        // deadline in the future shows the save ran.
        Handset.key(53);
        Handset.key(50);
        Handset.key(53);
        // Elapsed play time at save. After continuing it must match within 500 ms, so the time
        // spent in menus is not counted.
        long played = System.currentTimeMillis() - GameCanvas.playTime;
        assertTrue((Long) Handset.get(Handset.current(), "messageUntil") > System.currentTimeMillis());
        Handset.key(56);
        Handset.key(53);
        // Leaving through Paused entry 3 drops the room data: pickupLeft[29] is null afterwards,
        // so the later values must come from the save.
        Handset.pause();
        Handset.select(3);
        Handset.waitFor("Main Menu", 2000);
        assertNull(GameCanvas.pickupLeft[29]);
        Thread.sleep(1500);
        // From Start Game, entry 1 lists the saved profiles; picking Cy's loads the game into
        // corridor state 1.
        Handset.select(0);
        Handset.waitFor("Start Game", 2000);
        Handset.select(1);
        Handset.waitFor("Profile", 2000);
        assertEquals("Cy", ((List) Handset.current()).getString(0));
        Handset.select(0);
        Handset.waitFor(GameCanvas.class, 2000);
        Handset.until(3000, () -> state().equals((byte) 1));
        assertEquals("Cy", IM.playerName);
        assertEquals(played, System.currentTimeMillis() - GameCanvas.playTime, 500);
        assertArrayEquals(order, GameCanvas.shuffledOrder);
        assertEquals(128, GameCanvas.savedCount);
        assertArrayEquals(marks, GameCanvas.drawState[1]);
        assertEquals(3, LevelCanvas.hints);
        assertEquals(2, LevelCanvas.shields);
        assertEquals(30, LevelCanvas.ammo);
        // Item 4 of room 29, searched in test b, is still at 0 after loading.
        assertEquals(0, GameCanvas.pickupLeft[29][4]);
        assertEquals(4, GameCanvas.blockSlots[29][0]);
        assertEquals(-10, GameCanvas.enemyHealth[29][0]);
    }

    @Test
    public void d_fourSaveSlotsReuseTheOldest() throws Exception {
        // 5, then 2 reaches the save entry; each further 5 saves under the name set just before
        // it.
        Handset.key(53);
        Handset.key(50);
        for (String name : new String[] {"A", "B", "C", "D"}) {
            IM.playerName = name;
            // The 20 ms gap gives each save its own time, so the saves can be ordered by age.
            Thread.sleep(20);
            Handset.key(53);
        }
        // Four slots give eight records, with the names read from records 1 and 3. Cy's save from
        // test c was the oldest, so D, the fifth save, replaced it in record 1, while A went into
        // record 3.
        RecordStore rs = RecordStore.openRecordStore("IMM", false);
        assertEquals(8, rs.getNumRecords());
        assertEquals("D", new String(rs.getRecord(1)));
        assertEquals("A", new String(rs.getRecord(3)));
        rs.closeRecordStore();
        // Restoring the name keeps the later hi-score text as Cy; 8, then 5 closes the computer.
        IM.playerName = "Cy";
        Handset.key(56);
        Handset.key(53);
    }

    /**
     * Score of the win, kept for the hi-score text that test f checks.
     */
    static int won;

    @Test
    public void e_winInTheControlRoom() throws Exception {
        // The control room (level 6) lies right of shaft 4 on the lower floor of map row 3.
        corridor(4, -672);
        RoomTest.walk(54, LevelCanvas.class);
        LevelCanvas lc = (LevelCanvas) Handset.current();
        assertEquals(6, Handset.get(lc, "level"));
        // y 168 is floor 3, the bottom floor, by RoomTest.put's (f+1)×50−32.
        assertEquals(168, GameCanvas.player.y);
        RoomTest.put(150, 3, false);
        int score = LevelCanvas.score;
        // Seconds left of the six hours (21600 s). Pressing 2 here is expected to add them to the
        // score, within one second.
        long left = 21600L - (System.currentTimeMillis() - GameCanvas.playTime) / 1000L;
        Handset.key(50);
        assertEquals((byte) 2, Handset.get(lc, "mode"));
        assertEquals(score + left, LevelCanvas.score, 1);
        // Mode 5 follows within 15 s, and 5 then returns to the Main Menu.
        Handset.until(15000, () -> Handset.get(lc, "mode").equals((byte) 5));
        won = LevelCanvas.score;
        Handset.key(53);
        Handset.waitFor("Main Menu", 2000);
    }

    @Test
    public void f_loseWhenSixHoursPass() throws Exception {
        Handset.newGame("Di");
        // A new game resets the score to 0.
        assertEquals(0, LevelCanvas.score);
        RoomTest.walk(54, LevelCanvas.class);
        LevelCanvas lc = (LevelCanvas) Handset.current();
        LevelCanvas.score = 700;
        // Setting playTime more than six hours back ends the game, which is state 12.
        GameCanvas.playTime = System.currentTimeMillis() - 21600000L - 1000L;
        Handset.until(3000, () -> state().equals((byte) 12));
        // A 5 right away keeps the same canvas. Once gameOverUntil is moved 3.5 s into the past,
        // the next 5 leads to the Main Menu.
        Handset.key(53);
        assertSame(lc, Handset.current());
        Handset.set(lc, "gameOverUntil", System.currentTimeMillis() - 3500L);
        Thread.sleep(300);
        Handset.key(53);
        Handset.waitFor("Main Menu", 2000);
        Handset.select(1);
        Handset.waitFor("Hi Scores", 2000);
        // Each line is the name, three spaces and the score, highest first, so the win ranks above
        // Di's 700.
        assertEquals("Cy   " + won + "\nDi   700\n", Handset.text());
        Handset.command(Command.EXIT);
        Handset.waitFor("Main Menu", 2000);
    }

    @Test
    public void g_hiScoresKeepTheTopTen() throws Exception {
        // Nine scores from 100 to 108 join the two from tests e and f, and Low's 50 makes twelve.
        // Only ten are kept, so Low and P0's 100 drop out and P1's 101 ends the list.
        for (int i = 0; i < 9; i++) {
            IM.playerName = "P" + i;
            LevelCanvas.score = 100 + i;
            IM.instance.saveHighScore();
        }
        IM.playerName = "Low";
        LevelCanvas.score = 50;
        IM.instance.saveHighScore();
        Handset.select(1);
        Handset.waitFor("Hi Scores", 2000);
        String text = Handset.text();
        assertEquals(10, text.split("\n").length);
        assertTrue(text.endsWith("P1   101\n"));
        assertFalse(text.contains("Low"));
    }

    @Test
    public void h_negativeFrameOffsetsAndMirroredTiles() throws Exception {
        Handset.start();
        // Signed reads give back -3 from the top byte of the second word and -2 from the top 16
        // bits of the first word.
        int[] frame = Sprite.packFrameData(0, -2, 0, 0, 0, -3);
        assertEquals(-3, Sprite.extractBits(frame[1], 24, 8, true));
        assertEquals(-2, Sprite.extractBits(frame[0], 16, 16, true));
        // Tile -2 is the second (last) tile of the row, mirrored.
        Image tiles = Image.createImage(32, 16);
        // The strip holds two 16 px tiles with only the second filled green. Because that tile is
        // one colour, the pixel shows which tile was drawn, not whether it was flipped.
        Graphics g = tiles.getGraphics();
        g.setColor(0x00ff00);
        g.fillRect(16, 0, 16, 16);
        Image view = Image.createImage(16, 16);
        // The centre pixel of the drawn one-cell map is green only if tile -2 resolves to the
        // second tile.
        Sprite.drawTileMap(view.getGraphics(), tiles, new byte[][] {{-2}}, new int[] {0, 0, 16, 16, 0, 0, 16, 16});
        assertEquals(0x00ff00, Handset.pixel(view, 8, 8));
    }
}
