/*
 * Displays a book that ships as resource files, one page at a time, with inline links, bookmarks,
 * search and saved reading settings. The constructor loads cfg.dat, picks a canvas class and
 * starts a worker thread. User input from keys, pointer and form commands does no drawing itself;
 * it posts {code, argument} messages to a queue. The worker thread takes those messages in run and
 * renders pages into an off-screen image, which paint then copies to the screen, sometimes as a
 * sliding animation. Book text is read in 4096-char blocks with every char XORed with the
 * passcode. Settings live in numbered records of a record store, and loadSettings must read them
 * in the same order that saveSettings writes them.
 */
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * The MIDlet is both the command listener for every form and the Runnable for the worker thread.
 * keyPressed, paint, pointerPressed and postMessage are synchronized on this instance, so input
 * handling, painting and queueing never overlap with each other.
 */
public class TBookMIDlet extends MIDlet implements CommandListener, Runnable
{
    /**
     * The FORM_ values tell showForm which commands to add: FORM_OPTIONS adds OK and Cancel,
     * FORM_INFO adds Back, and any other value such as 0 adds none.
     */
    private static final int FORM_OPTIONS = 100;
    private static final int MSG_AFTER_SHOW = 6;
    private static final int FORM_EXTRA = 102;
    /**
     * The MSG_ codes are queued by postMessage and dispatched by the switch in run. MSG_TICK is 0,
     * and takeMessage also returns 0 when the queue stays empty for 100 ms, so the tick branch
     * runs at least every 100 ms or so while idle.
     */
    private static final int MSG_REDRAW = 1;
    private static final int MSG_INIT = 7;
    private static final int MSG_SHOW_IMAGE = 8;
    private static final int MSG_NEXT_PAGE = 2;
    private static final int MSG_TICK = 0;
    private static final int FORM_INFO = 101;
    private static final int MSG_PREV_PAGE = 3;
    private static final int MSG_SYNC_LINKS = 5;
    private static final int MSG_ANIMATE = 9;
    private static final int MSG_SEARCH = 4;
    /**
     * The PAGE_ values are stored in pageMode and choose how drawPage combines pageImage, the new
     * page, with pageImageBack, the page shown before it.
     */
    private static final int PAGE_SLIDE_BACKWARD = 202;
    private static final int PAGE_STILL = 200;
    private static final int PAGE_SLIDE_FORWARD = 201;
    /**
     * Seconds between automatic page turns while autoScroll is on. The auto-scroll form rejects
     * entries below 1 and keeps the old value instead.
     */
    private int autoPageSeconds;
    private boolean autoScroll;
    /**
     * The colour arrays are indexed by colorScheme and each holds colorCount entries read from
     * cfg.dat.
     */
    private int[] backColors;
    /**
     * lightMode 1 keeps the backlight at lightLevel all the time. For any other mode the light
     * stays on for 10*(lightMode-1) seconds after the last input. For example, mode 3 gives 20 s,
     * and mode 0 gives a negative window, so the light goes out unless auto scroll is on.
     */
    private int lightMode;
    private int lightLevel;
    private Image backgroundImage;
    /**
     * There are bookmarkSlots entries, and slot 0 is always the newest. A position of 0 or less
     * marks an empty slot, which the bookmark list leaves out.
     */
    private String [] bookmarkTexts;
    private int[] bookmarkPositions;
    /**
     * Number of chars in the book, read from cfg.dat. initApp replaces a value of 0 or less with
     * 8000.
     */
    private int textLength;
    /**
     * Four cache slots of 4096 chars each, filled by charAt. The block held by each slot is
     * recorded in loadedBlocks.
     */
    private char[][] charBlocks;
    private Canvas canvas;
    private TBookCanvasInit canvasInit;
    private int charSpacing;
    private int colorScheme;
    /**
     * The code and argument of the message most recently taken by takeMessage. MSG_INIT overwrites
     * msgArg before it falls through into the MSG_REDRAW branch.
     */
    private int msgCode;
    private int msgArg;
    /**
     * Index into links of the selected link. pendingLink is the selection for the page being
     * rendered, and it is copied into currentLink when the slide ends. The value links.length+1
     * means no choice, and renderPage then clamps it to the first link on the page.
     */
    private int currentLink; 
    private int pendingLink;
    /**
     * Position of the last tap inside the text area, or -1 when there is none. renderPage clears
     * it after each render in touch mode.
     */
    private int tapX, tapY; 
    /**
     * Position of the link picked so far as nearest to the tap during the current render, or -1
     * when there is none.
     */
    private int bestX, bestY; 
    private String searchText;
    /**
     * The shown pair is the range of link indices on the displayed page, with -1 for none. The
     * pending pair is built by updateLinkAt while a page renders and is moved into the shown pair
     * by advanceSlide.
     */
    private int shownFirstLink, shownLastLink; 
    private int pendingFirst, pendingLast;
    /**
     * Holds a copy of the page that was last fully shown, so a slide can move it out while
     * pageImage moves in. It is only created on MIDP 2 devices.
     */
    private Image pageImageBack; 
    private Form settingsForm;
    private Command cmdOk;
    private Form autoScrollForm;
    private Form spareForm1;
    private Command cmdCancel;
    private Form bookmarkForm;
    private Form spareForm2;
    private Form infoForm;
    private Command cmdGo;
    private ChoiceGroup [] choices;
    private Display display;
    private Form gotoForm;
    private Command cmdSelect;
    private Gauge[] gauges;
    private Command cmdVisit;
    private Command cmdBack;
    private Form lightForm;
    private long spareTimeA, spareTimeB; 
    /**
     * The record layout depends on this value, because each slot takes two records: its position
     * and its excerpt.
     */
    private final int bookmarkSlots = 5; 
    private List menuList;
    private Command cmdMenu;
    private Form searchForm;
    private Command cmdExit;
    private Form progressForm;
    private Form passwordForm;
    private RecordStore recordStore;
    private TextField[] fields;
    private DataInputStream cfgStream; 
    private int fontCount; 
    private TFont font;
    private int[] textColors;
    private int[] linkColors;
    private int fontIndex;
    /**
     * paint draws by this value: 0 black screen, 1 white screen, 2 splash, 10 full-screen link
     * image, and anything else (3 while reading) the page.
     */
    private int appState; 
    /**
     * Largest number of chars on any page rendered so far. pageDrawMs holds the time taken to
     * render that page, and both are shown in the statistics form.
     */
    private int maxPageChars; 
    /**
     * Stack of the starting positions of pages already left, newest at index 0, with -1 marking an
     * empty entry. Setting history[0] to -1 makes the next previous-page step measure backward
     * instead of jumping to a saved start.
     */
    private int[] history; 
    private TImage imageView; 
    private int imageParam; 
    private InputStream cfgInput; 
    /**
     * Set by the first key press; it ends the splash wait in MSG_INIT.
     */
    private boolean firstKeyDone; 
    private long lastInputMs; 
    private static String diagLog = ""; 
    /**
     * Chars from linkCharMin to linkCharMax are link markers, and marker c maps to links[c -
     * linkCharMin].
     */
    private int linkCharMin, linkCharMax; 
    /**
     * Time the menu list was last shown. commandAction ignores menu selections made within 400 ms
     * of that time.
     */
    private long listOpenMs; 
    private long lastPageMs;
    /**
     * Position used by the first option of the go-to form when it is 0 or greater.
     */
    private int lineSpacing, textMargin, startPos;
    private int spareInt, spareInt2;
    private Image splashImage; 
    private Image linkLineImage; 
    private Image linkPointImage; 
    private TLinkItem links[]; 
    private int colorCount;
    /**
     * First char of the page on screen, and pageLength is its size in chars. nextPos and
     * nextPageLength describe the next page, which advanceSlide renders ahead of time.
     */
    private int readPos; 
    private int pageLength;
    private int nextPos, nextPageLength;
    /**
     * Height of the strip reserved for on-screen buttons in touch mode, which is 32 px as set in
     * loadConfig.
     */
    private int softkeyHeight, screenHeight, screenWidth; 
    private boolean isMidp2; 
    private boolean hasNokiaApi; 
    private boolean hasTouch; 
    private boolean wordWrap; 
    private boolean rotated; 
    private boolean active; 
    /**
     * Set by measureLine for the line it has just measured. renderPage then draws that line
     * starting from the opposite edge.
     */
    private boolean rtlSeen; 
    /**
     * True from startSlide until advanceSlide finishes the slide.
     */
    private boolean animating;
    private int pageMode;
    private boolean spareFlag;
    /**
     * Distance the current slide has moved, from 0 up to the screen height, or the screen width
     * when rotated.
     */
    private int slideOffset;
    /**
     * Per-frame step, how much the step shrinks each frame, the distance covered while slowing
     * down, and the number of frames the slide nominally takes.
     */
    private int slideStep, slideStepDelta, slideTotal, slideDuration;
    private boolean searchCancelled;
    private boolean searchCaseSensitive;
    private boolean searchFromStart;
    /**
     * Queue of int[2] {code, argument} pairs. The Vector's own monitor guards it and is used for
     * wait and notify.
     */
    private Vector messages = new Vector(); 
    private int sessionCount; 
    private int pageDrawMs;
    /**
     * Reading seconds from earlier sessions. The current session is added from sessionStartMs.
     */
    private int totalSeconds; 
    private TSms sms;
    private int splashSeconds;
    private long sessionStartMs;

    /**
     * When this is 1, saveSettings stores the passcode. Any other value stores 0 in its place.
     */
    private int passwordMode;
    /**
     * XORed with every char of the book data by charAt, and tested by checkPassword. The (char)
     * cast and the 0xFFFF mask mean only its low 16 bits count.
     */
    private int passcode; 
    /**
     * checkPassword reads the first 16 chars of passSalt, so the salt from cfg.dat must hold at
     * least 16 chars.
     */
    private int passHash; 
    private String passSalt; 
    /**
     * Block number held by each of the four cache slots, with -1 meaning the slot is empty.
     */
    private int[] loadedBlocks;
    /**
     * UI texts keyed by integer id. getText returns "" for a missing id, and that empty string
     * ends the loops in showMenu and showCredits.
     */
    private Hashtable strings; 
    /**
     * The appState that paint most recently drew; waitFrames polls it.
     */
    private int lastState;
    private Thread thread; 
    private Image pageImage; 
    private Image pointImage; 

    /**
     * Runs on the thread that creates the MIDlet. loadConfig comes first because the splash texts,
     * colours and links come from cfg.dat.
     */
    public TBookMIDlet()
    {
        appState = 0;
        System.out.println("eReader 5.0.8 by John Sample, (c) Sample Soft 2003-2010, www.reader.example");
        loadConfig();

        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch(Exception e){
        }

        hasNokiaApi = false;
        isMidp2 = false;
        try
        {
            String profiles = System.getProperty("microedition.profiles");
            // For example, "MIDP-2.0" contains "2" at index 5, so the result is true. A missing
            // property causes an exception that is caught here, which leaves isMidp2 false.
            isMidp2 = profiles.indexOf("2")>0;

            // Class.forName throws when the class is absent, so reaching the assignment means the
            // class exists. Any Throwable leaves hasNokiaApi false.
            if(Class.forName("com.nokia.mid.ui.DeviceControl")!=null)
                hasNokiaApi = true;
        }
        catch(Throwable e){
        }

        // Records how far initialization has got, and logState writes it on success or failure.
        int stage = 0;
        display = Display.getDisplay(this);
        Class c;

        // When the hasNokiaApi flag is set, one of two canvas classes is loaded by name. Any
        // failure clears the flag so that TBookCanvas is used instead.
        if(hasNokiaApi) 
            try{
                if(isMidp2) {
                    c = Class.forName("TBookN2Canvas");
                } else {
                    c = Class.forName("TBookN1Canvas");
                }
                stage = 1;
                canvasInit = (TBookCanvasInit) c.newInstance();
            }catch(Throwable e){
                logState(stage, e);
                hasNokiaApi = false;
            }

        if(hasNokiaApi==false)
            try {
                stage = 2;
                canvasInit = new TBookCanvas();
            }catch(Throwable e){
                logState(stage, e);
                // Without a canvas the constructor shows the error form and returns before the
                // worker thread exists, so no message is ever processed.
                showFatalError(new String[]{"init display", diagLog});
                return;
            }

        stage = 3;
        // The canvas is given this MIDlet before it is fetched and shown.
        canvasInit.setMidletA(this);
        canvas = canvasInit.getCanvasA(); 

        stage = 4;
        display.setCurrent(canvas); 

        stage = 5;
        canvas.repaint(); 

        stage = 6;
        hasTouch = false;
        // Touch support is only queried on MIDP 2. Otherwise hasTouch stays false, and no buttons
        // are drawn and no tap selection is made.
        if(isMidp2)
            hasTouch = canvasInit.isTouchScreen();
        logState(stage, null);

        lastPageMs = System.currentTimeMillis();
        lastInputMs = lastPageMs;

        // run first moves appState to 1. The MSG_INIT queued next runs initApp on the worker
        // thread, not on the caller's thread.
        thread = new Thread(this);
        thread.start();
        postMessage(MSG_INIT, 0);
    }

