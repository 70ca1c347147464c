package com.sellalin.ppb.browser;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.DocumentSource;
import unnamed.ResourcePackage;
import unnamed.ParseError;
import unnamed.ScrollController;
import unnamed.Settings;
import unnamed.UrlEncoder;

/**
 * Acts as the handler passed to RequestManager.start, the Runnable of its own worker thread, and
 * the listener for the commands it adds on some platforms; it is also passed to the ResourceLoader
 * created after music or video ends.
 */
public  final class BrowserCanvas extends Canvas
        implements ValueListener, ResponseHandler, LoadListener, Runnable, CommandListener
{

  /**
   * Navigation state shared with goBack, handleLink and form submits: -1 after a page loads, 1
   * while a link or form request runs that added a history entry, 2 after a back step, 3 after a
   * busy request was cancelled.
   */
  static byte state = -1;
  /**
   * Stays true until the splash image has been shown for splashSeconds, or until it turns out
   * there is no splash image. While it is set, drawSplash returns before drawing anything else,
   * and resetState sets it again.
   */
  private  boolean splashActive = true;
  /**
   * Keeps the worker thread's inner loop running. requestRepaint sets it and notifies lock, and
   * updateScroll clears it once nothing is scrolling, loading or pending; the thread then waits on
   * lock until the next request.
   */
  boolean loopActive = false;
  /**
   * Set by initPage once pages exist; until then every paint draws the loading screen and progress
   * bar instead of page content.
   */
  private  boolean pageBuilt = false;
  /**
   * Set while a wap or dial link is being handed to the device, so a second activation that
   * arrives meanwhile returns at once.
   */
  private  boolean linkOpening = false;
  /**
   * True once the menu bar images are decoded or known not to be needed. drawHeader draws the
   * image bar, and activatePage takes the caption height from it, only after this is set.
   */
  private  boolean menuImagesReady = false;
  static private  boolean running = true;
  /**
   * Asks the worker thread to run the two startup steps, one per loop pass; the constructor sets
   * it and step 1 clears it.
   */
  private  boolean startPending = false;
  /**
   * Set when a local page is chosen by index, by gotoPage or the next menu item, and cleared by
   * loadPage. While it is set, drawHeader shows the loading status and the next full frame hands
   * control to mediaController.play(2, null).
   */
  boolean loadingNext = false;
  /**
   * Set by initPage after it releases the current page. While it is set and loadingNext is clear,
   * paint calls mediaController.play(1, null) instead of drawing; loadPage clears it.
   */
  boolean pendingLoad = false;
  /**
   * Set by requestRepaint and showNotify, and cleared by hideNotify and at the end of a full
   * frame. While it is set, drawSplash forces layoutDirty, and the popup branch of drawSplash runs
   * only while it is clear.
   */
  private  boolean shown = false;
  /**
   * Passed to marquee.refresh when a link change is painted; it is true after an image response
   * has laid out the page again, and is cleared once used.
   */
  private  boolean scrollPending = false;
  /**
   * One-frame flag. With a popup up, it makes the next frame redraw the page under the popup with
   * a dismiss hint; otherwise it makes the next frame show the Loading status with the loader's
   * progress instead of content. Both paths clear it.
   */
  private  boolean loadingFlag = false;
  /**
   * Reapplied with setFullScreenMode on every paint; initPage clears it for some platforms.
   */
  private  boolean fullScreen = true;
  /**
   * When it is false after drawSplash's earlier checks, the frame stops before the header and page
   * are drawn and the previous pixels stay on screen.
   */
  private  boolean layoutDirty = false;
  /**
   * Set when the focused link changes; the next frame repaints the links or refreshes the marquee
   * buffer, then clears it.
   */
  boolean linkChanged = false;
  private  boolean splashPhase = true;
  /**
   * While set, keys and pointer events go to the renderer's menu, and paint draws that menu with
   * select and cancel soft keys; closing the menu forces a full repaint.
   */
  private  boolean menuOpen = false;
  /**
   * A popup message is up: paint draws the popup, any pointer release or any key other than up and
   * down closes it, and up and down scroll its text.
   */
  boolean popupVisible = false;
  /**
   * Shows a bar of menu entries under the top image, drawn from images or, in caption mode, from
   * menuCaptions; the show_btn menu item toggles it together with the soft keys.
   */
  boolean menuBarVisible = false;
  boolean captionMode = false;
  /**
   * With this set, the menu bar is hidden and updateScroll keeps the loop running while the first
   * page is shown. When topImageShown is also set, each subpage shows the first page's matching
   * link image at its top.
   */
  boolean imageGrid = false;
  boolean topImageShown = false;
  /**
   * Cleared by the sound menu item, which also stops any music; while it is clear, playMedia plays
   * nothing and returns false.
   */
  private  boolean soundEnabled = true;
  /**
   * Set when the splash resource lists several images; drawSplash then shows the next frame on
   * every paint.
   */
  private  boolean animatedSplash = false;
  /**
   * On the grid menu page, a full repaint fills the background and draws every cell; otherwise
   * only cells whose selected state changed are redrawn. drawPageContent clears it after a grid
   * frame.
   */
  boolean fullRepaint = true;
  /**
   * Lays out the first page's links as a grid of images, and handleKey moves focus over it in two
   * dimensions.
   */
  private  boolean gridMenu = false;
  /**
   * When set, the content is drawn once into the marquee buffer and later frames copy that buffer
   * at the scroll offset; when clear, the page is painted directly on each frame and scrolls by a
   * fixed step.
   */
  private  boolean smoothScroll = false;
  /**
   * True while the current page's own music plays; releaseCurrentPage stops it.
   */
  private  boolean pageMusicActive = false;
  /**
   * True while the document-level background music plays; onMusicStopped clears it and spends one
   * loop.
   */
  private  boolean bgMusicActive = false;
  /**
   * While set, a key press stops the sound instead of performing its action, and paint shows the
   * Playing status.
   */
  public boolean mediaPlaying = false;
  /**
   * Set by a music link; the next paint shows Buffering and starts playing videoUrl.
   */
  private  boolean bufferingMedia = false;
  /**
   * After running is cleared, the first paint shows the out-of-memory message and sets this; the
   * paint after that waits two seconds and exits.
   */
  private  boolean outOfMemory = false;

  /**
   * Menu bar images per entry. Column 0 is drawn for every entry except the one whose index equals
   * pageIndex, which gets column 1. resetState sets the array to null, so buildMenuImages
   * allocates it again with one row per entry of menuImageNames.
   */
  private  Image[][] menuImages = new Image[8][2];
  private  Image backgroundImage = null;
  private  Image splashFrame = null;
  private  Image topImage = null;
  private  Image topBackgroundImage = null;
  private  Image loadingImage = null;
  private  Image[] splashFrames = null;


  /**
   * Ten-pixel image given to any image that failed to load. currentBackground skips it, so a page
   * whose background failed falls back to the document background.
   */
  public static Image placeholderImage = null;


  /**
   * Alignment codes per resource: slot 0 splash, 1 background, 2 top image, 3 scroll. For the top
   * image, 0 and 1 mean left, 2 right and anything else centered; for the splash, 3 centers and
   * any value outside 0 to 3 draws nothing.
   */
  private  int[] layoutAlignments = new int[5];
  private  int splashFrameIndex = 0;
  /**
   * Minimum number of whole seconds the splash stays up; 0 skips drawing the splash.
   */
  int splashSeconds = 1;

  /**
   * Long.MAX_VALUE means the splash has not been drawn yet; the first splash frame stores the
   * current time here.
   */
  private  long splashStartTime = Long.MAX_VALUE;
  /**
   * Counts the early loading-screen frames. On most platforms the loading image is drawn only on
   * the first two of them; after that it is released if a splash frame exists.
   */
  private  int splashDrawCount = 0;

  int textColor;
  int bannerColor;
  int selectColor;
  /**
   * Alignment of the menu bar: 0 or 1 left, 2 right, anything else centered.
   */
  int captionAlign;

  /**
   * Resource names of the unselected menu images, parallel to menuImageSelectedNames;
   * buildMenuImages decodes both lists at the same index.
   */
  Vector menuImageNames = new Vector();
  Vector menuImageSelectedNames = new Vector();
  /**
   * Caption strings of the text menu bar; the caption whose index equals pageIndex is highlighted.
   */
  Vector menuCaptions = new Vector();

  private  int progressStart = 0;
  private  int progressBackColor = 0xffffff;
  /**
   * Progress bar value in percent. Download progress sets it to at most 80 and every frame adds
   * one or two, so the bar keeps moving when no bytes arrive.
   */
  private  int progressPercent;
  /**
   * Value of the scroll resource read as hexadecimal, so FF gives 255; -1 when no scroll resource
   * was given.
   */
  private  int scrollValue = -1;
  /**
   * Background music source taken from the music resource; startBgMusic plays it while
   * musicLoopCount is above zero.
   */
  private  String musicUrl = "";
  /**
   * Background music plays still to come. Each stop reported to onMusicStopped takes one, and
   * paint restarts the music while the count stays positive; starting page music or a video sets
   * it to 0.
   */
  public int musicLoopCount = 0;
  /**
   * Target of the last music or video link; music is played from it on the next paint.
   */
  private  String videoUrl = "";


  Font normalFont;
  Font smallFont;



  /**
   * For each grid cell, whether its selected image is the one on screen; this lets a grid frame
   * that is not a full repaint redraw only the cells whose focus changed. initPage sizes it to the
   * first page's links.
   */
  private  boolean[] gridSelected = null;
  /**
   * Cells per grid row, shared by the grid layout and the key navigation; set through
   * setGridColumns.
   */
  private static int gridColumns = 3;


  /**
   * Refreshed from getWidth and getHeight in paint, in sizeChanged, and in requestRepaint while
   * there are no pages.
   */
  int screenWidth;
  int screenHeight;
  /**
   * Screen rows above the content area: top image, page header and menu bar. updateLayout
   * recomputes it, and drawHeader rebuilds it from zero on each full frame.
   */
  int headerHeight = 0;
  /**
   * Rows below the content area: the status bar plus the page footer.
   */
  private  int footerHeight = 0;
  /**
   * Visible content rows between header and footer; it is the scroller's viewport and the base for
   * the focus limits.
   */
  private  int contentHeight = 0;
  /**
   * Height of the top image, zero when there is none.
   */
  private  int topHeight = 0;
  private  int pageHeadHeight = 0;
  private  int pageFootHeight = 0;
  /**
   * Height of the menu bar: the selected image height, or 11 rows in caption mode.
   */
  private  int captionHeight = 0;


  /**
   * Height of the soft key and status bar, one row more than the normal font. It is set to 0 when
   * soft keys are hidden or on the prefixed platforms, and the show_btn item restores it.
   */
  int statusHeight = 10;
  /**
   * 1 while the home page built from the buttons tag is page 0, so its links go to the page after
   * their index.
   */
  int homeOffset = 0;

  /**
   * Screen rows between which a focused element may sit, set by computeScrollBounds; element Y
   * values are compared with these limits minus scrollY.
   */
  private  int scrollTopLimit;
  private  int scrollBottomLimit;


  /**
   * Index into currentPage.selectable of the focused element, or -1 when nothing is focused;
   * toLinkIndex converts it to a link index before setSelectedIndex.
   */
  private  int focusIndex = -1;
  /**
   * The element that moveFocus and updateScroll try to focus next; it becomes focusIndex only once
   * its Y lies inside the scroll limits.
   */
  private  int candidateIndex = -1;

  /**
   * Time of the latest full page frame; activatePage resets it to 0.
   */
  private  long pageStartTime = 0;



  /**
   * All pages of the document. A page's number is its index here; gotoPage, the menu bar and
   * history entries made from indices all use this number.
   */
  Vector pages = new Vector();
  /**
   * Current startup step: 0 resets the state, and 1 creates the parser and starts the
   * ResourceLoader.
   */
  private  int loadStep;

  /**
   * Base URL given to every ResourceLoader; the constructor takes it from MainMidlet.baseUrl.
   */
  private static String rootUrl = null;
  /**
   * Page indices pushed by the next menu item. Only whether it is empty is used here, to decide
   * whether the Back label is shown.
   */
  private  Stack pageHistory = new Stack();
  /**
   * Maps page names to strings: the number of a local page, or the action URL of a visible page.
   * gotoPage follows these aliases, and processResponses uses the httperror entry.
   */
  private  Hashtable variables = new Hashtable();

  private  Page currentPage = null;
  /**
   * Index into pages of the current local page; gotoPage and the next menu item set it before
   * loadingNext triggers the switch.
   */
  private  int pageIndex = 0;
  public int selectedTab = 0;

  /**
   * Responses handed over by accept on request threads and taken in arrival order by the worker
   * thread; goBack and goto links empty it, so replies to abandoned requests are dropped.
   */
  private  Vector responseQueue = null;
  /**
   * History of pages left, newest on top. Each entry holds a URL, page name or index string plus
   * the scroll offset and focus, and activatePage pops the top entry when the page it names is
   * shown again.
   */
  private  Stack navStack = new Stack();
  public  Hashtable linkCounters = new Hashtable();

  public MediaController mediaController = null;
  public TimedTaskRunner taskRunner = null;
  public RequestManager requestManager = null;
  private  PageParser pageParser = null;
  private  ScrollController scroller = null;
  public MarqueeView marquee = null;
  public static ResourceLoader pageLoader = null;
  public  TextRenderer renderer = null;
  private  PopupMessage popup = null;
  protected  DeviceActions deviceActions = null;
  public VideoCanvas videoCanvas = null;
  /**
   * Monitor the worker thread waits on while loopActive is clear; requestRepaint and resumeLoop
   * notify it.
   */
  private  Object lock = new Object();
  private  DocumentSource source = null;

  public static String platform = null;

  /**
   * Active key table, indexed by action number; chosen from the tables below by platform and then
   * patched from the soft key properties.
   */
  private static  int[] keyCodes = null;

  /**
   * Key tables indexed by action: 0 up, 1 down, 2 left, 3 right, 4 select, 5 left soft key, 6
   * right soft key, 7 back, 8 a second select. keyToAction matches a key code or its negation, and
   * each named platform gets its own table.
   */
  private static final int[] keyMapDefault =     {-1, -2, -3, -4, -5, -6, -7, -11, -10};

  private static final int[] keyMapWheel =       {-1, -6, 0, -27, 0, 0, 0, 0, -10};
  private static final int[] keyMapRim =         {-1, -6, -2, -5, -8, 0, -27, -27, -10};
  private static final int[] keyMapMotorola =    {-1, -6, -2, -5, -20, -21, -22, 0, 0};
  private static final int[] keyMapSiemens =     {-59, -60, -61, -62, -26, -1, -4, 0, 0};
  private static final int[] keyMapLg =     {-1, -2, -3, -4, -5, -202, -203, 0, 0};
  private static final int[] keyMapXda =     {-57377, -57378, -57379, -57380, -13, 0, 0, 0, 0};
  private static final int[] keyMapHtc =     {-57377, -57378, -57379, -57380, -13, 57345, 57346, 57346, 0};

  /**
   * Added on the two prefixed platforms; commandAction turns it into action 4, and the back
   * command into action 7.
   */
  private static Command selectCommand = new Command("Select", Command.OK, 1);
  private static Command backCommand = new Command("Back", Command.BACK, 1);
  /**
   * Maps each screen command that initPage builds from the renderer's menu items back to its
   * MenuItem.
   */
  private Hashtable commandMap = null;

  /**
   * Soft key being touched: 1 for the left half of the status bar, 2 for the right half, -1 for
   * none. It is drawn as pressed and checked again on release.
   */
  public static int softKeyPressed = -1;


  /**
   * Pointer Y of the last press or drag step inside the content area, or -1 when no drag is in
   * progress.
   */
  private static int dragStartY = -1;
  private static int dragDelta = 0;
  /**
   * Sum of the drag steps, collected only until its magnitude reaches 5; pointerReleased treats a
   * total under 5 as a tap.
   */
  private static int dragTotal = 0;
  /**
   * Time of the last pointer release. Press and drag events within 100 ms of it are ignored, as
   * are releases within 100 ms of the previous one.
   */
  private static long lastReleaseTime = -1;
  private static long lastDragTime = -1;


  /**
   * Sets up the display mode, fonts, the key table for the platform, the helpers and the loading
   * image, then starts the worker thread with startup step 0 pending. The platform comes from the
   * brand_name property, or from Manufacturer when brand_name is missing, empty or the word null.
   */
  public BrowserCanvas(boolean fullScreen, DocumentSource source) {

    this.source = null;
    this.fullScreen = fullScreen;
    if(this.fullScreen) {
      setFullScreenMode(true);
    } else {
      setFullScreenMode(false);
    }

    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

    String name = MainMidlet.midlet.getAppProperty("brand_name");
    if ((name == null) || (name.length() == 0) || name.toLowerCase().equals("null")
            ) {
      name = MainMidlet.midlet.getAppProperty("Manufacturer");
    }
    if (name == null) {
      name = "";
    }

    // One brand value is rewritten to the prefix that the platform checks below and in the rest of
    // the class test for.
    if (name.toLowerCase().equals("blackberry")) {
      name = "RIM";
    }
    platform = name;
    // Platforms with the prefix use a plain small font and the others a bold small font;
    // statusHeight follows the chosen font.
    if(name.startsWith("RIM")) {
      normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    } else {
      normalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    statusHeight = normalFont.getHeight() + 1;

    popup = PopupMessage.getInstance();
    popup.setFont(smallFont);
    this.renderer = new TextRenderer(this, normalFont);
    this.scroller = new ScrollController();


    // placeholder shown for images that failed to load: a red cross in a box
    Image img = Image.createImage(10, 10);
    placeholderImage = img;
    Graphics gfx = img.getGraphics();
    gfx.setColor(0xffffff);
    gfx.fillRect(0, 0, 10, 10);
    gfx.setColor(0xff0000);
    gfx.drawLine(0, 0, 9, 9);
    gfx.drawLine(9, 0, 0, 9);
    gfx.setColor(0x000000);
    gfx.drawRect(0, 0, 9, 9);


    try
    {
      // The loading screen image is read from the application resources. If it cannot be read it
      // stays null, and drawSplash then draws only the background and the progress bar.
      loadingImage = Image.createImage(MainMidlet.openResource("/res/loading_screen.png"));

    }
    catch (IOException e)
    {
      e.printStackTrace();
      loadingImage = null;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      loadingImage = null;
    }

    // Unlisted platforms keep the default table. The two prefixed platforms also get the Select
    // command, which reaches handleKey as action 4.
    keyCodes = keyMapDefault;
    if(platform != null) {
      if(platform.equals("Sony Ericsson") || platform.equals("SonyEricsson") || platform.equals("Nokia") || platform.equals("Samsung")) {
        keyCodes = keyMapDefault;
      } else if(platform.equals("Motorola")) {
        keyCodes = keyMapMotorola;
      }else if(platform.equals("Siemens")) {
        keyCodes = keyMapSiemens;
      }else if(platform.equals("LG")) {
        keyCodes = keyMapLg;
      } else if(platform.equals("XDA")) {
        keyCodes = keyMapXda;
      }     else if(platform.equals("HTC")) {
        keyCodes = keyMapHtc;
      }  else if(platform.equals("RIMThumbWheel")){
        keyCodes = keyMapWheel;
        addSelectCommand();
      } else if(platform.equals("RIM")) {
        keyCodes = keyMapRim;
        addSelectCommand();
      }
    }
    // Application properties can override the soft key codes; these run after the table choice, so
    // they take precedence over it.
    applyKeyCode("j2me_left_softkey_code", 5);
    applyKeyCode("j2me_right_softkey_code", 6);
    applyKeyCode("j2me_middle_softkey_code", 4);


    this.marquee = new MarqueeView();
    this.mediaController = new MediaController(this);
    this.taskRunner = new TimedTaskRunner();


    this.responseQueue = new Vector(2);

    this.requestManager = new RequestManager();
    // On this one platform the request manager gets a fixed host rewrite rule.
    if(platform.equals("RIM")) {
      this.requestManager.redirects.put("mobile--platform--.f.","mobile--platform--.fo.");
    }

    // pages is still empty at this point, so the worker thread starts and is told to run startup
    // from step 0 on its first pass.
    if(pages.size() <= 0)
    {
      this.loopActive = true;
      new Thread(this).start();
      rootUrl = MainMidlet.baseUrl;
      loadStep = 0;
      startPending = true;
    }
  }

  private void addSelectCommand() {
    addCommand(selectCommand);
    this.setCommandListener(this);
  }

  /**
   * The Select and Back commands become actions 4 and 7; any other command is looked up in
   * commandMap and run as its menu item.
   */
  public final void commandAction(Command c, Displayable d) {
    if(c == selectCommand) {
      handleKey(4);
      return;
    } else if(c == backCommand) {
      handleKey(7);
      return;
    }
    MenuItem ma = (MenuItem)commandMap.get(c);
    if(ma != null) {
      accept(ma);
      requestRepaint();
    }

  }

  /**
   * Reads a key code from an application property into keyCodes at the given action. A missing
   * property, the value 0 or a non-number leave the table unchanged. Positive codes are negated,
   * so 21 is stored as -21, although keyToAction accepts either sign.
   */
  private static void applyKeyCode(String propName, int action) {
    String keyCodeStr = MainMidlet.midlet.getAppProperty(propName);
    if ((keyCodeStr != null) && (!keyCodeStr.equals("0"))) {
      try {
        int keyCode = Integer.valueOf(keyCodeStr).intValue();
        if(keyCode > 0) {
          keyCode = -keyCode;
        }
        keyCodes[action] = keyCode;
      }
      catch (NumberFormatException e)
      {
      }
    }

  }

  /**
   * Game actions are checked first. If none applies, the code is searched in keyCodes with either
   * sign, and the table index becomes the action. The result is -1 when nothing matches.
   */
  public static int keyToAction(int keyCode)
  {
    int gameAction = MainMidlet.midlet.canvas.getGameAction(keyCode);
    if(gameAction == Canvas.LEFT) {
      return 2;
    }
    if(gameAction == Canvas.RIGHT) {
      return 3;
    }
    if(gameAction == Canvas.UP) {
      return 0;
    }
    if(gameAction == Canvas.DOWN) {
      return 1;
    }
    if(gameAction == Canvas.FIRE) {
      return 4;
    }

    // Example: with the default table, a key code of 6 or -6 that has no game action is found at
    // index 5 and becomes the left soft key action.
    for (int i = 0; i < keyCodes.length; i++)
    {
      if ((keyCodes[i] == keyCode) || (keyCodes[i] == -keyCode)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * With smooth set to false, scrolling moves in fixed steps without smoothing or momentum. The step
   * is the small font height shifted by the scroller's shift, and it is tripled on RIM.
   */
  public final void setSmoothScroll(boolean smooth)
  {
    this.smoothScroll = smooth;
    if(!this.smoothScroll ) {
      scroller.setSmooth(false);
      scroller.setMomentum(false);
      // With a font height of 12 and a shift of 2 the step is 48 pixels, or 144 on the prefixed
      // platforms.
      int rate = smallFont.getHeight() << scroller.getShift();
      if(platform.startsWith("RIM")) {
        rate *= 3;
      }
      scroller.setStep(rate);
    }
  }


  /**
   * Applies one resource given by the page definition. Image values are decoded with
   * ResourcePackage.decode before the image is created. Any exception only drops that resource.
   */
  final void loadResource(String key, String value, int align, String extra)
  {
    try
    {
      if (key.equals("splash"))
      {
        // Several image names separated by ';' make an animated splash that starts at its first
        // frame; a single name makes a still splash.
        if(value.indexOf(';') != -1) {
          Vector list = UrlEncoder.split(value, ';');
          splashFrames = new Image[list.size()];
          for(int n = 0;n < list.size();n++) {
            String sn = (String)list.elementAt(n);
            byte[] imgData = ResourcePackage.decode(sn, (byte)0);
            splashFrames[n] = Image.createImage(imgData, 0, imgData.length);
          }
          this.splashFrameIndex = 0;
          this.splashFrame = splashFrames[0];
          animatedSplash = true;

        } else {
          byte[] imgData = ResourcePackage.decode(value, (byte)0);
          splashFrame = Image.createImage(imgData, 0, imgData.length);
        }
        this.layoutAlignments[0] = align;
      }
      else if (key.equals("bg"))
      {
        byte[] imgData = ResourcePackage.decode(value, (byte)0);
        this.backgroundImage = Image.createImage(imgData, 0, imgData.length);
        this.layoutAlignments[1] = align;
        // The marquee gets the same background image for its buffer.
        marquee.backgroundImage = backgroundImage;
      }
      else if (key.equals("topbg"))
      {
        byte[] imgData = ResourcePackage.decode(value, (byte)0);
        this.topBackgroundImage = Image.createImage(imgData, 0, imgData.length);

      }
      else if (key.equals("top"))
      {
        byte[] imgData = ResourcePackage.decode(value, (byte)0);
        this.topImage = Image.createImage(imgData, 0, imgData.length);
        this.layoutAlignments[2] = align;

      }
      else if (key.equals("scroll"))
      {
        this.layoutAlignments[3] = align;
        // Only the alignment and the hexadecimal value are stored.
        this.scrollValue = Integer.parseInt(value, 16);

      }
      else if (key.equals("music"))
      {
        // extra holds the loop count in decimal. If it does not parse, the exception is swallowed
        // before musicUrl is set, so no music is configured; otherwise playback starts at once.
        this.musicLoopCount = Integer.parseInt(extra, 10);
        this.musicUrl = value;
        startBgMusic();
      }

    }
    catch (NullPointerException ne)
    {
    }
    catch (Exception e)
    {
    }
  }



  public final void startRequest(String url, String verb, String contentType, String data)
  {

    // The response comes back through accept, because this canvas is passed as the handler;
    // marking the layout dirty makes the next frame redraw.
    this.requestManager.start(url, verb, contentType, data, null, this);
    this.layoutDirty = true;
  }


  /**
   * Runs on the request's thread. It only queues the response and wakes the worker thread, which
   * does the parsing and the layout.
   */
  public final void accept(HttpResponse res)
  {
    synchronized(this.responseQueue) {
      this.responseQueue.addElement(res);
    }
    requestRepaint();
  }

  /**
   * Handles one queued response per call. It returns true only when an image response changed the
   * page and a relayout is needed. A response with no request object is a whole page, or an error
   * for one. It holds the canvas, as a paint does, so that no frame meets a page that is being
   * swapped or measured on the loop thread.
   */
  private synchronized boolean processResponses() {
    boolean dirty = false;

    if (this.responseQueue.size() > 0) {
      HttpResponse res;
      synchronized(this.responseQueue) {
        // Back may have emptied the queue since the check above.
        if (this.responseQueue.size() == 0) {
          return dirty;
        }
        res = (HttpResponse)this.responseQueue.elementAt(0);
        this.responseQueue.removeElementAt(0);
      }
      if (res.request == null) {
        // A positive status is a failed request. If it carries a message, the message is appended
        // to the httperror page, which is created and registered the first time it is needed.
        if (res.status > 0) {
          Page errorPage = null;
          if(res.errorMessage != null) {
            String pi = (String) this.variables.get("httperror");
            if(pi == null) {
              // addPage stores the new page's index under httperror in variables, so later errors
              // reuse this page.
              errorPage = new Page("index.xml", "httperror", this.pages.size());
              errorPage.defaultFill = 0;
              addPage(errorPage, "httperror");
            } else {
              int p = Integer.parseInt(pi);
              errorPage = (Page)this.pages.elementAt(p);
            }
            errorPage.addBreak(0xffffff, true, false, 1);
            errorPage.appendToLastText(res.errorMessage, null);
          }

          // A missing connection returns without changing pages, a denied request opens the
          // permissiondenied page, and a timeout or any other failure opens httperror.
          if(res.status != HttpResponse.STATUS_TIMEOUT) {
            if(res.status == HttpResponse.STATUS_NO_CONNECTION) {
              return dirty;
            }
            if(res.status == HttpResponse.STATUS_DENIED) {
              gotoPage("permissiondenied", false, false);
              return dirty;
            }
          }
          gotoPage("httperror", false, false);
        } else {
          // A status of 0 with no request object is a page document: it is parsed and made the
          // current page.
          loadPage(parsePage(res.data, res.url));
          requestRepaint();
        }
      } else {
        Element linkData = (Element)res.request;
        // Type 1 elements are plain images. A failure status, or an HTTP code other than 200 or
        // not-modified, gives the placeholder; in every case the element leaves the page's pending
        // list and the caller lays the page out again.
        if (linkData.type == 1) {
          PageImage ims = (PageImage)linkData.payload;
          if (res.status > 0) {
            ims.setImage(placeholderImage);
          }
          else if ((res.code == HttpConnection.HTTP_OK) || (res.code == HttpResponse.CODE_NOT_MODIFIED))
          {
            ims.load(res.data);
          } else {
            ims.setImage(placeholderImage);
          }
          this.currentPage.removePendingImage(linkData);
          dirty = true;

        }
        else if (linkData.type == 6) {
          // Type 6 elements are image links with up to three URLs; the response URL decides
          // whether it fills the selected, unselected or overlay image.
          ImageLink ilink = (ImageLink)linkData.payload;
          PageImage ims = null;
          String url = res.url;

          if(url.equals(ilink.selectedUrl)) {
            ims = ilink.getPageImage(true);
          } else if (url.equals(ilink.unselectedUrl)) {
            ims = ilink.getPageImage(false);
          } else if (url.equals(ilink.overlayUrl)) {
            ims = ilink.getOverlay();
          }

          if (res.status > 0) {
            ims.setImage(placeholderImage);

          }
          else if ((res.code == HttpConnection.HTTP_OK) || (res.code == HttpResponse.CODE_NOT_MODIFIED)) {


            // An image that already loaded is kept. When the selected URL equals the unselected or
            // overlay URL, the decoded image is copied into that slot as well.
            if ((ims.getImage() == null) || (ims.getImage() == placeholderImage))
            {
              ims.load(res.data);
              if(ilink.selectedUrl.equals(ilink.unselectedUrl)) {
                ilink.getPageImage(false).setImage(ims.getImage());
              }
              if(ilink.selectedUrl.equals(ilink.overlayUrl)) {
                ilink.getOverlay().setImage(ims.getImage());
              }

            }
          } else {
            ims.setImage(placeholderImage);
          }
          this.currentPage.removePendingImage(linkData);
          dirty = true;

        }

      }

    }
    return dirty;
  }

  /**
   * Pushes the page being left with its scroll offset and focus. If the top entry has the same URL
   * it is replaced, so reloading a page does not stack duplicate entries.
   */
  private void pushHistory(String url) {
    HistoryEntry entry = new HistoryEntry();
    entry.setUrl(url);


    entry.setScroll(currentPage.scrollY);
    entry.setFocus(focusIndex);
    if (!navStack.empty())
    {
      HistoryEntry lastEntry = (HistoryEntry)navStack.peek();
      if (lastEntry.getUrl().equals(entry.getUrl())) {
        navStack.pop();
      }
    }
    navStack.push(entry);
  }


  /**
   * Parses a downloaded document into a new Page. On OutOfMemoryError, or the ParseError that the
   * parser makes of one, the browser stops and null is returned.
   */
  private Page parsePage(byte[] data, String url) {
    while (startupRunning()) {
      try {
        if (this.currentPage != null) {
          // The outgoing page is hidden before parsing starts.
          this.currentPage.setVisible(false);
        }
        PageParser parser = new PageParser(this);
        Page p = new Page(url, null, pageIndex);

        p.markComplete(true);
        p.setSourceUrl(url);

        parser.parseDocument(data, "index.xml", p);
        // Dropping the byte array before System.gc lets the raw download be collected once the
        // page is built.
        data = null;
        System.gc();
        return p;
      } catch (OutOfMemoryError ome) {

        if (hasFlag((byte)3)) {
          stop(false);
          return null;
        }
      } catch (ParseError ex) {
        stop(false);
        return null;
      }
    }

    return null;
  }

  /**
   * Decodes the normal and the selected image of each menu bar entry from resource names. Nothing
   * is decoded in caption mode or when the bar is hidden, and an image grid hides the bar. An
   * OutOfMemoryError becomes a ParseError, which initPage answers with stop.
   */
  final void buildMenuImages() throws ParseError {
    try {
      if ((captionMode) || (!menuBarVisible))
      {
        menuImagesReady = true;
        return;
      }
      if (imageGrid)
      {
        menuImagesReady = true;
        menuBarVisible = false;
      }
      if (menuImagesReady) {
        return;
      }

      // resetState leaves the array null, so it is allocated here with one row per image name.
      if (menuImages == null) {
        menuImages = new Image[menuImageNames.size()][2];
        for(int n=0;n < menuImages.length;n++) {
          this.menuImages[n][0] = null;
          this.menuImages[n][1] = null;
        }
      }

      int minCount = menuImageNames.size();

      if (menuImageNames.size() > minCount) {
        menuImageNames.size();
      }


      String url;
      String urlSel;
      for (int n = 0; n < menuImageNames.size(); n++)
      {

        url = (String)this.menuImageNames.elementAt(n);
        byte[] imgData = ResourcePackage.decode(url, (byte)0);
        this.menuImages[n][0] = Image.createImage(imgData, 0, imgData.length);

        urlSel = (String)this.menuImageSelectedNames.elementAt(n);
        byte[] imgDataSel = ResourcePackage.decode(urlSel, (byte)0);
        this.menuImages[n][1] = Image.createImage(imgDataSel, 0, imgDataSel.length);


        if (menuImages[n][0] == null) {
          menuImages[n][0] = placeholderImage;
        }

        if (menuImages[n][1] == null) {
          menuImages[n][0] = placeholderImage;
        }

      }
      menuImagesReady = true;

    }
    catch (OutOfMemoryError ex)
    {
      throw new ParseError();
    }
  }

  /**
   * Marks everything for a full redraw and, when the loop has stopped, restarts it by setting
   * loopActive and notifying lock. Before any page exists it also refreshes the screen size.
   */
  public final void requestRepaint()
  {
    this.layoutDirty = true;
    this.shown = true;
    this.fullRepaint = true;

    if (!this.loopActive)
    {

      this.loopActive = true;
      synchronized(lock) {
        lock.notify();
      }
      if(this.pages.size() <= 0) {
        this.screenWidth = getWidth();
        this.screenHeight = getHeight();
      }


    }
  }

  /**
   * When the loop is running this clears loopActive, so the loop stops after the current pass.
   * When it is stopped, this only notifies lock, and run goes back to waiting because loopActive
   * is still clear.
   */
  final void resumeLoop() {
    if (this.loopActive) {
      this.loopActive = false;
    } else {
      if(lock != null) {
        synchronized(lock) {
          lock.notify();
        }
      }
    }
  }

  /**
   * Worker loop. It waits on lock while loopActive is clear; otherwise each pass handles queued
   * responses, lays out the page again after image loads, repaints, sleeps and advances startup.
   * Exceptions are printed and the next pass runs.
   */
  public final void run()
  {
    while (lock != null) {
      if (!loopActive) {
        synchronized(lock) {
          try {
            // Checked again under the lock: a request in between has already notified.
            if (!loopActive) lock.wait();
          } catch (InterruptedException ex) {
            ex.printStackTrace();
          } 
        }
      }
      while (this.loopActive) {
        try {
          MainMidlet.keepAlive();
          boolean httpProcessed = false;
          long lastResponse = System.currentTimeMillis();
          long ts = 0;
          long interval = 1000L;
          // handle queued responses for at most one second per pass
          while ((this.responseQueue.size() > 0) && (ts < interval)) {
            httpProcessed |= processResponses();
            ts = System.currentTimeMillis() - lastResponse;
          }

          // Image responses change element sizes, so the page is measured again, away from paints.
          if (httpProcessed) synchronized (this) {
            this.linkChanged = true;

            this.scrollPending = true;


            // targetF is the page Y a third of the way down the visible content. If the page is
            // scrolled and the selected link sits above that point, the scroll shifts by the
            // growth of the page and header, so growth above the view does not push the visible
            // part down. Example: scrollY -200 and a page grown from 300 to 380 with the header
            // unchanged give scrollY -280.
            int targetF = -this.currentPage.scrollY + this.contentHeight / 3;
            int oldH = this.currentPage.contentHeight;
            int oldHH = this.headerHeight;

            Element e = this.currentPage.getSelectedLink();
            boolean calculateScroll = false;
            if (this.currentPage.scrollY < 0) {
              calculateScroll = e.absoluteY < targetF;
            }
            this.currentPage.reset();
            this.currentPage.setPendingTarget(e);
            // The page is reset and measured again at the current width, then the scroll limits
            // and the header layout are recomputed.
            this.currentPage.measure(this.smallFont, this.screenWidth);
            computeScrollBounds();
            InputField.repaintAll = true;
            updateLayout();
            if (calculateScroll) {
              this.currentPage.scrollY -= this.currentPage.contentHeight - oldH + (this.headerHeight - oldHH);
              this.scroller.setPosition(this.currentPage.scrollY);
              this.currentPage.scrollY = this.scroller.getPosition();
            }
            // An existing marquee buffer is rebuilt at the new sizes while holding the marquee's
            // lock.
            Image marqueeImage = this.marquee.getImage();
            if (marqueeImage != null) {
              synchronized(this.marquee) {
                this.marquee.backgroundImage = currentBackground();
                this.marquee.configure(this.smallFont, this.screenWidth, this.contentHeight, this.currentPage);
                this.marquee.setContentTop(-this.currentPage.scrollY);
                this.marquee.rebuild();
              }
            }
            this.layoutDirty = true;
            requestRepaint();
            PageImage.loading = false;

          }



          repaint();
          Thread.yield();
          // Sleeps 1 ms while the scroller is moving and 100 ms otherwise.
          int delay = 100;
          if (this.scroller.isMoving()) {
            delay = 1;
          }
          Thread.sleep(delay);



          // Startup runs over two passes: step 0 clears all document state and repaints, and step
          // 1 creates the parser and starts the ResourceLoader for rootUrl.
          if (this.startPending) {
            switch (this.loadStep) {
              case 0:
                resetState();
                this.renderer = new TextRenderer(this, this.normalFont);
                loadStep = 1;

                repaint();
                break;
              case 1:
                PageImage.loading = false;

                this.pageParser = new PageParser(MainMidlet.midlet.canvas);
                // MIDlet-1 has the form name, icon, class, and the text after the last comma is
                // the class name; for example 'Browser, /i.png, a.Main' gives 'a.Main'.
                String midletClass = MainMidlet.midlet.getAppProperty("MIDlet-1");



                if (midletClass != null) {
                  int comma = midletClass.lastIndexOf(',');

                  midletClass = midletClass.substring(comma + 1).trim();
                }
                pageLoader = new ResourceLoader(rootUrl, null, this.pageParser, midletClass);
                pageLoader.start();

                this.loadStep = 0;
                this.startPending = false;
                break;
              default:
                break;
            }

          }
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  }

  /**
   * Clears everything a document built: media, menu lists and images, splash frames, image caches,
   * loader queues and all pages. It waits in 200 ms steps for a running ResourceLoader to finish
   * before dropping it, and leaves renderer null for run to recreate.
   */
  private synchronized void resetState()
  {
    if (this.mediaController != null) {
      this.mediaController.close();
      this.mediaController = null;
    }

    this.splashActive = true;
    this.menuBarVisible = false;
    this.captionMode = false;

    this.menuImageNames.removeAllElements();
    this.menuImageSelectedNames.removeAllElements();
    this.loadingNext = false;

    this.pendingLoad = false;

    this.menuImagesReady = false;
    releaseSplashFrames();

    menuImages = null;
    backgroundImage = null;
    splashFrame = null;
    topImage = null;
    topBackgroundImage = null;

    PageImage.cache.removeAllElements();
    PageImage.pending.removeAllElements();
    while ((pageLoader != null) && (pageLoader.isAlive())) {
      try {
        Thread.sleep(200L);
      } catch (InterruptedException ex) {
      }
    }
    pageLoader = null;
    this.pageIndex = 0;
    for (int n = 0; n < this.pages.size(); n++) {
      Page page = (Page)this.pages.elementAt(n);
      page.release(true);
    }
    this.pages.removeAllElements();
    ResourceLoader.queue.removeAllElements();
    ResourceLoader.history.removeAllElements();

    ResourcePackage.clearCache();
    this.currentPage = null;
    this.renderer = null;


    System.gc();

  }

  /**
   * Only the screen size is stored; the next layout uses it.
   */
  protected final void sizeChanged(int w, int h) {
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();

  }

  /**
   * Paint entry point. After stop, the first frame shows the out-of-memory status and the next one
   * waits two seconds and exits the application; otherwise drawSplash draws the frame.
   */
  public final void paint(Graphics g) {
    if (fullScreen) {
      setFullScreenMode(true);
    } else {
      setFullScreenMode(false);
    }
    this.screenWidth = getWidth();
    this.screenHeight = getHeight();


    if (!running) {
      if (!outOfMemory) {
        String error = "Out of memory. Closing.";
        TextRenderer.drawStatus(g, normalFont, 0xffffff, 0, 1, this.screenHeight - this.statusHeight, this.screenWidth, this.statusHeight, error, 0);


        outOfMemory = true;
        return;
      }
      try {
        Thread.sleep(2000L);
      }
      catch (InterruptedException ex) {
        ex.printStackTrace();
      }


      MainMidlet.midlet.exitApp();
      return;
    }
    // As in parsePage, an OutOfMemoryError stops the browser. Any other exception is printed and
    // this frame is dropped; the next frame draws again.
    while (startupRunning()) {
      try {
        drawSplash(g);
        return;
      } catch (OutOfMemoryError ome) {

        if (hasFlag((byte)3)) {
          stop(false);
          return;
        }
      }
      catch (NullPointerException ne)
      {
        ne.printStackTrace();
        return;
      }
      catch (Exception e) {
        e.printStackTrace();
        return;
      }
    }
  }



  /**
   * Derives the header, footer and content heights from the top image, the page head and foot, and
   * the bars. Example: a 320-row screen with a 40-row top image, an 11-row caption bar, a 15-row
   * status bar and no page head or foot gives header 51, footer 15 and content 254.
   */
  private void updateLayout() {

    if (currentPage != null) {
      pageHeadHeight = currentPage.headHeight;
      pageFootHeight = currentPage.footHeight;
    }
    headerHeight = topHeight + pageHeadHeight + captionHeight;

    footerHeight = statusHeight + pageFootHeight;
    contentHeight = screenHeight - headerHeight - footerHeight;

  }

  /**
   * Paints the page's header group just under the top image, and its footer group at the top of
   * the footer area, above the status bar.
   */
  private void drawChrome(Graphics g)
  {
    updateLayout();
    currentPage.paintGroup(g, currentPage.header, currentPage.header.height, 0, this.topHeight, false, false, -1, -1);

    currentPage.paintGroup(g, currentPage.footer, currentPage.footer.height, 0, getHeight() - footerHeight, false, false, -1, -1);
  }



  /**
   * Draws everything outside the page content: the background fill, top image, grid subpage
   * heading, menu bar, tiled content background, page header and footer, and the soft key or
   * loading bar. It rebuilds headerHeight from zero as it goes and finishes with updateLayout.
   */
  private void drawHeader(Graphics ig) {

    headerHeight = 0;
    footerHeight = 0;

    if(currentPage != null) {
      ig.setColor(currentPage.defaultFill);
    } else if(pages.size() > 0) {
      Page firstPage = (Page)pages.elementAt(0);
      ig.setColor(firstPage.defaultFill);
    } else {
      ig.setColor(0xffffff);
    }

    // On the grid menu page the fill happens only on full repaints or while loading, so the cells
    // already on screen stay between incremental grid frames.
    boolean fillBackground = true;
    if(gridMenu && currentPage == pages.elementAt(0)) {
      if(fullRepaint || loadingNext) {

      } else {
        fillBackground = false;
      }
    }
    if(fillBackground) {
      ig.fillRect(0, 0, getWidth(), getHeight());
    }
    ig.setColor(0);

    boolean hasTopImage = false;
    if(topImage != null){
      hasTopImage = true;
    }


    if(hasTopImage) {
      // The top background is tiled left to right under the top image across the whole width.
      if(topBackgroundImage != null) {
        int tw = topBackgroundImage.getWidth();
        int dx = 0;
        while(dx < getWidth()) {
          ig.drawImage(topBackgroundImage, dx, 0, Graphics.TOP|Graphics.LEFT);
          dx += tw;
        }
      }
      // 0 and 1 draw the top image at the left, 2 at the right, and anything else centered; the
      // image's height becomes topHeight.
      switch (layoutAlignments[2]) {
        case 0:
          ig.drawImage(topImage, 0, 0, Graphics.TOP|Graphics.LEFT);
          break;
        case 1:
          ig.drawImage(topImage, 0, 0, Graphics.TOP|Graphics.LEFT);
          break;
        case 2:
          ig.drawImage(topImage, screenWidth - topImage.getWidth(), 0, Graphics.TOP|Graphics.LEFT);
          break;
        default:
          ig.drawImage(topImage, (screenWidth - topImage.getWidth()) / 2, 0, Graphics.TOP|Graphics.LEFT);
      }

      topHeight = topImage.getHeight();
      headerHeight += topHeight;
    }


    Page firstPage;
    Element firstPageFirst;
    Image firstPageFirstImage;
    // On a subpage of an image grid, the first page's link for this page, at index pageIndex - 1,
    // is drawn centered under the top image as a heading.
    if ((imageGrid) && (pageIndex > 0) && (topImageShown)) {
      firstPage = (Page)pages.elementAt(0);
      if (firstPage.links.size() >= pageIndex) {
        firstPageFirst = firstPage.getLinkElement(pageIndex - 1);

        if (firstPageFirst != null) {
          if (firstPageFirst.type == 6)
          {
            if (firstPageFirst.payload != null) {
              ImageLink imageLink = (ImageLink)firstPageFirst.payload;
              firstPageFirstImage = imageLink.getImage(false);

              if (firstPageFirstImage != null)
              {
                ig.drawImage(firstPageFirstImage, (screenWidth - firstPageFirstImage.getWidth()) / 2, headerHeight, Graphics.TOP|Graphics.LEFT);

                pageHeadHeight += firstPageFirstImage.getHeight();
              }
            }
          }
        }
      }
    }

    // Image menu bar: the total width of the normal images places the row by captionAlign, and the
    // entry whose index equals pageIndex draws its selected image. Example: three 40-pixel images
    // centered on a 176-pixel screen start at x 28.
    if ((menuBarVisible) && (!captionMode) && (menuImagesReady) && (!imageGrid))
    {
      if (menuImages[0][0] != null) {
        ig.setColor(bannerColor);
        ig.fillRect(0, headerHeight, screenWidth, menuImages[0][0].getHeight());

        int imageWidth = 0;
        for (int menuItem = 0; menuItem < menuImages.length; menuItem++) {
          imageWidth += menuImages[menuItem][0].getWidth();
        }

        int dx = 0;
        switch(captionAlign) {
          case 0:
          case 1:
            dx = 0;
            break;
          case 2:
            dx = screenWidth - imageWidth;
            break;
          default:
            dx = (screenWidth - imageWidth) / 2;
        }

        int itemHeight = 0;
        for (int i = 0; i < menuImages.length; i++) {
          if ((menuImages[i][1] != null) && (menuImages[i][0] != null)) {
            itemHeight = menuImages[i][1].getHeight();
            if (pageIndex == i) {
              ig.drawImage(menuImages[i][1], dx, headerHeight, Graphics.TOP|Graphics.LEFT);

              dx += menuImages[i][1].getWidth();
            } else {
              ig.drawImage(menuImages[i][0], dx, headerHeight, Graphics.TOP|Graphics.LEFT);

              dx += menuImages[i][0].getWidth();
            }

          }
        }
        headerHeight += itemHeight;

        captionHeight = itemHeight;

      }

    }

    // Caption bar, 11 rows high. Each caption takes its text width plus 3 for padding and a
    // separator line, and one more pixel closes the row; captions 30 and 40 wide need 33 + 43 + 1
    // = 77. The caption at pageIndex gets a box in selectColor.
    if ((menuBarVisible) && (captionMode) && (!imageGrid))
    {
      int w = getWidth();
      ig.setColor(bannerColor);
      ig.fillRect(0, headerHeight, w, 11);

      int captionWidth = 0;
      String caption;
      for (int i = 0; i < menuCaptions.size(); i++) {
        caption = (String)menuCaptions.elementAt(i);
        captionWidth += normalFont.stringWidth(caption) + 2;
        captionWidth++;
      }
      captionWidth++;


      int dx = 0;
      switch(captionAlign) {
        case 0:
        case 1:
          dx = 0;
          break;
        case 2:
          dx = w - captionWidth;
          break;
        default:
          dx = (w - captionWidth) / 2;
      }
      ig.setFont(normalFont);
      ig.setColor(textColor);
      ig.drawLine(dx, headerHeight, dx, headerHeight + 11);

      for (int i = 0; i < menuCaptions.size(); i++)
      {
        caption = (String)menuCaptions.elementAt(i);
        int captionStringWidth = normalFont.stringWidth(caption);
        if (pageIndex == i) {
          ig.setColor(selectColor);
          ig.fillRect(dx + 1, headerHeight, captionStringWidth + 2, 11);
        }
        ig.setColor(textColor);
        ig.drawString(caption, dx + 2, headerHeight + 1, Graphics.TOP|Graphics.LEFT);
        dx += captionStringWidth + 2;
        dx++;
        ig.drawLine(dx, headerHeight, dx, headerHeight + 11);
      }
      headerHeight += 11;
      captionHeight = 11;

    }

    updateLayout();
    // Without a marquee buffer, the content background is tiled downward from the header and
    // centered horizontally; 254 content rows and a 100-row tile give 254 / 100 + 1 = 3 tiles. On
    // the grid page this happens only on full repaints.
    Image background = currentBackground();
    if(marquee.getImage() == null && background != null) {

      if(!gridMenu || fullRepaint) {

        int scrollY = headerHeight;
        int startX = (screenWidth - background.getWidth()) / 2;
        int imageHeight = contentHeight;
        int tileHeight = background.getHeight();
        int tileCount = imageHeight / background.getHeight() + 1;

        for(int n = 0;n < tileCount;++n) {
          ig.drawImage(background, startX, scrollY, Graphics.TOP|Graphics.LEFT);
          scrollY += tileHeight;
        }
      }
    }
    drawChrome(ig);

    // With a page shown, soft keys are drawn unless they are hidden or the platform is prefixed.
    // The left label reads cancel while a request is busy, back when any history exists, and stays
    // empty otherwise; while loading, a Loading bar shows the loader's progress.
    if ((currentPage != null) && (!loadingNext) && (!pendingLoad))
    {
      if ((this.renderer != null) && (this.renderer.softkeysVisible) && (!platform.startsWith("RIM")))
      {

        String leftCommand = "";
        if(RequestManager.busy) {
          leftCommand = this.renderer.getLabel("cancel");
        }else{
          leftCommand = (pageHistory.empty() == true) && (navStack.empty() == true) ? "" : this.renderer.getLabel("back");
        }


        TextRenderer.drawSoftKeys(ig, normalFont, this.renderer.barColor, this.renderer.textColor, 
                0, screenHeight - statusHeight, screenWidth, statusHeight, this.renderer.title, leftCommand, false, softKeyPressed);
      }

    }
    else if (this.renderer != null) {
      int loadPercent = 0;
      if (pageLoader != null) {
        loadPercent = pageLoader.getProgress();
      }

      TextRenderer.drawStatus(ig, normalFont, this.renderer.barColor, this.renderer.textColor, 0, screenHeight - statusHeight, screenWidth, statusHeight, "Loading...", loadPercent);
    }
  }

  /**
   * Drops the splash frames and turns animation off; splashFrame itself is cleared separately.
   */
  private void releaseSplashFrames() {
    if(splashFrames != null) {
      for(int n=0;n < splashFrames.length;n++) {
        splashFrames[n] = null;
      }
      splashFrames = null;
      animatedSplash = false;
    }
  }

  final void setGridMode(boolean grid) {
    this.gridMenu = grid;
  }

  static void setGridColumns(int columns) {
    gridColumns = columns;

  }

  /**
   * Draws the content area, clipped between header and footer: either the grid menu of the first
   * page, or the measured page with its focused link, spinner and scroll bar. An exception is
   * printed and the frame goes on without content.
   */
  private void drawPageContent(Graphics g)
  {
    updateLayout();
    // The step read before setViewport is written back in fixed-step mode.
    int scroll = scroller.getStep();

    scroller.setViewport(contentHeight);

    if (!smoothScroll) {
      scroller.setStep(scroll);
    }
    try
    {
      g.setClip(0, headerHeight, screenWidth, contentHeight);
      currentPage.measure(smallFont, g.getClipWidth());
      int col;
      if ((this.gridMenu) && (currentPage == pages.elementAt(0))) {
        Element e = null;
        Image gridImage = null;
        int gridItemCount = currentPage.links.size();
        // Rows round up, so 7 links in 3 columns give (7 - 1) / 3 + 1 = 3 rows.
        int gridRowCount = (gridItemCount - 1) / gridColumns + 1;

        e = currentPage.getLinkElement(0);

        // The grid needs image links, and the cell size comes from the first link's unselected
        // image; otherwise a red message is drawn in its place.
        if (e.type != 6) {
          g.setColor(255, 0, 0);
          TextRenderer.drawText(g, normalFont, "Images must be used in the grid menu, not captions.", 3, headerHeight + 3, getWidth());
        }
        else
        {
          gridImage = ((ImageLink)e.payload).getImage(false);
          int columnW = gridImage.getWidth(); 
          int rowH = gridImage.getHeight(); 

          int gridWidth = columnW * gridColumns;

          // The grid is centered. When it is wider than the screen it starts at 0 and the columns
          // shrink to equal shares: three 64-pixel columns on 176 pixels give startX -8, so startX
          // becomes 0 and the columns 58 wide.
          int startX = (this.screenWidth - gridWidth) / 2;
          if (startX < 0) {
            startX = 0;
            columnW = this.screenWidth / gridColumns;
          }


          int gridHeight = rowH * gridRowCount; 

          // The grid is centered vertically in the content area and then moved down below the
          // header.
          int destY = (this.contentHeight - gridHeight) / 2;
          if (destY < 0) {
            destY = 0;
            rowH = (this.contentHeight - rowH) / 2;
          }
          destY += this.headerHeight;


          int imageIndex = 0;
          for (int row = 0; row < gridRowCount; row++) {
            for (col = 0; col < gridColumns; col++) {
              imageIndex = row * gridColumns + col;
              if (imageIndex > gridItemCount - 1) break;
              e = currentPage.getLinkElement(imageIndex);
              // Each link's box is stored in page coordinates, relative to the top of the content,
              // so that pointer hit tests find the cell.
              e.x = (col * columnW + startX);
              e.y = (row * rowH + destY - this.headerHeight);


              e.height = rowH;
              e.right = (e.x + columnW);
              // on a full repaint draw every cell, otherwise only the cells whose focus changed
              if(fullRepaint) {
                this.gridSelected[imageIndex] = (imageIndex == focusIndex);
                gridImage = ((ImageLink)e.payload).getImage(gridSelected[imageIndex]);

                if(gridImage != null) {
                  g.drawImage(gridImage, col * columnW + startX, row * rowH + destY, Graphics.TOP|Graphics.LEFT);


                }

              } else if((imageIndex != focusIndex) && (gridSelected[imageIndex])){
                gridImage = ((ImageLink)e.payload).getImage(false);
                if(gridImage != null) {
                  g.drawImage(gridImage, col * columnW + startX, row * rowH + destY, Graphics.TOP|Graphics.LEFT);


                }
                gridSelected[imageIndex] = false;
              } else if((imageIndex == focusIndex) && (gridSelected[imageIndex] != true)){
                gridImage = ((ImageLink)e.payload).getImage(true);
                if(gridImage != null) {
                  g.drawImage(gridImage, col * columnW + startX, row * rowH + destY, Graphics.TOP|Graphics.LEFT);


                }
                gridSelected[imageIndex] = true;
              }
            }
          }


          // The grid page is made exactly one view high, so it never scrolls.
          currentPage.contentHeight = this.contentHeight;
          fullRepaint = false;
        }
        g.setClip(0, 0, getWidth(), getHeight());

      } else {
        if(smoothScroll) {

          // In smooth mode the first frame paints the page directly and then builds the marquee
          // buffer from it; later frames only copy the buffer at its offset.
          if(marquee.getImage() == null) {
            currentPage.paint(g, 0, headerHeight + currentPage.scrollY, false, false, -1, -1);
            InputField.repaintAll = false;
            marquee.configure(smallFont, screenWidth, contentHeight, currentPage);

            marquee.rebuild();

            if (focusIndex == -1) {
              focusFirstLink();
            }

            // A selected link inside an owned group is shown by repainting all links with its
            // selected flag cleared for the duration; any other link is painted selected on its
            // own.
            int si = currentPage.selectedIndex();
            LinkRef link;
            if (si != -1) {
              link = (LinkRef)currentPage.links.elementAt(si);
              if(link.group.owner != null) {
                currentPage.linkSelected[si] = false;
                currentPage.paintLinks(g, headerHeight + currentPage.scrollY);
                currentPage.linkSelected[si] = true;
              } else {
                currentPage.paintLink(g, link.group, headerHeight + currentPage.scrollY, si, true);
              }
            }
          } else {

            g.setClip(0, headerHeight, screenWidth, contentHeight);


            g.translate(0, -marquee.getOffset());
            g.drawImage(marquee.getImage(), 0, headerHeight, Graphics.TOP|Graphics.LEFT);

            g.translate(0, marquee.getOffset());
            if(RequestManager.busy) {
              drawSpinner(g, System.currentTimeMillis());
            }
          }
        } else {

          // Fixed-step mode paints the page on every frame; InputField.repaintAll selects the full
          // paint and is cleared after it.
          if(InputField.repaintAll) {
            currentPage.paint(g, 0, currentPage.scrollY + headerHeight, false, false, -1, -1);
            InputField.repaintAll = false;
          } else {
            currentPage.paint(g, 0, currentPage.scrollY + headerHeight, true, false, -1, -1);

          }

          if (focusIndex == -1) {
            focusFirstLink();
          }

          int si = currentPage.selectedIndex();
          if (si != -1) {
            LinkRef link = (LinkRef)currentPage.links.elementAt(si);
            currentPage.paintLink(g, link.group, headerHeight + currentPage.scrollY, si, true);
          }

          if(RequestManager.busy) {
            drawSpinner(g, System.currentTimeMillis());
          }
        }
        // The scroll bar gets the scrolled distance as a positive value, the page height and the
        // box of the content area.
        TextRenderer.drawScrollBar(g, -currentPage.scrollY, currentPage.contentHeight, 0, headerHeight, screenWidth, screenHeight - headerHeight - footerHeight);


        g.setClip(0, 0, getWidth(), getHeight());
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }


  /**
   * Busy indicator near the bottom-right corner of the content: eight dot positions on a circle,
   * moving one position every 100 ms of an 800 ms cycle, so now % 800 = 350 gives index 3. The
   * first three dots from that index share one color, and each of the next five gets its own.
   */
  private void drawSpinner(Graphics g, long now) {
    int cx = getWidth() - 25;
    int cy = getHeight() - footerHeight - 25;

    int r = 15;

    int[][] items = {{0, -r}, {10, -10}, {r, 0}, {10, 10}, {0, r}, {-10, 10}, {-r, 0}, {-10, -10}};


    int loopTime = 800;
    long tick = now % 800L;
    int index = (int)tick / (loopTime / 8);
    int dotSize = 7;

    g.setColor(16777215);
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    g.setColor(15790320);
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    g.setColor(13684944);
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    g.setColor(11579568);
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    g.setColor(9474192);
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
    index++;
    index %= 8;
    g.setColor(8421504);
    TextRenderer.fillDot(g, cx + items[index][0], cy + items[index][1], dotSize);
  }


  /**
   * Chooses what a frame shows, in this order: splash, loading screen before initPage, media
   * buffering or playing status, media loading, pending load, menu, popup, then the normal page
   * frame. It holds the canvas, like processResponses, so a page is never swapped or laid out in
   * the middle of a frame.
   */
  private synchronized void drawSplash(Graphics g)
  {
    if(this.mediaController == null) {
      this.mediaController = new MediaController(this);
    }

    if ((this.splashSeconds > 0) && (this.splashActive) && (this.splashFrame != null))
    {
      g.setColor(0x060520);
      g.fillRect(0, 0, this.screenWidth, this.screenHeight);

          switch (layoutAlignments[0]) {
            case 0:
              g.drawImage(splashFrame, 0, 0, Graphics.TOP|Graphics.LEFT);

              break;
            case 1:
              g.drawImage(splashFrame, 0, 0, Graphics.TOP|Graphics.LEFT);

              break;
            case 2:
              g.drawImage(splashFrame, screenWidth - splashFrame.getWidth(), 0, Graphics.TOP|Graphics.LEFT);

              break;
            case 3:
              g.drawImage(splashFrame, (screenWidth - splashFrame.getWidth()) / 2, (screenHeight - splashFrame.getHeight()) / 2,
                      Graphics.TOP|Graphics.LEFT);
              break;
            default:
              break;
          }

      // An animated splash moves on one frame per paint and wraps to the first frame.
      if(this.animatedSplash) {
        this.splashFrameIndex++;
        if(this.splashFrameIndex >= this.splashFrames.length) {
          this.splashFrameIndex = 0;
        }
        this.splashFrame = this.splashFrames[this.splashFrameIndex];
      }

      // The clock starts on the first splash frame; the end is checked in whole seconds, so a
      // splashSeconds of 1 means at least 1000 ms.
      if (this.splashStartTime == Long.MAX_VALUE) {
        this.splashStartTime = System.currentTimeMillis();
      } else if ((System.currentTimeMillis() - this.splashStartTime) / 1000L >= this.splashSeconds ) {

        // an animated splash only ends right after its first frame
        boolean ok = true;
        if(this.animatedSplash) {
          if(splashFrameIndex == 1) {
            ok = true;
          } else {
            ok = false;
          }
        }
        if(ok) {
          this.splashActive = false;
          this.splashFrame = null;
          releaseSplashFrames();
          System.gc();
        }
      }
    }
    // Until initPage builds the pages, every frame shows the loading screen with a progress bar
    // and nothing else.
    if ((!this.pageBuilt) && (this.splashPhase)) {

      if (((!platform.startsWith("RIM")) && (this.splashDrawCount < 2)) || (this.splashFrame == null)) {
        this.splashDrawCount += 1;
        g.setColor(0x060520);
        g.fillRect(0, 0, this.screenWidth, this.screenHeight);

        if (this.loadingImage != null) {
          int drawX = (this.screenWidth - this.loadingImage.getWidth()) / 2;
          int drawY = (this.screenHeight - this.loadingImage.getHeight()) / 2;
          g.drawImage(this.loadingImage, drawX, drawY, Graphics.TOP|Graphics.LEFT);

        }
      } else {
        this.loadingImage = null;
      }

      int height = 5;
      int width = this.screenWidth - 30;
      int baseColor = this.progressBackColor;
      int fillColor = 0;

      // While the loader has fewer bytes than the total, progress is the downloaded share scaled
      // to 80; 500 of 1000 bytes gives 40, and the step below makes it 41.
      if (pageLoader != null) {
        if (pageLoader.bytesRead < pageLoader.totalSize) {
          this.progressPercent = (pageLoader.bytesRead * 80 / pageLoader.totalSize);
        }

      }

      // Each frame adds 2 between 76 and 89 percent, and always on prefixed platforms; otherwise
      // it adds 1. Past 100 the bar stays at 100, or starts again from 0 on prefixed platforms.
      if ((this.progressPercent > 75) && (this.progressPercent < 90)) {
        this.progressPercent += 2;
      }
      else if (platform.startsWith("RIM")) {
        this.progressPercent += 2;
      } else {
        this.progressPercent += 1;
      }
      if (this.progressPercent > 100) {
        if(platform.startsWith("RIM")) {
          this.progressPercent = 0;
        } else {
          this.progressPercent = 100;

        }
      }
      // The bar is 5 rows high, 30 pixels narrower than the screen, centered, and 9 rows above the
      // bottom edge.
      int x = this.screenWidth - width >> 1;
      int y = this.screenHeight - 7 - 2;
      int fillWidth = this.progressPercent * width / 100;

      g.setColor(baseColor);
      g.fillRect(x, y, width, height);
      g.setColor(fillColor);
      g.fillRect(x, y, fillWidth, height);
      g.drawRect(x, y, width, height);
      return;
    }

    // Without a splash frame the splash phase ends at once.
    if ((this.splashActive) && (this.splashFrame == null)) {
      this.splashActive = false;
    }
    if (this.splashActive) {
      return;
    }


    // A music link was picked. The next paint shows "Buffering..." and starts playback: mode 4 for
    // .3gp URLs, mode 3 otherwise.
    if (this.bufferingMedia) {
      this.bufferingMedia = false;
      mediaPlaying = true;

      if (this.renderer != null) {

        TextRenderer.drawStatus(g, normalFont, this.renderer.barColor, this.renderer.textColor, 0, screenHeight - statusHeight, screenWidth, statusHeight, "Buffering...", 0);
      }


      if((this.mediaController != null)&& (this.videoUrl.endsWith(".3gp"))) {
        this.mediaController.play(4, this.videoUrl);
        return;
      }
      this.mediaController.play(3, this.videoUrl);
      return;
    }
    if (this.mediaPlaying) {
      int progress = 0;


      // Progress comes from the video canvas while a video is shown, and from the sound player
      // otherwise.
      if(this.videoCanvas != null) {
        progress = this.videoCanvas.getProgress();
      }else{
        progress = this.deviceActions.getProgress();
      }
      if(this.renderer != null) {
        TextRenderer.drawStatus(g, normalFont, renderer.barColor, renderer.textColor, 0, screenHeight - statusHeight, this.screenWidth, this.statusHeight, "Playing...", progress);
      }

      return;
    }
    if ((this.mediaController != null) && (this.mediaController.loading)) {
      int loadPercent = 0;
      if (pageLoader != null) {
        loadPercent = pageLoader.getProgress();
      }

      if (this.renderer != null) {
        TextRenderer.drawStatus(g, normalFont, this.renderer.barColor, this.renderer.textColor, 0, 
                this.screenHeight - this.statusHeight, this.screenWidth, this.statusHeight, "Loading...", loadPercent);
      }

      return;
    }
    // A pending load waits here until loadingNext is clear, and then mediaController takes over.
    if ((this.mediaController != null) && (this.pendingLoad) && (!this.loadingNext))
    {
      this.mediaController.play(1, null);
      return;
    }

    // Without visible soft keys, and on prefixed platforms, the status bar takes no rows.
    if ((platform.startsWith("RIM")) || ((this.renderer != null) && (this.renderer.softkeysVisible == false))) {
      this.statusHeight = 0;
    }

    // An open menu is drawn over the last frame; on the grid page a full repaint is requested, so
    // the grid is drawn again once the menu closes.
    if ((this.menuOpen) && (this.renderer != null) && (!platform.startsWith("RIM"))) {
      TextRenderer.drawSoftKeys(g, normalFont, this.renderer.barColor, this.renderer.textColor, 
              0, screenHeight - statusHeight, screenWidth, statusHeight, this.renderer.getLabel("select"), this.renderer.getLabel("cancel"), false, softKeyPressed);



      this.renderer.paint(g);
      if(this.gridMenu) {
        this.fullRepaint = true;
      }

      return;
    }
    // The thumb-wheel platform redraws the page under the popup on every such frame; other
    // platforms do so only on the frame after showMessage, which set loadingFlag.
    if ((this.popupVisible) && !this.shown) {
      if(platform.startsWith("RIMThumbWheel")) {
        drawHeader(g);
        drawPageContent(g);
        if (this.renderer != null) {
          TextRenderer.drawStatus(g, normalFont, this.renderer.barColor, this.renderer.textColor, 
                  0, screenHeight - statusHeight, screenWidth, statusHeight, "Click to dismiss", 0);
        }

        loadingFlag = false;
      } else if (this.loadingFlag) {
        drawHeader(g);
        drawPageContent(g);
        if (this.renderer != null) {
          TextRenderer.drawStatus(g, normalFont, this.renderer.barColor, this.renderer.textColor, 
                  0, screenHeight - statusHeight, screenWidth, statusHeight, "Click to dismiss", 0);
        }

        loadingFlag = false;
      }
      popup.paint(g);
      return;
    }

    long now = System.currentTimeMillis();
    if (pageStartTime == 0L) {
      pageStartTime = now;
    }
    pageStartTime = System.currentTimeMillis();
    // updateScroll advances the scroller, moves focus to follow it, and may stop the loop when
    // nothing is moving.
    if (currentPage != null) {
      updateScroll();
    }

    // A focus change is painted first: straight over the page in fixed-step mode, or by refreshing
    // the marquee buffer in smooth mode.
    if (this.linkChanged) {
      if(!smoothScroll) {
        currentPage.paintLinks(g, headerHeight);
      }else{
        if(marquee.getImage() != null) {
          marquee.refresh(scrollPending);
        }
      }
      this.scrollPending = false;

      this.linkChanged = false;
    }

    if (this.shown) {
      this.layoutDirty = true;
    }
    // Pages that ask for it get their header and footer redrawn on every frame, even when the rest
    // is unchanged.
    if(currentPage.redrawChrome) {
      drawChrome(g);
    }



    if (!this.layoutDirty) {
      return;
    }

    drawHeader(g);

    // A pending loading notice replaces the content for one frame.
    if (this.loadingFlag) {
      int loadPercent = 0;
      if (pageLoader != null) {
        loadPercent = pageLoader.getProgress();
      }

      if (this.renderer != null) {
        TextRenderer.drawStatus(g, normalFont, this.renderer.barColor, this.renderer.textColor, 
                0, screenHeight - statusHeight, screenWidth, statusHeight, "Loading...", loadPercent);
      }

      this.loadingFlag = false;

      return;
    }
    if ((this.mediaController != null) && (this.loadingNext)) {
      this.mediaController.play(2, null);
      return;
    }

    if (this.currentPage != null) {
      drawPageContent(g);
    } else {
      int loadPercent = 0;
      if (pageLoader != null) {
        loadPercent = pageLoader.getProgress();
      }

      if (this.renderer != null) {
        TextRenderer.drawStatus(g, normalFont, this.renderer.barColor, this.renderer.textColor, 
                0, screenHeight - statusHeight, screenWidth, statusHeight, "Loading...", loadPercent);
      }

    }

    // Background music with loops left is restarted here once onMusicStopped has counted a play.
    if ((this.soundEnabled) && (!this.bgMusicActive) && (this.musicLoopCount > 0)) {
      startBgMusic();
    }
    shown = false;
  }

  /**
   * Runs once pages exist: builds the menu images, sets the user agent and per-platform options,
   * and chooses the start page. An upgrade URL wins over a saved homepage, which wins over page 0,
   * and the chosen page is then loaded through pendingLoad or through the request that gotoPage
   * starts.
   */
  public final void initPage() {
    if (this.pages.size() > 0) {
      try {
        buildMenuImages();
      }
      catch (ParseError ex) {
        stop(false);
      }

      String UAPlatform = "java";
      String pl = platform.toLowerCase();
      // Some platforms turn off full screen and smooth scrolling. Prefixed platforms also get one
      // screen command per menu item except exit, added in reverse list order, followed by Back
      // and Select.
      if ((pl.equals("htc")) || (pl.equals("windowsmobile"))) {
        UAPlatform = "windows";
        this.fullScreen = false;
        setSmoothScroll(false);
      } else if (pl.equals("iphone")) {
        UAPlatform = "iphone";
        this.fullScreen = false;
        setSmoothScroll(false);
      } else if(pl.startsWith("rim")) {
        removeCommand(selectCommand);
        removeCommand(backCommand);
        this.commandMap = new Hashtable();
        Vector items = renderer.items;
        MenuItem ma;

        Command cmd;
        for(int n=items.size()-1;n >= 0;n--) {
          ma = (MenuItem)items.elementAt(n);
          if(!ma.getName().equals("exit")) {
              cmd = new Command(ma.getLabel(), Command.SCREEN, 1);
              this.commandMap.put(cmd, ma);
              addCommand(cmd);
          }
        }
        addCommand(backCommand);
        addCommand(selectCommand);
        setSmoothScroll(false);
      }
      // The user agent is a fixed prefix, the platform word chosen above and MainMidlet.version,
      // stored as a setting.
      String ua = "uMoBo_" + UAPlatform + " " + MainMidlet.version;
      Settings.setProperty("preferredUA", ua);

      if(this.gridMenu) {
        this.gridSelected = new boolean[((Page)pages.elementAt(0)).links.size()];
      }
      boolean localHome = true;
      String localHomePageKey = "homepage";
      String localHomePageUrl = Settings.getProperty("homepage", true, null);

      boolean found = true;
      String updateKey = "Upgrade-URL";
      String newVersionUrl = Settings.getProperty("Upgrade-URL", true, null);
      if ((newVersionUrl != null) && (newVersionUrl.length() > 0)) {
        // The upgrade is a visible page whose action is the upgrade URL and whose refresh mode is
        // 2, so activating it makes followForward navigate to that URL.
        Page page = new Page("upgrade", "upgrade", this.pages.size());
        page.setKeepHistory(false);
        page.setVisible(true);
        page.setRefreshMode(2);
        page.setAction(newVersionUrl);
        page.setAppendUid("GET", false, false);
        addPage(page, page.name);
        pageIndex = page.pageNumber;
        loadingNext = false;
        releaseCurrentPage();
        pendingLoad = true;


      }
      else if ((localHomePageUrl != null) && (localHomePageUrl.length() > 0)) {
        gotoPage(localHomePageUrl, false, true);
        loadingNext = false;
        releaseCurrentPage();
        pendingLoad = true;
      } else {
        this.pageIndex = 0;
        releaseCurrentPage();
        this.pendingLoad = true;
      }
      // pageBuilt ends the loading screen, and the parser is no longer needed.
      pageBuilt = true;
      this.pageParser = null;
    }
  }

  /**
   * Marks the canvas hidden and pauses the application.
   */
  public final void hideNotify() {
    this.shown = false;
    MainMidlet.log("statelog", "hideNotify");
    MainMidlet.midlet.pauseApp();
  }

  /**
   * When the canvas is shown again while the paused flag is set, as after a dial link with
   * exitAfter, the application exits; otherwise it starts again.
   */
  public final void showNotify()
  {
    this.shown = true;
    MainMidlet.log("statelog", "showNotify");
    if (MainMidlet.paused) 
    {
      MainMidlet.midlet.exitApp();
    }
    else
    {
      MainMidlet.midlet.startApp();
    }
  }

  /**
   * Select, the soft keys and back do not repeat; any other held key acts as repeated presses.
   */
  protected final void keyRepeated(int keyCode) {
    int action = keyToAction(keyCode);
    if ((action == 5) || (action == 6) || (action == 7) || (action == 4))
    {
      return;
    }
    keyPressed(keyCode);
  }

  /**
   * A press within 100 ms of the last release is ignored. In the status bar it only marks which
   * soft key half was touched, and with the menu open it goes to the menu; otherwise it focuses
   * the link under the finger and starts a drag if it lands inside the content area.
   */
  protected final void pointerPressed(int x, int y) {
    MainMidlet.lastInputTime = System.currentTimeMillis();
    long lull = 0;

    lull = System.currentTimeMillis() - lastReleaseTime;
    if(lull < 100) {
      return;
    }
    requestRepaint();
    softKeyPressed = -1;

    if ((this.renderer != null) && (this.renderer.softkeysVisible) && (!platform.startsWith("RIM"))) {
      if (y >= screenHeight - statusHeight) {
        if (x < screenWidth / 2) {
          softKeyPressed = 1;
        } else {
          softKeyPressed = 2;

        }
        return;
      }
    }

    if (this.menuOpen) {
      this.menuOpen = this.renderer.pointerPressed(x, y);
      if (this.menuOpen == false) {
        this.layoutDirty = true;
        this.fullRepaint = true;
      }

      return;
    }


    if(gridMenu) {
      this.pages.elementAt(0);
    }



    if (this.currentPage != null) {
      // Converts the screen Y into page coordinates by removing the header and adding back the
      // scroll offset. scrollY is zero or negative.
      int adjustedY = y - this.headerHeight - this.currentPage.scrollY;

      boolean focusChanged = false;
      int newFocus = this.currentPage.selectLinkAt(x, adjustedY);
      if (newFocus != this.focusIndex) {
        this.focusIndex = newFocus;
        this.candidateIndex = this.focusIndex;
        if (this.focusIndex >= 0) {
          Element e = this.currentPage.getSelectedLink();
          // Selecting an element inside a form also moves the form's own selection.
          if (e.parent != null) {
            e.parent.select(e);
          }
        }

        focusChanged = true;
      }

      if (focusChanged) {
        this.layoutDirty = true;
        this.linkChanged = true;
      }
    }

    if ((y > this.headerHeight) && (y < screenHeight - this.footerHeight)) {
      dragStartY = y;
    }

    dragTotal = 0;
    this.scroller.stop();
  }

  /**
   * Scrolls by the finger's movement since the last event: moving up from 200 to 180 gives a delta
   * of 20, so scrollY -100 becomes -120 before clamping. The marquee buffer scrolls by the same
   * amount.
   */
  protected final void pointerDragged(int x, int y) {
    MainMidlet.lastInputTime = System.currentTimeMillis();
    int scrollDelta = 0;


    long lull = 0;

    lastDragTime = System.currentTimeMillis();

    lull = lastDragTime - lastReleaseTime;
    if(lull < 100) {
      return;
    }

    if (dragStartY < 0) {
      return;
    }

    scrollDelta = dragStartY - y;
    dragDelta = scrollDelta;

    if (scrollDelta == 0) {
      return;
    }

    // Only the first few pixels are summed; once the total reaches 5, the gesture counts as a
    // drag.
    int dragAbs = dragTotal;
    if(dragAbs < 0) {
      dragAbs = -dragAbs;
    }
    if(dragAbs < 5) {
      dragTotal += scrollDelta;
    }


    requestRepaint();

    if (this.marquee.getImage() != null) {
      if (scrollDelta > 0) {
        this.marquee.scrollDown(scrollDelta);
      } else {
        this.marquee.scrollUp(scrollDelta);
      }
    }

    if (this.currentPage != null) {
      // scrollY decreases as the finger moves up. The scroller clamps the new value, which is then
      // read back.
      this.scroller.setPosition(this.currentPage.scrollY - scrollDelta);
      this.currentPage.scrollY = this.scroller.getPosition();
    }

    dragStartY = y;
  }

  /**
   * A release within 100 ms of the previous one is ignored. A release in the status bar triggers
   * the soft key marked on press, and the left key also needs the left half. Otherwise it closes
   * the menu or popup or, after a tap on the focused link, activates it, then turns scroller
   * smoothing and momentum back on.
   */
  protected final void pointerReleased(int x, int y) {
    MainMidlet.lastInputTime = System.currentTimeMillis();
    long previousRelease = lastReleaseTime;

    lastReleaseTime = System.currentTimeMillis();
    if(lastReleaseTime - previousRelease < 100) {
      return;
    }

    requestRepaint();

    dragStartY = -1;

    if ((this.renderer != null) && (this.renderer.softkeysVisible) && (!platform.startsWith("RIM"))) {
      if (y >= screenHeight - statusHeight) {
        if ((x < screenWidth / 2) && (softKeyPressed == 1)) {
          handleKey(5);
        } else if (softKeyPressed == 2) {
          handleKey(6);
        }
        softKeyPressed = -1;
        return;
      }
    }

    softKeyPressed = -1;
    int newFocus = 0;

    if (this.menuOpen) {
      this.menuOpen = this.renderer.pointerReleased(x, y);
      if (this.menuOpen == false) {
        this.layoutDirty = true;
        this.fullRepaint = true;
      }
      return;
    }

    if (this.popupVisible) {
      this.popupVisible = false;
      this.layoutDirty = true;
      this.fullRepaint = true;
      return;
    }

    if(dragTotal < 0) {
      dragTotal = -dragTotal;
    }
    if (this.currentPage != null) {
      newFocus = this.currentPage.hitLink(x, y - this.headerHeight - this.currentPage.scrollY);

      // a tap without dragging on the focused link activates it
      if ((dragTotal < 5) && (newFocus >= 0) && (newFocus == focusIndex)) {
        handleKey(4);
      }
    }

    this.scroller.setSmooth(true);
    this.scroller.setMomentum(true);

  }

  /**
   * While media plays, any key only stops it; keys with no action are ignored.
   */
  protected final void keyPressed(int keyCode) {
    MainMidlet.lastInputTime = System.currentTimeMillis();

    if (this.mediaPlaying) {
      stopVideoSound();
      return;
    }

    int action = keyToAction(keyCode);
    if (action < 0) {
      return;
    }

    handleKey(action);
  }

  /**
   * In smooth mode, releasing up or down turns smoothing back on; scrollUp and scrollDown turn it
   * off while the key is held.
   */
  protected final void keyReleased(int keyCode) {
    int action = keyToAction(keyCode);
    if(action == 1 || action == 0) {
      if(smoothScroll) {
        scroller.setSmooth(true);
      }
    }
  }

  /**
   * Dispatches one action number, and the order of the checks matters. A popup takes every action
   * except up and down, an open menu takes all of them, and the grid page uses two-dimensional
   * focus. A focused form gets the key next, and the remaining actions scroll, select, open the
   * menu or go back.
   */
  private void handleKey(int action) {
    requestRepaint();
    // Back or the right soft key during a busy request forces a full redraw, since the request is
    // about to be cancelled.
    if((!this.menuOpen) && ((action == 6) || (action == 7))) {
      if((requestManager != null)) {
        if(RequestManager.busy) {
          this.layoutDirty = true;
          this.fullRepaint = true;
        }
      }
    }

    if ((this.popupVisible) && (action != 1) && (action != 0))
    {
      this.popupVisible = false;
      this.layoutDirty = true;
      this.fullRepaint = true;
      return;
    }


    if (this.menuOpen) {
      this.menuOpen = this.renderer.handleKey(action);
      if (this.menuOpen == false) {
        this.layoutDirty = true;
        this.fullRepaint = true;
      }

      return;
    }

    if (this.currentPage == null) {
      return;
    }



    // Grid focus is split into a row and a column. With 3 columns and 7 items, up from item 0
    // gives row 2, column 2, index 8, which is past the end of a backward move, so focus lands on
    // 6. Right from item 6 gives index 7, past the end of a forward move, so focus wraps to 0.
    if(gridMenu && (this.currentPage == this.pages.elementAt(0)) && !this.popupVisible) {
      if(this.gridMenu) {
        int itemCount = this.currentPage.links.size();
        int rowsCount = (itemCount - 1) / gridColumns + 1;
        boolean wrapForward = false;
        boolean vertical = false;
        boolean horizontal = false;

        int gridY = this.focusIndex / gridColumns;
        int gridX = this.focusIndex % gridColumns;
        switch (action) {
          case 0:
            gridY--;
            vertical = true;
            break;
          case 1:
            gridY++;
            vertical = true;
            wrapForward = true;
            break;
          case 2:
            gridX--;
            horizontal = true;
            break;
          case 3:
            gridX++;
            horizontal = true;
            wrapForward = true;
            break;
          case 4:
            activateLink();
            break;
          case 5:
            openMenu();
            break;
          case 6:
            goBack();
            break;
          case 7:
            goBack();
            break;
          default:
            break;
        }
        // moving past an edge wraps to the opposite side and shifts the other axis by one
        if(vertical) {
          if (gridY < 0) {
            gridY = rowsCount - 1;
            if (gridX > 0) {
              gridX--;
            } else {
              gridX = gridColumns - 1;
            }
          } else if (gridY > rowsCount - 1) {
            gridY = 0;
            if (gridX < gridColumns - 1) {
              gridX++;
            }
            else {
              gridX = 0;
            }
          } else {
            // A move into the empty part of the last row lands on the last item.
            int drawIndex = gridY * gridColumns + gridX;
            if (drawIndex >= itemCount) {
              gridY = (rowsCount - 1);
              gridX = ((itemCount - 1) % gridColumns);
            }
          }
        } else if (horizontal) {
          if (gridX < 0) {
            gridX = gridColumns - 1;
            if (gridY > 0) {
              gridY--;
            }
            else {
              gridY = (rowsCount - 1);
            }
          } else if (gridX > gridColumns - 1) {
            gridX = 0;
            if (gridY < rowsCount - 1) {
              gridY++;
            } else {
              gridY = 0;
            }
          }
        }
        focusIndex = gridY * gridColumns + gridX;
        if (focusIndex >= itemCount) {
          if (wrapForward) {
            focusIndex = 0;
          } else {
            focusIndex = itemCount - 1;
          }
        }
        this.candidateIndex = focusIndex;
        this.currentPage.setSelectedIndex(this.currentPage.toLinkIndex(focusIndex));
      }

      return;
    }

    // A focused form gets the key first. A result of 0 means the form used it, and page focus then
    // follows the form's current element.
    NullNavigator navigator = this.currentPage.focusedForm;
    if ((navigator != null) && 
            (navigator.handleKey(action) == 0)) {


      this.focusIndex = this.currentPage.indexOfLink(navigator.getCurrent());
      this.currentPage.setSelectedIndex(this.currentPage.toLinkIndex(this.focusIndex));
      this.layoutDirty = true;
      this.linkChanged = true;
      return;
    }

    // On this platform left and right do nothing; on the others they scroll like up and down.
    if(platform.equals("RIM")) {
      switch (action) {
        case 0:
          scrollUp();
          break;
        case 1:
          scrollDown();
          break;
        case 4:
          activateLink();
          break;
        case 5:
          openMenu();
          break;
        case 6:
          goBack();
          break;
        case 7:
          goBack();
          break;
        case 8:
          activateLink();
          break;
        default:
          break;
      }

    } else {
      switch (action) {
        case 0:
          scrollUp();
          break;
        case 1:
          scrollDown();
          break;
        case 2:
          scrollUp();
          break;
        case 3:
          scrollDown();
          break;
        case 4:
          activateLink();
          break;
        case 5:
          openMenu();
          break;
        case 6:
          goBack();
          break;
        case 7:
          goBack();
          break;
        case 8:
          activateLink();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Scrolls the popup text when a popup is up and otherwise moves focus down; in smooth mode,
   * smoothing stays off until the key is released.
   */
  private void scrollDown()
  {
    if (this.popupVisible) {
      this.popup.scrollTo(1);
    } else {
      moveFocus(1);
    }
    if(this.smoothScroll) {
      scroller.setSmooth(false);
    }
  }

  /**
   * Same as scrollDown, in the upward direction.
   */
  private void scrollUp()
  {
    if (this.popupVisible) {
      this.popup.scrollTo(-1);
    } else {
      moveFocus(-1);
    }
    if(this.smoothScroll) {
      scroller.setSmooth(false);
    }
  }

  /**
   * Soft key 5 acts as select while the menu is open, and opens the menu only when the renderer
   * has items.
   */
  private void openMenu() {
    if (this.menuOpen) {
      activateLink();
      return;
    }
    boolean canOpenMenu = this.renderer.items.size() > 0;

    if (canOpenMenu) {
      this.menuOpen = true;
    }
  }

  /**
   * Back has two meanings. During a request it cancels: queued responses are dropped and, if a
   * link had just added a history entry (state 1), that entry is removed; state becomes 3.
   * Otherwise it reopens the top history entry without recording, and activatePage pops the entry
   * once that page is shown.
   */
  private void goBack() {
    boolean clicked = RequestManager.busy;

    this.requestManager.clear();

    this.responseQueue.removeAllElements();
    if(clicked) {
        if (state != 2) {
          if((state == 1) && (!navStack.empty())) {
            navStack.pop();
          }
        }
        state = 3;
        RequestManager.busy = false;
        return;
    }
    state = 2;

    if (!navStack.empty()) {
      HistoryEntry entry = (HistoryEntry)navStack.peek();

      gotoPage(entry.getUrl(), false, true);

      requestRepaint();
    }
  }

  private void activateLink() {
    Element e = this.currentPage.getSelectedLink();
    if (e == null) {
      return;
    }
    handleLink(e);
  }

  /**
   * loadingFlag makes the next popup frame redraw the page underneath the popup.
   */
  public final void showMessage(String message) {
    this.popup.show(message);
    this.popupVisible = true;
    this.layoutDirty = true;
    this.loadingFlag = true;

    requestRepaint();
  }

  /**
   * 0 shows the help text, 1 the about text and 2 a notice about incomplete form fields.
   */
  public final void showErrorDialog(int error)
  {
    String message = "";
    switch (error) {
      case 0:
        message = this.renderer.helpText;
        break;
      case 1:
        message = this.renderer.aboutText;
        break;
      case 2:
        message = "Please complete all fields to submit your search.";
        break;
      default:
        message = "Unknown error";
    }
    showMessage(message);
  }

  /**
   * Runs a menu item by name: page navigates with history, next moves on to the following page,
   * help and about show popups, exit quits, show_btn toggles the menu bar and soft keys, and sound
   * toggles sound.
   */
  public final void accept(MenuItem action) {
    String act = action.getName();
    if (act.equals("page")) {
      String target = action.getAction();
      gotoPage(target, true, true);
    }
    else if (act.equals("next")) {
      if (this.currentPage != null) {
        this.pageHistory.push(new Integer(this.pageIndex));
      }
      // Next wraps around, so with 4 pages, next from index 3 goes to 0; the switch itself happens
      // through loadingNext.
      if (this.pages.size() - 1 > this.pageIndex) {
        this.pageIndex += 1;
      }
      else {
        this.pageIndex = 0;
      }
      this.loadingFlag = true;
      this.loadingNext = true;



    }
    else if (act.equals("help")) {
      this.popup.setMode(0);
      showErrorDialog(0);

    }
    else if (act.equals("about")) {
      this.popup.setMode(1);
      showErrorDialog(1);
    }
    else if(act.equals("exit")) {

      MainMidlet.midlet.exitApp();
    }else if(act.equals("show_btn")) {
      menuBarVisible = !menuBarVisible;
      renderer.softkeysVisible = menuBarVisible;
      // Hidden soft keys set the status height to 0; showing them again restores it.
      if (menuBarVisible) {
        statusHeight = normalFont.getHeight() + 1;
      }
        repaint();


    }else if (act.equals("sound")) {
      soundEnabled = !soundEnabled;
      if(!soundEnabled) {
        stopMusic();
      }
    }
  }

  /**
   * Stops page music, releases the page and its timed tasks, and leaves currentPage null.
   */
  final void releaseCurrentPage()
  {
    if (this.currentPage != null) {
      stopPageMusic();
      this.currentPage.release(true);
      this.taskRunner.clear();
    }
    this.currentPage = null;
    System.gc();
  }


  /**
   * Makes the current page live; when loadPage is true, the page is first taken from pages at
   * pageIndex. It measures the page, sets the layout heights and the scroller, resets focus,
   * restarts timed tasks, follows an auto-forward page, and restores scroll and focus when the
   * page is reached again through history.
   */
  final void activatePage(boolean loadPage)
  {
    // state -1 marks that no link or back request is in flight.
    state = -1;
    if (platform.equals("RIMThumbWheel")) {
      if (this.pageIndex == 0) {
        removeCommand(backCommand);
      } else {
        addCommand(backCommand);
      }
    }
    if (loadPage) {





      this.currentPage = ((Page)this.pages.elementAt(this.pageIndex));
    }

    this.popupVisible = false;
    if (this.currentPage != null) {
      InputField.repaintAll = true;

      this.currentPage.activate();
      this.currentPage.measure(this.smallFont, this.screenWidth);

      if (this.topImage != null) {
        this.topHeight = this.topImage.getHeight();
      }

      if (this.renderer.softkeysVisible == false) {
        this.statusHeight = 0;
      }

      // The menu bar height comes from the first selected image, or is 11 rows for captions.
      if ((this.menuBarVisible) && (!this.imageGrid)) {
        if ((!this.captionMode) && (this.menuImagesReady)) {
          if (this.menuImages[0][1] != null)
            this.captionHeight = this.menuImages[0][1].getHeight();
        }
        else {
          if (this.captionMode) {
            this.captionHeight = 11;
          }
        }
      }
      updateLayout();
      this.scroller.reset(this.contentHeight, this.currentPage.contentHeight);
      this.marquee.backgroundImage = currentBackground();
      this.marquee.releaseBuffer();

      computeScrollBounds();
      // The grid page starts with focus on its first cell; other pages start with nothing focused
      // and the first element as the candidate.
      if(gridMenu && pageIndex == 0) {
        currentPage.setSelectedIndex(0);
        this.focusIndex = 0;
        this.candidateIndex = 0;
        fullRepaint = true;
      } else {
        this.currentPage.setSelectedIndex(-1);
        this.focusIndex = -1;
        this.candidateIndex = 0;

      }


      this.pageStartTime = 0;
      this.renderer.reset();

      this.layoutDirty = true;
      requestRepaint();

      this.taskRunner.clear();
      boolean freshTasks = false;
      // Hidden link elements are timed tasks; each is restarted and handed to the task runner.
      for (int n = 0; n < this.currentPage.links.size(); n++)  {
        Element e = this.currentPage.getLinkElement(n);

        if (e.isHidden()) {
          TimedTask task = (TimedTask)e;
          task.restart();
          this.taskRunner.addTask(task);
          freshTasks = true;
        }
      }

      if (freshTasks) {
        this.taskRunner.resumeTasks();
      }

      // A visible page with an action is forwarded by followForward.
      followForward(this.currentPage);



      if ((!this.navStack.empty()) && (this.currentPage != null) && (this.currentPage.keepHistory))
      {

        HistoryEntry tos = (HistoryEntry)this.navStack.peek();

        // returning to the page on top of the history restores its scroll position and focus
        boolean poppedEntry = false;
        // The entry's key is matched the way history entries are made: by URL for downloaded
        // pages, by name for named pages, and by index otherwise.
        if (this.currentPage.isComplete()) {
          if (this.currentPage.url.equals(tos.getUrl()))
          {
            this.navStack.pop();
            poppedEntry = true;
          }

        }
        else if ((this.currentPage.name != null) && (this.currentPage.name.length() > 0))
        {
          if (this.currentPage.name.equals(tos.getUrl()))
          {
            this.navStack.pop();
            poppedEntry = true;
          }

        }
        else if (new Integer(this.pageIndex).toString().equals(tos.getUrl()))
        {
          this.navStack.pop();
          poppedEntry = true;
        }

        if (poppedEntry) {
          scroller.setPosition(tos.getScroll());
          this.currentPage.scrollY = this.scroller.getPosition();
          this.marquee.setContentTop(-this.currentPage.scrollY);
          this.focusIndex = tos.getFocus();
          this.currentPage.setSelectedIndex(this.currentPage.toLinkIndex(this.focusIndex));
        }
      }

    }
  }

  /**
   * Focuses the first selectable element only if it lies within the scroll limits, so paint takes
   * focus only when the top of the page is in view.
   */
  private void focusFirstLink() {
    int count = this.currentPage.selectable.size();
    if (count > 0) {
      int y = this.currentPage.getSelectableElement(0).getY();
      if ((y >= this.scrollTopLimit - this.currentPage.scrollY) && 
              (y <= this.scrollBottomLimit - this.currentPage.scrollY)) {
        this.focusIndex = 0;
        this.currentPage.setSelectedIndex(this.currentPage.toLinkIndex(this.focusIndex));
        if(marquee.getImage() != null) {
          marquee.refresh(false);
        }
      }
    }
  }

  /**
   * Creates the sound helper on first use, and returns false without playing when sound is off.
   */
  public final boolean playMedia(String url) {
    if (this.deviceActions == null) {
      this.deviceActions = new DeviceActions(this);
    }
    if (!this.soundEnabled) {
      return false;
    }
    return this.deviceActions.play(url);
  }

  /**
   * Stops background, page and link sound; it does nothing before the sound helper exists.
   */
  final void stopMusic() {
    if (this.deviceActions == null) {
      return;
    }
    if (this.bgMusicActive) {
      this.deviceActions.stop();
      this.bgMusicActive = false;
    }
    stopPageMusic();
    stopVideoSound();
  }

  /**
   * Plays the background music if there is a URL and loops remain. When playback does not start,
   * the loop count is set to zero, so paint does not keep trying again.
   */
  private boolean startBgMusic() {
    if ((this.musicUrl != null) && (!this.musicUrl.equals("")) && (this.musicLoopCount > 0)) {
      this.bgMusicActive = playMedia(this.musicUrl);
    } else {
      this.bgMusicActive = false;
    }
    if (!this.bgMusicActive) {
      this.musicLoopCount = 0;
    }
    return this.bgMusicActive;
  }

  /**
   * Page music replaces the background music, and the remaining background loops are dropped.
   */
  public final void startPageMusic() {
    if ((this.currentPage.musicUrl != null) && (!this.currentPage.musicUrl.equals(""))) {
      this.musicLoopCount = 0;
      stopMusic();
      this.pageMusicActive = playMedia(this.currentPage.musicUrl);
      return;
    }
    this.pageMusicActive = false;
  }

  private void stopPageMusic() {
    if (this.pageMusicActive) {
      this.deviceActions.stop();
      this.pageMusicActive = false;
    }
  }

  private void stopVideoSound() {
    if (this.mediaPlaying) {
      this.deviceActions.stop();
      this.mediaPlaying = false;
    }
  }

  public final void setVariable(String key, String value) {
    this.variables.put(key, value);
  }

  /**
   * Appends the page and registers its name: a visible page's name maps to its action URL, any
   * other page's name to its index. Example: a page that is not visible, named news and added as
   * the third page, maps news to 2.
   */
  public final void addPage(Page page, String name) {
    this.pages.addElement(page);
    if ((name != null) && (name.length() > 0)) {
      if (page.isVisible()) {
        setVariable(name, page.getAction());
        return;
      }
      setVariable(name, new Integer(this.pages.size() - 1).toString());
    }
  }

  /**
   * Records the page being left in the history when record is set: gotoPage calls it for a
   * followed link, and a form's post before its request.
   */
  final void recordHistory(String url, boolean record) {
    int depth = this.navStack.size();
    if ((this.currentPage != null) && record && (this.currentPage.keepHistory)) {
      // Downloaded pages are recorded by source URL unless url names the same page, named local
      // pages by their name, and the others by their index.
      if (this.currentPage.isComplete()) {
        if (!this.currentPage.url.equals(url)) {
          pushHistory(this.currentPage.getSourceUrl());
        }
      } else if ((this.currentPage.name != null) && (this.currentPage.name.length() > 0)) {
        pushHistory(this.currentPage.name);
      } else {
        pushHistory(new Integer(this.pageIndex).toString());
      }
    }
    // A link or form that added no entry leaves none for a cancel to take back.
    if (record && (state == 1) && (this.navStack.size() == depth)) {
      state = -1;
    }
  }

  public final void gotoPage(String url, boolean record, boolean cached) {
    while (true) {
      if (url.indexOf("pp://") == 0) {
        if (url.equals("pp://back")) {
          goBack();
          return;
        }
        // Home clears the history and goes to its oldest entry. A homepage setting takes
        // precedence over that, and with neither, the first page's action or index 0 is used.
        if (url.equals("pp://home")) {
          HistoryEntry first = null;
          if (!this.navStack.empty()) {
            if ((first = (HistoryEntry)this.navStack.firstElement()) != null) {
              this.navStack.removeAllElements();
              url = first.getUrl();
            }
            record = false;
          }
          String homeUrl = Settings.getProperty("homepage", true, null);
          if ((homeUrl != null) && (homeUrl.length() > 0)
                  && (!homeUrl.toLowerCase().equals("pp://home"))) {
            record = false;
            url = homeUrl;
            continue;
          }
          if ((first == null) || (url == null)) {
            Page firstPage = (Page)this.pages.elementAt(0);
            if (firstPage.getAction() != null) {
              url = firstPage.getAction();
            } else {
              this.pageIndex = 0;
              url = String.valueOf(this.pageIndex);
            }
          }
        } else if (url.equals("pp://refresh")) {
          cached = false;
          record = false;
          if (this.currentPage.isComplete()) {
            url = this.currentPage.url;
          } else if ((this.currentPage.name != null) && (this.currentPage.name.length() > 0)) {
            url = this.currentPage.name;
          } else {
            url = new Integer(this.pageIndex).toString();
          }
        } else {
          if (url.equals("pp://exit")) {
            MainMidlet.midlet.exitApp();
            return;
          }
          url = url.substring(5);
        }
      }
      recordHistory(url, record);
      if ((url.indexOf("http://") == 0) || (url.indexOf("https://") == 0)) {
        break;
      }
      // page names are aliases for a page number or another url
      String alias = (String)this.variables.get(url);
      if (alias != null) {
        record = false;
        url = alias;
        continue;
      }
      // Anything else must be a page number; a string that is not one makes parseInt throw to the
      // caller. Visible pages are forwarded to their action, and other pages become pageIndex and
      // load through loadingNext.
      int index = Integer.parseInt(url);
      Page page = (Page)this.pages.elementAt(index);
      if (page.isVisible()) {
        followForward(page);
        return;
      }
      this.pageIndex = index;
      this.loadingFlag = true;
      this.loadingNext = true;
      return;
    }
    // With cached set, a stored copy is parsed and shown without a request; otherwise, or when no
    // usable copy exists, a GET request starts.
    if (cached) {
      Page page = null;
      byte[] data = PageCache.load(url);
      if (data != null) {
        page = parsePage(data, url);
      }
      if (page != null) {
        loadPage(page);
        return;
      }
    }
    startRequest(url, "get", "", null);
  }

  /**
   * Handles a visible page with an action. Refresh mode 2 navigates to the action. Mode 1 opens it
   * outside the application with spaces encoded, so 'a b' becomes 'a%20b', and exits the
   * application if openUrl returns true.
   */
  private void followForward(Page page) {
    String url = page.getAction();
    if (page.isVisible() && (url != null) && (url.length() > 0)) {
      if (page.getRefreshMode() == 2) {
        gotoPage(page.getAction(), false, true);
        repaint();
        return;
      }
      if (page.getRefreshMode() == 1) {
        if (url == null) {
          return;
        }
        String rest = url;
        StringBuffer buffer = new StringBuffer();
        int space;
        for (; (space = rest.indexOf(' ')) != -1; rest = rest.substring(space + 1)) {
          if (space > 0) {
            buffer.append(rest.substring(0, space));
          }
          buffer.append("%20");
        }
        buffer.append(rest);
        if (this.deviceActions == null) {
          this.deviceActions = new DeviceActions(this);
        }
        if (DeviceActions.openUrl(buffer.toString())) {
          MainMidlet.midlet.exitApp();
        }
      }
    }
  }

  /**
   * Activates a link element. Form fields (types 8 and 9) start editing; otherwise linkType picks
   * music, video, sms, wap, dial or page navigation, and an empty type means goto.
   */
  final void handleLink(Element link) {
    if (this.deviceActions == null) {
      this.deviceActions = new DeviceActions(this);
    }
    if ((link.linkType == null) || (link.linkType.length() == 0)) {
      link.linkType = "goto";
    }
    if (link.type == 8) {
      FormInput field = (FormInput)link.payload;
      field.edit(this.currentPage);
      if (this.marquee.getImage() != null) {
        this.marquee.refresh(true);
      }
      this.layoutDirty = true;
      return;
    }
    if (link.type == 9) {
      InputField field = (InputField)link.payload;
      field.activate(this.currentPage);
      if (this.marquee.getImage() != null) {
        this.currentPage.paintButton(this.marquee.getBufferGraphics(), this.marquee.getPaintOffset(), link, field);
      }
      return;
    }
    // Music is only marked here; the next paint shows Buffering and starts it.
    if (link.linkType.equals("music")) {
      this.bufferingMedia = true;
      this.videoUrl = link.href;
    } else if (link.linkType.equals("video")) {
      this.videoUrl = link.href;
      this.musicLoopCount = 0;
      stopMusic();
      this.currentPage.deactivate();
      this.mediaPlaying = true;
      this.videoCanvas = new VideoCanvas(MainMidlet.midlet, this, link.href, link.param);
    } else if (link.linkType.equals("sms")) {
      this.deviceActions.sendSmsAsync(link.href, link.param);
    } else if (link.linkType.equals("wap")) {
      if (this.linkOpening) {
        return;
      }
      this.linkOpening = true;
      String rest = link.href.trim();
      StringBuffer buffer = new StringBuffer();
      int space;
      for (; (space = rest.indexOf(' ')) != -1; rest = rest.substring(space + 1)) {
        if (space > 0) {
          buffer.append(rest.substring(0, space));
        }
        buffer.append("%20");
      }
      buffer.append(rest);
      // The application exits after a wap link when the link asks for it or openUrl returns true,
      // except on one platform.
      boolean exit = DeviceActions.openUrl(buffer.toString());
      if ((link.exitAfter || exit) && !platform.equals("LG")) {
        MainMidlet.midlet.exitApp();
      }
      this.linkOpening = false;
    } else if (link.linkType.equals("dial")) {
      if (this.linkOpening) {
        return;
      }
      this.linkOpening = true;
      // phone numbers are dialled with their spaces removed
      String rest = link.href.trim();
      // For example, '12 34 56' is dialled as '123456'.
      StringBuffer buffer = new StringBuffer();
      int space;
      for (; (space = rest.indexOf(' ')) != -1; rest = rest.substring(space + 1)) {
        if (space > 0) {
          buffer.append(rest.substring(0, space));
        }
      }
      buffer.append(rest);
      // When dial returns false, the application suspends or, with exitAfter, marks itself paused
      // so that showNotify exits on return; when dial returns true, and always on one platform, it
      // exits.
      if (!DeviceActions.dial(buffer.toString()) && !platform.equals("Motorola")) {
        if (link.exitAfter) {
          MainMidlet.paused = true;
          MainMidlet.midlet.notifyPaused();
        } else {
          MainMidlet.midlet.suspendApp();
        }
      } else {
        MainMidlet.midlet.exitApp();
      }
      this.layoutDirty = true;
      this.linkOpening = false;
    } else if (link.linkType.equals("goto") || link.linkType.equals("relay")) {
      // A goto drops pending requests and responses, sets state to 1 so that Back can cancel it,
      // and navigates with history and cache.
      this.requestManager.clear();
      this.responseQueue.removeAllElements();
      state = 1;
      gotoPage(link.href, true, true);
      this.layoutDirty = true;
    }
    requestRepaint();
  }

  /**
   * Called when the background music stops: one loop is spent, and a new ResourceLoader is started
   * for rootUrl with this canvas.
   */
  final void onMusicStopped() {
    if (this.bgMusicActive) {
      this.bgMusicActive = false;
      this.musicLoopCount--;
    }
    String midletClass = MainMidlet.midlet.getAppProperty("MIDlet-1");
    if (midletClass != null) {
      midletClass = midletClass.substring(midletClass.lastIndexOf(',') + 1).trim();
    }
    this.mediaPlaying = false;
    pageLoader = new ResourceLoader(rootUrl, null, this, midletClass);
    pageLoader.start();
  }

  /**
   * The finished loader is dropped, so the progress bars stop reading it.
   */
  public final void onLoaded(ResourceLoader loader) {
    pageLoader = null;
  }

  /**
   * Returns from the video screen to this canvas and starts a new ResourceLoader, as after music.
   */
  final void resumeMain() {
    this.videoCanvas = null;
    Display.getDisplay(MainMidlet.midlet).setCurrent(this);
    String midletClass = MainMidlet.midlet.getAppProperty("MIDlet-1");
    if (midletClass != null) {
      midletClass = midletClass.substring(midletClass.lastIndexOf(',') + 1).trim();
    }
    this.mediaPlaying = false;
    pageLoader = new ResourceLoader(rootUrl, null, this, midletClass);
    pageLoader.start();
  }

  final void stopVideo() {
    if (this.videoCanvas == null) {
      return;
    }
    this.videoCanvas.stop();
  }

  /**
   * Sets the screen rows where focus may rest. At the top of the page the limits run from 0 to 80%
   * of the content, or to the footer when the page fits. Once scrolled they run from 20% to 80%,
   * so content 200 below a 40-row header gives 80 to 200, and at the bottom of the page the lower
   * limit reaches the footer.
   */
  private void computeScrollBounds() {
    if (this.currentPage.scrollY >= 0) {
      this.currentPage.scrollY = 0;
      this.scrollTopLimit = 0;
      if (this.currentPage.contentHeight <= this.contentHeight) {
        this.scrollBottomLimit = this.screenHeight - this.footerHeight;
        return;
      }
      this.scrollBottomLimit = this.contentHeight * 80 / 100 + this.headerHeight;
      return;
    }
    // focus may only move to links between 20% and 80% of the visible area
    this.scrollTopLimit = this.contentHeight * 20 / 100 + this.headerHeight;
    this.scrollBottomLimit = this.contentHeight * 80 / 100 + this.headerHeight;
    int minScroll;
    if (this.currentPage.contentHeight < this.contentHeight) {
      minScroll = 0;
    } else {
      minScroll = this.contentHeight - this.currentPage.contentHeight;
    }
    if (this.currentPage.scrollY <= minScroll) {
      this.scrollBottomLimit = this.screenHeight - this.footerHeight;
    }
  }

  /**
   * Moves focus one element in direction, 1 down and -1 up, and scrolls when the next element lies
   * outside the limits or focus is at an end; with no selectable elements it only scrolls. A
   * focused form decides the next element, and entering another form lands on its head or tail. It
   * returns 0 on every path.
   */
  private int moveFocus(int direction)
  {
    if (this.currentPage == null) {
      return 0;
    }

    // Reversing the direction stops the ongoing scroll first.
    int prev = scroller.getDirection();
    if (((direction == 1) && (prev < 0)) || ((direction == -1) && (prev > 0))) {
      scroller.stop();
    }
    computeScrollBounds();

    int count = this.currentPage.selectable.size();
    if (count == 0) {
      scroller.scroll(direction);
      return 0;
    }

    NullNavigator navigator = this.currentPage.focusedForm;
    Element nextElement = null;
    Element prevElement = null;

    if (this.focusIndex >= count)
      this.focusIndex = (count - 1);
    int focusY = 0;
    if (this.focusIndex >= 0) {
      focusY = this.currentPage.getSelectableElement(this.focusIndex).getY();
    }
    // If the focused element is already outside the limits in the direction of travel, focus stays
    // and only scrolling happens.
    if ((this.focusIndex >= 0) && (((direction < 0) && (focusY < this.scrollTopLimit - this.currentPage.scrollY)) ||
            ((direction > 0) && (focusY > this.scrollBottomLimit - this.currentPage.scrollY))))
    {
      this.candidateIndex = this.focusIndex;
    } else if (this.focusIndex >= 0) {
      if (navigator != null) {
        if (direction > 0) {
          nextElement = navigator.getNext();
          if (nextElement == null) {
            this.candidateIndex = (this.currentPage.indexOfLink(navigator.getLast()) + 1);
          } else {
            this.candidateIndex = this.currentPage.indexOfLink(nextElement);
          }
        }
        else {
          prevElement = navigator.getPrevious();
          if (prevElement == null) {
            this.candidateIndex = (this.currentPage.indexOfLink(navigator.getFirst()) - 1);
            Element e = this.currentPage.getSelectableElement(this.candidateIndex);

            if ((e != null) && (e.parent != null))
            {
              this.candidateIndex = this.currentPage.indexOfLink(e.parent.getTail());
            }
          }
          else {
            this.candidateIndex = this.currentPage.indexOfLink(prevElement);
          }
        }
      } else {
        // Without a form, the candidate is the next index.
        this.candidateIndex = (this.focusIndex + direction);
      }
    }
    boolean jumpedForm = false;
    Element e;
    // Moving past either end goes back to the form's current element, or clamps to the first or
    // last element.
    if (this.candidateIndex < 0) {
      if (navigator != null) {
        this.candidateIndex = this.currentPage.indexOfLink(navigator.getCurrent());
        jumpedForm = true;
      } else {
        this.candidateIndex = 0;
      }
    }
    if (this.candidateIndex > count - 1) {
      if (navigator != null) {
        this.candidateIndex = this.currentPage.indexOfLink(navigator.getCurrent());
        jumpedForm = true;
      } else {
        this.candidateIndex = (count - 1);
      }
    }

    // entering another form lands on its first or last element
    if((this.candidateIndex != this.focusIndex)) {
      e = this.currentPage.getSelectableElement(this.candidateIndex);
      if((e != null) && (e.parent != null)) {
        if(this.currentPage.focusedForm != e.parent) {
          if (direction < 0) {
            this.candidateIndex = this.currentPage.indexOfLink(e.parent.getTail());
          } else {
            this.candidateIndex = this.currentPage.indexOfLink(e.parent.getHead());
          }

        }
      }
    }
    int candidateY = 0;
    if (this.candidateIndex >= 0) {
      candidateY = this.currentPage.getSelectableElement(this.candidateIndex).getY();
    }

    // Scrolls when the candidate is outside the focus window, when focus is on the first element
    // going up on a scrolled page, when it is on the last element going down, or after leaving a
    // form.
    if ((candidateY < this.scrollTopLimit - this.currentPage.scrollY) || (candidateY > this.scrollBottomLimit - this.currentPage.scrollY)
            || (((this.focusIndex == 0) || jumpedForm) && (this.currentPage.scrollY != 0) && (direction < 0))
            || (((this.focusIndex == count - 1) || jumpedForm) && (direction > 0)))
    {
      scroller.scroll(direction);
    }

    // Focus moves only once the candidate is inside the window; otherwise later scroll steps in
    // updateScroll pick it up.
    if ((this.candidateIndex != this.focusIndex) && (candidateY >= this.scrollTopLimit - this.currentPage.scrollY) && (
            (candidateY <= this.scrollBottomLimit - this.currentPage.scrollY)))
    {
      this.focusIndex = this.candidateIndex;
      this.currentPage.setSelectedIndex(this.currentPage.toLinkIndex(this.focusIndex));
      if (navigator != null) {
        if (prevElement != null) {
          navigator.selectPrevious();
        }
        else if (nextElement != null) {
          navigator.selectNext();
        }
      }

      this.layoutDirty = true;
      this.linkChanged = true;
    }

    if(this.marquee.getImage() != null) {
      marquee.update();
    }

    return 0;
  }

  /**
   * Called on each page frame. It stops the loop when idle; otherwise it advances the scroller one
   * step, scrolls the marquee to match and moves focus to follow the scroll. It returns 0 when
   * nothing scrolled and 1 otherwise.
   */
  private int updateScroll()
  {
    try {
      if (this.currentPage == null) {
        return 0;
      }
      this.scroller.setContentHeight(this.currentPage.contentHeight);
      this.layoutDirty = true;

      // nothing is moving or loading: stop the repaint loop
      if ((!this.scroller.isMoving()) && ((!this.imageGrid) || (this.currentPage != this.pages.elementAt(0))) && (!this.popupVisible) && (!this.pendingLoad) && (!this.loadingNext)
              && ((this.currentPage == null) || (!this.currentPage.floating)) && ((this.mediaController == null) || (!this.mediaController.loading))
              && ((this.requestManager == null) || (!RequestManager.busy)) && (this.responseQueue.size() == 0) && (dragStartY < 0))
      {
        // Pages that redraw their chrome on every frame keep the loop alive and only skip the full
        // redraw.
        if (this.currentPage.redrawChrome) {
          this.layoutDirty = false;
          return 0;
        }
        this.loopActive = false;
        return 0;
      }
      this.layoutDirty = true;
      int scrollDir = this.scroller.getDirection();

      if (scrollDir == 0) {
        return 0;
      }

      // priorScroll minus the new position is the distance moved, and it is passed to the marquee
      // with its sign.
      int priorScroll = this.scroller.getPosition();
      this.scroller.step();

      this.currentPage.scrollY = this.scroller.getPosition();


      if (this.marquee.getImage() != null) {
        this.marquee.setContentHeight(this.currentPage.contentHeight);
        this.marquee.setViewHeight(this.contentHeight);
        if (scrollDir > 0) {
          this.marquee.scrollDown(priorScroll - this.currentPage.scrollY);
        } else if (scrollDir < 0) {
          this.marquee.scrollUp(priorScroll - this.currentPage.scrollY);
        }

        this.marquee.update();
      }
      computeScrollBounds();

      NullNavigator navigator = this.currentPage.focusedForm;
      Element prevElement = null;
      Element nextElement = null;

      int count = this.currentPage.selectable.size();

      // Clamps the candidate into range before its Y is read.
      if (this.candidateIndex < 0) {
        this.candidateIndex = 0;
      } else if ((count > 0) && (this.candidateIndex >= count)) {
        this.candidateIndex = (count - 1);
      }

      int start = 0;
      if ((this.candidateIndex >= 0) && (count > 0)) {
        start = this.currentPage.getSelectableElement(this.candidateIndex).getY();
      }


      int focusPositionY;
      // Scrolling up with the candidate below the window moves the candidate one element up;
      // scrolling down with it above the window moves it one element down.
      if ((scrollDir < 0) && (count > 0) && (this.candidateIndex > 0) && (start >= this.scrollBottomLimit - this.currentPage.scrollY)) {
        if (navigator != null) {
          navigator.selectPrevious();
          prevElement = navigator.getPrevious();
          if (prevElement == null) {
            this.candidateIndex = (this.currentPage.indexOfLink(navigator.getFirst()) - 1);
          } else {
            this.candidateIndex = this.currentPage.indexOfLink(prevElement);
          }
        } else {
          this.candidateIndex -= 1;
        }
      }
      if ((scrollDir > 0) && (count > 0) && (this.candidateIndex < count - 1) && (start <= this.scrollTopLimit - this.currentPage.scrollY)) {
        if (navigator != null) {
          navigator.selectNext();
          nextElement = navigator.getNext();
          if (nextElement == null) {
            this.candidateIndex = (this.currentPage.indexOfLink(navigator.getLast()) + 1);
            if (this.candidateIndex >= count) {
              this.candidateIndex = (count - 1);
            }
          } else {
            this.candidateIndex = this.currentPage.indexOfLink(nextElement);
          }
        } else {
          this.candidateIndex += 1;
        }
      }



      if ((this.candidateIndex >= 0) && (count > 0)) {
        start = this.currentPage.getSelectableElement(this.candidateIndex).getY();
      }

      // Focus moves to the candidate once the candidate is inside the window.
      if ((count > 0) && (this.candidateIndex >= 0) && (this.candidateIndex != this.focusIndex) && (start >= this.scrollTopLimit - this.currentPage.scrollY) && 
              (start <= this.scrollBottomLimit - this.currentPage.scrollY))
      {
        if (navigator != null) {
          if (this.candidateIndex > this.focusIndex)
            navigator.selectNext();
          else {
            navigator.selectPrevious();
          }
        }

        this.focusIndex = this.candidateIndex;
        this.currentPage.setSelectedIndex(this.currentPage.toLinkIndex(this.focusIndex));
        if (navigator != null) {
          if (prevElement != null) {
            navigator.selectPrevious();
          }
          else if (nextElement != null) {
            navigator.selectNext();
          }
        }

        this.linkChanged = true;
        return 1;
      }

      focusPositionY = 0;
      if (this.focusIndex >= 0) {
        focusPositionY = this.currentPage.getSelectableElement(this.focusIndex).getY();
      }

      // the focused link scrolled out of view
      if ((scrollDir != 0) && (count > 0) && (this.focusIndex >= 0) && (
              (focusPositionY < this.scrollTopLimit - this.currentPage.scrollY) || (focusPositionY > this.scrollBottomLimit - this.currentPage.scrollY)))
      {
        this.focusIndex = -1;
        this.currentPage.setSelectedIndex(-1);
        this.linkChanged = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return 1;
  }

  /**
   * True when bit 0x2 is set, so 3 gives true and 1 gives false.
   */
  private static boolean hasFlag(byte flags)
  {
    if (flags == (flags | 0x2)) {
      return true;
    }
    return false;
  }

  /**
   * Makes a parsed page current: clears the loading flags and state, releases the old page and
   * activates the new one. The page's visible flag is cleared during activatePage, so the
   * followForward call inside it does not forward the page again, and is restored afterwards.
   */
  private void loadPage(Page page)
  {
    this.loadingNext = false;
    this.pendingLoad = false;
    state = -1;
    releaseCurrentPage();
    while (startupRunning()) {
      try {
        this.currentPage = page;
        if (this.currentPage != null) {
          boolean visibleFlag = this.currentPage.isVisible();
          this.currentPage.setVisible(false);
          activatePage(false);
          startPageMusic();
          this.currentPage.setVisible(visibleFlag);
        }
        return;

      } catch (OutOfMemoryError ome) {

        if (hasFlag((byte)3)) {
          stop(false);
          return;
        }
      }
    }
  }

  /**
   * Shared running flag, read under the class lock; stop clears it, and paint then begins the exit
   * sequence.
   */
  private static synchronized boolean startupRunning()
  {
    return running;
  }

  public static synchronized void stop(boolean restart)
  {
    running = false;
  }

  /**
   * A page's own loaded background takes precedence over the document background.
   */
  private Image currentBackground() {
    if (this.currentPage != null) {
      Image image = this.currentPage.getBackgroundImage();
      if ((image != null) && (image != placeholderImage)) {
        return image;
      }
    }
    return this.backgroundImage;
  }
}
