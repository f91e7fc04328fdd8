import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/** Test helper: TBookMIDlet in MicroEmulator, headless and in-process, used as a person uses it. */
public class Phone {

    /** All that the MIDlet, the stand-ins and the emulator print */
    static final StringBuffer console = new StringBuffer();

    static {
        // System.out is kept before it is replaced, so the tee writes to the real stream and not
        // to itself.
        final PrintStream out = System.out;
        PrintStream tee = new PrintStream(new ByteArrayOutputStream() {
            public synchronized void write(byte[] b, int off, int len) {
                console.append(new String(b, off, len));
                out.write(b, off, len);
            }
        }, true);
        // Everything printed goes both to the terminal and to console, which requests() and the
        // tests search.
        System.setOut(tee);
        System.setErr(tee);
    }

    final Common emulator;
    TBookMIDlet midlet;

    /** Starts the reader on a phone of the given profile (MIDP-2.0 or MIDP-1.0), at its splash */
    Phone(String profile) throws Exception {
        // This must be set before initParams, since the emulator reads the profile as it starts.
        System.setProperty("microedition.profiles", profile);
        // Headless builds its emulator in the constructor, so the field is read from a fresh
        // instance.
        emulator = (Common) field(Headless.class, "emulator").get(new Headless());
        List args = new ArrayList();
        args.add("--usesystemclassloader");
        // Record stores live in memory, so they last only as long as this emulator.
        args.add("--rms");
        args.add("memory");
        args.add("TBookMIDlet");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        launch();
    }

    /** Starts the MIDlet again in the same phone, with the same record store */
    void launch() throws Exception {
        // The console is cleared so that requests() and console checks see only this run.
        console.setLength(0);
        emulator.initMIDlet(true);
        midlet = (TBookMIDlet) MIDletBridge.getCurrentMIDlet();
        // Polls up to 200 × 50 ms = 10 s without failing. State 2 is the splash state that
        // startShowsTheSplash... checks.
        waitFor(2);
    }

    /** Starts the reader and opens the book with a key on the splash */
    static Phone open(String profile) throws Exception {
        Phone p = new Phone(profile);
        p.key(Canvas.KEY_NUM5);
        return p;
    }

    /** Ends the MIDlet's message loop, as the phone ends its threads */
    void stop() throws Exception {
        set("thread", new Thread());
        // The loop needs time to notice that the thread field is no longer its own thread.
        Thread.sleep(200);
    }

    void waitFor(int state) throws Exception {
        for (int i = 0; i < 200 && ((Integer) get("appState")).intValue() < state; i++)
            Thread.sleep(50);
    }

