/*
 * Turns the plain-text sources of a book into the binary resources the reader loads. main first
 * reads cfg.txt into plain settings, colours and numbered strings. It then rewrites book.txt so
 * that each link becomes a run of marker chars and each {@name} is recorded as a text offset, and
 * writes the text XOR-ed with the passcode in 4096-char blocks. cfg.dat follows with the length,
 * settings, link table, salt hash and strings, and packFont turns the glyph file into parts of
 * 2048 ints. Anchors are collected during the text pass, which is why the link table and start
 * position are resolved only after it.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Build tool, not part of the MIDlet: packs cfg.txt, book.txt and font0.txt of a source folder into
 * /cfg.dat, /book<n>.dat and /font0p<n>.dat (formats: RESOURCES.md of the project).
 * Usage: java Packer.java <source folder> <output folder>
 * In book.txt, {@name} marks a position, {X data|text} is a link of type X with its text, and
 * {I data} an inline image.
 */
public class Packer {

    /**
     * Link n is written as the char LINK_CHAR_MIN + n, so link 2 becomes 0xE002; cfg.dat stores
     * this base and the last marker used.
     */
    static final int LINK_CHAR_MIN = 0xE000;

    public static void main(String[] args) throws IOException {
        Path src = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);

        Map<String, String> cfg = new HashMap<>();
        List<int[]> colors = new ArrayList<>();
        // A TreeMap, so strings are written in ascending id order whatever their order in cfg.txt;
        // a repeated id keeps its last text.
        Map<Integer, String> strings = new TreeMap<>();
        for (String line : Files.readAllLines(src.resolve("cfg.txt"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            // Limit 2 keeps spaces in the value: "string 3 Go to" gives key string and value "3 Go
            // to".
            String[] kv = line.split(" ", 2);
            String value = kv.length > 1 ? kv[1] : "";
            if (kv[0].equals("color")) {
                String[] c = value.split(" ");
                // Components are hex: "color ff 80 0" gives {255, 128, 0}.
                colors.add(new int[] {Integer.parseInt(c[0], 16), Integer.parseInt(c[1], 16), Integer.parseInt(c[2], 16)});
            } else if (kv[0].equals("string")) {
                String[] s = value.split(" ", 2);
                strings.put(Integer.valueOf(s[0]), s.length > 1 ? s[1] : "");
            } else {
                cfg.put(kv[0], value);
            }
        }

        // the text: links become marker chars, positions are resolved
        String book = new String(Files.readAllBytes(src.resolve("book.txt")), StandardCharsets.UTF_8);
        StringBuilder text = new StringBuilder();
        List<String> links = new ArrayList<>();
        Map<String, Integer> anchors = new HashMap<>();
        for (int i = 0; i < book.length(); i++) {
            char c = book.charAt(i);
            if (c != '{') {
                text.append(c);
                continue;
            }
            // Markup runs to the next }, so it cannot hold a }; setting i to end makes the loop
            // resume after it.
            int end = book.indexOf('}', i);
            String mark = book.substring(i + 1, end);
            i = end;
            if (mark.startsWith("@")) {
                // The key keeps its @, as link data and startPos do; an anchor takes no room in
                // the text.
                anchors.put(mark, text.length());
                continue;
            }
            int bar = mark.indexOf('|');
            String label = bar < 0 ? "" : mark.substring(bar + 1);
            char m = (char) (LINK_CHAR_MIN + links.size());
            // Type char plus data, skipping the char after the type: {l @ch2|next} gives "l@ch2"
            // with label "next".
            links.add(mark.charAt(0) + (bar < 0 ? mark.substring(2) : mark.substring(2, bar)));
            text.append(m);
            // The marker precedes the label and follows each of its chars: label Go of link 0
            // becomes E000 G E000 o E000, and a link without a label is the marker alone.
            for (int k = 0; k < label.length(); k++) text.append(label.charAt(k)).append(m);
        }
        // Runs after the whole text is read, so links may point forward: "l@ch2" becomes "l495"
        // when ch2 was recorded at offset 495.
        for (int i = 0; i < links.size(); i++)
            if (links.get(i).startsWith("l@")) links.set(i, "l" + anchors.get(links.get(i).substring(1)));

        int code = Integer.parseInt(cfg.get("passcode"));
        // 4096 chars a block, two bytes each: 10654 chars give book0 and book1 of 4096 chars and
        // book2 of 2462; writeChar keeps the low 16 bits of char ^ code.
        for (int block = 0; block * 4096 < text.length(); block++) {
            try (DataOutputStream o = open(out.resolve("book" + block + ".dat"))) {
                for (int i = block * 4096; i < Math.min(text.length(), block * 4096 + 4096); i++)
                    o.writeChar(text.charAt(i) ^ code);
            }
        }

        try (DataOutputStream o = open(out.resolve("cfg.dat"))) {
            // The reader must read these fields in this order; moving one shifts every field after
            // it.
            o.writeInt(text.length());
            for (String key : new String[] {"lineSpacing", "charSpacing", "wordWrap", "rotated"})
                o.writeInt(Integer.parseInt(cfg.get(key)));
            o.writeInt(colors.size());
            for (int[] c : colors) for (int v : c) o.writeInt(v);
            for (String key : new String[] {"textMargin", "imageParam", "slideDuration", "splashSeconds", "fontCount"})
                o.writeInt(Integer.parseInt(cfg.get(key)));
            String start = cfg.get("startPos");
            o.writeInt(start.startsWith("@") ? anchors.get(start) : Integer.parseInt(start));
            o.writeInt(LINK_CHAR_MIN);
            // The last marker in use; with no links this is LINK_CHAR_MIN - 1.
            o.writeInt(LINK_CHAR_MIN + links.size() - 1);
            for (String link : links) writeUtf(o, link);
            o.writeInt(Integer.parseInt(cfg.get("passwordMode")));
            String salt = cfg.get("passSalt");
            writeUtf(o, salt);
            int h = 0;
            // Uses the first 16 salt chars, so the salt needs at least 16; each step shifts the
            // hash left one bit, leaving char 0 shifted by 15.
            for (int i = 0; i < 16; ++i) h = (h << 1) ^ ((salt.charAt(i) ^ code ^ i) & 0xFFFF);
            o.writeInt(h);
            o.writeInt(strings.size());
            for (Map.Entry<Integer, String> s : strings.entrySet()) {
                o.writeInt(s.getKey());
                writeUtf(o, s.getValue());
            }
        }

        packFont(src.resolve("font0.txt"), out, 0);
    }

    /** Glyphs: "height N", then per glyph a line "= c" (or "= U+XXXX") and N rows of '#' and '.'. */
    static void packFont(Path file, Path out, int index) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        int height = Integer.parseInt(lines.get(0).substring(7));
        List<List<Integer>> buckets = new ArrayList<>();
        // Glyphs are sorted into 16 buckets by the low four bits of their code: 'A' (65) goes to
        // bucket 1.
        for (int b = 0; b < 16; b++) buckets.add(new ArrayList<>());
        for (int i = 1; i < lines.size(); i++) {
            String head = lines.get(i);
            if (!head.startsWith("= ")) continue;
            String name = head.substring(2);
            // A name starting with U+ is a hex code point; otherwise the glyph is the name's first
            // char.
            int c = name.startsWith("U+") ? Integer.parseInt(name.substring(2), 16) : name.charAt(0);
            int width = lines.get(i + 1).length();
            List<Integer> b = buckets.get(c & 15);
            b.add(c);
            b.add(width);
            // One int per column, row y setting bit y: rows #., .#, ## give columns 0b101 and
            // 0b110, so the height must fit in 32 bits.
            for (int x = 0; x < width; x++) {
                int column = 0;
                for (int y = 0; y < height; y++)
                    if (lines.get(i + 1 + y).charAt(x) == '#') column |= 1 << y;
                b.add(column);
            }
            // Skips the glyph rows; the loop's own i++ then reaches the next line.
            i += height;
        }
        // Layout: the height, then for each bucket its int count followed by code, width and
        // columns of each glyph.
        List<Integer> ints = new ArrayList<>();
        ints.add(height);
        for (List<Integer> b : buckets) {
            ints.add(b.size());
            ints.addAll(b);
        }
        for (int part = 0; part * 2048 < ints.size(); part++) {
            try (DataOutputStream o = open(out.resolve("font" + index + "p" + part + ".dat"))) {
                for (int i = part * 2048; i < Math.min(ints.size(), part * 2048 + 2048); i++) o.writeInt(ints.get(i));
            }
        }
    }

    static DataOutputStream open(Path p) throws IOException {
        return new DataOutputStream(new FileOutputStream(p.toFile()));
    }

    /** The reader's string form: an int length, then 16-bit chars */
    static void writeUtf(DataOutputStream o, String s) throws IOException {
        // The length counts chars, not bytes: a 5-char string takes 4 + 10 bytes.
        o.writeInt(s.length());
        o.writeChars(s);
    }
}
