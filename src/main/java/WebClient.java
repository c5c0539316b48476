/*
 * A MIDlet that keeps the browser's interface text in static, position-indexed string tables and
 * drives startup and resume through startPoint. The first startPoint call creates the display, the
 * browser context, the Bootstrap storage, configuration and resources, and a loading canvas in
 * state 1, and then initializes and starts the browser. Later calls that follow pauseApp pick a
 * screen from pendingFocus and the canvas mode, and any other later call shows the browser
 * context. pauseApp only records the pause, and destroyApp passes shutdown to the browser context.
 * The constructor publishes the instance statically, and browserCore and handlerUI are static
 * fields too.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point; startApp only builds handlerUI, and the real startup and resume logic lives in
 * startPoint.
 */
public class WebClient extends MIDlet implements HandlerUIIFace
{
  /**
   * Assigned at the start of the first startPoint pass, and every later branch of startPoint uses
   * it to pick the current screen.
   */
  public Display display = null;

  /**
   * Set by pauseApp and cleared by the resume branch of startPoint; while it is false, a later
   * startPoint call shows browserCore.
   */
  private boolean paused = false;

  /**
   * True only until the first startPoint call begins.
   */
  private boolean firstStart = true;

  /**
   * Read only while resuming from a pause; when true, the screen is chosen by the canvas mode
   * rather than the canvas simply being shown again.
   */
  public boolean pendingFocus = false;

  /**
   * Takes the same boot flag value as the canvas's altMode and is passed to browserCore.start.
   */
  public boolean autoRefresh = false;

  /**
   * Created once in the first startPoint pass; it is also used as a Displayable, since it is
   * passed to display.setCurrent.
   */
  public static BrowserContext browserCore = null;

  /**
   * During a resume with pendingFocus set, a mode of 1 means this canvas is shown again.
   */
  public LoadingCanvas pageView = null;

  /**
   * Set in the constructor, so it refers to the most recently constructed WebClient.
   */
  public static WebClient instance = null;

  /**
   * Menu item texts, addressed by position: empty strings hold slots, and texts such as Forward,
   * Refresh, Save As and Close Tab appear twice in separate slots, so inserting or removing an
   * entry shifts every later index.
   */
  public static final String[] menuLabels = {
    "Open",
    "Navigation",
    "Tools",
    "Phones",
    "Preferences",
    "Exit",
    "Start Page",
    "Enter URL",
    "Quick Search",
    "Bookmarks",
    "Search",
    "Site",
    "Help",
    "Refresh",
    "",
    "Forward",
    "Save As",
    "System Settings",
    "Display Settings",
    "Network Settings",
    "Browser Settings",
    "Forward",
    "Back",
    "Tabs",
    "Switch Tabs",
    "Next Tab",
    "New Tab",
    "Close Tab",
    "Open In Backgrnd",
    "",
    "",
    "Add Bookmark",
    "Refresh",
    "Send SMS",
    "Personal Settings",
    "Copy",
    "Selected Text",
    "Selected Link",
    "Current Screen",
    "File Manager",
    "Files",
    "Download Manager",
    "Save As",
    "My Shortcuts",
    "Restore Default",
    "Clear History",
    "Find in Page",
    "Zoom Image",
    "Page Content",
    "Save to UCDisk",
    "Make Call",
    "Themes",
    "",
    "Rotate Screen",
    "Check Network",
    "Minimize UC",
    "Close Others",
    "Save Image",
    "Close Tab",
    "History",
    "Quick Menu",
    "Font Size",
    "Large",
    "Medium",
    "Small",
    "About...",
    "Auto Refresh",
    "Send URL",
    "Operating Mode",
    "Standard Mode",
    "Mouse Model",
    "UC Basics" };

  /**
   * Button and soft-key captions, indexed by position like the other tables.
   */
  public static final String[] buttonLabels = {
    "Menu",
    "Cancel",
    "Save",
    "Forward",
    "Back",
    "OK",
    "",
    "Back",
    "Switch",
    "Select",
    "Search",
    "Micro",
    "Image",
    "Remake"};

