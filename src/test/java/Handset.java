import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import static org.junit.Assert.assertTrue;

/** Starts the MIDlet in MicroEmulator inside the test JVM and drives it as the handset does. */
class Handset {
    static void start() throws Exception {
        if (IM.display == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "IM"});
            waitFor("Main Menu", 30000);
        }
    }

    /** From the Main Menu: a new game for the given name, up to the corridor. */
    static GameCanvas newGame(String name) throws Exception {
        select(0);
        waitFor("Start Game", 2000);
        select(0);
        waitFor(TextBox.class, 2000).setString(name);
        command(Command.OK);
        waitFor("Intro", 2000);
        command(Command.OK);
        return waitFor(GameCanvas.class, 2000);
    }

    /** Holds a key until the test holds, or for at most ms. */
    static void hold(int code, long ms, java.util.concurrent.Callable<Boolean> until) throws Exception {
        Object c = current();
        press(c, code);
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !until.call()) {
            Thread.sleep(20);
        }
        release(c, code);
    }

    static Object get(Object o, String name) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** Waits until the condition holds, for at most ms. */
    static void until(long ms, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static Displayable current() {
        return IM.display.getCurrent();
    }

    static void waitFor(String title, long ms) throws Exception {
        until(ms, () -> IM.display != null && current() != null && title.equals(current().getTitle()));
    }

    static <T> T waitFor(Class<T> type, long ms) throws Exception {
        until(ms, () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Chooses an entry of the current list, as its select key does. */
    static void select(int index) {
        List l = (List) current();
        l.setSelectedIndex(index, true);
        IM.instance.commandAction(List.SELECT_COMMAND, l);
    }

    /** Fires the current screen's command of the given type (Command.OK, Command.EXIT). */
    static void command(int type) throws Exception {
        Displayable d = current();
        java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        for (Object c : (java.util.Vector) m.invoke(d)) {
            if (((Command) c).getCommandType() == type) {
                IM.instance.commandAction((Command) c, d);
                return;
            }
        }
        assertTrue("no command " + type + " on " + d.getTitle(), false);
    }

    static String text() {
        return ((StringItem) ((Form) current()).get(0)).getText();
    }

    static void key(int code) {
        Object c = current();
        press(c, code);
        release(c, code);
    }

    /**
     * -7 opens Paused, and the canvas's hideNotify, run later by the host's event queue, opens it
     * once more: wait until the queue has run both.
     */
    static void pause() throws Exception {
        Object c = current();
        key(-7);
        until(2000, () -> (Boolean) get(c, "hidden"));
        boolean[] done = {false};
        IM.display.callSerially(() -> done[0] = true);
        until(2000, () -> done[0]);
        waitFor("Paused", 2000);
    }

    static void press(Object c, int code) {
        if (c instanceof GameCanvas) {
            ((GameCanvas) c).keyPressed(code);
        } else {
            ((LevelCanvas) c).keyPressed(code);
        }
    }

    static void release(Object c, int code) {
        if (c instanceof GameCanvas) {
            ((GameCanvas) c).keyReleased(code);
        } else {
            ((LevelCanvas) c).keyReleased(code);
        }
    }

    static Image shot() {
        Image i = Image.createImage(128, 128);
        Graphics g = i.getGraphics();
        if (current() instanceof GameCanvas) {
            ((GameCanvas) current()).paint(g);
        } else {
            ((LevelCanvas) current()).paint(g);
        }
        return i;
    }

    static int pixel(Image i, int x, int y) {
        int[] rgb = new int[1];
        i.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
