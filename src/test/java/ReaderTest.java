/*
 * Drives the reader in MicroEmulator through the Phone helper, one test per feature. Each test
 * opens a phone and plays keys, taps, menu entries and form input. It then checks fields read by
 * reflection, the shown screen as text, page pixels or console output. The @After method stops the
 * MIDlet's message loop and deletes the .dat files a test wrote into the first classpath folder,
 * so the next test reads the sample book again. Numbers such as the text length 10654 and the link
 * target 495 belong to that sample book.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.wireless.messaging.MessageConnection;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Headless;

/** One test a job of the reader (JOBS.md), each run as a person runs it in MicroEmulator */
public class ReaderTest {

    Phone p;

    @After
    public void stop() throws Exception {
        // Replaces the MIDlet's thread field, so its loop ends before the next test starts a
        // phone.
        if (p != null) p.stop();
        // Removes a repacked book or a broken font from Phone.FIRST, since such files stand ahead
        // of the sample on the classpath.
        Phone.unpack();
    }

    int pageLength() throws Exception {
        return ((Integer) p.get("pageLength")).intValue();
    }

    int currentLink() throws Exception {
        return ((Integer) p.get("currentLink")).intValue();
    }

    /** A pixel of the shown page (MIDP 2 keeps it in pageImageBack once the slide has ended) */
    int pixel(int x, int y) throws Exception {
        // getRGB gives ARGB; the mask drops alpha so tests compare plain 0xRRGGBB values.
        int[] rgb = new int[1];
        ((Image) p.get("pageImageBack")).getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void startShowsTheSplashUntilAKeyThenTheLastBookmark() throws Exception {
        // Built without a key press, so the splash is still shown.
        p = new Phone("MIDP-2.0");
        Image screen = Image.createImage(176, 220);
        // Paints into an off-screen 176x220 image whose centre is 88,110.
        p.midlet.paint(screen.getGraphics());
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, 88, 110, 1, 1);
        assertEquals(0x3060A0, rgb[0] & 0xffffff);
        Thread.sleep(1000);
        // appState stays at 2 while the splash waits for a key.
        assertEquals(2, ((Integer) p.get("appState")).intValue());
        p.key(Canvas.KEY_NUM5);
        assertTrue(p.current() instanceof Canvas);
        // A first run has no bookmark, so reading starts at offset 0 and 0 percent.
        assertEquals(0, p.readPos());
        assertEquals(0, p.percent());
    }

