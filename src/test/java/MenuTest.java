/*
 * Walks the menu screens of the MIDlet in name order. The tests cover the main list, the hi-score
 * and continue screens with nothing stored, the help texts and the options form. They then cover a
 * new game with its intro and pause, and finally Quit. Each test starts from the Main Menu and
 * returns to it. The options changed in test e are the ones the Quit test reads back from the
 * record store.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import static org.junit.Assert.*;

/** The menu jobs, from the start; Quit ends the MIDlet, so it runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_startShowsIntroThenMainMenu() throws Exception {
        Handset.start();
        List l = (List) Handset.current();
        // Five entries, with Start Game first and Quit last; z_ selects Quit by index 4.
        assertEquals(5, l.size());
        assertEquals("Start Game", l.getString(0));
        assertEquals("Quit", l.getString(4));
    }

    @Test
    public void b_hiScoresWithNoneStored() throws Exception {
        Handset.start();
        Handset.select(1);
        Handset.waitFor("Hi Scores", 2000);
        // Relies on no hi score having been saved yet in this emulator's store.
        assertEquals("No Hi Score!", Handset.text());
        Handset.command(Command.EXIT);
        Handset.waitFor("Main Menu", 2000);
    }

    @Test
    public void c_continueWithNothingSaved() throws Exception {
        Handset.start();
        Handset.select(0);
        Handset.waitFor("Start Game", 2000);
        Handset.select(1);
        // With no save, Continue shows a screen titled IM with a notice and an exit command.
        Handset.waitFor("IM", 2000);
        assertEquals("No saved games!", Handset.text());
        Handset.command(Command.EXIT);
        Handset.waitFor("Main Menu", 2000);
    }

    @Test
    public void d_helpShowsTextsAndReturns() throws Exception {
        Handset.start();
        Handset.select(3);
        String[] titles = {"Story", "Instructions", "Controls", "About"};
        for (int i = 0; i < 4; i++) {
            Handset.waitFor("Help", 2000);
            Handset.select(i);
            Handset.waitFor(titles[i], 2000);
            // The first three help pages show texts 48 to 50 of the MIDlet's text table, one per
            // entry.
            assertEquals(IM.instance.getText(47 + i + 1), i < 3 ? Handset.text() : IM.instance.getText(51));
            Handset.command(Command.EXIT);
        }
        Handset.waitFor("Help", 2000);
        Handset.command(Command.EXIT);
        Handset.waitFor("Main Menu", 2000);
    }

    @Test
    public void e_optionsShowAndStoreBits() throws Exception {
        Handset.start();
        Handset.select(2);
        Handset.waitFor("Options", 2000);
        ChoiceGroup g = (ChoiceGroup) ((Form) Handset.current()).get(0);
        // Both options start on. Clearing option 0 and leaving by exit stores the choices as bit
        // 29 (0) and bit 30 (1) of IM.options.
        assertTrue(g.isSelected(0));
        assertTrue(g.isSelected(1));
        g.setSelectedIndex(0, false);
        Handset.command(Command.EXIT);
        Handset.waitFor("Main Menu", 2000);
        assertEquals(0, Sprite.extractBits(IM.options, 29, 1, false));
        assertEquals(1, Sprite.extractBits(IM.options, 30, 1, false));
    }

    @Test
    public void f_newGameNameIntroAndPause() throws Exception {
        Handset.start();
        Handset.select(0);
        Handset.waitFor("Start Game", 2000);
        Handset.select(0);
        TextBox name = Handset.waitFor(TextBox.class, 2000);
        // OK on an empty name keeps the name box on screen.
        Handset.command(Command.OK);
        assertSame(name, Handset.current());
        name.setString("Ann");
        Handset.command(Command.OK);
        Handset.waitFor("Intro", 2000);
        // The intro page shows text 47.
        assertEquals(IM.instance.getText(47), Handset.text());
        Handset.command(Command.OK);
        Handset.waitFor(GameCanvas.class, 2000);
        assertEquals("Ann", IM.playerName);
        Thread.sleep(500);
        // The thread before pausing; resuming from Paused entry 0 must replace it.
        Object thread = Handset.get(IM.instance, "gameThread");
        Handset.pause();
        Handset.select(0);
        Handset.waitFor(GameCanvas.class, 2000);
        // Shown again, the canvas starts a new game thread.
        Handset.until(2000, () -> Handset.get(IM.instance, "gameThread") != thread);
        Thread.sleep(500);
        Handset.pause();
        // Paused entry 3 leaves for the Main Menu.
        Handset.select(3);
        Handset.waitFor("Main Menu", 2000);
    }

    @Test
    public void z_quitShowsClosingScreenAndSavesOptions() throws Exception {
        Handset.start();
        Handset.select(4);
        // Quit shows a GameCanvas as its closing screen. After 3 s, record 1 of store set holds
        // the bytes 0 and 1, with option 0 off as test e left it.
        Handset.waitFor(GameCanvas.class, 2000);
        Thread.sleep(3000);
        RecordStore rs = RecordStore.openRecordStore("set", false);
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        assertArrayEquals(new byte[] {0, 1}, b);
    }
}