    /**
     * Shifts every slot down by one, dropping the oldest, and stores the current page in slot 0.
     * The position is kept at least 100 chars from the end; for example, with textLength 5000 and
     * readPos 4950 it becomes 4900. The excerpt takes up to 40 chars from the next 100, drops
     * leading whitespace and turns each whitespace run into one space. destroyApp calls this with
     * quiet set to true, which skips saving and the form.
     */
    private void addBookmark(boolean quiet){
        for(int i=bookmarkSlots-1; i>0; --i) {
            bookmarkPositions[i] = bookmarkPositions[i-1];
            bookmarkTexts[i] = bookmarkTexts[i-1];
        }

        int pos = readPos;
        if(textLength - pos < 100) 
            pos = textLength - 100; 
        if(pos<0) pos = 0;

        bookmarkPositions[0] = pos;

        // short excerpt of the text at the bookmark
        char[] chars = new char[50];
        int h = 0; 
        chars[h] = ' ';
        for(int i=0; i<100; ++i){
            char ch = charAt(pos+i);
            if(ch<=' '){
                if(h>0 && chars[h-1]!=' '){
                    chars[h++] = ' ';
                }
            } else {
                chars[h++] = ch;
            }
            if(h>=40) break;
        }
        bookmarkTexts[0] = new String(chars, 0, h);
        // An explicit bookmark is saved at once and confirmed with an info form.
        if(!quiet) {
            saveSettings();

            infoForm = new Form(getText(602));
            infoForm.append(pointImage);
            infoForm.append(new StringItem(getText(603), null));
            showForm(infoForm, FORM_INFO);
        }
    }

    /**
     * Selects link 0 and marks that no link is visible until the next page finishes its slide.
     */
    private void resetLinks(){
        currentLink = 0; 
        pendingLink = currentLink; 
        shownFirstLink = -1; 
        shownLastLink = shownFirstLink;
    }

    /**
     * Handles commands from all forms and the menu list. Each block tests which displayable and
     * command fired. A block that does not return falls through to the MSG_SYNC_LINKS at the end,
     * which shows the canvas again with the current page unchanged.
     */
    public void commandAction(Command c, Displayable d)
    {
        // Input time that drives the backlight timeout in the MSG_TICK branch.
        lastInputMs = System.currentTimeMillis(); 

        if (c == this.cmdExit)
        {
            destroyApp(true);
            notifyDestroyed();
        }

        if(c==cmdMenu)
        {
            showMenu();
            return;
        }

        if(d==menuList)
        {
            // Drops a selection made within 400 ms of opening the menu, such as the same key press
            // that opened it.
            if(listOpenMs + 400 > System.currentTimeMillis())  
                return;
            // Converts the list index into a fixed action number. A shown link occupies entry 0,
            // which becomes -2, and later entries move down by one. When text 306 has more than
            // one char, showMenu inserts it at position 8, so 8 becomes 12 and higher entries move
            // down. For example, with no link and the extra entry, index 9 becomes 8, which is
            // statistics.
            int n = menuList.getSelectedIndex();
            // the first entry is the link action when a link is shown
            if(shownFirstLink>=0){
                if(n==0)
                    n = -2;
                else
                    --n;
            }

            if(getText(306).length()>1){ 
                if(n==8) 
                    n = 12;
                else if(n>7)
                    --n;
            }
            // Cancel skips the actions and reaches the redisplay at the end.
            if(c!=cmdCancel)
            switch(n){
                case -2: 
                    // A link not handled inside the reader breaks out and ends with the redisplay.
                    if(followLink()) return;
                    break;
                case 0: 
                    showGoto();
                    return;
                case 1: 
                    addBookmark(false);
                    return; 
                case 2: 
                    showBookmarks();
                    return;
                case 3:
                    showSearch();
                    return; 
                case 4:
                    showSettings();
                    return;
                case 5:
                    showLight();
                    return; 
                case 6: 
                    showAutoScrollForm();
                    return;
                case 7: 
                    showTime();
                    return;
                case 8: 
                    showStats();
                    return;
                case 9: 
                    showCredits();
                    return;
                case 10:
                    showAbout();
                    return; 
                case 11:
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                case 12: 
                    try {
                        // platformRequest returning true means the MIDlet must exit before the
                        // request can go ahead, so the app shuts down. Otherwise it waits 500 ms
                        // and stays.
                        if(platformRequest(getText(307)))
                        {
                            destroyApp(true);
                            notifyDestroyed();
                        }
                        else
                            pause(500);
                    }
                    catch(Exception e){
                    }
                    return;
            }
        }

        // The font and slide fields are parsed with a "0" prefix, so an empty field gives 0;
        // "0"+"5" becomes 5.
        if (d==settingsForm && c==cmdOk){
            rotated = choices[0].isSelected(0);
            wordWrap = choices[1].isSelected(0);
            // Unparsable spacing keeps the old value.
            try{
                lineSpacing = Integer.parseInt(fields[0].getString());
                charSpacing = Integer.parseInt(fields[1].getString());
            } catch(Exception e){}
            int oldFont = fontIndex;
            fontIndex = Integer.parseInt("0"+fields[2].getString());
            colorScheme = choices[4].getSelectedIndex(); 

            slideDuration = Integer.parseInt("0"+fields[3].getString());
            saveSettings(); 
            // The font is only reloaded when its index changed; loadFont also resets the link
            // selection.
            if(oldFont!=fontIndex) 
                loadFont(); 
            // Clearing history[0] makes the next previous-page step measure backward with the new
            // layout instead of jumping to a start computed with the old metrics.
            history[0]=-1; 
            postMessage(MSG_REDRAW, readPos); 
            return;
        }

        // The gauge range is 0 to 100, so lightLevel stays in that range.
        if(d==lightForm && c==cmdOk){
            lightMode = choices[0].getSelectedIndex();
            lightLevel = gauges[0].getValue();
            saveSettings();
        }

        // Option 2 goes to textLength+1, which MSG_REDRAW treats as past the end and answers by
        // rendering backward from the last char.
        if(d==gotoForm && c==cmdGo){
            int pos;
            switch(choices[0].getSelectedIndex()){
                case 0: 
                    if(startPos>=0)
                        postMessage(MSG_REDRAW, startPos);
                    else
                        postMessage(MSG_REDRAW, 0);
                    return; 
                case 1: 
                    postMessage(MSG_REDRAW, 0); 
                    return; 
                case 2: 
                    postMessage(MSG_REDRAW, textLength+1);
                    return; 
                case 3: 
                    try{ 
                        pos = Integer.parseInt(fields[0].getString());  
                        // A percentage of 100 or more becomes 101, so the position lands past the
                        // end and shows the last page. For example, 25 of 8000 chars gives 2000,
                        // and text that cannot be parsed gives 0.
                        if(pos>=100) pos = 101;  
                    }catch(Exception e){ 
                        pos = 0;
                    }
                    postMessage(MSG_REDRAW, pos * textLength/100);
                    return; 
            }
        }

        if(d==bookmarkForm && c==cmdGo){
            // Worked example: with positions {0, 500, 900, ...}, choice 0 passes the empty slot 0
            // and becomes 1. The loop bound uses the updated choice, so it ends at slot 1.
            int choice = choices[0].getSelectedIndex();
            if(choice>=0) {
                // The list skips empty slots (position 0), so choice counts filled slots only.
                for(int i=0; i<=choice; ++i)
                    if(bookmarkPositions[i]<=0) ++choice;
                postMessage(MSG_REDRAW, bookmarkPositions[choice]);
                return;
            }
        }

        // A number below 1, or text that cannot be parsed, keeps the previous autoPageSeconds.
        if(d==autoScrollForm && c==cmdOk){
            autoScroll = choices[0].isSelected(0); 
            int p;
            try{
                p = Integer.parseInt(fields[0].getString());  
                if(p<1) 
                    p = autoPageSeconds;
            } catch(Exception e){
                p = autoPageSeconds;
            }
            autoPageSeconds = p;
            saveSettings();
        }

        // searchFromStart scans from char 0; otherwise the scan starts at the first char of the
        // current page. The worker runs findText while the progress form shows how far it has got.
        if(d==searchForm && c==cmdOk) {
            searchText = fields[0].getString(); 
            searchFromStart = choices[0].isSelected(0); 
            searchCaseSensitive = choices[0].isSelected(1); 
            searchCancelled = false; 
            if(searchFromStart){
                postMessage(MSG_SEARCH, 0);
                showSearchProgress(0);
            }
            else {
                postMessage(MSG_SEARCH, readPos);
                showSearchProgress(readPos);
            }
            return;
        }

        // findText checks this flag after each char and stops with -1.
        if(d==progressForm && c==cmdCancel)
        {
            searchCancelled = true; 
            return;
        }

        // Any command on the password form lands here. Text that cannot be parsed leaves the
        // previous passcode.
        if(d==passwordForm)
        {
            try{
                passcode = Integer.parseInt(fields[0].getString());
            } catch(Exception e){}
            // A matching code reopens the book at position 0. A wrong code shuts the app down.
            if(checkPassword(passcode)) {
                // drop blocks decoded with the previous passcode
                loadedBlocks[0]=-1; 
                loadedBlocks[1]=-1; 
                postMessage(MSG_REDRAW, 0); 
            }
            else
            {
                destroyApp(true);
                notifyDestroyed();
            }
            return;
        }

        // The address is text 907. If the platform asks the MIDlet to exit first, it exits;
        // otherwise the form stays and the redisplay follows.
        if(d==infoForm && c==cmdVisit)
            try
            {
                String url = getText(907);
                boolean hasOk = platformRequest(url);
                System.err.println(hasOk + ", " + url);
                if(hasOk)
                {
                    destroyApp(true);
                    notifyDestroyed();
                    return;
                }
            }
            catch(Exception e){
            }

        // Every path that reaches this point brings the reading canvas back.
        postMessage(MSG_SYNC_LINKS, 0);
    }

    /**
     * Puts the newest entry in front of earlier ones in diagLog, which is static and grows with
     * each call. The error form shows it when no canvas could be created.
     */
    private void logState(int err, Throwable e){
        String s = err + ";midp2:" + isMidp2 + ",nokia:" + hasNokiaApi + "," + canvas;
        if(e!=null)
            s = s + "," + e.getClass().getName() + " "+ e.getMessage();
        diagLog = s + ";" + diagLog;
        System.err.println(diagLog);
    }

    private void pause(int t){
        try{ Thread.sleep(t); }catch(Exception e){}
    }

    /**
     * On exit, when a page past the start is shown in reading state, the position becomes the
     * newest bookmark and all settings are saved. Any exception, including a store that was never
     * opened, is ignored.
     */
    public void destroyApp(boolean unconditional)
    {
        try
        {
            // Both comparisons are always evaluated because of the non-short-circuit &, which is
            // harmless here since neither has side effects.
            if(readPos > 0 & appState >= 3) {
                addBookmark(true);
                saveSettings();
            }
            recordStore.closeRecordStore();
        }
        catch(Exception e){
        }
    }