    @Test
    public void eachKindOfPhoneGetsItsCanvas() throws Exception {
        p = Phone.open("MIDP-2.0");
        // The canvas class follows the profile: TBookN2Canvas for MIDP-2.0 and TBookN1Canvas for
        // MIDP-1.0.
        assertEquals("TBookN2Canvas", p.canvas().getClass().getName());
        p.stop();
        p = Phone.open("MIDP-1.0");
        assertEquals("TBookN1Canvas", p.canvas().getClass().getName());
        p.action(Canvas.DOWN);
        assertTrue(p.readPos() > 0);
        p.stop();
        // Cleared so the @After step does not stop this phone again.
        p = null;

        // without the Nokia UI API: the MIDlet alone, in an emulator of its own
        File app = Files.createTempDirectory("app").toFile();
        File[] files = new File("target/classes").listFiles();
        for (int i = 0; i < files.length; i++)
            if (files[i].isFile()) Files.copy(files[i].toPath(), new File(app, files[i].getName()).toPath());
        String[] profiles = {"MIDP-2.0", "MIDP-1.0"};
        for (int i = 0; i < profiles.length; i++) {
            System.setProperty("microedition.profiles", profiles[i]);
            Phone.console.setLength(0);
            // Only the emulator's and the messaging API's code sources sit above the platform
            // loader, leaving the test classpath out, so the MIDlet sees just those and its copied
            // classes.
            ClassLoader phone = new URLClassLoader(new URL[] {
                Headless.class.getProtectionDomain().getCodeSource().getLocation(),
                MessageConnection.class.getProtectionDomain().getCodeSource().getLocation()}, ClassLoader.getPlatformClassLoader());
            phone.loadClass("org.microemu.app.Headless").getMethod("main", String[].class)
                .invoke(null, new Object[] {new String[] {"--appclasspath", app.getPath(), "TBookMIDlet"}});
            Object midlet = phone.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
            Method key = midlet.getClass().getMethod("keyPressed", int.class, int.class);
            Thread.sleep(1500);
            // KEY_NUM5 leaves the splash; KEY_NUM6 then opens the Light screen, which here only
            // says the light cannot be set.
            key.invoke(midlet, Canvas.KEY_NUM5, 0);
            Thread.sleep(1500);
            key.invoke(midlet, Canvas.KEY_NUM6, 0);
            Thread.sleep(500);
            Class display = phone.loadClass("javax.microedition.lcdui.Display");
            Object shown = display.getMethod("getCurrent").invoke(display.getMethod("getDisplay", phone.loadClass("javax.microedition.midlet.MIDlet")).invoke(null, midlet));
            assertEquals("Light", shown.getClass().getMethod("getTitle").invoke(shown));
            Object item = shown.getClass().getMethod("get", int.class).invoke(shown, 0);
            assertEquals("The light of this phone cannot be set.", item.getClass().getMethod("getLabel").invoke(item));
            String start = Phone.console.toString();
            // The console line reports midp2 true only in the first round and nokia false in both,
            // with the plain TBookCanvas.
            assertTrue(start, start.contains("6;midp2:" + (i == 0) + ",nokia:false,TBookCanvas@"));
            Method commands = phone.loadClass("javax.microedition.lcdui.Displayable").getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            java.lang.reflect.Field canvas = midlet.getClass().getDeclaredField("canvas");
            canvas.setAccessible(true);
            Vector menu = (Vector) commands.invoke(canvas.get(midlet));
            // The canvas has exactly one command in the MIDP-1.0 round and any other count on
            // MIDP-2.0.
            assertEquals(i == 1, menu.size() == 1);
            java.lang.reflect.Field thread = midlet.getClass().getDeclaredField("thread");
            thread.setAccessible(true);
            // Ends this MIDlet's loop the way Phone.stop does, before the next round starts
            // another emulator.
            thread.set(midlet, new Thread());
        }
    }

    @Test
    public void nextPageShowsWhereTheLastOneEnded() throws Exception {
        p = Phone.open("MIDP-2.0");
        int first = pageLength();
        p.action(Canvas.DOWN);
        // The next page starts exactly where the first page's text ended.
        assertEquals(first, p.readPos());
        assertEquals(0x00ff00, pixel(175, 1));
        assertEquals(0xff0000, pixel(175, 150));
        // KEY_POUND turns forward like DOWN, landing at readPos + pageLength of the page being
        // left.
        int second = p.readPos() + pageLength();
        p.key(Canvas.KEY_POUND);
        assertEquals(second, p.readPos());
        // A tap near the bottom right of the 176x220 screen also turns forward.
        p.tap(170, 215);
        assertTrue(p.readPos() > second);
    }

    @Test
    public void previousPageComesFromHistoryOrIsLaidOutBackward() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.action(Canvas.DOWN);
        int second = p.readPos();
        p.action(Canvas.DOWN);
        p.action(Canvas.UP);
        // UP after two DOWNs returns to the start of the second page, taken from the history of
        // shown pages.
        assertEquals(second, p.readPos());
        // A tap near the bottom middle turns back, here to the first page.
        p.tap(100, 215);
        assertEquals(0, p.readPos());

