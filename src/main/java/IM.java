/*
 * Runs a phone game as a MIDlet: it shows the game canvases, builds the menus and dialogs, plays
 * tone sounds and keeps settings, saved games and high scores in record stores. startApp shows a
 * GameCanvas, and every menu pick comes back through commandAction, which either handles the
 * command itself or passes a List selection to handleCommand; both branch on screenId, and
 * previousScreenId gives the target for Back. Static game state shared with GameCanvas and
 * LevelCanvas (rooms, score, ammo, player) is cleared by resetGame and filled from a save by
 * loadGame, while changeLevel and moveLevel swap between the two canvas types. A thread stored in
 * gameThread repaints the shown canvas about every 150 ms until another thread replaces it. Record
 * stores used: "set" for the two sound switches, "IMS" for high scores, "IMM" for profile titles
 * and "IM" plus a number for each saved game.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class IM extends MIDlet implements Runnable, CommandListener {

  protected static IM instance;
  protected static Display display;
  private Canvas canvas;
  private static Sound introSound;
  private static Sound gunshotSound;
  private static Sound revealSound;
  private static boolean soundsLoaded = false;
  /**
   * Id of the screen now shown. Menus use 1 (main), 2 (start game) and 7 (paused); 3 is name
   * entry, 4 help, 5 the intro text, 6 options, 8 high scores, 9 a help text and 10 the profile
   * list.
   */
  private static byte screenId;
  /**
   * Screen that Back returns to; showScreen records the old screenId here before switching, except
   * when leaving a help text (9).
   */
  private static byte previousScreenId;
  /**
   * Bit field read and written only through Sprite.extractBits and Sprite.insertBits; bit 29 is
   * the Music switch and bit 30 the Sound switch, as the options form maps them.
   */
  protected static byte options = 6;
  protected static String playerName = "";
  /**
   * Only the thread stored here keeps looping in run(), so storing a new one ends the old loop at
   * its next check.
   */
  private volatile Thread gameThread = null;
  /**
   * Set by changeLevel and moved by step in moveLevel; the resulting value picks the room passed
   * to the new GameCanvas.
   */
  private static byte levelIndex = 0;

  /**
   * Reads the tone data with one read of up to 1024 bytes and builds a Nokia tone Sound from
   * exactly the bytes read; any failure, including a missing resource or an empty stream (read
   * returns -1), yields null.
   */
  protected Sound loadSound(final String filename)
  {
    byte[] data = new byte[1024];
    try
    {
      DataInputStream is = new DataInputStream(
          getClass().getResourceAsStream(filename));
      byte[] sound = new byte[is.read(data)];
      System.arraycopy(data, 0, sound, 0, sound.length);
      final Sound s = new Sound(sound, Sound.FORMAT_TONE);
      is.close();
      return s;
    }
    catch (Exception e) {
      return null;
    }
  }

  protected void stopSound(final Sound s)
  {
    if (s != null)
      s.stop();
  }

  /**
   * The intro tune follows the Music bit and every other sound follows the Sound bit; a null
   * sound, such as one that failed to load, plays nothing.
   */
  protected void playSound(final Sound s, final int loopCount)
  {
    if (null == s)
      return;

    if (s == introSound) {
      if (Sprite.extractBits(options, 29, 1, false) == 1) {
        s.setGain(0xff);
        s.play(loopCount);
      }
    }
    else {
      if (s != null && Sprite.extractBits(options, 30, 1, false) == 1) {
        s.setGain(0xff);
        s.play(loopCount);
      }
    }
  }

  /**
   * Loads the gunshot tone on first use and keeps it in the static field for later calls.
   */
  protected void playGunshot()
  {
    if (gunshotSound == null) {
        gunshotSound = loadSound("/gunshot_mid.ott");
    }

    playSound(gunshotSound, 1);
  }

  protected void playReveal()
  {
    if (revealSound == null) {
        revealSound = loadSound("/reveal2.ott");
    }

    playSound(revealSound, 1);
  }

  /**
   * Reads the two saved sound switches from record 1 of "set"; when the store is missing or
   * unreadable the defaults {1, 1} leave both Music and Sound on.
   */
  public IM()
  {
    System.gc();
    instance = this;
    display = Display.getDisplay(this);

    byte b[] = { 1, 1 };

    try
    {
      RecordStore rs = RecordStore.openRecordStore("set", false);
      b = rs.getRecord(1);
      rs.closeRecordStore();
    }
    catch (Exception e) { }

    options = (byte)Sprite.insertBits(options, 29, 1, b[0]);
    options = (byte)Sprite.insertBits(options, 30, 1, b[1]);
  }

  /**
   * On the first start nothing is current, so the title canvas is made and the intro tune plays
   * with a loop count of 10. On a resume the same displayable is shown again, and the repaint
   * thread is restarted only if the game canvas was showing.
   */
  public void startApp()
  {
    Displayable disp = display.getCurrent();

    if (disp == null)
    {
      canvas = new GameCanvas(0);
      System.gc();

      if (introSound == null) {
        introSound = loadSound("/im0.ott");
      }
      playSound(introSound, 10);
      display.setCurrent(canvas);
    }

    else
    {
      if (disp == canvas)
        startGameThread();

      System.gc();
      display.setCurrent(disp);
    }
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unc)
  {
  }

  /**
   * The flag is set before loading, and the method is synchronized, so the menu path and a thread
   * running run() cannot both load the sounds.
   */
  private synchronized void loadSoundsOnce() {
      if (!soundsLoaded) {
          soundsLoaded = true;
          System.gc();
          if (null == revealSound)
              revealSound = loadSound("/reveal2.ott");
          if (null == gunshotSound)
              gunshotSound = loadSound("/gunshot_mid.ott");
      }
      System.gc();
  }

  /**
   * A thread started here runs run(); it performs the one-time sound load when that has not
   * happened yet, since the repaint loop only runs on the thread stored in gameThread.
   */
  void startThread()
  {
    new Thread(this).start();
  }

  /**
   * Leaves the title: it makes sure the effect sounds are loaded, stops and drops the intro tune
   * so it can be collected, then shows the main menu.
   */
  void restart()
  {
    loadSoundsOnce();
    stopSound(introSound);
    introSound = null;
    showScreen((byte)1);
  }

  void showClosingScreen()
  {
    GameCanvas closing = new GameCanvas(0, (byte)111);
    display.setCurrent(closing);
  }

  /**
   * Deletes and recreates "set" so the two-byte record gets id 1, which is the record the
   * constructor reads. The record is written only when the store reports more than 2 bytes free,
   * and any storage error is ignored before the MIDlet exits.
   */
  void saveAndQuit()
  {
    byte[] b = {
      (byte)Sprite.extractBits(options, 29, 1, false), (byte)Sprite.extractBits(options, 30, 1, false)
    };

    try
    {
      try
      {
        RecordStore.deleteRecordStore("set");
      }
      catch (Exception e) { }

      RecordStore rs = RecordStore.openRecordStore("set", true);

      if (rs.getSizeAvailable() > b.length)
        rs.addRecord(b, 0, b.length);

      rs.closeRecordStore();
    }
    catch (Exception e) { }

    destroyApp(false);
    notifyDestroyed();
  }

  /**
   * Shows text in a Form with a Back (EXIT) command. An Ok command is added only on the intro
   * screen (5), so that Ok reaches the screen-5 branch of commandAction and starts the game.
   */
  private void showAlert(String title, String text)
  {
    final Form a = new Form(title);
    a.append(new StringItem(null, text));
    a.addCommand(new Command(this.strings[strings_Back], Command.EXIT, 1));
    if (screenId == 5)
      a.addCommand(new Command(this.strings[strings_Ok], Command.OK, 1));
    a.setCommandListener(instance);

    System.gc();
    display.setCurrent(a);
  }

  protected void showScreen(byte mode)
  {
    // Leaving a help text (9) keeps the earlier target: after main menu → Help → Story → Back →
    // Back, previousScreenId still holds 1, so the second Back lands on the main menu.
    if (screenId != 9)
      previousScreenId = screenId;

    screenId = mode;
    final String title;
    final String[] entries;
    switch (mode)
    {
      case 1:
        title = this.strings[strings_MainMenu];
        entries = new String[]
        {
          this.strings[strings_StartGame], this.strings[strings_HiScores],
          this.strings[strings_Options], this.strings[strings_Help],
          this.strings[strings_Quit]
        };
        break;
      case 2:
        title = this.strings[strings_StartGame];
        entries = new String[]
        {
          this.strings[strings_NewGame], this.strings[strings_ContinueGame]
        };
        // The start-game menu always goes back to the main menu, whatever was shown before it.
        previousScreenId = 1;
        break;
      // High scores appear as an alert with screenId 8. Its Back is an EXIT command, so
      // commandAction sends it to previousScreenId.
      case 8:
        final String scores = buildHighScoreText();
        showAlert(this.strings[strings_HiScores], scores);
        return;
      case 6:
      {
        final Form f = new Form(this.strings[strings_Options]);
        final String[] opts =
        {
          this.strings[strings_Music], this.strings[strings_Sound]
        };
        // The two check marks mirror bits 29 and 30. commandAction writes the form's flags back
        // when the form is left.
        final boolean[] checks =
        {
          Sprite.extractBits(IM.options, 29, 1, false) == 1,
          Sprite.extractBits(IM.options, 30, 1, false) == 1
        };

        final ChoiceGroup g = new ChoiceGroup("", Choice.MULTIPLE, opts, null);
        g.setSelectedFlags(checks);
        f.append(g);
        f.addCommand(new Command(this.strings[strings_Back], Command.EXIT, 1));
        f.setCommandListener(instance);
        System.gc();
        display.setCurrent(f);
        return;
      }
      case 3:
      {
        // The name box is limited to 8 characters, which fits the 8-byte name field that loadGame
        // reads from a save.
        previousScreenId = 2;
        final TextBox b = new TextBox(this.strings[strings_EnterName], playerName, 8, 0);
        b.addCommand(new Command(this.strings[strings_Ok], Command.OK, 1));
        b.addCommand(new Command(this.strings[strings_Back], Command.EXIT, 1));
        b.setCommandListener(instance);
        System.gc();
        display.setCurrent(b);
        return;
      }
      case 7:
        title = this.strings[strings_Paused];
        entries = new String[]
        {
          this.strings[strings_Resume], this.strings[strings_Options],
          this.strings[strings_Help], this.strings[strings_Quit]
        };
        break;
      case 4:
        title = this.strings[strings_Help];
        entries = new String[]
        {
          this.strings[strings_Story], this.strings[strings_Instructions],
          this.strings[strings_Controls], this.strings[strings_About]
        };
        break;
      default:
        title = null;
        entries = null;
        break;
    }

    final List l = new List(title, Choice.IMPLICIT, entries, null);

    // Only the start-game and help menus get a Back command. The main and pause menus are left
    // through their own entries.
    if ((mode == 2) || (mode == 4))
      l.addCommand(new Command(this.strings[strings_Back], Command.EXIT, 1));

    l.setCommandListener(instance);

    System.gc();
    display.setCurrent(l);
  }

  /**
   * The current canvas may be either canvas type, so the LevelCanvas cast is tried first and a
   * failing cast falls through to GameCanvas. All shared game statics are then cleared: 30 rooms'
   * worth of per-room arrays, a 6 by 17 draw grid, and the player placed at (49, 31). After that a
   * fresh title canvas is made and the main menu is shown.
   */
  protected void resetGame()
  {
    try {
        LevelCanvas lc = (LevelCanvas)canvas;
        lc.releaseImages();
    } catch (Exception e) {
        GameCanvas gc = (GameCanvas)canvas;
        gc.releaseImages();
    }
    playerName = "";
    GameCanvas.shuffledOrder = null;
    GameCanvas.savedCount = 0;
    GameCanvas.playTime = 0;
    LevelCanvas.hints = 0;
    LevelCanvas.shields = 0;
    LevelCanvas.score = 0;
    LevelCanvas.bonus1 = LevelCanvas.bonus2 = LevelCanvas.bonus3 = LevelCanvas.bonus4 = false;
    // A new game starts with no score, 24 ammo, no hints or shields and 30 empty rooms.
    LevelCanvas.ammo = 24;
    GameCanvas.blockSlots = null;
    GameCanvas.pickupLeft = null;
    GameCanvas.enemyHealth = null;
    GameCanvas.blockSlots = new byte[30][];
    GameCanvas.pickupLeft = new byte[30][];
    GameCanvas.enemyHealth = new byte[30][];
    GameCanvas.cursorIndex = 0;
    GameCanvas.currentRoom = 0;
    GameCanvas.scrollPos[1] = 0;
    GameCanvas.player.setPosition(49, 31);
    GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
    for (int i = 0; i < 6; i++)
        for (int j = 0; j < 17; j++)
            GameCanvas.drawState[i][j] = 0;

    System.gc();
    canvas = new GameCanvas(0);
    showScreen((byte)1);
  }

  /**
   * Maps a zero-based List index to an action for the screen in screenId. A screen without a
   * branch here, or an index outside its cases, does nothing.
   */
  protected void handleCommand(int index)
  {
    if (screenId == 1)
    {
      switch (index)
      {
        case 0:
          showScreen((byte)2);
          break;
        case 1:
          showScreen((byte)8);
          break;
        case 2:
          showScreen((byte)6);
          break;
        case 3:
          showScreen((byte)4);
          break;
        case 4:
          // Quit from the main menu shows the closing canvas instead of exiting at once.
          showClosingScreen();
          break;
      }
    }
    else if (screenId == 10)
    {
      GameCanvas gc = (GameCanvas)canvas;
      // The list index is zero-based; the store name uses a 1-based number.
      gc.setLoad(true, "IM" + (index + 1));
      System.gc();
      display.setCurrent(canvas);
      startGameThread();
      canvas.repaint();
      canvas.serviceRepaints();
    }
    else if (screenId == 2)
    {
      switch (index)
      {
        case 0:
          showScreen((byte)3);
          break;
        case 1:
        {
          try
          {
            // "IMM" holds two records per saved game, and the odd ids 1, 3, 5... hold the titles.
            // With 6 records, 3 titles are read from records 1, 3 and 5.
            final RecordStore rs = RecordStore.openRecordStore("IMM", false);
            final String[] titles = new String[rs.getNumRecords() / 2];
            for (int i = 1; i <= titles.length; i++)
            {
              titles[i - 1] = new String(rs.getRecord(1 + ((i - 1) * 2)));
            }
            previousScreenId = 2;
            // screenId becomes 10 so the next selection is handled as a profile pick. Back is an
            // EXIT command and returns to 2.
            screenId = 10;
            List l = new List(this.strings[strings_Profile], Choice.IMPLICIT, titles, null);
            l.addCommand(new Command(this.strings[strings_Back], Command.EXIT, 1));
            l.setCommandListener(instance);
            System.gc();
            display.setCurrent(l);
            rs.closeRecordStore();
          }
          catch (Exception e)
          {
            // A missing "IMM" store, or any read error, shows the no-saved-games message instead.
            showAlert(this.strings[strings_IM], this.strings[strings_NoSavedGames]);
            return;
          }
          break;
        }
      }
    }
    else if (screenId == 4)
    {
      // Marked as a help text (9) before the alert opens, so its Back returns to the help menu
      // through commandAction.
      screenId = 9;
      switch (index)
      {
        case 0:
          // getText accepts 47 to 51, and help uses 48 to 51 in the menu's order.
          showAlert(this.strings[strings_Story], getText(48));
          return;
        case 1:
          showAlert(this.strings[strings_Instructions], getText(49));
          return;
        case 2:
          showAlert(this.strings[strings_Controls], getText(50));
          return;
        case 3:
          showAlert(this.strings[strings_About], getText(51) + getAppProperty("MIDlet-Version"));
          return;
      }
    }
    else if (screenId == 7)
    {
      switch (index)
      {
        case 0:
        {
          System.gc();
          display.setCurrent(canvas);
          break;
        }
        case 1:
          showScreen((byte)6);
          break;
        case 2:
          showScreen((byte)4);
          break;
        case 3:
        {
          // Quit from the pause menu drops the game in progress and goes back to the main menu.
          resetGame();
          break;
        }
      }
    }
  }

  /**
   * The branch order matters. Selections go first, then help texts, then options: the options
   * branch must come before the generic EXIT branch, because the form's only command is Back and
   * it must still save the choices.
   */
  public void commandAction(Command command, Displayable screen)
  {
    if (command == List.SELECT_COMMAND)
      handleCommand(((List)screen).getSelectedIndex());
    else if (screenId == 9)
      showScreen((byte)4);
    else if (screenId == 6)
    {
      // The array has room for three flags, but the group holds only two entries, so checks[2]
      // stays false and bit 31 is always written as 0.
      final boolean[] checks = new boolean[3];
      ((ChoiceGroup)(((Form)screen).get(0))).getSelectedFlags(checks);
      options &= -8;
      options = (byte)Sprite.insertBits(options, 29, 1, checks[0] ? 1 : 0);
      options = (byte)Sprite.insertBits(options, 30, 1, checks[1] ? 1 : 0);
      options = (byte)Sprite.insertBits(options, 31, 1, checks[2] ? 1 : 0);
      showScreen(previousScreenId);
    }
    else if (command.getCommandType() == Command.EXIT)
      showScreen(previousScreenId);
    else if (screenId == 3)
    {
      // Ok with an empty name leaves the box open. Back on this box was already caught by the EXIT
      // branch above and returns to 2.
      playerName = ((TextBox)screen).getString();
      if ((playerName == null) || (playerName.length() <= 0))
        return;
      // The intro alert gets Ok because screenId is now 5. Its Back returns to the name box
      // through previousScreenId 3.
      screenId = 5;
      previousScreenId = 3;
      showAlert(this.strings[strings_Intro], getText(47));
    }
    else if (screenId == 5)
    {
      System.gc();
      display.setCurrent(canvas);
      startGameThread();
    }
  }

  protected void startGameThread()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * A thread that starts before the sounds are loaded only loads them and ends. After that, each
   * pass repaints the canvas when it is shown and then spins with yield until 150 ms have passed
   * since the pass began. Any exception ends the loop silently.
   */
  public void run() {
    if (!soundsLoaded) {
      loadSoundsOnce();
      return;
    }

    final Thread thisThread = Thread.currentThread();

    try {
      while (thisThread == gameThread) {
        Thread.yield();
        long startTime = System.currentTimeMillis();
        if (canvas != null && canvas.isShown()) {
          canvas.repaint();
          canvas.serviceRepaints();
        }

        while (System.currentTimeMillis() < startTime + 150)
          Thread.yield();
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Frees the GameCanvas images before making the LevelCanvas, so the two screens' images are not
   * held at the same time.
   */
  protected void changeLevel(final int fromLevel, final int toLevelIndex)
  {
    GameCanvas gc = (GameCanvas)canvas;
    gc.releaseImages();
    System.gc();
    levelIndex = (byte)toLevelIndex;
    LevelCanvas lc = new LevelCanvas(fromLevel);
    canvas = lc;
    display.setCurrent(lc);
  }

  /**
   * For example, with leftFloor 1, rightFloor 2 and step 0, scrollPos[1] drops by 96. The player
   * is then placed at x 0 when step is 0 and at x 98 otherwise, always at y 31, and the
   * LevelCanvas images are freed before the GameCanvas for levelIndex is made.
   */
  protected void moveLevel(final int step, final int leftFloor, final int rightFloor)
  {
    // Crossing between floors 0-1 and floors 2-3 shifts the scroll by 96 in the direction of
    // travel.
    if (((leftFloor == 0) || (leftFloor == 1))
        && ((rightFloor == 2) || (rightFloor == 3))) {
      if (step == 0)
        GameCanvas.scrollPos[1] -= 96;
      else
        GameCanvas.scrollPos[1] += 96;
    }
    else if (((leftFloor == 2) || (leftFloor == 3))
        && ((rightFloor == 0) || (rightFloor == 1))) {
      if (step == 0)
        GameCanvas.scrollPos[1] += 96;
      else
        GameCanvas.scrollPos[1] -= 96;
    }
    // step is -1 for a room left by its left edge and 0 for its right edge.
    levelIndex += step;
    GameCanvas.player.setSequence(GameCanvas.moveCodes[0]);
    GameCanvas.player.setPosition(step == 0 ? 0 : 98, 31);
    LevelCanvas lc2 = (LevelCanvas)canvas;
    lc2.releaseImages();
    System.gc();
    GameCanvas gc = new GameCanvas(levelIndex);
    canvas = gc;
    display.setCurrent(gc);
  }

  /**
   * Record 1 layout: bytes 0-7 hold the name (trimmed), 8-15 the save-time clock and 16-23 the
   * stored play time, read as longs. Bytes 25-152 hold the 128-byte order, 153 the saved count,
   * 154-255 the 6 rows of 17 draw bytes, 256-259 the ammo as an int, and 260 and 261 the hints and
   * shields. Byte 24 is not read. Room data starts at 262.
   */
  protected void loadGame(final String gameName)
  {
    try
    {
      final RecordStore rs = RecordStore.openRecordStore(gameName, false);
      byte[] data = rs.getRecord(1);
      rs.closeRecordStore();

      byte[] nb = new byte[8];
      System.arraycopy(data, 0, nb, 0, 8);
      playerName = new String(nb).trim();
      long savedTime = GameCanvas.readLong(data, 8);
      // Play time becomes the stored play time plus the time that has passed since the save clock.
      // For example, a save made 5000 ms ago with 60000 stored gives 65000.
      GameCanvas.playTime =
        (System.currentTimeMillis() - savedTime)
        + GameCanvas.readLong(data, 16);
      LevelCanvas.sessionStart = System.currentTimeMillis();
      if (GameCanvas.shuffledOrder == null)
        GameCanvas.shuffledOrder = new byte[128];
      System.arraycopy(data, 25, GameCanvas.shuffledOrder, 0, 128);
      GameCanvas.savedCount = data[153] & 0xFF;
      for (int i = 0; i < 6; i++)
        System.arraycopy(data, 154 + i * 17, GameCanvas.drawState[i], 0, 17);
      LevelCanvas.ammo = (short)GameCanvas.readInt(data, 256);
      LevelCanvas.hints = data[260];
      LevelCanvas.shields = data[261];
      GameCanvas.pickupLeft = new byte[30][];
      GameCanvas.blockSlots = new byte[30][];
      GameCanvas.enemyHealth = new byte[30][];
      // each room: its index, three lengths, then the three arrays
      int offset = 262;
      for (int i = 0; i < 30; i++)
      {
        // The room's index is skipped, since the rooms come in order.
        offset++;
        // The counts are signed bytes. A count of zero or less leaves that room's array null, and
        // its copy loop then does not run.
        byte pickupCount = data[offset++];
        byte blockCount = data[offset++];
        byte enemyCount = data[offset++];
        if (pickupCount > 0) GameCanvas.pickupLeft[i] = new byte[pickupCount];
        if (blockCount > 0) GameCanvas.blockSlots[i] = new byte[blockCount];
        if (enemyCount > 0) GameCanvas.enemyHealth[i] = new byte[enemyCount];
        for (int j = 0; j < pickupCount; j++)
          GameCanvas.pickupLeft[i][j] = data[offset++];
        for (int k = 0; k < blockCount; k++)
          GameCanvas.blockSlots[i][k] = data[offset++];
        for (int l = 0; l < enemyCount; l++)
          GameCanvas.enemyHealth[i][l] = data[offset++];
      }
      data = null;
      System.gc();
    }
    catch (Exception e) { }
    Displayable disp = display.getCurrent();
    System.gc();
    // The emulator hides a screen that is set current again, which would pause the game.
    if (disp != canvas)
      display.setCurrent(canvas);
    ((GameCanvas)canvas).refreshBoard();
    ((GameCanvas)canvas).setLoad(false, "");
  }

  /**
   * "IMS" stores one pair per entry: an odd record with the name bytes, then an even record whose
   * first 4 bytes are the score read by GameCanvas.readInt. Only 10 pairs fit the arrays, which
   * matches the 10 pairs saveHighScore keeps. Any read error, or an empty store, gives the
   * no-score text.
   */
  private static String buildHighScoreText()
  {
    String[] names = new String[10];
    int[] scores = new int[10];
    int size = 0;
    try
    {
      final RecordStore rs = RecordStore.openRecordStore("IMS", false);
      size = rs.getNumRecords();
      if (size <= 0)
      {
        rs.closeRecordStore();
        return instance.strings[strings_NoHiScore];
      }

      for (int i = 0; i < (size / 2); i++)
      {
        names[i] = new String(rs.getRecord(1 + (i * 2)));
        scores[i] = GameCanvas.readInt(rs.getRecord(1 + (i * 2) + 1), 0);
      }

      rs.closeRecordStore();
    }
    catch (Exception e) {
      return instance.strings[strings_NoHiScore];
    }

    final StringBuffer buf = new StringBuffer();

    for (int i = 0; i < (size / 2); i++)
    {
      buf.append(names[i]);
      buf.append("   ");
      buf.append(scores[i]);
      buf.append("\n");
    }
    return buf.toString();
  }

  /**
   * Reads all stored pairs into arrays with one extra slot for the current player. When 10 entries
   * are already stored and the new score is below the last one, which is the lowest because the
   * list is kept sorted, nothing changes. Otherwise the 11 or fewer entries are sorted by score,
   * highest first.
   */
  protected void saveHighScore()
  {
    try
    {
      final RecordStore rs = RecordStore.openRecordStore("IMS", true);
      final int size = rs.getNumRecords();
      String names[] = new String[(size / 2) + 1];
      int[] scores = new int[(size / 2) + 1];

      for (int i = 0; i < (size / 2); i++)
      {
        names[i] = new String(rs.getRecord(1 + (i * 2)));
        scores[i] = GameCanvas.readInt(rs.getRecord(1 + (i * 2) + 1), 0);
      }

      if ((names.length > 10) && (LevelCanvas.score < scores[(size / 2) - 1]))
      {
        rs.closeRecordStore();
        return;
      }

      names[size / 2] = IM.playerName;
      scores[size / 2] = LevelCanvas.score;
      for (int i = 0; i < (names.length - 1); i++)
      {
        for (int j = i + 1; j < names.length; j++)
        {
            if (scores[i] < scores[j])
            {
              String tm = names[i];
              int ts = scores[i];
              names[i] = names[j];
              scores[i] = scores[j];
              names[j] = tm;
              scores[j] = ts;
            }
        }
      }

      // Writes back the top 10 at most. An id past the old record count is appended with
      // addRecord, which assumes the store's ids run from 1 without gaps. For example, with 4 old
      // records and 3 entries, ids 1 to 4 are overwritten and 5 and 6 are added.
      for (int i = 0; i < (names.length > 10 ? 10 : names.length); i++)
      {
        byte[] b = (names[i]).getBytes();

        if (size < 1 + (i * 2))
          rs.addRecord(b, 0, b.length);
        else
          rs.setRecord(1 + (i * 2), b, 0, b.length);

        b = new byte[4];
        GameCanvas.writeInt(b, 0, scores[i]);

        if (size < 1 + (i * 2) + 1)
          rs.addRecord(b, 0, 4);
        else
          rs.setRecord(1 + (i * 2) + 1, b, 0, 4);
      }
      rs.closeRecordStore();
    }

    catch (Exception e) { }
  }

  /**
   * An image that is already loaded is returned as is. Otherwise the image is loaded, and a failed
   * load returns null.
   */
  protected static Image loadImage(Image i, String filename)
  {
    System.gc();
    if (i != null)
      return i;
    try {
      i = Image.createImage(filename);
    }
    catch (Exception e) {
      i = null;
    }
    System.gc();
    return i;
  }

  /**
   * "/en.utf" holds 5 entries. Each one is a short count followed by that many UTF strings, and an
   * entry with more than one string gets a newline after each. Indexes 47 to 51 map to entries 0
   * to 4, so getText(49) returns the third entry. A read error inside one entry keeps the text
   * read so far and moves on to the next entry.
   */
  protected String getText(final int index)
  {
    DataInputStream is = null;
    String[] tableStrings = new String[5];

    try {
      is = new DataInputStream(getClass().getResourceAsStream("/en.utf"));
      for (int i = 0; i < tableStrings.length; i++)
      {
        tableStrings[i] = "";
        short number = 0;
        try
        {
          number = is.readShort();

          for (int x = 0; x < number; x++) {
            tableStrings[i] = tableStrings[i] + is.readUTF();
            if (number > 1)
              tableStrings[i] = tableStrings[i] + "\n";
          }
        } catch (Exception e) {
          System.out.println(e);
        }
      }
    }
    catch (Exception e) {

    }
    finally {
      try {
        is.close();
        is = null;
      }
      catch (Exception e) { }
    }

    return tableStrings[index - 47];
  }

  /**
   * Indexed by the strings_ constants below. Index 46, the last entry, is the no-high-score text.
   */
  protected String[] strings =
  {
    "Back", "Ok", "Hi Scores", "Resume", "Options", "Help",
    "Quit", "Paused", "Start Game", "Main Menu", "New Game", "Continue Game", "Music",
    "Sound", "Story", "Instructions", "Controls", "About", "Enter Name:",
    "Profile", "No saved games!", "IM", "Intro", "Please Wait",
    "Game Saved!", "MISSION", "SUCCESSFULL!",  "Score: ", "Mission Failed!",
    "Security Terminal:", "Password", "accepted!", "required!",
    "Reset lifts", "Snooze robots", "Logout",
    "Launch imminent", "Control room", "door",
    "unlocked!", "Nuclear launch", "aborted", "Select", "On", "Off", "Change", "No Hi Score!"
  };

  private static final byte strings_Back = 0;
  private static final byte strings_Ok = 1;
  private static final byte strings_HiScores = 2;
  private static final byte strings_Resume = 3;
  private static final byte strings_Options = 4;
  private static final byte strings_Help = 5;
  private static final byte strings_Quit = 6;
  private static final byte strings_Paused = 7;
  private static final byte strings_StartGame = 8;
  private static final byte strings_MainMenu = 9;
  private static final byte strings_NewGame = 10;
  private static final byte strings_ContinueGame = 11;
  private static final byte strings_Music = 12;
  private static final byte strings_Sound = 13;
  private static final byte strings_Story = 14;
  private static final byte strings_Instructions = 15;
  private static final byte strings_Controls = 16;
  private static final byte strings_About = 17;
  private static final byte strings_EnterName = 18;
  private static final byte strings_Profile = 19;
  private static final byte strings_NoSavedGames = 20;
  private static final byte strings_IM = 21;
  private static final byte strings_Intro = 22;
  private static final byte strings_NoHiScore = 46;
}
