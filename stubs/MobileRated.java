/*
 * Stand-in for MobileRated, an outside ad service's library that no registry serves.
 * It shows no ads: it tells a MIDlet's fresh start (0) from a resume (1),
 * never refuses a destroy and lets notifyDestroyed through.
 */
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

public class MobileRated
{
  private static final Vector started = new Vector();

  public static synchronized int mr_startApp(MIDlet midlet)
  {
    if (started.contains(midlet))
      return 1;
    started.addElement(midlet);
    return 0;
  }

  public static boolean mr_destroyApp(boolean unconditional)
  {
    return false;
  }

  public static boolean mr_notifyDestroyed()
  {
    return true;
  }
}