  /**
   * Captions for text-entry dialogs.
   */
  public static final String[] dialogLabels = {
    "OK",
    "Cancel",
    "Empty",
    "Paste",
    "URL History" };

  /**
   * Fifteen loading status texts, of which the first five are filled and the rest are empty slots;
   * two of them end in a space, so text appended after them stays separated.
   */
  public static final String[] loadingStatus = {
    "Connecting",
    "Receiving Data ",
    "Loading Images ",
    "Opening Page",
    "Wait Auto Refresh",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "",
    "" };

  static
  {
    String[] storageMessages = { "", "", "", "", "", "RMS using the lack of space" };
  }

  /**
   * Texts for the page-load error screen: a title, code labels, advice lines and four action
   * captions at the end.
   */
  public static final String[] errorMessages = {
    "Page Load Error",
    "Error Code:",
    "Response Code:",
    "* Please check the network configuration is correct",
    "* This site may not be available or too busy",
    "Please try the following steps:",
    "Back",
    "Retry",
    "Check Network",
    "Try Search" };

  /**
   * Settings texts in which option values follow their heading, for example Font Size at 0
   * followed by Small, Medium and Large at 1 to 3, which is the reverse of their order in
   * menuLabels.
   */
  public static final String[] settingLabels = {
    "Font Size",
    "Small",
    "Medium",
    "Large",
    "Image Quality",
    "No Image",
    "Micro",
    "Low Color",
    "Standard",
    "Full Color",
    "Network Type",
    "Monternet",
    "Direct Internet",
    "Cache",
    "Page Size",
    "Download Section",
    "Use built-in Browser",
    "HTTP",
    "Pre-read Type",
    "No",
    "Open",
    "",
    "Smooth Scrolling",
    "Full Screen View",
    "System Settings",
    "Successfully Saved",
    "Secondary Connection",
    "Save login information",
    "Auto Login",
    "Browser Type",
    "Browser identification (UA)",
    "Compressed transfer WAP",
    "Browser",
    "Page Optimization",
    "Content Folding",
    "Don't Use Sub",
    "Don't Use",
    "UA Type",
    "Shadow Connection (For Sony Ericsson Non TouchScreen Phone)",
    "Backlight Settings",
    "Screen Rotation Settings",
    "Rotate Left",
    "Rotate Right",
    "Scroll Bar Settings",
    "Not set",
    "Proxy Settings",
    "Default Agent",
    "Pop-up Info",
    "Reject",
    "Receive",
    "Advanced Auto Fill URL Input",
    "Zoom Mode" };

