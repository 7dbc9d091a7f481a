/*
 * Runs the MIDlet end to end in the Headless host and checks its screens, timers and saved
 * settings. start launches it and keeps its first Form in main. The tests then press commands by
 * label, poll the display with waitFor, and read the single settings record through stored.
 * emptyRecordStore clears the store before each test, so every test begins with a fresh store.
 * After each test, hostDestroysMIDlet destroys a MIDlet that is still current.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import static org.junit.Assert.*;

/*
 * Each job as the phone runs it: MicroEmulator's Headless host loads the MIDlet and calls
 * startApp, and the test presses its commands as soft keys do. The record store is on disk
 * under target/, so it survives restarts.
 */
public class IQVibrationEnglishTest
{
  /**
   * user.home is pointed here, so the file-backed record store lands under
   * .microemulator/suite-null inside this directory.
   */
  private static final File HOME = new File("target/emulator-home");
  private MIDlet midlet;
  private Form main;

  @BeforeClass
  public static void host()
  {
    // The headless flag has to be set before AWT initialises, which is why it is set once before
    // any start.
    System.setProperty("java.awt.headless", "true");
    System.setProperty("user.home", HOME.getAbsolutePath());
  }

  @Before
  public void emptyRecordStore()
  {
    // listFiles gives null when the directory does not exist yet, as on a first run, so the loop
    // checks for null.
    File[] stores = new File(HOME, ".microemulator/suite-null").listFiles();
    for (int i = 0; stores != null && i < stores.length; i++)
      stores[i].delete();
  }

  @After
  public void hostDestroysMIDlet() throws Exception
  {
    // If a test already called exit, the current MIDlet is no longer ours, and destroying it again
    // is skipped.
    if (running())
    {
      MIDletBridge.getMIDletAccess().destroyApp(true);
      MIDletBridge.notifyDestroyed();
    }
  }

  private void start()
  {
    Headless.main(new String[] {"--rms", "file", "IQVibrationEnglish"});
    midlet = MIDletBridge.getCurrentMIDlet();
    // The first screen may not be current yet when main returns, so this polls until one is shown.
    waitFor(() -> display().getCurrent() != null);
    Displayable first = display().getCurrent();
    // main stays null when the first screen is not a Form, for example an Alert on a later start;
    // count then cannot be used.
    main = first instanceof Form ? (Form) first : null;
  }

  private boolean running()
  {
    return midlet != null && MIDletBridge.getCurrentMIDlet() == midlet;
  }

  private static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  private static String labels()
  {
    String s = "";
    // Builds a string such as "Exit|Unlock|", with a bar after every label, so contains("|X|")
    // only matches X when it is not the first command.
    for (Object c : display().getCurrentUI().getCommandsUI())
      s += ((CommandUI) c).getCommand().getLabel() + "|";
    return s;
  }

  private static void press(String label)
  {
    Displayable screen = display().getCurrent();
    for (Object c : display().getCurrentUI().getCommandsUI())
    {
      Command command = ((CommandUI) c).getCommand();
      if (command.getLabel().equals(label))
      {
        // The command goes to the screen captured before the search, so a screen change during the
        // loop cannot misdirect it.
        display().commandAction(command, screen);
        return;
      }
    }
    fail("no command " + label + " in " + labels());
  }