    /**
     * Also records the screen size from the clip, and MSG_INIT uses that size for the page images.
     */
    private void drawSplash(Graphics g)
    {
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();

        // A clip height of 144 is treated as 208.
        if(screenHeight==144)  
            screenHeight=208; 

        g.setColor(0xffffff);
        g.fillRect(0, 0, screenWidth, screenHeight);

        if(splashImage!=null)
            g.drawImage(splashImage, (screenWidth - splashImage.getWidth())>>1, (screenHeight - splashImage.getHeight())>>1, Graphics.LEFT|Graphics.TOP);
        // Text 20 is centred near the top. If it is wider than the screen in the bold medium font,
        // the small plain font is used instead.
        String caption  = getText(20);
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        g.setFont(f);
        int h = f.getHeight();
        int captionWidth = f.stringWidth(caption);
        if(captionWidth > screenWidth){
            f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(f);
            h = f.getHeight();
            captionWidth = f.stringWidth(caption);
        }
        captionWidth = (screenWidth - captionWidth)>>1;
        int captionY = 8;
        // The yellow shadow, one pixel down and right, is only drawn over a splash image.
        if(splashImage!=null) {
            g.setColor(0xFFFF00);
            g.drawString(caption, captionWidth+1, captionY+1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.drawString(caption, captionWidth, captionY, Graphics.LEFT | Graphics.TOP);

        f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        h = f.getHeight();
        caption  = getText(21);
        captionWidth = f.stringWidth(caption);
        captionWidth = (screenWidth - captionWidth)>>1;
        captionY = screenHeight - h - 2;
        if(splashImage!=null) {
            g.setColor(0xFFFF00);
            g.drawString(caption, captionWidth+1, captionY+1, Graphics.LEFT | Graphics.TOP);
        }
        g.setColor(0);
        g.drawString(caption, captionWidth, captionY, Graphics.LEFT | Graphics.TOP);
    }

    private void drawPage(Graphics g)
    {
        switch(pageMode)
        {
            case PAGE_STILL: 
                g.drawImage(pageImage, 0, 0, Graphics.TOP|Graphics.LEFT);
                break;
            // Forward, not rotated: the new page hangs with its bottom edge at slideOffset and
            // comes down from above, while the old page moves down below it. Rotated: the old page
            // moves left and the new page follows from the right edge.
            case PAGE_SLIDE_FORWARD: 
                if(rotated)
                {
                    g.drawImage(pageImageBack, -slideOffset, 0, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(pageImage, -slideOffset + screenWidth, 0, Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                    g.drawImage(pageImage, 0, slideOffset, Graphics.LEFT|Graphics.BOTTOM);
                    g.drawImage(pageImageBack, 0, slideOffset, Graphics.TOP|Graphics.LEFT);
                }
                break;
            // Backward, not rotated: the old page moves up and the new page follows from below.
            // Rotated: the new page's right edge sits at slideOffset and the old page moves right.
            case PAGE_SLIDE_BACKWARD: 
                if(rotated)
                {
                    g.drawImage(pageImage, slideOffset, 0, Graphics.TOP|Graphics.RIGHT);
                    g.drawImage(pageImageBack, slideOffset, 0, Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                    g.drawImage(pageImageBack, 0, -slideOffset, Graphics.TOP|Graphics.LEFT);
                    g.drawImage(pageImage, 0, -slideOffset + screenHeight, Graphics.TOP|Graphics.LEFT);
                }
                break;
        }
        // Each paint in reading state asks the worker to advance the slide. advanceSlide only
        // repaints while a slide is running, so the paint and animate loop stops when the slide
        // ends.
        postMessage(MSG_ANIMATE, 0);
    }

    /**
     * Draws one page into g starting at firstCharPos, filling lines downward when forward, or from
     * the last line upward while walking the text backward. It returns how many chars the page
     * covers. While it draws, updateLinkAt records link positions and the pending link range, and
     * in touch mode four buttons are drawn along the bottom.
     */
    private int renderPage(Graphics g, int firstCharPos, boolean forward){
        int h = 0;  
        int v = 0;
        int ls; 
        long displayStartTime = System.currentTimeMillis();
        g.setColor(backColors[colorScheme]);
        g.fillRect(0,0,screenWidth,screenHeight);
        // In touch mode screenHeight is reduced while the page is laid out, then restored before
        // the buttons are drawn. Any method reading it during the render sees the smaller value.
        int savedScreenHeight = screenHeight;
        bestX = -1;
        bestY = -1;
        if(hasTouch)
            screenHeight = screenHeight - softkeyHeight - 2;
        if(backgroundImage!=null) {
            g.drawImage(backgroundImage, (screenWidth - backgroundImage.getWidth())>>1, (screenHeight - (backgroundImage.getHeight()))>>1, Graphics.LEFT | Graphics.TOP);
        }

        g.setColor(textColors[colorScheme]);
        int n = firstCharPos;
        // A lineSpacing of 1 adds nothing. For example, a char height of 12 with spacing 3 gives a
        // 14 px line.
        int lineHeight = font.getCharHeight() + (lineSpacing - 1); 
        int skipLines = 0; 
        // link character being underlined, 0 outside a link
        int link = 0; 
        pendingFirst = -1; 
        pendingLast = -1;
        int linkWidth; 
        // Underlines are 2 px thick on lines taller than 12 px, and 1 px otherwise.
        if(lineHeight>12) linkWidth = 2; else linkWidth = 1;

        font.setScreenRotate(rotated);

        if(imageView!=null)
            imageView.setScreen(g, screenWidth, screenHeight, forward, rotated);

        if(rotated==false){
            // For example, 208/14 gives 14 lines. Backward rendering starts on the last line at y
            // = 13*14 = 182.
            int lineCount = screenHeight/lineHeight;
            if(forward)
                v = 0;
            else
                v = (lineCount - 1)*lineHeight;
            for(int lineIndex = 0; lineIndex<lineCount; ++lineIndex) {
                // Lines taken up by an inline image are stepped over without drawing.
                if(skipLines>0) {
                    --skipLines;
                    if(forward){
                        v = v + lineHeight;
                    } else {
                        v = v - lineHeight;
                    }
                }
                else
                {
                    // measureLine returns 0 only when no text is left, which ends the page early.
                    int width = measureLine(n, forward, screenWidth);
                    if(width>=0){
                        if(width == 0) 
                            break; 
                        // A line containing chars from the right-to-left range starts at the right
                        // margin and moves left.
                        if(rtlSeen) h = screenWidth - textMargin;
                        else h = textMargin;

                        ls = 1; 
                        // Measured backward from n, the line begins width chars earlier, so n is
                        // moved to the line's first char and ends the page at the page's first
                        // char.
                        if(!forward)
                            n -= width;
                        for(int i=0; i<width; ++i){
                            // The next char decides whether the link colour continues onto this
                            // char.
                            char ch = charAt(n+i); 
                            char charNext = charAt(n+i+1); 

                            // Cache slots past the end of the text hold '\0', which ends the line.
                            if(ch==0){
                                break;
                            }
                            else if(isLinkChar(ch)) {
                                // Markers are not drawn. The first marker starts a link, and
                                // updateLinkAt returns the marker char as the link id. A different
                                // marker right after it ends the link.
                                if(link==0) 
                                    link = updateLinkAt(h, v, n+i);
                                if(isLinkChar(charNext) && ch != charNext) 
                                    link = 0; 
                            }
                            else {
                                // A visible char gets the link colour and underline only when the
                                // char after it is the same marker as the active link. Any other
                                // following char clears the link before this char's colour is
                                // chosen.
                                if(!isLinkChar(charNext) && link>0) 
                                    link = 0; 
                                else if(isLinkChar(charNext) && link != charNext)  
                                    link = 0;
                                // leading spaces of a line are skipped
                                if(ls==0 || !isSpaceChar(ch)) {
                                    // ls is 1 until the first visible char of the line is drawn.
                                    if(link==0)
                                        g.setColor(textColors[colorScheme]); 
                                    else
                                        g.setColor(linkColors[colorScheme]);
                                    // Right to left, h moves left before the char is drawn. Left
                                    // to right, the char is drawn first and h then moves by the
                                    // width that drawChar returns.
                                    if(rtlSeen){
                                        h = h - font.getCharWidth(ch) - charSpacing;
                                        if(link>0)
                                            g.fillRect(h, v+lineHeight-linkWidth, font.getCharWidth(ch)+charSpacing, linkWidth);
                                        font.drawChar(g, h, v, ch);
                                    } else {
                                        if(link>0)
                                            g.fillRect(h, v+lineHeight-linkWidth, font.getCharWidth(ch)+charSpacing, linkWidth);
                                        h = h + font.drawChar(g, h, v, ch) + charSpacing;
                                    }
                                    ls = 0;
                                }
                            }
                        }
                    }
                    else {
                        // A negative width marks an inline image at n. showLinkImageInText draws
                        // it and returns its height in lines, and the char itself counts as one
                        // char of text.
                        skipLines = showLinkImageInText(h, v, lineHeight, forward, n);
                        width = -width;
                        // An image that would run past the page's last line, and is not on the
                        // first line, is not used up, so it starts the next page instead.
                        if(lineIndex + skipLines > lineCount && lineIndex != 0) 
                            width = 0;
                        // This line already counts as one line of the image. updateLinkAt then
                        // registers the image link as visible.
                        if(skipLines>0) {
                            --skipLines; 
                            link = updateLinkAt(h, v, n);
                        }
                        if(!forward) n = n - width;
                    }

                    if(forward) {
                        n = n + width;
                        v = v + lineHeight;
                    }
                    else
                        v = v - lineHeight;
                }
            }

            // Progress bar on the right edge: green down to n, red below, and a black 2x4 mark at
            // the boundary. For example, n = 2000 of 8000 on a 208 px screen gives 52 px of green.
            if(textLength==0) 
            {
                g.setColor(0xff0000);
                g.fillRect(screenWidth-1,0,1,screenHeight);
            }
            else
            {
                int progressLength = n*screenHeight/textLength;
                g.setColor(0x00ff00);
                g.fillRect(screenWidth-1, 0, 1, progressLength);
                g.setColor(0xff0000);
                g.fillRect(screenWidth-1, progressLength, 1, screenHeight-progressLength);
                g.setColor(0x00000000);
                g.fillRect(screenWidth-2, progressLength - 2, 2, 4);
            }

            // Walking backward meets links from last to first, so the pair is swapped back into
            // text order.
            if(forward==false){
                int t = pendingFirst;
                pendingFirst = pendingLast;
                pendingLast = t;
            }
            // A selection below the visible range wraps to its last link, and one above it wraps
            // to the first. The links.length+1 value therefore selects the first visible link.
            if(pendingFirst>=0)
            {
                if(pendingLink<pendingFirst) pendingLink = pendingLast;
                else if(pendingLink>pendingLast) pendingLink = pendingFirst;
                h = links[pendingLink].x;
                v = links[pendingLink].y;
                if(linkPointImage!=null)
                    g.drawImage(linkPointImage, h+3, v+3, Graphics.LEFT | Graphics.TOP);
            }
        }
        else 
        {
            // Rotated pages lay lines out as columns running from right to left. Each column is
            // measured against the screen height, and the text runs downward.
            int lineCount = screenWidth/lineHeight;
            if(forward)
                h = screenWidth;
            else
                h = (screenWidth - (lineCount - 1)*lineHeight);
            for(int lineIndex = 0; lineIndex<lineCount; ++lineIndex) {
                if(skipLines>0) {
                    --skipLines;
                    if(forward){
                        h = h - lineHeight;
                    } else {
                        h = h + lineHeight;
                    }
                }
                else
                {
                    // The same per-line rules as the unrotated branch, with h and v swapping
                    // roles.
                    int width = measureLine(n, forward, screenHeight);
                    if(width>=0){
                        if(width == 0) 
                            break; 
                        if(rtlSeen) v = screenHeight - textMargin;
                        else v = textMargin;
                        ls = 1; 
                        if(!forward)
                            n -= width;
                        for(int i=0; i<width; ++i){
                            char ch = charAt(n+i);
                            char charNext = charAt(n+i+1);
                            if(ch==0){
                                break;
                            }
                            else if(isLinkChar(ch)) {
                                if(link==0) 
                                    link = updateLinkAt(h, v, n+i);
                                if(isLinkChar(charNext) && ch != charNext) 
                                    link = 0; 
                            }
                            else {
                                if(!isLinkChar(charNext) && link>0) 
                                    link = 0; 
                                else if(isLinkChar(charNext) && link != charNext) 
                                    link = 0;
                                if(ls==0 || !isSpaceChar(ch)) {
                                    if(link==0)
                                        g.setColor(textColors[colorScheme]); 
                                    else
                                        g.setColor(linkColors[colorScheme]);
                                    if(rtlSeen) {
                                        v = v - font.getCharWidth(ch) - charSpacing;
                                        // The underline becomes a vertical bar beside the column.
                                        if(link>0)
                                            g.fillRect(h-lineHeight-linkWidth, v, linkWidth, font.getCharWidth(ch)+charSpacing);
                                        font.drawChar(g, h, v, ch);
                                    } else {
                                        if(link>0)
                                            g.fillRect(h-lineHeight-linkWidth, v, linkWidth, font.getCharWidth(ch)+charSpacing);
                                        v = v + font.drawChar(g, h, v, ch) + charSpacing;
                                    }
                                    ls = 0;
                                }
                            }
                        }
                    }
                    else 
                    {
                        skipLines = showLinkImageInText(h, v, lineHeight, forward, n);
                        width = -width; 
                        if(lineIndex + skipLines > lineCount && lineIndex != 0) 
                            width = 0;
                        if(skipLines>0) {
                            --skipLines; 
                            link = updateLinkAt(h, v, n);
                        }
                        if(!forward)
                            n = n - width;
                    }

                    if(forward){
                        n = n + width;
                        h = h - lineHeight;
                    } else {
                        h = h + lineHeight;
                    }
                }
            }

            // In rotated mode the progress bar runs along the bottom edge and fills from the
            // right.
            if(textLength==0)
            {
                g.setColor(0xff0000);
                g.fillRect(0, screenHeight-1, screenWidth, 1);
            }
            else
            {
                int progressLength = n*screenWidth/textLength;
                g.setColor(0x00ff00);
                g.fillRect(screenWidth - progressLength, screenHeight-1, progressLength, 1);
                g.setColor(0xff0000);
                g.fillRect(0, screenHeight-1, screenWidth - progressLength, 1);
                g.setColor(0x00000000);
                g.fillRect(screenWidth - progressLength - 2, screenHeight-2, 4, 2);
            }

            if(forward==false){
                int t = pendingFirst;
                pendingFirst = pendingLast;
                pendingLast = t;
            }
            if(pendingFirst>=0)
            {
                if(pendingLink<pendingFirst) pendingLink = pendingLast;
                else if(pendingLink>pendingLast) pendingLink = pendingFirst;
                h = links[pendingLink].x;
                v = links[pendingLink].y;
                if(linkLineImage!=null)
                    g.drawImage(linkLineImage, h-3, v+3, Graphics.RIGHT | Graphics.TOP);
            }
        }

        // Chars between the page start and where rendering stopped, counted in the direction of
        // travel.
        int shown;
        if(forward)
            shown = n - firstCharPos;
        else
            shown = firstCharPos - n;
        // Timing is only kept for a page larger than any before it, so the statistics report the
        // cost of the largest page.
        if(shown > maxPageChars)
        {
            pageDrawMs = (int) (System.currentTimeMillis() - displayStartTime);
            maxPageChars = shown;
        }
        if(hasTouch)
        {
            screenHeight = savedScreenHeight;

            // on-screen buttons: menu, font, previous page, next page
            g.setColor(textColors[colorScheme]);
            // Four equal cells. From left to right their labels are M, F, a triangle pointing up
            // and a triangle pointing down, matching the four cells handled in pointerPressed.
            int cellWidth = screenWidth>>2;
            for(int i=0; i<4; ++i)
                g.fillRoundRect(cellWidth*i+1, screenHeight -softkeyHeight-1, cellWidth-2, softkeyHeight, 16, 16);
            Font f=Font.getFont (Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            g.setColor(backColors[colorScheme]);
            g.setFont(f); 
            g.drawChar('M', 1+(cellWidth>>1), screenHeight - ((softkeyHeight+f.getHeight())>>1)- 1, Graphics.TOP | Graphics.HCENTER);
            g.drawChar('F', 1+cellWidth+(cellWidth>>1), screenHeight - ((softkeyHeight+f.getHeight())>>1) - 1, Graphics.TOP | Graphics.HCENTER);

            // Row i is 2+2i px wide. In the third cell the rows move down as they widen, which
            // points the triangle up; in the fourth cell they move up, which points it down.
            for(int i=0; i<softkeyHeight>>1; ++i) {
                g.fillRect(cellWidth*2+1+(cellWidth>>1)-i, screenHeight-softkeyHeight+i+(softkeyHeight>>2), 2+(i<<1),1); 
                g.fillRect(cellWidth*3+1+(cellWidth>>1)-i, screenHeight-i-(softkeyHeight>>2), 2+(i<<1),1); 
            }

            // A tap inside the text is answered once the page has been rendered with the nearest
            // link selected, if there is one above and before it. The tap is then cleared.
            if(tapX>=0 && tapY>=0 && bestY>=0)
                postMessage(MSG_SHOW_IMAGE, pendingLink);
            // The tap is used for one render only.
            tapX = -1;
            tapY = -1;
            return shown;
        }
        return shown;
    }

    /**
     * For example, 7 gives "07" and 12 gives "12".
     */
    private String pad2(int value){
        return (value<10?"0":"") + Integer.toString(value);
    }

    // the text is read in blocks of 4096 chars, four blocks are cached
    private char charAt(int pos)
    {
        // Worked example: position 13000 lies in block 3 (13000>>12), which goes in slot 3 (3&3),
        // at offset 712 (13000&4095). Block 4 shares slot 0 with block 0 and replaces it.
        int blockNumber = (pos>>12);
        int block = blockNumber & 0x03;
        // The slot number is recorded before reading, so a read that fails is not retried for that
        // block.
        if(loadedBlocks[block]!=blockNumber)
        {
            loadedBlocks[block] = blockNumber;
            try
            {
                // File /book<n>.dat holds 16-bit big-endian chars, and each one is XORed with the
                // passcode.
                InputStream in = getClass().getResourceAsStream("/book"+blockNumber+".dat");
                DataInputStream dataIn = new DataInputStream(in);
                int i = 0;
                try {
                    for(; i<4096; )
                        charBlocks[block][i++] = (char) (dataIn.readChar() ^ passcode); 
                } catch(EOFException eof) {
                }
                // A short last block is padded with '\0', which renderPage and measureLine treat
                // as the end of text.
                for(; i<4096; ++i)
                    charBlocks[block][i] = '\0';
                dataIn.close();
            }catch(Exception e){}
        }
        return charBlocks[block][pos & 0x0fff];
    }

    /**
     * Waits up to 100 ms for a message. When none arrives it returns MSG_TICK with argument 0. The
     * code and argument are also stored in msgCode and msgArg, where run reads them.
     */
    private int takeMessage(){
        int[] message = {0,0}; 
        synchronized(messages){
            try{
                // A single wait; a notify from postMessage ends it early.
                if(messages.size()==0)
                    messages.wait(100);
                if(messages.size()!=0){
                    message = (int[]) messages.elementAt(0);
                    messages.removeElementAt(0);
                }
            }catch(InterruptedException e){}
        }
        msgCode = message[0];
        msgArg = message[1];
        return msgCode;
    }

    /**
     * Returns the link type for a marker char and 0 for any other char. measureLine treats 0 as
     * ordinary text.
     */
    private int linkType(char ch){
        if(isLinkChar(ch) && links!=null)
            return links[ch-linkCharMin].type;
        else 
            return 0;
    }

    /**
     * Adds earlier sessions to the current one. For example, 3725 s gives "01:02:05"; 100 hours or
     * more print with more than two digits.
     */
    private String elapsedTime(){
        int time = totalSeconds + (int)((System.currentTimeMillis() - sessionStartMs)/ 1000);
        String timeString = pad2(time/(60*60)) + ":";
        time %= 60*60;
        timeString += pad2(time/60) + ":";
        time %= 60;
        timeString += pad2(time);
        return timeString;
    }

    /**
     * Reads the record with the default 3, so any stored value other than 0 or 1, including a
     * missing record, gives defValue.
     */
    private boolean readBoolSetting(int recordNumber, boolean defValue)
    {
        int value = readIntSetting(recordNumber, 3);
        switch(value) {
            case 0: return false;
            case 1: return true;
            default: return defValue ;
        }
    }

    /**
     * A record that is missing or cannot be parsed gives defValue.
     */
    private int readIntSetting(int recordNumber, int defValue)
    {
        try
        {
            String value = readStringSetting(recordNumber, Integer.toString(defValue));
            return Integer.parseInt(value);
        }
        catch (Exception e){
            return defValue;
        }
    }

    /**
     * Records hold chars as big-endian byte pairs, as writeStringSetting writes them. An empty
     * record, or one holding just '\0', which is how null is stored, gives defValue. An odd last
     * byte is ignored.
     */
    private String readStringSetting(int recordNumber, String defValue)
    {
        try
        {
            byte[] buffer = recordStore.getRecord(recordNumber);

            if(buffer==null || buffer.length<1)
                return defValue;
            char[] charBuffer = new char[buffer.length >> 1];
            for(int i=0; i<charBuffer.length; ++i)
                charBuffer[i] = (char) ((buffer[i<<1] & 0x00ff)<<8 | (buffer[(i<<1) + 1] & 0x00ff));
            if(charBuffer.length==1 && charBuffer[0]=='\0')
                return defValue;
            return new String(charBuffer);
        }
        catch (RecordStoreException e){
            return defValue;
        }
    }

    /**
     * Returns "" for an id missing from the table.
     */
    private String getText(int no){
        String str = (String)strings.get(new Integer(no));
        if(str==null) str="";
        return str;
    }

    /**
     * Pads the text with one space on each side for form labels.
     */
    private String getPadded(int no){
        return " " + getText(no) + " ";
    }

    // returns the number of chars on the line; a negative value marks an inline image
    private int measureLine(int firstCharPos, boolean forward, int maxWidth){
        // Usable width runs from textMargin to maxWidth - textMargin, so the margin applies on
        // both sides. For example, with a 176 px width and a margin of 4, x runs from 4 to 172.
        char ch;
        int charType;
        int x = textMargin;
        int maxChars = maxWidth - textMargin;
        int lastSpace = -1;
        rtlSeen = false;
        if(forward){
            for(int n=firstCharPos; n<textLength; ++n){
                ch = charAt(n);
                charType = linkType(ch);
                // An inline image fills a line of its own: -1 when the scan starts on it,
                // otherwise the line ends just before it.
                if(charType==TLinkItem.IMAGE_OBJECT){
                    if(n==firstCharPos) {
                        return -1; 
                    }
                    else {
                        return n - firstCharPos;
                    }
                }
                // Markers of other link types take no width but are still counted in the line.
                if(charType==0)
                {
                    rtlSeen |= isRtlChar(ch);
                    // A newline ends the line and is counted as part of it.
                    if(isNewline(ch))
                        return n - firstCharPos + 1;
                    // Break chars are '.', ',' and anything up to the space char; word wrap cuts
                    // after the last one seen.
                    if(isBreakChar(ch)) {
                        lastSpace = n;
                    }
                    x += font.getCharWidth(ch) + charSpacing;
                }
                // With wrap and a break after the first char, the line ends just after that break.
                // Otherwise it is cut before the char that overflowed.
                if(x >= maxChars){
                    if(wordWrap) {
                        if(lastSpace > firstCharPos)
                            return (lastSpace - firstCharPos + 1);
                        else
                            return (n - firstCharPos);
                    }
                    return (n - firstCharPos);
                }
            }
            // The rest of the text fits on this line.
            return textLength - firstCharPos;
        }
        else { 
            // Backward scan from firstCharPos toward char 0. A newline at the starting char is the
            // end of this line and does not stop the scan.
            for(int n=firstCharPos; n>=0; --n){
                ch = charAt(n);
                charType = linkType(ch);
                if(charType==TLinkItem.IMAGE_OBJECT){
                    if(n==firstCharPos) {
                        return -1; 
                    }
                    else {
                        return firstCharPos - n; 
                    }
                }
                if(charType==0)
                {
                    rtlSeen |= isRtlChar(ch);

                    if(isNewline(ch)){
                        if(n!=firstCharPos)
                            return firstCharPos - n;
                    }
                    else if(isBreakChar(ch)) {
                        lastSpace = n;
                    }
                    x += font.getCharWidth(ch) + charSpacing;
                }
                // lastSpace is only below n while no break has been seen, which gives a hard cut.
                // Otherwise the line begins at the first non-break char after the last break.
                if(x >= maxChars)  {
                    if(wordWrap) {
                        if(lastSpace < n)
                            return (firstCharPos - n);
                        for(int a = lastSpace; a < firstCharPos; ++a)
                        {
                            if(!isBreakChar(charAt(a)))
                                return firstCharPos - a;
                        }
                        return (firstCharPos - n);
                    }
                    return (firstCharPos - n);
                }
            }
        }

        // Only reached backward when the scan passes char 0, so the line covers everything down to
        // the start.
        return firstCharPos; 
    }

    /**
     * Runs on the worker thread, handling MSG_INIT. The splash is painted before the slow steps.
     * The record store is opened before loadSettings reads it, and loadSettings runs before
     * loadFont because it supplies fontIndex and rotated.
     */
    private void initApp()
    {
        choices = new ChoiceGroup[10];
        fields = new TextField[10];
        gauges = new Gauge[10];

        bookmarkPositions = new int[bookmarkSlots];
        bookmarkTexts = new String[bookmarkSlots];
        
        colorScheme = 0;
        fontIndex = 0;

        loadedBlocks = new int[4];
        for(int i=0; i<loadedBlocks.length; ++i)
            loadedBlocks[i] = -1;

        charBlocks = new char[4][4096];

        // appState 2 makes paint draw the splash, and waitFrames waits until it has been drawn.
        appState = 2; 
        waitFrames(2);

        // Used when cfg.dat gave no length.
        if(textLength<=0)
            textLength = 8000;

        pointImage = loadImage("/point.png");
        linkPointImage = loadImage("/linkp.png");
        linkLineImage = loadImage("/linkl.png");
        backgroundImage = loadImage("/background.png");
        // Command labels come from the string table, so loadConfig must have run.
        cmdCancel = new Command(getText(1100),Command.CANCEL,90);
        cmdOk = new Command(getText(1101),Command.OK,20); 
        cmdGo = new Command(getText(1102),Command.OK,20);
        cmdSelect = new Command(getText(1103),Command.OK,20);
        cmdBack = new Command(getText(1104),Command.CANCEL,20);
        cmdMenu = new Command(getText(1105),Command.HELP,10);
        cmdVisit = new Command(getText(1106),Command.OK,80);
        // saveSettings uses records 1 to 26. Creating 40 up front means every setRecord call has
        // an existing record.
        openRecordStore(40);
        loadSettings();

        // imageParam comes from cfg.dat and is passed through unchanged.
        imageView = new TImage(isMidp2, imageParam);

        loadFont();

        sessionCount++;
        searchFromStart = true; 
    }

    /**
     * Also records the screen size from the clip.
     */
    private void fillScreen(Graphics g, int color)
    {
        screenWidth = g.getClipWidth();
        screenHeight = g.getClipHeight();
        g.setColor(color);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private boolean isPrintable(char ch){
        return ch > ' ';
    }

    private boolean isNewline(char ch){
        return ch == '\n';
    }

    /**
     * Used by word wrap to find where a line may be cut.
     */
    private boolean isBreakChar(char ch){
        return (ch == '.' || ch == ',' || ch <= ' ');
    }

    private boolean isLinkChar(char ch){
        return ch >= linkCharMin && ch <= linkCharMax;
    }

    /**
     * Chars from 1424 to 2047 that are not link markers set rtlSeen.
     */
    private boolean isRtlChar(char ch){
        return ch >= 1424 && ch <= 2047 && !isLinkChar(ch);
    }

    private boolean isSpaceChar(char ch){
        return ch <= ' '; 
    }

    /**
     * Folds 16 salt chars with the password: each round shifts h left by one and XORs in the low
     * 16 bits of salt char ^ password ^ index. Only the low 16 bits of the password affect the
     * result, the same bits charAt uses.
     */
    private boolean checkPassword(int password) {
        int h = 0;
        for(int i=0; i<16; ++i)
            h = (h<<1) ^ ((passSalt.charAt(i) ^ password ^ i) & 0xFFFF);
        return h == passHash;
    }

    /**
     * Only acts in reading state (3) and in the full-screen image state (10). In state 10 the
     * image view handles the key. When it declines the key, reading resumes with the current page
     * redrawn.
     */
    public synchronized void keyPressed(int keyCode, int action)
    {
        lastInputMs = System.currentTimeMillis(); 
        firstKeyDone = true; 

        switch(appState){
            case 3: 
                break;
            case 10: 
                if(imageView.keyPressed(keyCode, action))
                    canvas.repaint(); 
                else
                {
                    appState = 3;
                    postMessage(MSG_REDRAW, readPos); 
                }
                return;
            default: return; 
        }

        // Keys are ignored while a slide runs or a form is shown, that is while active is false.
        if(active==false) return;

        // soft keys and game actions are mapped onto UP/LEFT/RIGHT/FIRE codes
        switch(keyCode){
            // These codes become UP when their game action is UP, and FIRE otherwise.
            case -1: 
            case -11: 
            case -10: 
            case -7: 
            case -6: 
                if(action==Canvas.UP)
                    keyCode = Canvas.UP;
                else
                    keyCode = Canvas.FIRE;
                break;

            case Canvas.KEY_NUM0: 
            case Canvas.KEY_NUM1: 
            case Canvas.KEY_NUM2: 
            case Canvas.KEY_NUM3: 
            case Canvas.KEY_NUM4: 
            case Canvas.KEY_NUM5: 
            case Canvas.KEY_NUM6: 
            case Canvas.KEY_NUM7: 
            case Canvas.KEY_NUM8: 
            case Canvas.KEY_NUM9: 
            case Canvas.KEY_STAR: 
            case Canvas.KEY_POUND: 
                break; 

            // On MIDP 2 these two codes act as FIRE. Elsewhere they are ignored.
            case 21: 
            case 22: 
                if(isMidp2)
                    keyCode = Canvas.FIRE;
                else
                    return; 
                break;

            // In rotated mode, directions turn a quarter: UP becomes LEFT, LEFT becomes DOWN,
            // RIGHT becomes UP and DOWN becomes RIGHT. A rotated LEFT therefore turns the page
            // forward.
            default: 
                switch(action) {
                    case Canvas.UP: 
                        if(rotated)
                            keyCode = Canvas.LEFT;
                        else
                            keyCode = Canvas.UP; 
                        break;
                    case Canvas.LEFT:
                        if(rotated)
                            keyCode = Canvas.DOWN;
                        else
                            keyCode = Canvas.LEFT; 
                        break;
                    case Canvas.RIGHT: 
                        if(rotated)
                            keyCode = Canvas.UP;
                        else
                            keyCode = Canvas.RIGHT;
                        break;
                    case Canvas.DOWN:
                        if(rotated)
                            keyCode = Canvas.RIGHT;
                        else
                            keyCode = Canvas.DOWN;
                        break;
                    case Canvas.FIRE: 
                        keyCode = Canvas.FIRE;
                        break;
                }
        }

        // UP goes back a page and LEFT and RIGHT move the link selection. Digit keys are
        // shortcuts, and DOWN and any other key turn the page forward. Manual page turns stop auto
        // scroll.
        switch(keyCode){
            case Canvas.UP:
                autoScroll = false;
                postMessage(MSG_PREV_PAGE, 0);
                break;  
            case Canvas.LEFT:
                prevLink();
                break;  
            case Canvas.RIGHT:
                nextLink();
                break;  

            // FIRE follows the shown link when there is one. The star key, which arrives with
            // action 0, always opens the menu.
            case Canvas.FIRE:
            case Canvas.KEY_STAR: 
                if(action==Canvas.FIRE && shownFirstLink>=0)
                    followLink();
                else
                    showMenu();
                break;

            // Cycles through the fonts; loadFont wraps the index back to 0 at fontCount+12.
            case Canvas.KEY_NUM0: 
                history[0] = -1; 
                fontIndex++;
                loadFont(); 
                postMessage(MSG_REDRAW, readPos);
                break;
            case Canvas.KEY_NUM1: 
                showGoto();
                break;
            case Canvas.KEY_NUM2: 
                addBookmark(false);
                break;
            case Canvas.KEY_NUM3:
                showBookmarks();
                break;
            case Canvas.KEY_NUM4:
                autoScroll = false;
                showSearch();
                break;
            case Canvas.KEY_NUM5:
                showSettings();
                break;
            case Canvas.KEY_NUM6:
                showLight();
                break;
            case Canvas.KEY_NUM7:
                showAutoScrollForm();
                break;
            case Canvas.KEY_NUM8:
                autoScroll = false; 
                showTime();
                break;
            case Canvas.KEY_NUM9:
                if(searchText!=null && searchText.length()>0){
                    autoScroll = false; 
                    searchCancelled = false; 
                    postMessage(MSG_SEARCH, readPos + 1);
                    showSearchProgress(readPos + 1);
                }
                break;
            default:
                autoScroll = false; 
                postMessage(MSG_NEXT_PAGE, 0); 
                break;
        }
    }

    /**
     * Acts on links[currentLink] only when the page shows links. Any exception, such as a label
     * whose data cannot be parsed, returns false.
     */
    private boolean followLink(){
        if(links!=null) try{
            if(shownFirstLink<0) {
                return false;
            }
            // true means the link was handled inside the reader.
            switch(links[currentLink].type){
                // Image links switch to state 10, where paint shows links[currentLink] full
                // screen.
                case TLinkItem.IMAGE: 
                case TLinkItem.IMAGE_OBJECT: 
                    appState = 10; 
                    display.setCurrent(canvas);
                    canvas.repaint();
                    return true; 

                case TLinkItem.URL: 
                    if(platformRequest("http://" + links[currentLink].data))
                    {
                        destroyApp(true);
                        notifyDestroyed();
                        return false; 
                    }
                    pause(500);
                    return false;
                case TLinkItem.PHONE: 
                    platformRequest("tel:"+ links[currentLink].data);
                    pause(500);
                    return false;
                // One TSms is created on first use and reused after that.
                case TLinkItem.SMS: 
                    if (sms == null)
                    {
                        sms = new TSms(this);
                    }
                    sms.sendSms(links[currentLink].data);
                    return false;
                // A label's data is a char position that the reader jumps to.
                case TLinkItem.LABEL: 
                    postMessage(MSG_REDRAW, Integer.parseInt(links[currentLink].data));
                    break;
                case TLinkItem.FILE: 
                    if(platformRequest("file:///"+links[currentLink].data)) {
                        destroyApp(true);
                        notifyDestroyed();
                        return false;
                    }
                    pause(500);
                    return false;

                default: return false;
            }
            return true;
        }catch(Exception e){
            return false;
        }
        return false;
    }

    /**
     * Records are read in the exact order saveSettings writes them, starting at record 1. Moving
     * or inserting a setting in one method requires the same change in the other.
     */
    private void loadSettings()
    {
        int recordNumber=1;
        sessionCount = readIntSetting(recordNumber++, 0);

        for(int i=0; i<bookmarkSlots;++i){
            bookmarkPositions[i] = readIntSetting(recordNumber++, 0);
            bookmarkTexts[i] = readStringSetting(recordNumber++, "");
        }

        lightMode = readIntSetting(recordNumber++, 1);
        lightLevel = readIntSetting(recordNumber++, 100);

        rotated = readBoolSetting(recordNumber++, false);
        wordWrap = readBoolSetting(recordNumber++, true);
        lineSpacing = readIntSetting(recordNumber++, 1);
        charSpacing = readIntSetting(recordNumber++, 0);
        colorScheme = readIntSetting(recordNumber++, 0);
        autoScroll = readBoolSetting(recordNumber++, false);

        autoPageSeconds = readIntSetting(recordNumber++, 3);

        // Record 21 is read after record 1, so its value is the one kept.
        sessionCount = readIntSetting(recordNumber++, 0);
        totalSeconds = readIntSetting(recordNumber++, 0);

        // With no stored search, searchText stays null and the search key does nothing.
        searchText = readStringSetting(recordNumber++, null);

        fontIndex = readIntSetting(recordNumber++, 0);
        // These defaults are the current values, so a missing record keeps whatever cfg.dat set.
        passcode = readIntSetting(recordNumber++, passcode);
        slideDuration = readIntSetting(recordNumber++, slideDuration);
    }

    /**
     * Returns null when the image cannot be loaded. pointImage and splashImage are used without a
     * null check, and the link marker images are checked.
     */
    private Image loadImage(String filename)
    {
        try
        {
            return Image.createImage(filename);
        }
        catch(Exception e){
            System.out.println("Can't load image " + filename + ": " + e.getMessage());
        }
        return null;
    }

    /**
     * Returns how many lines an inline image occupies, or 0 when the char is not an image link or
     * there is no image view.
     */
    private int showLinkImageInText(int h, int v, int width, boolean forward, int n)
    {
        int imageHeight = 0;
        char ch = charAt(n);
        // The image entry is found by the marker char's offset from linkCharMin.
        if(linkType(ch)==TLinkItem.IMAGE_OBJECT && imageView!=null)
            imageHeight = imageView.showImageInText(h, v, width, links[ch - linkCharMin]);
        return  imageHeight;
    }

    /**
     * Runs from the constructor before anything is drawn. cfg.dat is read strictly in this order,
     * with big-endian ints. Reading stops at the first failure, and every later field keeps its
     * default.
     */
    private void loadConfig()
    {
        tapX = -1; 
        tapY = -1; 

        softkeyHeight = 32;

        // Room for 50 page starts, all marked empty.
        history = new int[50];
        for(int i=0; i<history.length; ++i)
            history[i] = -1;

        try
        {
            splashImage = Image.createImage("/splash.png");
        }
        catch(Exception e){
        }

        try
        {
            cfgInput = getClass().getResourceAsStream("/cfg.dat");
            cfgStream = new DataInputStream(cfgInput);

            // The header ints come in this order: text length, line spacing, char spacing, wrap
            // flag and rotate flag.
            textLength =  cfgStream.readInt();
            lineSpacing = cfgStream.readInt();
            charSpacing = cfgStream.readInt();
            wordWrap = cfgStream.readInt()!=0;
            rotated = cfgStream.readInt() != 0;
            colorCount = cfgStream.readInt();
            backColors = new int[colorCount];
            textColors = new int[colorCount];
            linkColors = new int[colorCount];
            // Each colour scheme is stored as a triple: background, text and link colour.
            for(int i=0; i<colorCount; ++i){
                backColors[i] = cfgStream.readInt();
                textColors[i] = cfgStream.readInt();
                linkColors[i] = cfgStream.readInt();
            }
            textMargin =  cfgStream.readInt();
            imageParam = cfgStream.readInt();
            slideDuration = cfgStream.readInt();
            splashSeconds = cfgStream.readInt(); 
            fontCount = cfgStream.readInt(); 
            startPos = cfgStream.readInt();
            // Each marker char has one link entry. For example, a minimum of 200 and a maximum of
            // 204 give 5 entries.
            linkCharMin = cfgStream.readInt();
            linkCharMax = cfgStream.readInt();
            int linkCount = linkCharMax - linkCharMin + 1;
            links = new TLinkItem[linkCount];
            for(int i=0; i<linkCount; ++i){
                links[i] = new TLinkItem(readUtf(cfgStream));
            }

            // Password data follows: the mode, a salt string and the expected hash.
            passwordMode = cfgStream.readInt();
            passSalt = readUtf(cfgStream);
            passHash = cfgStream.readInt();

            // The string table: a count, then id and string pairs.
            int stringCount = cfgStream.readInt();
            strings = new Hashtable();
            for(int i=0; i<stringCount; ++i)
                strings.put(new Integer(cfgStream.readInt()), readUtf(cfgStream));
            cfgStream.close();
        }
        catch(Exception e){
        }
    }

    /**
     * The MSG_REDRAW for the same position keeps the page still, and renderPage wraps a selection
     * past the last visible link back to the first.
     */
    private void nextLink(){
        currentLink++; 
        postMessage(MSG_REDRAW, readPos);
    }

    /**
     * Opens store "bk", creating it if needed, and appends placeholder records until there are
     * expectedRecordCount. Record ids start at 1, so records 1 to 26 exist for setRecord.
     */
    private void openRecordStore(int expectedRecordCount){
        try
        {
            recordStore = RecordStore.openRecordStore("bk",true);
            int recordCount = recordStore.getNumRecords();
            // Each placeholder is null, stored as a single '\0', which readStringSetting turns
            // into the default.
            if(recordCount<expectedRecordCount)
                for(int i=recordCount; i<expectedRecordCount; ++i)
                    writeStringSetting(-1, null);
        }
        catch(RecordStoreException e)
        {
        }
    }

    /**
     * Draws the screen for the current appState. Any exception replaces the display with the error
     * form.
     */
    public synchronized void paint(Graphics g)
    {
        try
        {
            switch(appState) {
                case 0: fillScreen(g, 0); break;
                // State 1 calls setScreenModeA(true) on MIDP 2 before clearing to white.
                case 1:
                       if(isMidp2) {
                            canvasInit.setScreenModeA(true);
                       }
                       fillScreen(g, 0xffffff);
                       break;
                case 2: 
                       drawSplash(g);
                       break;
                // The full-screen image is the entry that followLink selected.
                case 10: imageView.showFullImage(g, links[currentLink]);
                       break;
                default:
                       drawPage(g);
            }

            // Set only after a successful paint, so waitFrames sees the state really drawn.
            lastState = appState;
        }
        catch(Exception e)
        {
            showFatalError(new String[]{"paint ", e.getClass().toString()});
        }
    }

    public void pauseApp()
    {
    }

    public synchronized void pointerDragged(int x,int y)
    {
    }

    /**
     * In image state, a tap in the lower-left region sends FIRE. Any other tap sends a horizontal
     * action (left or right half) and then a vertical one (top or bottom half). For example, (10,
     * 10) on a 240x320 screen sends LEFT then UP.
     */
    public synchronized void pointerPressed(int x,int y)
    {
        if(appState==10){
            if(x < (screenWidth>>2) && y > screenHeight - (screenHeight>>2))
                keyPressed(0, Canvas.FIRE);
            else
            {
                if(x < (screenWidth >> 1))
                    keyPressed(0, Canvas.LEFT);
                else
                    keyPressed(0, Canvas.RIGHT);
                if(y < (screenHeight >> 1))
                    keyPressed(0, Canvas.UP);
                else
                    keyPressed(0, Canvas.DOWN);
            }
            return;
        }

        // Taps in the button strip map to the four cells: menu, next font, previous page and next
        // page.
        if(y > screenHeight - softkeyHeight){
            int cellWidth = screenWidth >> 2;

            if(x >= 0 && x < cellWidth)
                keyPressed(Canvas.KEY_STAR, 0); 
            else if(x>=cellWidth && x < cellWidth*2)
                keyPressed(Canvas.KEY_NUM0, 0); 
            else if(x>=cellWidth*2 && x < cellWidth*3)
                keyPressed(0, Canvas.UP);
            else
                keyPressed(0, Canvas.DOWN);
            return;
        }
        // A tap on the text redraws the page so that updateLinkAt can pick the link nearest the
        // tap.
        tapX = x; 
        tapY = y;

        postMessage(MSG_REDRAW, readPos);
    }

    /**
     * renderPage wraps a selection before the first visible link to the last one.
     */
    private void prevLink(){
        currentLink--;
        postMessage(MSG_REDRAW, readPos);
    }

    /**
     * Adds the pair to the end of the queue and wakes the worker waiting in takeMessage.
     */
    private synchronized void postMessage(int msg, int arg){
        int[] pair = {msg, arg};
        synchronized(messages){
            messages.addElement(pair);
            messages.notify();
        }
    }

    /**
     * Reads an int count followed by that many 16-bit chars. This is not DataInputStream's readUTF
     * format.
     */
    private String readUtf(DataInputStream cfg) throws IOException
    {
        int stringLength = cfg.readInt();
        char[] cs = new char[stringLength];
        for(int n=0; n<stringLength; ++n){
            cs[n] = cfg.readChar();
        }
        return new String(cs);
    }

    /**
     * Worker loop. It takes one message at a time and does all rendering, slide steps, searching
     * and timed actions. Any exception ends the loop and shows the error form.
     */
    public void run(){
        int msgNum=-1;
        boolean nokiaLightEnabled = true; 
        try{
            pause(200); 
            // State 1 makes paint clear to white, and on MIDP 2 switch the screen mode, before
            // MSG_INIT is handled.
            appState = 1; 
            waitFrames(1);

            for(;thread.isAlive();)
                switch(msgNum = takeMessage()){
                    case MSG_TICK: 
                        long currentTickMs = System.currentTimeMillis();

                        // Turns the page once the current page is older than autoPageSeconds, for
                        // example after 3 s, and only while no slide or form is active.
                        if(autoScroll && active) {
                            if(lastPageMs+autoPageSeconds*1000 < currentTickMs){ 
                                resetLinks();
                                postMessage(MSG_NEXT_PAGE, 0);
                                lastPageMs = currentTickMs;
                            }
                        }

                        // The first failure of the light call disables all later attempts for this
                        // run.
                        if(hasNokiaApi && nokiaLightEnabled)
                        {
                            try{
                                int level = 0;

                                switch(lightMode){
                                    case 1: level = lightLevel; break;
                                    default: 
                                        if(autoScroll)
                                        {
                                            level = lightLevel;
                                        }
                                        else
                                        {
                                            // For example, with lightMode 2 the light stays on
                                            // until 10 s after the last input.
                                            if(lastInputMs + 10000 * (lightMode - 1) >= currentTickMs)
                                                level = lightLevel; 
                                        }
                                        break;
                                }
                                canvasInit.setLightA(level);
                            }catch(Throwable e){
                                nokiaLightEnabled = false; 
                            }
                        }
                        break;

                    case MSG_INIT: 
                        initApp();
                        long endSplashTime = System.currentTimeMillis() + splashSeconds*1000; 
                        // With splashSeconds set to 0 the splash waits for a key; otherwise it
                        // ends at whichever comes first, the key or the time limit.
                        while(firstKeyDone==false)
                        {
                            pause(100);
                            if(splashSeconds != 0)
                                if(System.currentTimeMillis() > endSplashTime) 
                                    break;
                        }
                        // The page images use the screen size recorded by the last splash paint.
                        if(isMidp2)
                            pageImageBack = Image.createImage(screenWidth, screenHeight); 

                        pageImage = Image.createImage(screenWidth, screenHeight); 

                        sessionStartMs = System.currentTimeMillis();
                        appState = 3; 

                        splashImage = null;

                        // Only when neither MIDP 2 nor the hasNokiaApi canvas is in use does the
                        // canvas get a Menu command and send its commands here.
                        if(isMidp2 == false && hasNokiaApi == false)
                        {
                            canvas.addCommand(cmdMenu);
                            canvas.setCommandListener(this);
                        }
                        resetLinks();
                        // With a valid stored passcode, the newest bookmark becomes the redraw
                        // position and control falls into MSG_REDRAW. Otherwise the password form
                        // is shown and nothing is rendered yet.
                        if(checkPassword(passcode))
                            msgArg = bookmarkPositions[0];
                        else
                        {
                            showPasswordForm();
                            break;
                        }
                        // opens the last bookmark: falls through to the redraw

                    case MSG_REDRAW: 
                        // A new position clears the link choice and the history top and slides
                        // forward. The same position keeps the selected link and shows the page
                        // still.
                        if(readPos!=msgArg) {
                            pendingLink = links.length + 1;
                            currentLink = links.length + 1;
                            history[0] = -1;

                            pageMode = PAGE_SLIDE_FORWARD;
                        }
                        else {
                            pendingLink = currentLink;
                            pageMode = PAGE_STILL;
                        }
                        readPos = msgArg;

                        // A position past the end is rendered backward from the last char, so the
                        // last page ends at the text end. For example, with 8000 chars and 1200
                        // shown, readPos becomes 7999 - 1200 = 6799.
                        if(readPos>=textLength) 
                        {
                            readPos = textLength - 1; 
                            pageLength = renderPage(pageImage.getGraphics(), readPos, false); 
                            readPos = readPos - pageLength;
                        }
                        else
                            pageLength = renderPage(pageImage.getGraphics(), readPos, true); 

                        startSlide(pageMode);
                        break;

                    // advanceSlide has already rendered the next page into pageImage, so this only
                    // records history and starts the slide. At the end of the text nothing
                    // happens.
                    case MSG_NEXT_PAGE: 
                        if(nextPos<textLength) {
                            for(int i=history.length-1; i>0; --i)
                                history[i] = history[i-1];
                            history[0] = readPos;
                            readPos = nextPos;
                            pageLength = nextPageLength;
                            startSlide(PAGE_SLIDE_BACKWARD);
                        }
                        break;
                    // The 5 ms pause sets the pace of the slide animation.
                    case MSG_ANIMATE: 
                        pause(5);
                        advanceSlide();
                        break;

                    // Result of a tap: the chosen link is followed if the page shows links.
                    case MSG_SHOW_IMAGE: 
                        currentLink = msgArg;
                        if(shownFirstLink>=0)
                            followLink();
                        break;

                    // A saved start is re-rendered forward. Without one, the page is rendered
                    // backward from readPos and readPos moves back by its length, never below 0.
                    case MSG_PREV_PAGE: 
                        if(history[0]!=-1) {
                            readPos = history[0];
                            history[history.length-1]=-1;
                            for(int i=0; i<history.length-1; ++i)
                                history[i] = history[i+1];
                            pageLength = renderPage(pageImage.getGraphics(), readPos, true);
                        }
                        else
                        {
                            // At the start of the book the first page is rendered forward, and the
                            // subtraction below is then clamped back to 0.
                            if(readPos<=0)
                            {
                                readPos = 0; 
                                pageLength = renderPage(pageImage.getGraphics(), readPos, true); 
                            }
                            else
                                pageLength = renderPage(pageImage.getGraphics(), readPos, false); 
                            readPos = readPos - pageLength; 
                            if(readPos<0) readPos = 0; 
                        }
                        startSlide(PAGE_SLIDE_FORWARD); 
                        break;

                    // Runs the scan on this thread, so other messages wait until it finishes.
                    case MSG_SEARCH: 
                        int resPos = findText(msgArg, searchText); 
                        // Not found or cancelled: the title reports which, the gauge fills only
                        // when not cancelled, and Cancel is swapped for Back.
                        if(resPos==-1){ 
                            if(searchCancelled)
                                progressForm.setTitle(getText(506));
                            else {
                                progressForm.setTitle(getText(507));
                                gauges[0].setValue(textLength-1); 
                            }
                            progressForm.removeCommand(cmdCancel); 
                            progressForm.addCommand(cmdBack);
                        } else {
                            // A match becomes the first char of the new page.
                            readPos = resPos; 
                            currentLink = 0; 
                            pageLength = renderPage(pageImage.getGraphics(), readPos, true);
                            startSlide(PAGE_SLIDE_BACKWARD);
                        }
                        break;

                    // Brings the canvas back after a form closes, with the page and link range as
                    // they were.
                    case MSG_SYNC_LINKS: 
                        pendingLink = currentLink;
                        pendingFirst = shownFirstLink;
                        pendingLast = shownLastLink;
                        startSlide(PAGE_STILL); 
                        break;
                    // Posted by showForm. advanceSlide leaves the next page in pageImage, so the
                    // current page is rendered again to be ready when the form closes.
                    case MSG_AFTER_SHOW: 
                        pendingLink = currentLink;
                        pageLength = renderPage(pageImage.getGraphics(), readPos, true); 
                        pageMode = PAGE_STILL; 
                        break;
                }
        }
        catch(Exception e)
        {
            // The error form lists the message code, the app state and the platform flags.
            e.printStackTrace();

            showFatalError(new String[]{"run " + msgNum + "," + appState, hasNokiaApi + "," + isMidp2, e.getClass().toString()});
        }
    }

    /**
     * Writes 26 records starting at 1, in the order loadSettings reads them.
     */
    private void saveSettings()
    {
        int rec = 1;
        // Record 1 holds the session count plus one.
        writeIntSetting(rec++, sessionCount + 1);
        for(int i=0; i<bookmarkSlots; ++i){
            writeIntSetting(rec++, bookmarkPositions[i]);
            writeStringSetting(rec++, bookmarkTexts[i]);
        }
        writeIntSetting(rec++, lightMode);
        writeIntSetting(rec++, lightLevel);
        writeBoolSetting(rec++, rotated);
        writeBoolSetting(rec++, wordWrap);
        writeIntSetting(rec++, lineSpacing);
        writeIntSetting(rec++, charSpacing);
        writeIntSetting(rec++, colorScheme);
        writeBoolSetting(rec++, autoScroll);
        writeIntSetting(rec++, autoPageSeconds);
        writeIntSetting(rec++, sessionCount);
        writeIntSetting(rec++, totalSeconds + 
            (int) ((System.currentTimeMillis() - sessionStartMs) / 1000));
        writeStringSetting(rec++, searchText);
        writeIntSetting(rec++, fontIndex);
        // When passwordMode is not 1, 0 is stored instead of the passcode, so the next start only
        // skips the password form if the hash matches 0.
        if(passwordMode == 1) 
        {
            writeIntSetting(rec++, passcode);
        }
        else
            writeIntSetting(rec++, 0);
        writeIntSetting(rec++, slideDuration);
    }

    /**
     * While a slide runs, each call moves slideOffset by slideStep and repaints. The first call
     * after the slide ends makes the page active and renders the next page ahead of time.
     */
    private void advanceSlide()
    {
        int slideEnd; 
        if(rotated)
            slideEnd = screenWidth;
        else
            slideEnd = screenHeight;

        // The inner test repeats this one, so the step logic always runs when the outer test
        // passes.
        if(slideOffset < slideEnd && pageMode != PAGE_STILL)
        {
            if(slideOffset < slideEnd)
            {
                slideOffset += slideStep;
                // slow down near the end of the slide
                if(slideOffset + slideTotal > slideEnd)
                    if(slideStep > slideStepDelta)
                        slideStep -= slideStepDelta; 
                if(slideOffset > slideEnd)
                    slideOffset = slideEnd;
                canvas.repaint();
            }
        }
        else if(!active)
        {
            // Reached when the slide is done, or the page is still, and the page is not yet
            // active.
            animating = false;
            if(isMidp2)
                pageImageBack.getGraphics().drawImage(pageImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            // The pending link state from the last render becomes the shown state.
            currentLink = pendingLink;
            shownFirstLink = pendingFirst;
            shownLastLink = pendingLast;
            active = true;
            lastPageMs = System.currentTimeMillis();

            // prerender the next page
            Graphics g = pageImage.getGraphics();
            // The next page is rendered into pageImage with no link chosen, and MSG_NEXT_PAGE
            // later slides it in.
            nextPos = readPos + pageLength; 

            // Also keeps the tap-nearest search from changing the shown selection.
            pendingLink = links.length + 1; 
            nextPageLength = renderPage(g, nextPos, true); 
        }
    }

    /**
     * Scans forward from startPos for text and returns the index of its first char, or -1. When
     * searching ignores case, both the pattern and each text char are lower-cased.
     */
    private int findText(int startPos, String text) {
        int charCount = 0;
        if(text==null) return -1;
        if(text.length()==0) return -1;
        // Pauses 200 ms before scanning.
        try{ Thread.sleep(200); }catch(Exception e){}
        if(!searchCaseSensitive)
            text = text.toLowerCase();
        char firstChar = text.charAt(0);
        int searchLen = text.length(); 
        char ch;
        for(int i=startPos; i<textLength; ++i){
            ch = charAt(i);
            if(searchCaseSensitive==false)
                ch = Character.toLowerCase(ch);
            if(ch == firstChar) {
                boolean found = true; 
                // At a first-char match, a pattern longer than the remaining text ends the search,
                // because no later position can fit it.
                if(searchLen > textLength - i)
                    return -1;
                for(int w=1; w<searchLen; ++w){
                    char next = charAt(i+w);
                    if(searchCaseSensitive==false)
                        next = Character.toLowerCase(next);
                    if(next != text.charAt(w)){
                        found = false; 
                        break;
                    }
                }
                if(found)
                    return i; 
            }

            ++charCount;
            // The gauge moves every 1024 chars scanned.
            if((charCount & 0x03ff)==0) {
                gauges[0].setValue(i);
            }
            // Cancel is checked after each char that did not complete a match.
            if(searchCancelled)
                return -1; 
        }
        return -1;
    }

    /**
     * Indexes 0 to fontCount-1 select loadable fonts, and the next 12 select TFont(index -
     * fontCount). For example, with fontCount 2, index 5 gives TFont(3).
     */
    private void loadFont()
    {
        // Values of fontCount+12 or more wrap back to 0.
        if(fontIndex>=fontCount+12) fontIndex=0;

        // A rotated page needs a loadable font. Without any loadable font, rotation is turned off.
        if(fontIndex>=0 & fontIndex < fontCount)
        {
            font = new TLoadableFont(fontIndex);
        }
        else if(rotated) 
        {
            // only loadable fonts can be drawn rotated
            if(fontCount>0){
                fontIndex = 0;
                font = new TLoadableFont(fontIndex);
            }
            else {
                rotated = false; 
                font = new TFont(fontIndex);
            }
        }
        else {
            font = new TFont(fontIndex - fontCount);
        }
  
        // A new font changes the layout, so the link selection starts again from link 0.
        currentLink = 0;
        pendingLink = 0;
    }

    /**
     * Stores true as 1 and false as 0, which readBoolSetting expects.
     */
    private void writeBoolSetting(int recordNumber, boolean value)
    {
        if(value)
            writeIntSetting(recordNumber, 1);
        else
            writeIntSetting(recordNumber, 0);
    }

    private void writeIntSetting(int recordNumber, int value)
    {
        writeStringSetting(recordNumber, Integer.toString(value));
    }

    /**
     * Stores each char as two bytes, high byte first. A negative record number appends a new
     * record instead of replacing one. Record errors are ignored.
     */
    private void writeStringSetting(int recordNumber, String value)
    {
        try{
            byte[] buffer;
            // null is stored as a single '\0', which readStringSetting turns back into the
            // default.
            if(value==null) value = "\0";
            buffer = new byte[value.length()<<1];
            char ch;
            for(int i=0; i<value.length(); ++i){
                ch = value.charAt(i);
                buffer[i<<1] = (byte) ((ch >> 8) & 0x00ff); 
                buffer[(i<<1)+1] = (byte) (ch & 0x00ff); 
            }
            if(recordNumber<0){
                recordStore.addRecord(buffer, 0, buffer.length);
            }
            else
                recordStore.setRecord(recordNumber, buffer, 0, buffer.length);
        } catch(RecordStoreException e){}
    }

    /**
     * The Visit command is added after the form is shown; commandAction opens text 907 with it.
     */
    private void showAbout()
    {
        infoForm = new Form(getText(900));
        infoForm.append(new StringItem(getPadded(901), getPadded(906) + "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem(getPadded(902), getPadded(903)));
        infoForm.append(new StringItem(getPadded(904), getPadded(905) + "  \n"));
        showForm(infoForm, FORM_INFO);
        infoForm.addCommand(cmdVisit);
    }

    /**
     * Fills choices[0] and fields[0], which the OK branch in commandAction reads back.
     */
    private void showAutoScrollForm(){
        autoScrollForm = new Form(getText(400));
        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append(getText(401), null);
        choices[0].setSelectedIndex(0,autoScroll);
        autoScrollForm.append(choices[0]);
        fields[0] = new TextField(getText(402),Integer.toString(autoPageSeconds), 4, TextField.NUMERIC);
        autoScrollForm.append(fields[0]);
        showForm(autoScrollForm,FORM_OPTIONS);
    }

    /**
     * Lists only slots with a position above 0, each as a percentage and its excerpt. For example,
     * position 2000 of 8000 shows "25%, " followed by the excerpt.
     */
    private void showBookmarks()
    {
        bookmarkForm = new Form(getText(600));
        choices[0] = new ChoiceGroup(getText(601), ChoiceGroup.EXCLUSIVE);
        int exist=0;
        for(int i=0;i<bookmarkSlots;++i)
            if(bookmarkPositions[i]>0){
                choices[0].append(bookmarkPositions[i] * 100/textLength + "%, "+ bookmarkTexts[i], null);
                exist++;
            }
        if(exist>0)
            choices[0].setSelectedIndex(0, true);
        bookmarkForm.append(choices[0]);
        // Go only appears when there is something to open.
        if(exist>0)
            bookmarkForm.addCommand(cmdGo);
        bookmarkForm.addCommand(cmdCancel);
        showForm(bookmarkForm,0);
    }

    /**
     * Builds the form whose fields commandAction reads by fixed index: choices 0, 1 and 4 and
     * fields 0 to 3.
     */
    private void showSettings()
    {
        settingsForm = new Form(getText(200));
        choices[0] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[0].append(getText(201), null);
        choices[0].setSelectedIndex(0,rotated);
        settingsForm.append(choices[0]);

        choices[1] = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        choices[1].append(getText(202), null);
        choices[1].setSelectedIndex(0,wordWrap);
        settingsForm.append(choices[1]);

        fields[0] = new TextField(getText(203), Integer.toString(lineSpacing), 2, TextField.ANY);
        settingsForm.append(fields[0]);

        fields[1] = new TextField(getText(207), Integer.toString(charSpacing), 2, TextField.ANY);
        settingsForm.append(fields[1]);

        // The label ends with the highest valid font index, 12 + fontCount - 1.
        fields[2] = new TextField(getText(211) + (12 + fontCount - 1),Integer.toString(fontIndex), 2, TextField.NUMERIC);
        settingsForm.append(fields[2]);

        // one swatch per color scheme: background, text, link
        choices[4] = new ChoiceGroup(getText(212), ChoiceGroup.EXCLUSIVE);
        // Each scheme gets a 24x12 swatch of background, text and link colour with a black frame.
        int w = 8;
        int h = 12;
        for(int i=0; i<colorCount; ++i){
            Image image = Image.createImage(w * 3, h);
            Graphics g = image.getGraphics();
            g.setColor(backColors[i]);
            g.fillRect(0, 0, w, h);
            g.setColor(textColors[i]);
            g.fillRect(w, 0, w, h);
            g.setColor(linkColors[i]);
            g.fillRect(w + w, 0, w, h);
            g.setColor(0);
            g.drawRect(0, 0, w * 3 - 1, h - 1);
            choices[4].append(" ", image);
        }

        choices[4].setSelectedIndex(colorScheme, true);
        settingsForm.append(choices[4]);

        fields[3] = new TextField(getText(213), Integer.toString(slideDuration), 2, TextField.NUMERIC);
        settingsForm.append(fields[3]);

        showForm(settingsForm, FORM_OPTIONS);
    }

    /**
     * Replaces the display with an error form whose Exit command ends the app. Setting active to
     * false stops page keys.
     */
    public void showFatalError(String[] strings)
    {
        infoForm = new Form(getText(1200));
        if(strings!=null)
            for(int i=0;i<strings.length;++i)
                infoForm.append(strings[i]);
        cmdExit = new Command(getText(1107), Command.EXIT, 10);
        infoForm.addCommand(cmdExit);
        infoForm.setCommandListener(this);
        active = false;
        display.setCurrent(infoForm);
    }

    /**
     * Adds the commands for formType, sends commands to this MIDlet, blocks page keys and shows
     * the form.
     */
    private void showForm(Displayable form, int formType)
    {
        switch(formType) {
            case FORM_OPTIONS:
                form.addCommand(cmdOk);
                form.addCommand(cmdCancel);
                break;
            case FORM_INFO:
                form.addCommand(cmdBack);
                break;
        }
        form.setCommandListener(this);
        this.active = false;
        display.setCurrent(form);
        // Every form except the search progress form queues MSG_AFTER_SHOW.
        if(form!=progressForm)
            postMessage(MSG_AFTER_SHOW, 0);
    }

    /**
     * Texts are read in title and body pairs from 701 upward until an empty title: 701/702,
     * 703/704, and so on.
     */
    private void showCredits()
    {
        infoForm = new Form(getText(700));
        int p=701;
        for(;;){
            String s=getText(p++);
            if(s.length()<=0)
                break;
            infoForm.append(pointImage);
            infoForm.append(new StringItem(s, getPadded(p++)+"\n"));
        }
        showForm(infoForm, FORM_INFO);
    }
    
    /**
     * Shows book size, percentage read, reading time, session count and rendering speed.
     */
    private void showStats()
    {
        infoForm = new Form(getText(800));

        infoForm.append(pointImage);
        infoForm.append(new StringItem(getPadded(801), getText(813)+ "  \n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem(getPadded(802), getPadded(803) + textLength +
                getPadded(804) + readPos * 100 / textLength + getPadded(805) + elapsedTime() +
                getPadded(806) + sessionCount + getPadded(807) + "\n"));
        infoForm.append(pointImage);
        infoForm.append(new StringItem(getPadded(808), getText(814)+ "  \n"));
        infoForm.append(pointImage);
        String s = getPadded(809) + pageDrawMs + getPadded(810) + maxPageChars;
        // Chars per second for the largest page; for example, 1200 chars in 80 ms gives 15000. It
        // is skipped when no time was measured.
        if(pageDrawMs !=0)
            s += getPadded(811) + (maxPageChars * 1000 / pageDrawMs) + getPadded(812);
        infoForm.append(new StringItem(getPadded(815), s));
        showForm(infoForm, FORM_INFO);
    }

    /**
     * The light settings form is only offered when hasNokiaApi is set. Otherwise an info form with
     * text 109 is shown.
     */
    private void showLight()
    {
        if(hasNokiaApi)
        {
            lightForm = new Form(getText(100));
            choices[0] = new ChoiceGroup(getText(101), ChoiceGroup.EXCLUSIVE);
            choices[0].append(getText(102), null);
            choices[0].append(getText(103), null);
            choices[0].append(getText(104), null);
            choices[0].append(getText(105), null);
            choices[0].append(getText(106), null);
            choices[0].append(getText(107), null);
            choices[0].setSelectedIndex(lightMode, true);
            lightForm.append(choices[0]);
            gauges[0] = new Gauge(getText(108), true, 100, lightLevel);
            lightForm.append(gauges[0]);
            showForm(lightForm, FORM_OPTIONS);
        }
        else
        {
            infoForm = new Form(getText(100));
            infoForm.append(new StringItem(getText(109), " "));
            showForm(infoForm, FORM_INFO);
        }
    }

    /**
     * Rebuilds the menu on every call. commandAction's index mapping depends on this exact entry
     * order.
     */
    private void showMenu(){
        menuList = new List(getText(50), List.IMPLICIT);
        String item;
        // The link entry's text depends on the link type and it takes position 0.
        if(shownFirstLink >= 0){
            // link action entry, by link type
            switch(links[currentLink].type){
                case TLinkItem.IMAGE: 
                case TLinkItem.IMAGE_OBJECT:
                    menuList.append(getText(51), null);
                    break;
                case TLinkItem.URL: 
                case TLinkItem.FILE:
                    menuList.append(getText(52), null);
                    break;
                case TLinkItem.PHONE:
                    menuList.append(getText(53), null);
                    break;
                case TLinkItem.SMS:
                    menuList.append(getText(54), null);
                    break;
                case TLinkItem.LABEL:
                    menuList.append(getText(55), null);
                    break;
            }
        }
        // Texts 0, 1, 2 and so on become entries until one is empty.
        int index = 0;
        String platformReqItem = getText(306);
        for(;;) {
            item = getText(index);
            if(item.length()==0)
                break;
            // Text 306, when longer than one char, is inserted just before item 8.
            if(index == 8 && platformReqItem.length()>1){ 
                menuList.append(platformReqItem, null);
                menuList.append(item, null);
            }
            else 
                menuList.append(item, null);
            if (item.length()==0)
                break;
            ++index;
        }          

        menuList.addCommand(cmdSelect);
        menuList.addCommand(cmdCancel);
        if(isMidp2)
            menuList.setSelectCommand(cmdSelect);
        showForm(menuList, 0);
        listOpenMs = System.currentTimeMillis(); 
    }

    /**
     * The first option starts at startPos, the second at the beginning, the third at the end and
     * the fourth at a percentage.
     */
    private void showGoto()
    {
        gotoForm = new Form(getText(300));
        choices[0] = new ChoiceGroup(getText(301), ChoiceGroup.EXCLUSIVE);
        choices[0].append(getText(302), null);
        choices[0].append(getText(303), null);
        choices[0].append(getText(304), null);
        choices[0].append(getText(305), null);
        choices[0].setSelectedIndex(0, true);
        gotoForm.append(choices[0]);
        // The field is prefilled with the current position as a percentage.
        fields[0] = new TextField(null,Integer.toString(readPos * 100 / textLength), 5, TextField.NUMERIC);
        gotoForm.append(fields[0]);
        gotoForm.addCommand(cmdGo);
        gotoForm.addCommand(cmdCancel);
        showForm(gotoForm,0);
    }

    /**
     * Any command on this form, including Back, is handled as a password attempt.
     */
    private void showPasswordForm(){
        passwordForm = new Form(getText(1300));
        fields[0] = new TextField(getText(1301),Integer.toString(passcode), 20, TextField.NUMERIC);
        passwordForm.append(fields[0]);
        showForm(passwordForm,FORM_INFO);
    }

    /**
     * The gauge spans 0 to textLength-1 and starts at the search start.
     */
    private void showSearchProgress(int startPos)
    {
        progressForm = new Form(getText(505));
        gauges[0] = new Gauge(searchText, false, textLength-1, startPos);
        progressForm.append(gauges[0]);
        progressForm.addCommand(cmdCancel);
        showForm(progressForm, 0);
    }

    /**
     * Sets up the slide into the page already rendered into pageImage, then repaints. drawPage's
     * MSG_ANIMATE keeps the animation going. An unfinished slide is first completed through
     * advanceSlide's final branch.
     */
    private void startSlide(int newPageMode)
    {
        if(animating)
        {
            pageMode = PAGE_STILL;
            advanceSlide();
        }
        active = false;
        // Slides only run on MIDP 2, where pageImageBack exists, and only when slideDuration is
        // positive. Otherwise the page appears at once.
        if(slideDuration>0 && isMidp2) {
            pageMode = newPageMode;
            slideOffset = 0;
            int slideEnd; 
            if(rotated)
                slideEnd = screenWidth;
            else
                slideEnd = screenHeight;
            // For example, a 320 px screen and a duration of 16 give 20 px per frame.
            slideStep = slideEnd / slideDuration;

            // Steps over 30 px shrink by 2 px per frame, others by 1 px.
            if(slideStep>30)
                slideStepDelta = 2;
            else
                slideStepDelta = 1;
            // For example, a step of 20 with a shrink of 1 gives 0+1+...+20 = 210, so slowing
            // starts once the offset passes 110 on a 320 px slide.
            slideTotal = 0;
            animating = true;

            // distance covered while the step shrinks to zero
            for(int i=0; i<=slideStep; i+=slideStepDelta) {
                slideTotal += i;
            }
        }
        else
            pageMode = PAGE_STILL;

        // Shows the canvas, which also closes any form that was open.
        display.setCurrent(canvas);
        canvas.repaint();
    }

    /**
     * Shows the current search text and options, which the OK branch reads back.
     */
    private void showSearch(){
        searchForm = new Form(getText(500));

        fields[0] = new TextField(getText(501), searchText, 40, TextField.ANY);
        searchForm.append(fields[0]);

        choices[0] = new ChoiceGroup(getText(502), ChoiceGroup.MULTIPLE);
        choices[0].append(getText(503), null);
        choices[0].append(getText(504), null);
        choices[0].setSelectedIndex(0, searchFromStart);
        choices[0].setSelectedIndex(1, searchCaseSensitive);
        searchForm.append(choices[0]);

        showForm(searchForm,FORM_OPTIONS);
    }

    /**
     * Shows the date as day.month.year with months counted from 1, the clock time, reading time
     * and session count.
     */
    private void showTime()
    {
        Calendar cal = Calendar.getInstance();
        infoForm = new Form(getText(1000));
        cal.setTime(new Date());
        String s = pad2(cal.get(Calendar.DAY_OF_MONTH)) + "." + pad2(cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
        infoForm.append(new StringItem(getText(1001),s + "\n"));
        s = pad2(cal.get(Calendar.HOUR_OF_DAY)) + ":" + pad2(cal.get(Calendar.MINUTE)) + ":" + pad2(cal.get(Calendar.SECOND));
        infoForm.append(new StringItem(getPadded(1002), s + "\n"));

        infoForm.append(pointImage);
        infoForm.append(new StringItem(getPadded(1003), elapsedTime() + "\n"));
        infoForm.append(new StringItem(getPadded(1004), sessionCount + getPadded(1005) + "\n"));
        showForm(infoForm, FORM_INFO);
    }

    public void startApp()
    {
    }

    /**
     * On MIDP 2 the device vibrates for 500 ms when order is 0 or less and for 1000 ms when it is
     * 1. In all cases the current page is redrawn.
     */
    public void update(int order)
    {
        if(order<=0 && isMidp2)
                display.vibrate(500);

        if(order==1 && isMidp2)
                display.vibrate(1000);

        postMessage(MSG_REDRAW, readPos); 
    }

    /**
     * Registers the link whose marker is at n as visible and returns the char, which renderPage
     * keeps as the active link id.
     */
    private int updateLinkAt(int h, int v, int n){
        char ch = charAt(n);
        if(ch>=linkCharMin && ch<=linkCharMax && links!=null) {

            int linkIndex = ch - linkCharMin;
            // Inline image links get no position update here.
            if(links[linkIndex].type!=TLinkItem.IMAGE_OBJECT)
            {
                // The entry receives the draw position and char position, and its x and y are read
                // back below.
                links[linkIndex].update(h, v, n);
            }
            // The first link met starts the pending range and each later one extends it.
            if(pendingFirst<0) pendingFirst = linkIndex;
            pendingLast = linkIndex;

            // pick the link nearest to the tap position
            if(hasTouch)
            {
                // Without rotation, the chosen link is at or above and left of the tap, and at or
                // beyond the best one so far; links are met in reading order.
                int x = links[linkIndex].x;
                int y = links[linkIndex].y;
                if(!rotated)
                {
                    if(tapX >= x && tapY >= y && bestX <= x && bestY <= y)
                    {
                        bestX = x;
                        bestY = y;
                        pendingLink = linkIndex; 
                    }
                }
                else 
                {
                    // Rotated columns run right to left, so the first candidate must always win
                    // and the search keeps the link nearest the tap from its right.
                    if(bestX==-1) bestX = screenWidth << 1; 
                    if(tapX <= x && tapY >= y && bestX >= x && bestY <= y)
                    {
                        bestX = x;
                        bestY = y;
                        pendingLink = linkIndex; 
                    }
                }
            }
        }
        return ch;
    }

    /**
     * Repaints up to 10 times, 200 ms apart, until paint has drawn state (at most about 2 s).
     */
    private void waitFrames(int state){
        // initApp waits for the splash state and run waits for state 1.
        for(int i=0; i<10; ++i){
            if(lastState == state)
                break;
            canvas.repaint();
            pause(200);
        }
    }
}