  /**
   * General prompts and messages; the exit confirmation sits at index 30, and texts such as
   * Traffic Statistics and Tips/Information: appear twice at different indexes.
   */
  public static final String[] uiMessages = {
    "Submit",
    "Reset",
    "Enter URL Here",
    "Search",
    "Zoom Ratio",
    "Select",
    "Network Normal",
    "Network connection error, please contact your service provider check network settings.",
    "UC recommended that you quit the browser and re-initialization,",
    "Bookmarks",
    "History",
    "More",
    "Space key",
    "Tips: storage space less, please clean up disk data!",
    "",
    "",
    "",
    "",
    "\"OK\" will call the built-in browser to download; attention nokia s40 version 3 handsets need to exit the program click the link to download.",
    "Unnamed",
    "Enter Keywords",
    "Traffic Statistics",
    "",
    "Phone Number",
    "Message Content",
    "Send",
    "Tell a Friend",
    "",
    "Send SMS",
    "Tips/Information:",
    "Sure to Exit UC 7.1 Browser? Translated by ~alexwriter~",
    " Pixels",
    "Tips/Information:",
    "Copying Failed",
    "Clipboard is Empty!",
    "Clipboard",
    "OK",
    "Changes",
    "Remove",
    "Delete All",
    "Back",
    "Login",
    "Page Info",
    "Page URL",
    "Link URL",
    "Image URL",
    "Available Memory",
    "Total Memory",
    "Operation successful!",
    "Sure to do this?",
    "Operation failed!",
    "Browse ...",
    "No input records!",
    "Page URL:",
    "Focus Image URL:",
    "Focus Link URL:",
    "Page Title:",
    "Total Images:",
    "Total Objects:",
    "Total Memory:",
    "Available Memory:",
    "Upload",
    "Download",
    "Cache",
    "URL History",
    "Visited History",
    "Traffic Statistics",
    "Cookies",
    "Successfully Cleared",
    "Edit",
    "Error",
    "Search Engine",
    "Tabs limit is ",
    "\"OK\" will call the built-in browser, downloads, instant installation; press OK to continue, nokia s40 download mobile phone need to exit the program. \"Cancel\" will use HTTP to download, can not immediately install the",
    "Hey, I'm using UC Browser. It has superfast browsing, multitab, download manager and many more features. Visit http://forum.browser.example to download.",
    "Show Original",
    "Adapt to Screen",
    "Filename",
    "Install",
    "Open",
    "Save",
    "Cancel",
    ": Calling own browser to download and install",
    ": Calling own browser to download and open the file",
    ": The UC browser to download the file and save it to your phone",
    "Tips",
    "",
    "",
    "Preview: You can directly view file contents",
    ": Not recommended options for advanced users only",
    "(Recommended)",
    "(Not recommended)",
    "Enter Refresh Interval (S)",
    "Refresh interval betwen 30-999 seconds.",
    "Restore to default settings and delete all user data?",
    "Key 1 to Browse Big Image",
    "Successfully Copied",
    "Copying failed, contents too much!",
    "Paste failed, content too much",
    "Switch",
    "Pattern",
    "Enter Task",
    "Playback Not Supported",
    "The feature uses a common way of sending text messages will not result in additional costs.",
    "Upload Image",
    "Initializing Camera ...",
    "Image Size:",
    "Image Upload"};

  /**
   * Bookmark screen texts; Add bookmark sits at both 5 and 17, and Folder at both 18 and 26, each
   * as a separate slot.
   */
  public static final String[] bookmarkLabels = {
    "Bookmarks",
    "Menu",
    "Back",
    "Open",
    "Added",
    "Add bookmark", // 5
    "Add Folder",
    "Manage",
    "Edit",
    "Move UP",
    "Move Down",
    "Move to Folder",
    "Synchronize Manager",
    "Remove",
    "Delete All",
    "Export", // 15
    "Import",
    "Add bookmark",
    "Folder",
    "Title",
    "Address",
    "Save",
    "Edit bookmark",
    "Edit Folder",
    "OK",
    "Sure to delete bookmark?",
    "Folder",
    "/",
    "Sure to delete all bookmark?",
    "Enter content is not complete, please fill out the full continue after!",
    "Bookmark Sync",
    "Open In Backgrnd",
    "Bookmark with same name already exists, Overwrite?",
    "Move to Top",
    "Move to Bottom" };

  /**
   * Four texts for the shortcut key editor.
   */
  public static final String[] shortcutLabels = {
    // 0.
    "Restore Default",
    "Space key",
    "Shortcut keys can't be changed!",
    "Successfully Saved" };

  /**
   * Texts for the update check and the upgrade download.
   */
  public static final String[] updateLabels = {
    "Check Updates",
    "View Details",
    "Server busy, please wait update!",
    "Download upgrade package (with own browser, direct download):",
    "",
    "Download Boot Installation Address",
    "Client Upgrade" };

  /**
   * Labels for an OMA download screen, where entries 2 to 9 name descriptor fields and the last
   * entry is the error for a missing object URI.
   */
  public static final String[] omaLabels = {
    "OMA Download",
    "Download file by OMA agreement?",
    "Type",
    "Name",
    "Size",
    "Vendor",
    "ObjectURI",
    "InstallNotifyURI",
    "NextURI",
    "InstallParam",
    "OMA describes the error, OjbectURI does not exist" };