  private static void waitFor(BooleanSupplier condition)
  {
    // Polls about every 10 ms and fails after 15 seconds if the condition never holds.
    for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); )
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      LockSupport.parkNanos(10000000);
    }
  }

  private static void waitForAlert(String text)
  {
    waitFor(() -> display().getCurrent() instanceof Alert);
    assertEquals(text, ((Alert) display().getCurrent()).getString());
  }

  private static Item item(Displayable screen, String label)
  {
    if (!(screen instanceof Form))
      return null;
    Form form = (Form) screen;
    // Returns the first item with that label, and null for screens that are not Forms, so callers
    // can poll through Alerts.
    for (int i = 0; i < form.size(); i++)
      if (label.equals(form.get(i).getLabel()))
        return form.get(i);
    return null;
  }

  private String count()
  {
    return ((StringItem) item(main, IQVibrationEnglish.LABEL_PassedTime)).getText();
  }

  private static String stored() throws Exception
  {
    RecordStore store = RecordStore.openRecordStore(IQVibrationEnglish.RECORDSTORE_NAME, false);
    try
    {
      // Settings must be exactly one record, id 1, holding one UTF string.
      assertEquals(1, store.getNumRecords());
      return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readUTF();
    }
    finally
    {
      store.closeRecordStore();
    }
  }

  private void exit()
  {
    press("Exit");
    // Waiting until the MIDlet is no longer current means the @After step has nothing left to
    // destroy.
    waitFor(() -> !running());
  }

  @Test
  public void startOpensMainScreenAndWritesSettings() throws Exception
  {
    start();
    assertEquals("IQ Vibration", main.getTitle());
    assertNotNull(((ImageItem) main.get(0)).getImage());
    assertEquals("0", count());
    assertEquals("Exit|Pulse Vibrate|Start Vibrate|Stop Vibrate|Flash Display: OFF|Unlock|", labels());
    assertTrue(stored().matches("\\d+;5;0;"));
  }

  @Test
  public void startVibrateCountsOneAboutEverySecond() throws Exception
  {
    start();
    press("Start Vibrate");
    // Three counts in 2.5 s means one at the press and then one each second; pulse mode gives 2,
    // at 0 and about 2 s.
    Thread.sleep(2500);
    assertEquals("3", count());
  }

  @Test
  public void pulseVibrateCountsAtHalfTheRate() throws Exception
  {
    start();
    press("Pulse Vibrate");
    Thread.sleep(2500);
    assertEquals("2", count());
  }

  @Test
  public void stopVibrateKeepsTheCount() throws Exception
  {
    start();
    press("Start Vibrate");
    // Waits for the first tick so the stop happens while counting is running.
    waitFor(() -> !count().equals("0"));
    press("Stop Vibrate");
    String stopped = count();
    Thread.sleep(1500);
    assertEquals(stopped, count());
  }

  @Test
  public void flashDisplayToggles()
  {
    start();
    press("Flash Display: OFF");
    assertTrue(labels().contains("|Flash Display: ON|"));
    assertFalse(labels().contains("OFF"));
    press("Flash Display: ON");
    assertTrue(labels().contains("|Flash Display: OFF|"));
  }

  @Test
  public void trialStopsAtTheSeventhVibrationAndRefusesMore() throws Exception
  {
    start();
    press("Start Vibrate");
    waitForAlert(IQVibrationEnglish.MSG_SUGGEST_REG);
    assertEquals("7", count());
    String[] again = {"Start Vibrate", "Pulse Vibrate"};
    for (int i = 0; i < again.length; i++)
    {
      // OK returns to main; both start commands must bring back the same alert, and the count must
      // stay at 7.
      press("OK");
      waitFor(() -> display().getCurrent() == main);
      press(again[i]);
      waitForAlert(IQVibrationEnglish.MSG_SUGGEST_REG);
    }
    Thread.sleep(1500);
    assertEquals("7", count());
  }

  @Test
  public void unlockShowsCodesResetsAndRefusesAnEmptyCode() throws Exception
  {
    start();
    press("Unlock");
    waitFor(() -> display().getCurrent() != main);
    Form unlock = (Form) display().getCurrent();
    String request = ((TextField) item(unlock, "Request code:")).getString();
    String settings = stored();
    // The request code is the first semicolon-separated field of the stored settings.
    assertEquals(settings.substring(0, settings.indexOf(';')), request);
    TextField personal = (TextField) item(unlock, "Personal code:");
    assertEquals("", personal.getString());
    personal.setString("123");
    press("Reset");
    assertEquals("", personal.getString());
    press("Unlock");
    waitForAlert(IQVibrationEnglish.MSG_REG_NOT_OK);
    assertTrue(stored().endsWith(";0;"));
  }

  @Test
  public void exitLeavesUnlockScreenThenEndsTheMIDletAndSaves() throws Exception
  {
    start();
    press("Unlock");
    waitFor(() -> display().getCurrent() != main);
    // Exit on the unlock screen goes back to a screen with Start Vibrate, and main is re-read in
    // case that is a new Form.
    press("Exit");
    waitFor(() -> labels().contains("Start Vibrate"));
    main = (Form) display().getCurrent();
    press("Start Vibrate");
    waitFor(() -> !count().equals("0"));
    exit();
    // After exit, the last Form's count must not change, which shows the timer stopped.
    String stopped = count();
    Thread.sleep(1500);
    assertEquals(stopped, count());
    // One start and exit lowers the second field from 5 to 4.
    assertTrue(stored().matches("\\d+;4;0;"));
  }

  @Test
  public void sixthStartOpensUnlockScreenAndExitEnds() throws Exception
  {
    // Each of five runs lowers the second field by one, so the sixth start begins at 0.
    for (int uses = 5; uses > 0; uses--)
    {
      start();
      exit();
      assertTrue(stored().endsWith(";" + (uses - 1) + ";0;"));
    }
    start();
    // The sixth start may show an Alert first, so OK is pressed while polling for the Request code
    // field.
    waitFor(() -> {
      if (display().getCurrent() instanceof Alert)
        press("OK");
      return item(display().getCurrent(), "Request code:") != null;
    });
    exit();
    assertTrue(stored().endsWith(";0;0;"));
  }
}
