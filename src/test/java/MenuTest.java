import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import javax.microedition.lcdui.List;

import static org.junit.Assert.*;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @Test
    public void a_startShowsIntroThenMainMenu() throws Exception {
        Handset.start();
        List l = (List) Handset.current();
        assertEquals(5, l.size());
        assertEquals("Start Game", l.getString(0));
        assertEquals("Quit", l.getString(4));
    }
}