  /**
   * File manager and save dialog texts; the blank line in the list adds no entry, so the text that
   * follows it is index 35.
   */
  public static final String[] fileLabels = {
    "File System",
    "Back",
    "Menu",
    "Open",
    "Remove",
    "Copy",
    "Paste",
    "Rename",
    "Operation",
    "Properties",
    "Location",
    "Size",
    "Modified",
    "Readable",
    "Writable",
    "Hide",
    "Name",
    "Copy Successful, Select the Folder to Paste.",
    "Please Copy File!",
    "Select Folder",
    "Exit",
    "Select File",
    "File operation failed!",
    "Download",
    "Filename",
    "Enter File Name",
    "Save Path",
    "Select Folder",
    "Save",
    "* Please check the file names are too long",
    "* Please check whether the file name contains special characters",
    "File already exists, if you want to save, please change the file name!",
    "Create a file failed:",
    "Proposed to amend the document management rights.",
    "Please try another directory",

    "Because of cell phone restrictions, UC rename the file to download;",
    "Multimedia data into the memory card or download directory file in the \"_\" was revised to \".\" Can be installed properly.",
    "Download Task Added Successfully",
    "Successfully Downloaded",
    "File not support HTTP, pause, after re-downloading it to continue?",
    "Downloading Files, Sure You Want to Quit?",
    "Image",
    "Music",
    "Ringtones",
    "Images",
    "Video",
    "Cancel Selection" };

  /**
   * Download manager texts, including the task states Wait, Paused, Done and Error at indexes 7 to
   * 10.
   */
  public static final String[] downloadLabels = {
    "Switch",
    "Exit",
    "Download Manager",
    "Suspension downloads",
    "Resume",
    "Re-download",
    "Remove Task",
    "Wait",
    "Paused",
    "Done",
    "Error",
    "Delete Source File!",
    "Task has Been Downloaded",
    "Downloading Task",
    "",
    "Details Info",
    "Save Path",
    "File Size",
    "Already downloaded",
    "Speed",
    "File Manager",
    "Support HTTP",
    "Delete All",
    "Failed to create a file",
    "Upload",
    "Disk Space",
    "Residual",
    "New Downloads",
    "Downloading",
    "Downloaded",
    "Start All",
    "Pause All" };

  /**
   * Index 0 is the heading and indexes 1 to 5 are the theme names.
   */
  public static final String[] themeNames = {
    "Themes",
    "Black",
    "Pink Lady",
    "Classic Blue",
    "Night Mode",
    "New Year" };

  /**
   * Startup progress and network failure texts; the entries from 1 to 11 begin with a space, and
   * tel: URIs at 21 to 23 follow three card labels at 18 to 20.
   */
  public static final String[] startupMessages = {
    "Initialization", // 0
    " UC Browser",
    " Configuration data",
    " Dynamic Data",
    " Checking Updates",
    " Update Data",
    " Entering UC",
    " Cancel Operation",
    " Testing Network",
    " Welcome to UC 7.1",
    " Starting UC",
    " Network Test Completed",
    "Testing Phone Fonts, Please Wait",
    "Article",
    "Times",
    "",
    "Network Failure",
    "Recommendations contact your local carrier data service packages launched",
    "Mobile Card:",
    "Unicom Card:",
    "Telecom Card:",
    "tel:10086",
    "tel:10010",
    "tel:10000",
    "Click here to Dial-up",
    "Click Here to go Start Page" };

  /**
   * Captions for the tab and address entry menu.
   */
  public static final String[] tabMenuLabels = {
    "OK",
    "Open In New Tab",
    "Symbol/Paste (*)",
    "Empty",
    "Back",
    "Remove" };

  /**
   * Key hint texts; entries 4 and 7 hold the same text in separate slots.
   */
  public static final String[] keyHints = {
    "Press '0 'key to quickly enter the home page", // 0
    "Press '9 'key to Fast Forward",
    "Press '7 'key rapidly receding",
    "Press '*' key to refresh immediately",
    "Press '1 'key to New Window", // 4
    "Press '3 'key to toggle between windows",
    "Press' # +2' button to open bookmark",
    "Press '1 'key to New Window",
    "Press '1 'key to bookmark" };