    /** Waits until the message queue is empty and the slide has ended */
    void settle() throws Exception {
        // Idle must hold on 4 samples in a row (100 ms). The wait gives up after 400 × 25 ms = 10
        // s without failing.
        int calm = 0;
        for (int i = 0; i < 400 && calm < 4; i++) {
            Thread.sleep(25);
            StackTraceElement[] st = ((Thread) get("thread")).getStackTrace();
            // Frame 0 is the blocking call itself, so the loop is waiting when its caller, frame
            // 1, is takeMessage.
            boolean idle = st.length > 1 && st[1].getMethodName().equals("takeMessage");
            boolean busy = !idle || ((Vector) get("messages")).size() > 0 || ((Boolean) get("animating")).booleanValue();
            calm = busy ? 0 : calm + 1;
        }
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    Canvas canvas() throws Exception {
        return (Canvas) get("canvas");
    }

    /** Presses a key on the canvas: the canvas gives it its game action */
    void key(int keyCode) throws Exception {
        Canvas c = canvas();
        // This uses reflection because the canvas class is chosen at run time.
        c.getClass().getMethod("keyPressed", new Class[] {int.class}).invoke(c, new Object[] {new Integer(keyCode)});
        settle();
    }

    /** Presses a game action key: UP, DOWN, LEFT, RIGHT or FIRE */
    void action(int gameAction) throws Exception {
        // The device maps the game action to its own key code.
        key(canvas().getKeyCode(gameAction));
    }

    void tap(int x, int y) throws Exception {
        midlet.pointerPressed(x, y);
        settle();
    }

    /** Gives the shown screen's command of that label to its listener */
    void command(String label) throws Exception {
        click(label);
        settle();
    }

    /** Gives the command without waiting for the reader */
    void click(String label) throws Exception {
        Displayable d = current();
        // getCommands is not public, so it is made accessible.
        Method m = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
        m.setAccessible(true);
        Vector cmds = (Vector) m.invoke(d, new Object[0]);
        for (int i = 0; i < cmds.size(); i++) {
            Command c = (Command) cmds.elementAt(i);
            if (c.getLabel().equals(label)) {
                // The command goes straight to the MIDlet as listener. With duplicate labels, the
                // first one wins.
                midlet.commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + text());
    }

    /** Opens the menu with the star key and selects the entry of that text */
    void menu(String entry) throws Exception {
        key(Canvas.KEY_STAR);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        Thread.sleep(450);
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                command("Select");
                return;
            }
        throw new AssertionError("no menu entry " + entry + " in " + text());
    }

    /** The shown screen as text: title, then each item's label and content */
    String text() {
        Displayable d = current();
        // A null title shows as "null".
        StringBuffer s = new StringBuffer(String.valueOf(d.getTitle()));
        if (d instanceof Choice)
            append(s, (Choice) d);
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item it = f.get(i);
                // A form's items appear as '|' + label + content, e.g. "Password|Code=0" for a
                // text field labelled Code holding 0.
                s.append('|').append(it.getLabel() == null ? "" : it.getLabel());
                if (it instanceof StringItem) s.append(((StringItem) it).getText());
                if (it instanceof TextField) s.append('=').append(((TextField) it).getString());
                if (it instanceof Gauge) s.append('=').append(((Gauge) it).getValue());
                if (it instanceof Choice) append(s, (Choice) it);
            }
        }
        return s.toString();
    }

    private static void append(StringBuffer s, Choice c) {
        // Selected entries get a leading '*'.
        for (int i = 0; i < c.size(); i++)
            s.append('|').append(c.isSelected(i) ? "*" : "").append(c.getString(i));
    }

    /** Types into the shown form's text field number n */
    void type(int n, String value) {
        Form f = (Form) current();
        // n counts text fields only. An n past the last one changes nothing.
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof TextField && n-- == 0)
                ((TextField) f.get(i)).setString(value);
    }

    /** Sets the selection of the shown form's choice group number n */
    void choose(int n, int index, boolean selected) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++)
            if (f.get(i) instanceof Choice && n-- == 0)
                ((Choice) f.get(i)).setSelectedIndex(index, selected);
    }

    /** Go to (key 1): the choice, and the percent for choice 3 */
    void goTo(int choice, String percent) throws Exception {
        key(Canvas.KEY_NUM1);
        choose(0, choice, true);
        type(0, percent);
        command("Go");
    }

    /** Search (key 4) from the start of the book */
    void search(String text) throws Exception {
        key(Canvas.KEY_NUM4);
        type(0, text);
        // Choice 0 searches from the start of the book.
        choose(0, 0, true);
        command("OK");
    }

    /** The reading position, as the Go to form shows it in percent */
    int percent() throws Exception {
        key(Canvas.KEY_NUM1);
        String s = text();
        command("Cancel");
        // This reads the last field's value, the percent.
        return Integer.parseInt(s.substring(s.lastIndexOf('=') + 1));
    }

    /** The addresses that the reader gave to platformRequest, as the emulator reports them */
    static String requests() throws Exception {
        // Gives the emulator time to print. All requests since the last console clear are listed,
        // separated by spaces.
        Thread.sleep(300);
        StringBuffer s = new StringBuffer();
        String[] lines = console.toString().split("\n");
        for (int i = 0; i < lines.length; i++)
            if (lines[i].indexOf("handle the following URL: ") >= 0)
                s.append(lines[i].substring(lines[i].indexOf("URL: ") + 5)).append(' ');
        return s.toString().trim();
    }

    /** Packs the sample book with one line of cfg.txt changed, ahead of the sample on the classpath */
    static void pack(String key, String value) throws Exception {
        File src = Files.createTempDirectory("book").toFile();
        for (String name : new String[] {"book.txt", "font0.txt", "cfg.txt"})
            Files.copy(new File("src/book", name).toPath(), new File(src, name).toPath());
        File cfg = new File(src, "cfg.txt");
        // The key must follow a newline, so a key on the first line is not matched. Key and value
        // go into a regex and its replacement, so they must hold no regex or '$' chars.
        String text = new String(Files.readAllBytes(cfg.toPath()), "UTF-8").replaceFirst("\n" + key + " [^\n]*", "\n" + key + " " + value);
        Files.write(cfg.toPath(), text.getBytes("UTF-8"));
        // Packer runs as a source file with this JDK's java. Its output goes to FIRST, ahead of
        // the sample, until unpack().
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "src/book/Packer.java", src.getPath(), FIRST).inheritIO().start();
        if (p.waitFor() != 0) throw new AssertionError("packer failed");
    }

    /** The folder that stands first on the test classpath */
    static final String FIRST = "target/test-classes";

    /** Removes the test's own resources */
    static void unpack() {
        // Only .dat files are removed. The compiled classes stay.
        File[] files = new File(FIRST).listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].getName().endsWith(".dat")) files[i].delete();
    }

    int readPos() throws Exception {
        return ((Integer) get("readPos")).intValue();
    }

    char charAt(int pos) throws Exception {
        return ((Character) call("charAt", new Class[] {int.class}, new Object[] {new Integer(pos)})).charValue();
    }

    Object get(String name) throws Exception {
        return field(TBookMIDlet.class, name).get(midlet);
    }

    void set(String name, Object value) throws Exception {
        field(TBookMIDlet.class, name).set(midlet, value);
    }

    /** Calls one of the MIDlet's own methods */
    Object call(String name, Class[] types, Object[] args) throws Exception {
        // Finds methods declared in TBookMIDlet itself, private ones included, but no inherited
        // ones.
        Method m = TBookMIDlet.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(midlet, args);
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
