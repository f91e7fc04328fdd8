/*
 * Drives the book reader through the Phone harness to check its text rules: line measuring with
 * and without word wrap, lines laid out backward, bookmark excerpts, the Go To choices and
 * case-sensitive search. Each test opens its own phone, and stop() closes it afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/** The rules that the jobs rest on, through the reader on the sample book */
public class RulesTest {

    Phone p;

    @After
    public void stop() throws Exception {
        // Guarded because a test that fails before opening leaves p null.
        if (p != null) p.stop();
    }

    int measure(int pos, boolean forward) throws Exception {
        // Calls the reader's measureLine by name with boxed arguments and unboxes the int it
        // returns; a negative result marks an inline image.
        return ((Integer) p.call("measureLine", new Class[] {int.class, boolean.class, int.class},
            new Object[] {new Integer(pos), Boolean.valueOf(forward), new Integer(176)})).intValue();
    }


    @Test
    public void linesWrapAtWordsEndAtNewlinesAndAreLaidOutBackward() throws Exception {
        p = Phone.open("MIDP-2.0");
        // The title plus its newline is 27 + 1 = 28 characters, so the next line begins at 28.
        assertEquals("A short guide to the reader\n".length(), measure(0, true));
        int start = 28;
        int wrapped = measure(start, true);
        // With wrap on, the line ends just after a space.
        assertEquals(' ', p.charAt(start + wrapped - 1));
        p.set("wordWrap", Boolean.FALSE);
        int cut = measure(start, true);
        // With wrap off, the line is cut at width, so it runs longer than the wrapped one and can
        // end mid-word.
        assertTrue(cut > wrapped);
        assertTrue(p.charAt(start + cut - 1) != ' ');
        p.set("wordWrap", Boolean.TRUE);

        // backward: the line that ends before a position, back to the text start or a newline
        assertEquals(27, measure(27, false));
        // A backward line from 40 stops at the newline, so 40 - 27 = 13.
        assertEquals(13, measure(40, false));
        int back = measure(start + 150, false);
        assertTrue(back > 20 && back < 60);

        // an inline image marker starts a line of its own
        int image = ((Integer) p.get("linkCharMin")).intValue() + 2;
        int pos = 0;
        while (p.charAt(pos) != image) pos++;
        // Measuring forward from the marker gives -1, and backward from just after it gives 1, so
        // the marker sits alone on its line.
        assertEquals(-1, measure(pos, true));
        assertEquals(1, measure(pos + 1, false));

        assertFalse((Boolean) p.get("rtlSeen"));
        // Measuring the line at 6393 sets the rtlSeen flag.
        measure(6393, true);
        assertTrue((Boolean) p.get("rtlSeen"));
    }

    @Test
    public void bookmarkExcerptCollapsesWhitespaceAndStaysOffTheEnd() throws Exception {
        p = Phone.open("MIDP-2.0");
        String[] words = {"whole screen.", "next time."};
        for (int i = 0; i < words.length; i++) {
            p.search(words[i]);
            p.key(Canvas.KEY_NUM2);
            p.command("Back");
        }
        p.key(Canvas.KEY_NUM3);
        // NUL characters are stripped before the list is split at each '|'.
        String[] marks = p.text().replace("\0", "").split("\\|");
        assertEquals("*99%, for the menu, and choose Exit when you a", marks[2]);
        assertEquals("4%, whole screen. The keys The reader is mad", marks[3]);
    }

    @Test
    public void goToEndAndPercentsOfHundredOrMoreShowTheLastPageBadInputTheFirst() throws Exception {
        p = Phone.open("MIDP-2.0");
        p.goTo(2, "");
        int last = p.readPos();
        assertTrue(last > 10000);
        p.goTo(3, "100");
        assertEquals(last, p.readPos());
        p.goTo(3, "250");
        assertEquals(last, p.readPos());
        p.goTo(3, "");
        assertEquals(0, p.readPos());
    }

    @Test
    public void searchFollowsTheCaseOptionAndFindsTextAtTheEnd() throws Exception {
        p = Phone.open("MIDP-2.0");
        String[] words = {"THE KEYS", "THE KEYS", "next time.", "next time. Bye"};
        int[] found = {495, -1, 10643, -1};
        for (int i = 0; i < words.length; i++) {
            p.key(Canvas.KEY_NUM4);
            p.type(0, words[i]);
            p.choose(0, 0, true);
            // Only the second "THE KEYS" search sets the case option, and it fails against the
            // sample text.
            p.choose(0, 1, i == 1);
            p.command("OK");
            if (found[i] >= 0) {
                assertEquals(words[i], found[i], p.readPos());
            } else {
                assertEquals(words[i], "Not found", p.current().getTitle());
                p.command("Back");
            }
        }
    }
}