        p.goTo(3, "50");
        int middle = p.readPos();
        p.action(Canvas.UP);
        // A jump to 50 % leaves no history, so UP lays the previous page out backward, ending
        // exactly where the middle page starts.
        assertEquals(middle, p.readPos() + pageLength());
    }

    @Test
    public void settingsChangeTheLayoutAndColours() throws Exception {
        p = Phone.open("MIDP-2.0");
        int lines12 = pageLength();
        p.key(Canvas.KEY_NUM5);
        // Checks the form text's layout: the first | at or after index 10 must sit at index 16.
        assertEquals("Settings|*Rotate".length(), p.text().indexOf("|", 10));
        // Text field 0 is line spacing; 5 fits fewer chars on a page, and choice group 2, entry 1,
        // turns the pixel at 20,2 black.
        p.type(0, "5");
        p.choose(2, 1, true);
        p.command("OK");
        assertTrue(pageLength() < lines12);
        assertEquals(0x000000, pixel(20, 2));
        p.key(Canvas.KEY_NUM5);
        // A non-number is rejected: the canvas returns and line spacing keeps 5.
        p.type(0, "x");
        p.command("OK");
        assertTrue(p.current() instanceof Canvas);
        assertEquals(5, p.get("lineSpacing"));

        // With these settings, a Hebrew line found by search must put a pixel of 0xD0D0D0 within
        // columns 150 to 172.
        p.search("זוהי");
        boolean right = false;
        for (int x = 150; x < 173; x++)
            right |= pixel(x, 6) == 0xD0D0D0;
        assertTrue("a right-to-left line starts at the right edge", right);
    }

    @Test
    public void rotatedReadingTurnsTheKeysAndUsesTheLoadableFont() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.key(Canvas.KEY_NUM5);
        // Choice group 0, entry 0, turns on rotation.
        p.choose(0, 0, true);
        p.command("OK");
        assertTrue((Boolean) p.get("rotated"));
        assertEquals("TLoadableFont", p.get("font").getClass().getName());
        // When rotated, DOWN moves to the next link and LEFT turns a page forward.
        p.action(Canvas.DOWN);
        assertEquals(1, currentLink());
        p.action(Canvas.LEFT);
        assertTrue(p.readPos() > 0);
    }

    @Test
    public void nextFontGoesThroughLoadableThenBuiltInFontsAndBack() throws Exception {
        p = Phone.open("MIDP-2.0");
        assertEquals("TLoadableFont", p.get("font").getClass().getName());
        // KEY_NUM0 steps from the loadable font to the first built-in one.
        p.key(Canvas.KEY_NUM0);
        assertEquals("TFont", p.get("font").getClass().getName());
        // Eleven more steps reach fontIndex 12; a tap at the bottom left then wraps back to index
        // 0, the loadable font.
        for (int i = 0; i < 11; i++)
            p.key(Canvas.KEY_NUM0);
        assertEquals(12, ((Integer) p.get("fontIndex")).intValue());
        p.tap(60, 215);
        assertEquals(0, ((Integer) p.get("fontIndex")).intValue());
        assertEquals("TLoadableFont", p.get("font").getClass().getName());
    }

    @Test
    public void linksOnThePageAreSelectedInTurnAndWrapAround() throws Exception {
        p = Phone.open("MIDP-2.0");
        assertEquals(0, currentLink());
        TLinkItem[] links = (TLinkItem[]) p.get("links");
        // On opening, link 0 is selected and drawn in 0xE02020, checked 4 px inside its box.
        assertEquals(0xE02020, pixel(links[0].x + 4, links[0].y + 4));
        p.action(Canvas.RIGHT);
        assertEquals(1, currentLink());
        assertEquals(0xE02020, pixel(links[1].x + 4, links[1].y + 4));
        // With three links on the page, two more RIGHTs wrap to 0 and LEFT wraps to 2.
        p.action(Canvas.RIGHT);
        p.action(Canvas.RIGHT);
        assertEquals(0, currentLink());
        p.action(Canvas.LEFT);
        assertEquals(2, currentLink());
    }

    @Test
    public void followingALinkDoesWhatItsTypeSays() throws Exception {
        p = Phone.open("MIDP-2.0");
        TLinkItem[] links = (TLinkItem[]) p.get("links");
        // the inline image: cropped, with a frame
        assertEquals(0xE0C040, pixel(links[2].x + 5, links[2].y + 5));
        // Three px above and to the left of the image lies the black frame.
        assertEquals(0x000000, pixel(links[2].x - 3, links[2].y - 3));
        // Link 1 is followed with FIRE; its address reaches platformRequest, and requests() reads
        // it back from the console.
        p.action(Canvas.RIGHT);
        p.action(Canvas.FIRE);
        assertEquals("http://localhost:8080/tbook/", Phone.requests());
        p.action(Canvas.RIGHT);
        p.action(Canvas.FIRE);
        // Following link 2, the image, opens the image view, appState 10.
        assertEquals(10, ((Integer) p.get("appState")).intValue());
        p.action(Canvas.RIGHT);
        p.action(Canvas.DOWN);
        Object view = p.get("imageView");
        // After RIGHT and DOWN in the view, offsetX is the centred offset of a 400 px image on the
        // 176 px screen, -(400-176)/2 = -112, less 8, so -120.
        assertEquals(-(400 - 176) / 2 - 8, ((Integer) Phone.field(TImage.class, "offsetX").get(view)).intValue());
        p.key(Canvas.KEY_NUM5);
        // KEY_NUM5 closes the view and returns to appState 3.
        assertEquals(3, ((Integer) p.get("appState")).intValue());
        p.action(Canvas.LEFT);
        p.action(Canvas.LEFT);
        p.action(Canvas.FIRE);
        // Two LEFTs from link 2 select link 0, whose target is offset 495.
        assertEquals(495, p.readPos());

        p.search("A phone link");
        // Clearing the console keeps the earlier http request out of requests().
        Phone.console.setLength(0);
        p.action(Canvas.FIRE);
        p.action(Canvas.RIGHT);
        p.action(Canvas.FIRE);
        p.action(Canvas.RIGHT);
        p.action(Canvas.RIGHT);
        p.action(Canvas.FIRE);
        Thread.sleep(2000);
        // Of the three links followed on the page found, two reach platformRequest as tel: and
        // file: addresses, and one sends an SMS to port 6535.
        assertEquals("tel:5550100 file:///tmp/tbook.txt", Phone.requests());
        String out = Phone.console.toString();
        assertTrue(out, out.contains("SMS to sms://5550100:6535: Hello from the reader"));
        // Number and body must be split apart: only the form with a space after the port may
        // appear, and no send may fail.
        assertFalse("no error line", out.contains("SMS error") || out.contains("6535:Hello"));
        TSms sms = (TSms) p.get("sms");
        // Two messages sent back to back, each given as number:text, must both arrive.
        sms.sendSms("5550111:one");
        sms.sendSms("5550122:two");
        Thread.sleep(2000);
        out = Phone.console.toString();
        assertTrue(out, out.contains("SMS to sms://5550111:6535: one") && out.contains("SMS to sms://5550122:6535: two"));
    }

    @Test
    public void tapFollowsTheTappedLinkOnly() throws Exception {
        p = Phone.open("MIDP-2.0");
        TLinkItem[] links = (TLinkItem[]) p.get("links");
        // Tapping inside link 1's box follows it without turning the page.
        p.tap(links[1].x + 3, links[1].y + 3);
        assertEquals("http://localhost:8080/tbook/", Phone.requests());
        assertEquals(0, p.readPos());
        // A tap at the top of the page, on no link, changes neither the position nor the requests.
        p.tap(100, 2);
        assertEquals(0, p.readPos());
        assertEquals("http://localhost:8080/tbook/", Phone.requests());
        p.tap(links[0].x + 3, links[0].y + 3);
        // Tapping link 0 jumps to its target, offset 495.
        assertEquals(495, p.readPos());
    }

    @Test
    public void menuListsTheLinkActionThenTheEntries() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.key(Canvas.KEY_STAR);
        // The menu lists the action for the selected link, Go to label, then the fixed entries.
        assertEquals("Menu|Go to label|Go to|Add bookmark|Bookmarks|Search|Settings|Light|Auto scroll|Time|Updates"
            + "|Statistics|Credits|About|Exit", p.text());
        p.command("Cancel");
        // Updates sends the update address to platformRequest.
        p.menu("Updates");
        assertEquals("http://localhost:8080/tbook/update", Phone.requests());
        p.menu("Go to");
        assertTrue(p.text().startsWith("Go to|Where"));
    }

    @Test
    public void goToTakesTheStartTheEndsOrAPercent() throws Exception {
        p = Phone.open("MIDP-2.0");
        int[] choice = {0, 2, 1};
        for (int i = 0; i < choice.length; i++) {
            p.goTo(choice[i], "");
            // Choice 0 lands at 495, choice 2 shows a page ending at 10653, the last of 10654
            // chars, and choice 1 goes to 0; the empty percent is not used.
            if (i == 0) assertEquals(495, p.readPos());
            if (i == 1) assertEquals(10654 - 1, p.readPos() + pageLength());
            if (i == 2) assertEquals(0, p.readPos());
        }
        p.goTo(3, "50");
        // Half of 10654 chars is offset 5327, and the form reads back 50.
        assertEquals(10654 / 2, p.readPos());
        assertEquals(50, p.percent());
    }

    @Test
    public void bookmarksAreAddedListedAndOpened() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.action(Canvas.DOWN);
        int mark = p.readPos();
        p.key(Canvas.KEY_NUM2);
        // The confirmation is the item's label; its text is null, which text() prints as null.
        assertEquals("Bookmark||The bookmark is added.null", p.text());
        p.command("Back");
        // A second bookmark is added at the position that Go to choice 1 reaches.
        p.goTo(1, "");
        p.key(Canvas.KEY_NUM2);
        p.command("Back");
        p.key(Canvas.KEY_NUM3);
        // Each entry shows its percent, mark * 100 / 10654 rounded down, and the first one is
        // selected.
        assertTrue(p.text(), p.text().startsWith("Bookmarks|Go to bookmark|*" + mark * 100 / 10654 + "%, "));
        p.command("Go");
        assertEquals(mark, p.readPos());
    }

    @Test
    public void searchFindsGoesOnReportsNotFoundAndCancels() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.search("walk");
        int first = p.readPos();
        // The position found is the first char of the match.
        assertEquals("walk", new String(new char[] {p.charAt(first), p.charAt(first + 1), p.charAt(first + 2), p.charAt(first + 3)}));
        // KEY_NUM9 searches on from the last match.
        p.key(Canvas.KEY_NUM9);
        assertTrue(p.readPos() > first);
        p.search("no such words");
        // On a miss, the gauge is labelled with the query and holds 10653, the last offset of the
        // text.
        assertEquals("Not found|no such words=10653", p.text());
        p.command("Back");
        assertTrue(p.current() instanceof Canvas);

        p.key(Canvas.KEY_NUM4);
        p.type(0, "walk");
        // click returns at once, so the search is still running when Cancel is given on the
        // Searching screen.
        p.click("OK");
        while (!"Searching".equals(p.current().getTitle()))
            Thread.sleep(10);
        p.command("Cancel");
        assertEquals("Cancelled", p.current().getTitle());
        p.command("Back");
        int at = p.readPos();
        p.key(Canvas.KEY_NUM9);
        assertTrue(p.current() instanceof Canvas);
        // After a cancelled search, KEY_NUM9 still searches on past the current position.
        assertTrue(p.readPos() > at);
    }

    @Test
    public void lightIsSetThroughTheNokiaApi() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.key(Canvas.KEY_NUM6);
        // The Light form opens with mode On selected.
        assertTrue(p.text(), p.text().startsWith("Light|Mode|Off|*On|"));
        p.choose(0, 0, true);
        p.command("OK");
        Thread.sleep(300);
        // Off gives level 0 on light 0; On with the gauge at 40 gives 40.
        assertTrue(Phone.console.toString().endsWith("light 0: 0\n"));
        p.key(Canvas.KEY_NUM6);
        p.choose(0, 1, true);
        ((javax.microedition.lcdui.Gauge) ((javax.microedition.lcdui.Form) p.current()).get(1)).setValue(40);
        p.command("OK");
        Thread.sleep(300);
        assertTrue(Phone.console.toString().endsWith("light 0: 40\n"));
    }

    @Test
    public void autoScrollTurnsPagesAndKeepsTheOldTimeOnBadInput() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.key(Canvas.KEY_NUM7);
        // Turn pages starts unselected, with three seconds a page.
        assertEquals("Auto scroll||Turn pages|Seconds a page=3", p.text());
        p.choose(0, 0, true);
        p.type(0, "1");
        p.command("OK");
        // At one second a page, 2.5 seconds allow at least one turn.
        Thread.sleep(2500);
        assertTrue(p.readPos() > 0);
        p.key(Canvas.KEY_NUM7);
        // Zero seconds is refused, so the earlier 1 stays.
        p.type(0, "0");
        p.command("OK");
        p.key(Canvas.KEY_NUM7);
        assertTrue(p.text(), p.text().endsWith("=1"));
    }

    @Test
    public void timeShowsDateAndSessions() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.key(Canvas.KEY_NUM8);
        String s = p.text();
        assertTrue(s, s.startsWith("Time|Date" + new SimpleDateFormat("dd.MM.yyyy").format(new Date())));
        // A new phone counts this run as its first session, read for under ten seconds.
        assertTrue(s, s.contains(" Sessions 1 times "));
        assertTrue(s, s.contains(" Reading time 00:00:0"));
    }

    @Test
    public void statisticsCreditsAndAbout() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.menu("Statistics");
        // Statistics give the length of 10654 chars and 0 % read at the start.
        assertTrue(p.text(), p.text().contains(" length 10654 chars, read 0 %, time "));
        p.command("Back");
        p.menu("Credits");
        assertEquals("Credits||Text The reader's developers \n||Pictures The reader's developers \n", p.text());
        p.command("Back");
        p.menu("About");
        // Visit in About opens the project address.
        p.command("Visit");
        assertEquals("http://localhost:8080/tbook/", Phone.requests());
    }

    @Test
    public void exitKeepsPositionSettingsAndSessions() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.action(Canvas.DOWN);
        p.action(Canvas.DOWN);
        int pos = p.readPos();
        p.key(Canvas.KEY_NUM5);
        p.type(0, "2");
        p.command("OK");
        p.menu("Exit");
        p.stop();
        // stop and launch restart the MIDlet with the same record store, as a new session.
        p.launch();
        p.key(Canvas.KEY_NUM5);
        // The position, a session count of 2 and line spacing 2 all come back from the record
        // store.
        assertEquals(pos, p.readPos());
        p.key(Canvas.KEY_NUM8);
        assertTrue(p.text().contains(" Sessions 2 times "));
        p.command("Back");
        p.key(Canvas.KEY_NUM5);
        assertTrue(p.text().contains("|Line spacing=2|"));

        p.action(Canvas.DOWN);
        pos = p.readPos();
        // destroyApp alone, without the Exit entry, also keeps the position.
        p.midlet.destroyApp(true);
        p.stop();
        p.launch();
        p.key(Canvas.KEY_NUM5);
        assertEquals(pos, p.readPos());
    }

    @Test
    public void protectedBookOpensWithTheRightCodeOnly() throws Exception {
        // Repacks the book with passcode 4711 into the first classpath folder, where it stands
        // ahead of the sample until @After removes it.
        Phone.pack("passcode", "4711");
        p = Phone.open("MIDP-2.0");
        assertEquals("Password|Code=0", p.text());
        p.type(0, "4711");
        p.command("Back");
        assertTrue(p.current() instanceof Canvas);
        // With the right code, the first char decodes to A.
        assertEquals('A', p.charAt(0));
        p.stop();

        p = Phone.open("MIDP-2.0");
        p.type(0, "4712");
        p.command("Back");
        // A wrong code ends the MIDlet, so it is no longer the current one.
        assertNotEquals(p.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aFailureInTheMessageLoopShowsTheErrorForm() throws Exception {
        // A font file of only two ints, height 12 and an empty first bucket, stands ahead of the
        // sample font, and the failure it causes in the loop must bring up the Error form.
        DataOutputStream font = new DataOutputStream(new FileOutputStream(Phone.FIRST + "/font0p0.dat"));
        font.writeInt(12);
        font.writeInt(0);
        font.close();
        p = Phone.open("MIDP-2.0");
        assertEquals("Error|run 7,3|true,true|class java.lang.NullPointerException", p.text());
        // Exit on the error form ends the MIDlet.
        p.command("Exit");
        assertNotEquals(p.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
