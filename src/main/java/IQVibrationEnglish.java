/*
 * Runs a vibration MIDlet with a trial limit. startApp checks with MobileRated, then
 * startApplication loads the saved settings from the record store, counts one use, and shows
 * either the main vibrate form or the unlock form. Menu commands reach commandAction, which starts
 * or stops a Timer. Its myTimerTask vibrates the phone, may flash the backlight, and calls back
 * increaseTime. The static pubKey, leftUses and isRegistered values are shared by the settings,
 * trial and registration code. writeSettings saves them as one semicolon-separated record on exit
 * or after a successful unlock.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class IQVibrationEnglish extends MIDlet
                                implements CommandListener
{
  //set the language
  public static final String APPLICATION_NAME="IQ Vibration";
  public static final String SEMICOLUMN = ";";
  public static final String STRING_SITENAME="www.vendor.example";
  public static final String LANGUAGE = "en";
  /**
   * Name of the record store that holds the single settings record.
   */
  public static final String RECORDSTORE_NAME= "IQV0000";
  /**
   * Id of the settings record, or -1 when the store has none.
   */
  public static int recId = -1;

  public static int VALUE_UNKNOWN = -1;
  /**
   * Number of application starts an unregistered copy gets before the unlock form is forced.
   */
  public static final int TRIAL_NUMBER_OF_USES = 5;
  /**
   * Timer ticks allowed per run while unregistered; totalTime is reset only by initFields.
   */
  public static final int TRIAL_VIB_NO = 7;
  public static final String LABEL_EXIT = "Exit";
  public static final String LABEL_UNLOCK = "Unlock";
  public static final String LABEL_APPLY ="Apply";
  public static final String LABEL_RESET = "Reset";
  public static final String LABEL_PUBLIC_CODE = "Request code:";
	public static final String LABEL_PRIVATE_CODE = "Personal code:";
	public static final String MSG_TRIAL_OVER = "Trial period Over! Please go to www.vendor.example and purchase the registration code!";
	public static final String MSG_SUGGEST_REG = "This evaluation version allows only a limited number of vibrations! For removing the restriction, please go to www.vendor.example and purchase the registration code!";
	public static final String MSG_REG_OK = "Thank you for registering this application! We hope you enjoy it!";
  public static final String TITLE_REG_OK = "Registration Successful";
  public static final String MSG_REG_NOT_OK = "Incorrect data, please go to www.vendor.example and purchase the registration code!";
  public static final String MAIN_BK_FILENAME = "/logo.png";
  public static final String LABEL_VibON = "Start Vibrate";
	public static final String LABEL_VibOFF = "Stop Vibrate";
  public static final String LABEL_PulseVib = "Pulse Vibrate";
  public static final String LABEL_FlashDisplayON = "Flash Display: ON";
  public static final String LABEL_FlashDisplayOFF = "Flash Display: OFF";
  public static final String LABEL_PassedTime = "Vibs Passed:";
  private Display myDisplay;
  private Form fMain;

  private Image myImage;
  private ImageItem myImageItem;

  //Menu -
  private Command cmdExit;
  /**
   * Form shown now: 1 is the vibrate form and 3 is the unlock form; the Exit handling reads it.
   */
  private int activeForm;

  private Command cmdUnlock;
  private Command cmdPulseVibOn;
  private Command cmdVibOn;
  private Command cmdVibOff;
  private Command cmdFlashDisp;
  private Command cmdReset;
  private Command cmdApply;

  private TextField txtKeyPub;
  private TextField txtKeyPrv;

  /**
   * 1 means registered, 0 means not, and -1 means not yet loaded or defaulted.
   */
  private static int isRegistered=VALUE_UNKNOWN;
  private static int leftUses=VALUE_UNKNOWN;
  private static int pubKey=VALUE_UNKNOWN;

  /**
   * Set once the unlock form has been forced, so Exit quits instead of returning to the vibrate
   * form.
   */
  private static boolean trialOver=false;
  private boolean applicationStarted;

  private RecordStore recordStore;
  private RecordEnumeration re;

  private Timer myTimer;
  private myTimerTask myTask;
  private StringItem totalTimeS;
  /**
   * Ticks counted this run and shown in totalTimeS.
   */
  private int totalTime;
  /**
   * Length of one vibration in milliseconds; the period of both timer schedules is derived from
   * it.
   */
  int vibLength;
  /**
   * Read by the timer task on the Timer's thread on every tick.
   */
  public boolean shouldFlashDisplay;

  /**
   * Builds the shared commands and the logo item; the command priorities order the menu entries.
   * If the logo fails to load, myImage stays null and the item is built without an image.
   */
  private void
  createObjects()
  {
	  cmdExit=new Command(LABEL_EXIT, Command.EXIT, 1);

	  cmdUnlock=new Command(LABEL_UNLOCK, Command.OK, 6);
	  cmdPulseVibOn=new Command(LABEL_PulseVib, Command.OK, 2);
    cmdVibOn=new Command(LABEL_VibON, Command.OK, 3);
	  cmdVibOff=new Command(LABEL_VibOFF, Command.OK, 4);
    cmdFlashDisp=new Command(LABEL_FlashDisplayOFF, Command.OK, 5);

    totalTimeS=new StringItem(LABEL_PassedTime, "0", StringItem.PLAIN);



    try {
      //Load the image from resources
      myImage = Image.createImage(MAIN_BK_FILENAME);
      } catch (IOException ex) {
        ex.printStackTrace();
        }
    //create image item with the loaded image
     myImageItem = new ImageItem("", myImage, ImageItem.LAYOUT_CENTER, STRING_SITENAME);

  }

  private void
  showForm(int formNo)
  {
    // On the first call fMain is still null; the exception is swallowed and a fresh Form is built
    // anyway.
    try
    {
    	fMain.deleteAll();
    }
    catch (Exception e) {}
    fMain=null;
    fMain=new Form(APPLICATION_NAME);
    fMain.append(myImageItem);

    activeForm = formNo;
    switch (formNo)
    {
      case 1:
        fMain.addCommand(cmdVibOn);
        fMain.addCommand(cmdVibOff);
        fMain.addCommand(cmdPulseVibOn);
        fMain.append(totalTimeS);
        fMain.addCommand(cmdFlashDisp);
        // Unlock is offered only while unregistered.
        if (!(isRegistered == 1))
            fMain.addCommand(cmdUnlock);
        break;
      case 3:
        // Reset and Apply are recreated each time form 3 is shown. commandAction compares
        // references, so these new objects are the ones it checks. Apply carries the Unlock label.
        cmdReset=new Command(LABEL_RESET,Command.OK,3);
        cmdApply=new Command(LABEL_UNLOCK,Command.OK,2);

        // Shows the request code so the user can obtain the matching personal code.
        txtKeyPub=new TextField (LABEL_PUBLIC_CODE, Integer.toString(pubKey), 10, TextField.ANY);
        txtKeyPrv=new TextField (LABEL_PRIVATE_CODE, "", 10, TextField.DECIMAL);
        fMain.append(txtKeyPub);
        fMain.append(txtKeyPrv);
        fMain.addCommand(cmdReset);
        fMain.addCommand(cmdApply);
        break;
    }

    fMain.addCommand(cmdExit);
    myDisplay.setCurrent(fMain);
    fMain.setCommandListener(this);
  }

  private void
  showAlert(String alertText)
  {
    Alert alert = new Alert(APPLICATION_NAME, alertText, null, AlertType.INFO);
    alert.setTimeout(Alert.FOREVER);
    // After the alert is dismissed the display returns to fMain, so callers build the target form
    // before calling this.
    myDisplay.setCurrent(alert, fMain);
  }

  public static void
  genPubKey()
  {
	Random randomGenerator = new Random(System.currentTimeMillis());
	// Called only while no request code is known, so once saved the code stays fixed across runs.
	pubKey = Math.abs(1 + randomGenerator.nextInt());
  }

  void
  writeSettings()
  {
    //construct the string

    if (pubKey==VALUE_UNKNOWN) genPubKey();
    // Defaults here make the first save record a fresh trial: a new request code, five uses,
    // unregistered.
    if (leftUses==VALUE_UNKNOWN) leftUses=TRIAL_NUMBER_OF_USES;
    if (isRegistered==VALUE_UNKNOWN) isRegistered=0;

    String sAux="";

    // Example: pubKey 123 with 5 uses left and not registered gives "123;5;0;".
    sAux = pubKey+SEMICOLUMN+leftUses+SEMICOLUMN+isRegistered+SEMICOLUMN;
	try {
	   recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
	   ByteArrayOutputStream baos = new ByteArrayOutputStream();
	   DataOutputStream outputStream = new DataOutputStream(baos);
	   outputStream.writeUTF(sAux);
	   byte[] bytes = baos.toByteArray();
		//test if we already have a record
	   try
       {
		   // nextRecordId throws when the store is empty; the catch sets recId to -1, and the
		   // record is then added instead of overwritten.
		   re=recordStore.enumerateRecords(null, null, false);
		   recId=re.nextRecordId();
       }
       catch (Exception e)
       {
         recId=VALUE_UNKNOWN;
       }

	   if (recId != VALUE_UNKNOWN)
	   {
		   //we have one ...
		   recordStore.setRecord(recId, bytes, 0, bytes.length);
	   }
	   else   recordStore.addRecord(bytes, 0, bytes.length);
	   recordStore.closeRecordStore();
		}
		catch (Exception e){ }
  }

  void
  readSettings()
  {

    boolean success;
    String pK;
    String rU;
    String iR;
    success = false;

	String sAux="";
    try {
		recordStore = RecordStore.openRecordStore(RECORDSTORE_NAME, true);
		// With more than one record the store is deleted and rewritten from the values in memory,
		// leaving one record.
		if (recordStore.getNumRecords()>1)
		{
			 RecordStore.deleteRecordStore(RECORDSTORE_NAME);
			 writeSettings();
		}
		else
		{
  	     //take the first record (and the only one)
  	     re=recordStore.enumerateRecords(null, null, false);
  	     recId=re.nextRecordId();
  	     ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(recId));
  	     DataInputStream inputStream = new DataInputStream(bais);
  		   try {
  		   // An empty record raises EOFException; success stays false and the defaults already in
  		   // memory are kept.
  		   sAux = inputStream.readUTF();
  		   success=true;
  		   }
  		   catch (EOFException eofe)
  		   {
  		     //record is empty (at least the first one)
  		      recordStore.closeRecordStore();
  		   }

  		   if (success)
  		   {

  			   System.out.println("String din bd: "+sAux);

  			    // Walks the three semicolon-terminated fields. "123;5;0;" yields "123", "5" and
  			    // "0". A missing semicolon gives indexOf -1, so substring throws and the outer
  			    // catch runs.
  			    int   start  = 0;
  			    int   stop   = sAux.indexOf(SEMICOLUMN);
  			    pK = sAux.substring(start, stop);
  			    start=stop+1;
  			    stop=sAux.indexOf(SEMICOLUMN, start);
  			    rU = sAux.substring(start, stop);
  			    start=stop+1;
  			    stop=sAux.indexOf(SEMICOLUMN, start);
  			    iR=sAux.substring(start, stop);
  			    pubKey=Integer.parseInt(pK);
  			    leftUses=Integer.parseInt(rU);
  			    isRegistered=Integer.parseInt(iR);
  		    }
  		}
    }
     catch (Exception e) {
     // Any failure, including a bad number, saves defaults for whichever values are still -1.
     writeSettings();
    	}
  }

  void
  register()
  {
    // The expected personal code comes from shifted copies of pubKey. For pubKey 256 it is 16 - 4
    // + 1 = 13. The entry is compared as a string, so "013" would not match.
    int keyPrvCalc = (pubKey  >>  4) - (pubKey  >> 6) + (pubKey  >> 8);
    if (Integer.toString(keyPrvCalc).compareTo(txtKeyPrv.getString())==0 )
    {
      isRegistered=1;
      // Saves at once rather than waiting for exitApp.
      writeSettings();
      showForm(1);
      showAlert(MSG_REG_OK);
    }
    else
      showAlert(MSG_REG_NOT_OK);
  }

  /**
   * Each call by an unregistered copy spends one use. Starting from 5, starts one to five take
   * leftUses down to 0, and the sixth shows the unlock form. The decrement persists only when
   * writeSettings runs.
   */
  private boolean
  trialOver()
  {
    if (isRegistered == 1) return false;
    if (leftUses==VALUE_UNKNOWN)
      leftUses=TRIAL_NUMBER_OF_USES; //this is the first start
    if (leftUses == 0)
    {
      showForm(3);
      trialOver=true;
      showAlert(MSG_TRIAL_OVER);
      return true;
    }
    else {leftUses--; return false;}
  }

  /**
   * Settings are read only on the first call; the display and UI objects are rebuilt on every
   * call.
   */
  public void startApplication() {
    if (!applicationStarted)
    {
      readSettings();
      applicationStarted=true;
    }

    myDisplay=Display.getDisplay(this);
    createObjects();
    if (!(isRegistered ==1))
    {
    }
    System.gc();
	  //check the leftUses / isRegistered to see if the app is fully functional

    if (!trialOver())
      showForm(1);
  }

  public void pauseApp()
  {
  }

  /**
   * Stops vibration and saves the use count before handing shutdown to the MobileRated checks.
   */
  public void exitApp()
  {
    this.VibOff();
    this.writeSettings();
    destroyApp2(false);
    // notifyDestroyed is called only when MobileRated.mr_notifyDestroyed returns true.
    notifyDestroyed2();
  }

  public void destroyApplication(boolean unconditional) throws MIDletStateChangeException
  {
  }

  private void
  VibOn()
  {
    // Cancels any running timer first, so two schedules never run together.
    this.VibOff();
    if ((totalTime>=TRIAL_VIB_NO)&&!(isRegistered ==1))
    {
    	showAlert (MSG_SUGGEST_REG);
    }
    else
    {
      myTask = new myTimerTask(this, myDisplay, vibLength);
      myTimer = new Timer();
      // With vibLength 1000 the task fires every 999 ms and each vibration lasts 1000 ms, so the
      // buzzes overlap slightly and feel continuous.
      myTimer.scheduleAtFixedRate(myTask, 0, vibLength-1);
    }
  }

  /**
   * Called from the Timer's thread on each tick, after the vibration has been requested.
   */
  public void increaseTime()
  {
    //increase the number of vibrations
    totalTime++;
    totalTimeS.setText (String.valueOf(totalTime));
    // For an unregistered copy the seventh tick stops the timer and shows the registration
    // message.
    if ((totalTime>=TRIAL_VIB_NO)&&!(isRegistered ==1))
    {
      this.VibOff();
    	showAlert(MSG_SUGGEST_REG);
    }
  }

  private void
  VibOff()
  {
      if (myTimer != null) myTimer.cancel();
      // flashBacklight(0) stops any backlight flashing the task started.
      myDisplay.flashBacklight(0);
  }

  private void
  PulseVibOn()
  {
    this.VibOff();
    if ((totalTime>=TRIAL_VIB_NO)&&!(isRegistered ==1))
    {
    	showAlert (MSG_SUGGEST_REG);
    }
    else
    {
      myTask = new myTimerTask(this, myDisplay, vibLength);
      myTimer = new Timer();
      // A period of twice vibLength gives pulses: 1000 ms on, then 1000 ms off.
      myTimer.scheduleAtFixedRate(myTask, 0, 2*vibLength);
    }
  }

  public void commandAction(Command cmd, Displayable displayable)
  {
    if (cmd == cmdExit)
    {
    	// On the unlock form Exit goes back to the vibrate form, unless the trial is over, in
    	// which case it quits.
    	if ((activeForm != 1) && (!trialOver))
       showForm(1);
      else exitApp();
      return;
    }
    if (cmd == cmdVibOn)
    {
      this.VibOn();
      return;
    }
    if (cmd == cmdVibOff)
    {
      this.VibOff();
      return;
    }
    if (cmd == cmdPulseVibOn)
    {
      this.PulseVibOn();
      return;
    }
    if (cmd == cmdUnlock)
    {
      showForm(3); //Unlock
      return;
    }
    if (cmd == cmdApply)
    {
      this.register(); //Unlock
      return;
    }
    if (cmd == cmdReset)
    {
      txtKeyPrv.setString("");
      return;
    }
    if (cmd == cmdFlashDisp) {
      // A Command's label cannot be changed, so the command is swapped for one labelled with the
      // new state.
      shouldFlashDisplay = !shouldFlashDisplay;
      fMain.removeCommand(cmdFlashDisp);
      cmdFlashDisp = null;
      if (shouldFlashDisplay)
         cmdFlashDisp=new Command(LABEL_FlashDisplayON, Command.OK, 5);
      else
         cmdFlashDisp=new Command(LABEL_FlashDisplayOFF, Command.OK, 5);
      fMain.addCommand(cmdFlashDisp);
      return;
    }
  }

  /**
   * Runs only when MobileRated reports status 0, before startApplication.
   */
  public void initFields() {
    activeForm=0;
    applicationStarted = false;
    recordStore=null;
    re=null;
    totalTime = 0;
    vibLength = 1000;
    shouldFlashDisplay = false;

  }

  /**
   * Timer job shared by the steady and pulse modes; only the schedule period differs.
   */
  static class myTimerTask extends TimerTask {

     Display display;
     IQVibrationEnglish caller;
     int repeatInterval=-1;
     Timer myTimer;
     int vibLength;

     public myTimerTask(IQVibrationEnglish caller, Display display, int vibLength) {
        this.display = display;
        this.caller = caller;
        this.vibLength=vibLength;
     }

   public void run() {
      display.vibrate(vibLength);
      // Each tick flashes the backlight for 100 ms when flashing is on.
      if (caller.shouldFlashDisplay) display.flashBacklight(100);
      caller.increaseTime();
   }
}

  /**
   * Status 0 resets the fields and then starts. Status 2 does nothing. Any other status starts
   * without resetting the fields.
   */
  protected final void startApp() throws MIDletStateChangeException {
    final int status = MobileRated.mr_startApp(this);
    if (status == 0)
    {
      initFields();
      startApplication();
    }
    else if (status != 2) {
      startApplication();
    }
  }

  protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    destroyApplication(unconditional);
    // Refuses destruction by throwing when MobileRated.mr_destroyApp returns true.
    if (MobileRated.mr_destroyApp(unconditional)) {
      throw new MIDletStateChangeException();
    }
  }

  /**
   * Same as destroyApplication, but swallows its exception so exitApp can continue.
   */
  public final void destroyApp2(boolean unconditional) {
    try {
      destroyApplication(unconditional);
    } catch (MIDletStateChangeException e) {
    }
  }

  public final void notifyDestroyed2() {
    if (MobileRated.mr_notifyDestroyed()) {
      notifyDestroyed();
    }
  }

}