  /**
   * Thirty-two names of key actions, indexed from 0.
   */
  public static final String[] keyLabels = {
    "Back to Start Page", // 0
    "Quick Menu",
    "Move Up",
    "Switch Tab",
    "Page Up/Move Left",
    "Confirm",
    "Page Down/Move Right",
    "Back",
    "Move Down",
    "Forward",
    "Refresh",
    "Enter URL",
    "Open In Backgrnd",
    "Bookmarks",
    "Next Tab",
    "Add Bookmark",
    "Quick Search",
    "Close Tab",
    "File Manager",
    "Copy",
    "Page Top/Bottom",
    "No Image/Normal",
    "Toggle Fullscreen",
    "System Settings",
    "Pop-up Menu",
    "Page Info",
    "Clear History",
    "Download Manager",
    "Change Themes",
    "Rotate Screen",
    "Save Image",
    "Open the read-link" };

  /**
   * Static and replaced on every startApp call, so a resume from a pause binds a new HandlerUI to
   * this MIDlet.
   */
  public static HandlerUI handlerUI;

  public WebClient()
  {
    instance = this;
  }

  public void startPoint()
  {
    if (this.firstStart)
    {
      // Cleared before anything in the try block can throw, so a later call never repeats startup
      // even if this pass fails.
      this.firstStart = false;
      try
      {
        this.display = Display.getDisplay(this);
        // Built before the Bootstrap steps, because register receives it in wrapped form.
        browserCore = new BrowserContext(this);

        // Storage, configuration and resources are set up in this order before the canvas exists.
        Bootstrap.initStorage();
        Bootstrap.initConfig();

        Bootstrap.initResources();

        Bootstrap.register(this, Bootstrap.wrap(browserCore));

        this.pageView = new LoadingCanvas(this);
        // One flag value feeds both the canvas's altMode and autoRefresh, so the two always start
        // out equal.
        this.autoRefresh = this.pageView.altMode = Bootstrap.getFlag(BrowserContext.altModeFlag);

        // The canvas becomes current before setState(1) and before the browser initializes, so it
        // is on screen while initialize and start run.
        this.display.setCurrent(this.pageView);
        this.pageView.setState(1);

        browserCore.initialize();
        browserCore.start(this.autoRefresh);
      }
      catch (Throwable t)
      {
        // Catching Throwable means errors as well as exceptions end here, and the browser context
        // is shown instead of the loading canvas.
        this.display.setCurrent(browserCore);
      }
      finally
      {
        // Runs after success and failure alike; the null check covers a failure that happened
        // before browserCore was assigned.
        if (browserCore != null)
          browserCore.finishStartup();
      }
    }
    else if (this.paused)
    {
      // With pendingFocus set, a canvas in mode 1 is shown again; otherwise the current screen is
      // set again if it is not a LoadingCanvas, and browserCore is shown if nothing is current or
      // a LoadingCanvas is. For example, with mode 2 and a form current, the form stays. Without
      // pendingFocus the canvas is shown if it exists, and otherwise the screen is left unchanged.
      if (this.pendingFocus)
      {
        if ((this.pageView == null) || (this.pageView.mode != 1))
          if ((this.display.getCurrent() != null) && (!(this.display.getCurrent() instanceof LoadingCanvas)))
            this.display.setCurrent(this.display.getCurrent());
          else
            this.display.setCurrent(browserCore);
        else
          this.display.setCurrent(this.pageView);
      }
      else if (this.pageView != null)
        this.display.setCurrent(this.pageView);
      // Cleared so that the next startPoint call, unless another pauseApp comes first, takes the
      // last branch and shows browserCore.
      this.paused = false;
    }
    else
    {
      // Reached on calls after the first when no pause has been recorded.
      this.display.setCurrent(browserCore);
    }
  }

  public void pauseApp()
  {
    // Only records the pause, and the choice of screen is left to the next startPoint call.
    this.paused = true;
  }

  public void destroyApp(boolean unconditional)
  {
    // The unconditional flag is not consulted, and shutdown is passed straight to the browser
    // context.
    browserCore.shutdown();
  }

  public void startApp()
  {
    // Passes this MIDlet, as a HandlerUIIFace, to the new HandlerUI.
    handlerUI = new HandlerUI(this);
  }

}
