/*
 * Converts the readable sources under a data directory into the game's binary resources: a UTF
 * string table, two pack files and, in a separate mode, a JAD descriptor. main sends each source
 * through its own parser (strings, images, arrays, frame sets, legend and maps). Each parser
 * returns byte arrays, which main collects into insertion-ordered maps so that each pack's entry
 * order is the order the game reads. pak then writes an index of name, offset and size ahead of
 * the joined data. Parsers report errors through fail with the path and line, so the first bad
 * line stops the build before the pack that needs it is written.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Build tool (plain Java 17, no dependencies): turns the readable sources in src/data into the
 * binary resources the game reads (see RESOURCES.md).
 *
 *   java src/build/PackBuilder.java DATA_DIR OUT_DIR           writes lang.dat, res_0.pak, res_1.pak
 *   java src/build/PackBuilder.java jad JAR JAD_OUT VERSION    writes the JAD for a built JAR
 *
 * Any error in a source stops the build with the file and line.
 */
public class PackBuilder {
    /** Images loaded by the front end before the session; they come first in res_0.pak. */
    static final List<String> FRONT_IMAGES = List.of("ma.png", "tips.png", "br.png", "sp.png");
    /**
     * Each track gets a one-note MIDI file whose note is 60 plus its index here, so beach.mid
     * plays note 60 and tribal.mid note 63.
     */
    static final List<String> TRACKS = List.of("beach.mid", "forest.mid", "title.mid", "tribal.mid");
    /** Frame sets whose sprite ids the loader halves, so they are stored doubled. */
    static final List<Integer> DOUBLED_SETS = List.of(0, 1, 8, 9, 16);
    /**
     * ARRAY_COUNT and FRAME_SETS are exact counts the parsers insist on. LEVELS is how many map
     * files L0..L8 are read, and MAP_SIZE is the side of the square tile grid. MAX_ENTRY is the
     * largest pak entry, because pak stores each size as a signed short.
     */
    static final int ARRAY_COUNT = 44, FRAME_SETS = 22, LEVELS = 9, MAP_SIZE = 20, MAX_ENTRY = 32767;

    public static void main(String[] args) throws Exception {
        // The mode is chosen by the arguments: four arguments starting with "jad" only write a
        // descriptor, and any count other than two otherwise fails.
        if (args.length == 4 && args[0].equals("jad")) {
            writeJad(Path.of(args[1]), Path.of(args[2]), args[3]);
            return;
        }
        if (args.length != 2) {
            throw new IllegalArgumentException("usage: PackBuilder DATA_DIR OUT_DIR | jad JAR JAD_OUT VERSION");
        }
        Path data = Path.of(args[0]), out = Path.of(args[1]);
        // The output directory may not exist yet; createDirectories also accepts one that does.
        Files.createDirectories(out);
        // lang.dat does not depend on the other sources, so it is written even if a later source
        // fails.
        Files.write(out.resolve("lang.dat"), lang(data.resolve("lang.txt")));

        // res_0.pak, in the order the game reads it: front-end images, then the session's
        // arrays, HUD and tile images and frame sets, then the music (read on its own opens).
        Map<String, byte[]> images = images(data.resolve("images.txt"));
        // LinkedHashMap keeps insertion order, and pak uses that order both for the index and for
        // the data, so insertion order is the file layout.
        Map<String, byte[]> res0 = new LinkedHashMap<>();
        for (String name : FRONT_IMAGES) {
            // need fails the build if images.txt does not define one of the front-end images.
            res0.put(name, need(images, name));
        }
        res0.put("arrays.bin", arrays(data.resolve("arrays.txt")));
        for (Map.Entry<String, byte[]> entry : images.entrySet()) {
            // putIfAbsent appends the remaining images in images.txt order and skips the four
            // already placed, so the front images are neither moved nor stored twice.
            res0.putIfAbsent(entry.getKey(), entry.getValue());
        }
        // Frame sets arrive keyed "00".."21". A key equal to an image name would replace that
        // image's bytes in its earlier slot instead of adding a new entry.
        res0.putAll(frameSets(data.resolve("framesets.txt")));
        for (int i = 0; i < TRACKS.size(); i++) {
            res0.put(TRACKS.get(i), midi(60 + i));
        }
        Files.write(out.resolve("res_0.pak"), pak(res0));

        // The level maps go into a second pack keyed L0..L8, in level order.
        Map<String, byte[]> res1 = new LinkedHashMap<>();
        // A single legend maps characters to tile values for every level.
        Map<Character, Integer> legend = legend(data.resolve("maps/legend.txt"));
        for (int level = 0; level < LEVELS; level++) {
            res1.put("L" + level, map(data.resolve("maps/L" + level + ".txt"), legend));
        }
        Files.write(out.resolve("res_1.pak"), pak(res1));
    }

    // ---- errors and small helpers -------------------------------------------------------

    static RuntimeException fail(Path file, int line, String message) {
        // fail returns the exception instead of throwing it, so callers write "throw fail(...)"
        // and the compiler sees that the branch ends. A line of 0 leaves the line number out; it
        // is used for whole-file errors such as a wrong count.
        return new IllegalStateException(file + (line > 0 ? ":" + line : "") + ": " + message);
    }

    static byte[] need(Map<String, byte[]> map, String name) {
        byte[] resource = map.get(name);
        if (resource == null) {
            throw new IllegalStateException("missing resource " + name);
        }
        return resource;
    }

    /** Lines with comments (from '#') and surrounding blanks removed; index i is line i+1. */
    static List<String> lines(Path file) throws IOException {
        // Blank and comment-only lines are kept as empty strings so the index stays aligned with
        // line numbers. A '#' anywhere cuts off the rest of the line, so no value in these sources
        // can contain one.
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            result.add((hash >= 0 ? line.substring(0, hash) : line).trim());
        }
        return result;
    }

    /**
     * Parses a decimal int and checks it against an inclusive range; for example "300" with 0..127
     * fails with "300 is outside 0..127".
     */
    static int number(String token, int min, int max, Path file, int line) {
        int value;
        try {
            value = Integer.parseInt(token);
        } catch (NumberFormatException e) {
            throw fail(file, line, "not a number: " + token);
        }
        if (value < min || value > max) {
            throw fail(file, line, value + " is outside " + min + ".." + max);
        }
        return value;
    }

    // ---- lang.dat: int count, then count x UTF ------------------------------------------

    static byte[] lang(Path file) throws IOException {
        // Unlike the other sources, lang.txt is read raw: there is no comment stripping or
        // trimming, and every line, blank ones included, becomes one entry in file order.
        List<String> texts = Files.readAllLines(file, StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(texts.size());
        for (String text : texts) {
            // The two characters backslash and n become a real newline. writeUTF refuses any text
            // whose modified UTF-8 form exceeds 65535 bytes.
            out.writeUTF(text.replace("\\n", "\n"));
        }
        return bytes.toByteArray();
    }

    // ---- images: flat placeholder rectangles ----------------------------------------------

    /**
     * One image per line: {@code name width height AARRGGBB [b|bN] [x,y,w,h,AARRGGBB ...]}.
     * {@code b} draws a 1-px darker border, {@code bN} one around each of N equal columns; each
     * {@code x,y,w,h,colour} paints an extra rectangle on top.
     */
    static Map<String, byte[]> images(Path file) throws IOException {
        // File order is kept because main appends the images that are not front-end images in this
        // order.
        Map<String, byte[]> result = new LinkedHashMap<>();
        List<String> lines = lines(file);
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).isEmpty()) {
                continue;
            }
            String[] words = lines.get(i).split("\\s+");
            // A line also fails when its name was already used, so every image name is unique.
            if (words.length < 4 || result.containsKey(words[0])) {
                throw fail(file, i + 1, "expected a new name, width, height and colour");
            }
            // png reads the words from index 1 on, which here are width, height, colour and
            // options.
            result.put(words[0], png(words, 1, file, i + 1));
        }
        return result;
    }

    /** Draws the spec starting at words[from] (width, height, colour, options) as PNG bytes. */
    static byte[] png(String[] words, int from, Path file, int line) throws IOException {
        // Width and height are limited to 1..512 pixels.
        int width = number(words[from], 1, 512, file, line), height = number(words[from + 1], 1, 512, file, line);
        int colour = colour(words[from + 2], file, line);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // The background is filled first and the options are painted in source order, so a later
        // border or rectangle covers an earlier one.
        fill(image, 0, 0, width, height, colour);
        for (int k = from + 3; k < words.length; k++) {
            String option = words[k];
            // Any word starting with 'b' is a border option; every other word must be a rectangle.
            if (option.startsWith("b")) {
                int cells = option.length() > 1 ? number(option.substring(1), 1, width, file, line) : 1;
                // Cell width uses integer division. For example, width 50 with b3 gives cellWidth
                // 16 and cells at x 0, 16 and 32, so columns 48..49 get no border.
                int cellWidth = width / cells, dark = darker(colour);
                for (int cell = 0; cell < cells; cell++) {
                    // The four fills draw the top, bottom, left and right edge of one cell.
                    fill(image, cell * cellWidth, 0, cellWidth, 1, dark);
                    fill(image, cell * cellWidth, height - 1, cellWidth, 1, dark);
                    fill(image, cell * cellWidth, 0, 1, height, dark);
                    fill(image, cell * cellWidth + cellWidth - 1, 0, 1, height, dark);
                }
            } else {
                String[] rectangle = option.split(",");
                if (rectangle.length != 5) {
                    throw fail(file, line, "expected x,y,w,h,colour: " + option);
                }
                // x and y must lie inside the image, and w and h must be between 1 and the image
                // size. A rectangle that runs past the right or bottom edge is clipped by fill.
                fill(image, number(rectangle[0], 0, width - 1, file, line), number(rectangle[1], 0, height - 1, file, line),
                        number(rectangle[2], 1, width, file, line), number(rectangle[3], 1, height, file, line), colour(rectangle[4], file, line));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static int colour(String hex, Path file, int line) {
        if (!hex.matches("[0-9A-Fa-f]{8}")) {
            throw fail(file, line, "colour must be 8 hex digits AARRGGBB: " + hex);
        }
        // The value is parsed as a long because values such as FF336699 exceed the int range. The
        // cast keeps the low 32 bits, so alpha lands in the top byte; for example, "FF336699"
        // becomes 0xFF336699.
        return (int) Long.parseLong(hex, 16);
    }

    static int darker(int argb) {
        // Each colour channel is scaled to 3/5 by integer division, so red 255 becomes 153 and
        // 0x66 (102) becomes 61. Alpha is carried over unchanged.
        int red = (argb >> 16 & 255) * 3 / 5, green = (argb >> 8 & 255) * 3 / 5, blue = (argb & 255) * 3 / 5;
        return argb & 0xFF000000 | red << 16 | green << 8 | blue;
    }

    static void fill(BufferedImage image, int x, int y, int width, int height, int argb) {
        // Loops stop at the image's width and height, which clips the right and bottom edges; the
        // callers pass starts of 0 or more.
        for (int j = y; j < Math.min(y + height, image.getHeight()); j++) {
            for (int i = x; i < Math.min(x + width, image.getWidth()); i++) {
                image.setRGB(i, j, argb);
            }
        }
    }

    // ---- arrays.bin -----------------------------------------------------------------------

    /**
     * Each array starts with a header {@code name TYPE:} (TYPE is S[], B[] or B[][]) followed by
     * its values, on that line and any following lines until the next header. In B[][] rows are
     * separated by '|' (an empty row is nothing between two bars). Values are decimal.
     */
    static byte[] arrays(Path file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<String> lines = lines(file);
        List<Integer> starts = new ArrayList<>();
        // The first pass only finds headers. The regex needs a word, one of the three types and a
        // colon, and values may follow the colon on the same line.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).matches("\\w+\\s+(S\\[\\]|B\\[\\]|B\\[\\]\\[\\])\\s*:.*")) {
                starts.add(i);
            } else if (starts.isEmpty() && !lines.get(i).isEmpty()) {
                throw fail(file, i + 1, "values before the first array header");
            }
        }
        if (starts.size() != ARRAY_COUNT) {
            throw fail(file, 0, starts.size() + " arrays, expected " + ARRAY_COUNT);
        }
        for (int arrayIndex = 0; arrayIndex < starts.size(); arrayIndex++) {
            // An array spans from its header up to the line before the next header, or to the end
            // of the file for the last array.
            int first = starts.get(arrayIndex), end = arrayIndex + 1 < starts.size() ? starts.get(arrayIndex + 1) : lines.size();
            String header = lines.get(first);
            int colon = header.indexOf(':');
            // The type is the second word before the colon. The name itself is never written, so
            // the arrays are told apart only by their position among the 44.
            String type = header.substring(0, colon).trim().split("\\s+")[1];
            // Values after the colon and all following lines are joined with spaces, so line
            // breaks inside an array do not matter.
            StringBuilder text = new StringBuilder(header.substring(colon + 1));
            for (int i = first + 1; i < end; i++) {
                text.append(' ').append(lines.get(i));
            }
            // Errors about an array report its header line, whichever line the bad value sits on.
            int line = first + 1;
            if (type.equals("B[][]")) {
                String all = text.toString().trim();
                // The -1 limit keeps trailing empty strings, so "1 2|" gives two rows, the second
                // empty. Text that is entirely empty gives zero rows rather than one empty row.
                String[] rows = all.isEmpty() ? new String[0] : all.split("\\|", -1);
                checkCount(rows.length, 127, file, line);
                // A B[][] array is written as a row-count byte, then each row as a count byte and
                // its byte values.
                out.writeByte(rows.length);
                for (String row : rows) {
                    writeBytes(out, row, file, line);
                }
            } else if (type.equals("B[]")) {
                writeBytes(out, text.toString(), file, line);
            } else {
                List<String> values = tokens(text.toString());
                // An S[] array is written as a short count followed by each value as a signed
                // short.
                checkCount(values.size(), 32767, file, line);
                out.writeShort(values.size());
                for (String value : values) {
                    out.writeShort(number(value, -32768, 32767, file, line));
                }
            }
        }
        return bytes.toByteArray();
    }

    static List<String> tokens(String text) {
        List<String> result = new ArrayList<>();
        // Splitting an empty trimmed string yields one empty token; it is dropped, so blank text
        // gives an empty list.
        for (String token : text.trim().split("\\s+")) {
            if (!token.isEmpty()) {
                result.add(token);
            }
        }
        return result;
    }

    /**
     * The maximum is 127 where the count is written as one signed byte, and 32767 where it is
     * written as a short.
     */
    static void checkCount(int count, int max, Path file, int line) {
        if (count > max) {
            throw fail(file, line, count + " entries, at most " + max);
        }
    }

    static void writeBytes(DataOutputStream out, String text, Path file, int line) throws IOException {
        List<String> values = tokens(text);
        checkCount(values.size(), 127, file, line);
        // Writes a count byte, then each value in -128..127 as one byte.
        out.writeByte(values.size());
        for (String value : values) {
            out.writeByte(number(value, -128, 127, file, line));
        }
    }

    // ---- frame sets "00".."21" --------------------------------------------------------------

    /**
     * {@code set NN} starts a set (00..21, in order). Then:
     * {@code sprite W H AARRGGBB [options]} (as in images.txt) adds an inline sprite;
     * {@code anim SPRITE [FLAGS]: OFFSET/DURATION ...} adds an animation (sprite ids are written
     * plain here and doubled for the sets the loader halves);
     * {@code anims NN} copies every animation of an earlier set;
     * {@code each} adds one single-frame animation per sprite (anim i shows sprite i).
     */
    static Map<String, byte[]> frameSets(Path file) throws IOException {
        Map<String, byte[]> result = new LinkedHashMap<>();
        // The finished animation list of each set is kept so that "anims NN" in a later set can
        // copy it.
        Map<Integer, List<int[]>> animsBySet = new HashMap<>();
        List<byte[]> sprites = null;
        List<int[]> anims = null;
        int set = -1;
        List<String> lines = lines(file);
        // The loop runs one step past the end with a synthetic "set end" line, so the last set is
        // written through the same path as every other set. A literal "set end" line in the file
        // also stops reading there.
        for (int i = 0; i <= lines.size(); i++) {
            String line = i < lines.size() ? lines.get(i) : "set end";
            if (line.isEmpty()) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words[0].equals("set")) {
                if (set >= 0) {
                    result.put(String.format("%02d", set), frameSet(set, sprites, anims, file, i));
                    // The list itself is stored. A later "anims" copies references to the same int
                    // arrays into its own list.
                    animsBySet.put(set, anims);
                }
                if (words[1].equals("end")) {
                    break;
                }
                // Each set number must be exactly one more than the previous, so the file must
                // start with 00 and may have no gaps or repeats.
                if (number(words[1], 0, FRAME_SETS - 1, file, i + 1) != set + 1) {
                    throw fail(file, i + 1, "sets must come in order 00.." + (FRAME_SETS - 1));
                }
                set++;
                sprites = new ArrayList<>();
                anims = new ArrayList<>();
            } else if (set < 0) {
                throw fail(file, i + 1, "expected 'set NN' first");
            } else if (words[0].equals("sprite") && words.length >= 4) {
                sprites.add(png(words, 1, file, i + 1));
            } else if (words[0].equals("anims") && words.length == 2) {
                // The range 0..set-1 allows only an earlier set; for example, "anims 02" inside
                // set 05 copies set 02's animations.
                List<int[]> from = animsBySet.get(number(words[1], 0, set - 1, file, i + 1));
                anims.addAll(from);
            } else if (words[0].equals("each")) {
                // each only sees the sprites defined above it, so it belongs after the set's
                // sprite lines. It adds {i, flags 0, offset 0, duration 1} for each sprite.
                for (int spriteIndex = 0; spriteIndex < sprites.size(); spriteIndex++) {
                    anims.add(new int[] {spriteIndex, 0, 0, 1});
                }
            } else if (words[0].equals("anim") && line.contains(":")) {
                String[] head = line.substring(0, line.indexOf(':')).trim().split("\\s+");
                List<String> frames = tokens(line.substring(line.indexOf(':') + 1));
                // Layout: [sprite, flags, offset0, duration0, offset1, duration1, ...]. For
                // example, "anim 2: 0/5 1/5" becomes {2, 0, 0, 5, 1, 5}.
                int[] anim = new int[2 + frames.size() * 2];
                // The sprite id is limited to 0..63, so its doubled form, at most 126, still fits
                // a signed byte.
                anim[0] = number(head[1], 0, 63, file, i + 1);
                anim[1] = head.length > 2 ? number(head[2], -128, 127, file, i + 1) : 0;
                for (int frame = 0; frame < frames.size(); frame++) {
                    String[] offsetAndDuration = frames.get(frame).split("/");
                    if (offsetAndDuration.length != 2) {
                        throw fail(file, i + 1, "frame must be OFFSET/DURATION: " + frames.get(frame));
                    }
                    anim[2 + frame * 2] = number(offsetAndDuration[0], 0, 127, file, i + 1);
                    // Frame offsets are limited to 0..127, and durations must be at least 1.
                    anim[3 + frame * 2] = number(offsetAndDuration[1], 1, 127, file, i + 1);
                }
                anims.add(anim);
            } else {
                throw fail(file, i + 1, "unknown line: " + line);
            }
        }
        // A file that ends early leaves fewer than 22 sets, and that fails here.
        if (result.size() != FRAME_SETS) {
            throw fail(file, 0, result.size() + " frame sets, expected " + FRAME_SETS);
        }
        return result;
    }

    static byte[] frameSet(int set, List<byte[]> sprites, List<int[]> anims, Path file, int line)
            throws IOException {
        // Both counts are written as single bytes, so each is capped at 127.
        checkCount(sprites.size(), 127, file, line);
        checkCount(anims.size(), 127, file, line);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(sprites.size());
        for (byte[] png : sprites) {
            // Each sprite is written as a byte 1, the PNG length as an int, then the PNG bytes.
            out.writeByte(1);
            out.writeInt(png.length);
            out.write(png);
        }
        out.writeByte(anims.size());
        boolean doubled = DOUBLED_SETS.contains(set);
        for (int[] anim : anims) {
            int frames = (anim.length - 2) / 2;
            for (int frame = 0; frame < frames; frame++) {
                // Each frame shows sprite anim[0] plus its offset, checked against this set's own
                // sprites with the plain id, before doubling. Animations copied with "anims" are
                // checked against the copying set's sprites.
                if (anim[0] + anim[2 + frame * 2] >= sprites.size()) {
                    throw fail(file, line, "set " + set + ": a frame shows a sprite it does not have");
                }
            }
            out.writeByte(frames);
            // For the sets in DOUBLED_SETS the sprite id is stored times two, so sprite 5 in set 8
            // is written as 10. Flags and frame pairs are written unchanged.
            out.writeByte(doubled ? anim[0] * 2 : anim[0]);
            out.writeByte(anim[1]);
            for (int k = 2; k < anim.length; k++) {
                out.writeByte(anim[k]);
            }
        }
        return bytes.toByteArray();
    }

    // ---- music: a near-silent one-note type-0 MIDI file ----------------------------------

    static byte[] midi(int note) throws IOException {
        // 0x83 0x00 is a variable-length delta: 3 × 128 + 0 = 384 ticks, which is four beats at 96
        // ticks per beat. The note is stored as one byte.
        byte[] track = {
            0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20,   // tempo 500000 us per beat
            0, (byte) 0x90, (byte) note, 1,                      // note on, velocity 1
            (byte) 0x83, 0, (byte) 0x80, (byte) note, 0,         // after 384 ticks, note off
            0, (byte) 0xFF, 0x2F, 0                              // end of track
        };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header chunk is "MThd", a length of 6 and three shorts; the track chunk is "MTrk",
        // its byte length and the events.
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);       // format 0
        out.writeShort(1);       // one track
        out.writeShort(96);      // ticks per beat
        out.writeBytes("MTrk");
        out.writeInt(track.length);
        out.write(track);
        return bytes.toByteArray();
    }

    // ---- maps L0..L8 ---------------------------------------------------------------------

    /** Legend lines: {@code CHAR VALUE [description]}. */
    static Map<Character, Integer> legend(Path file) throws IOException {
        // The legend reads raw lines rather than lines(), so '#' can be a tile character; comments
        // here are lines starting with "//".
        Map<Character, Integer> result = new HashMap<>();
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String[] words = lines.get(i).trim().split("\\s+");
            // A blank line splits into a single empty word and is skipped.
            if (words[0].isEmpty() || words[0].startsWith("//")) {
                continue;
            }
            // Each key must be one character, must have a value and must not repeat. Words after
            // the value, such as a description, are ignored.
            if (words[0].length() != 1 || words.length < 2 || result.containsKey(words[0].charAt(0))) {
                throw fail(file, i + 1, "expected a new single character and a tile value");
            }
            result.put(words[0].charAt(0), number(words[1], 0, 127, file, i + 1));
        }
        return result;
    }

    /**
     * 20 rows of 20 legend characters (row-major), then optionally {@code objects:} and one
     * {@code TYPE X Y} line per placed object (X, Y in pixels). Lines starting with '//' are
     * comments. Written as 400 tile bytes, a count byte and count x (byte, short, short).
     */
    static byte[] map(Path file, Map<Character, Integer> legend) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        List<int[]> objects = new ArrayList<>();
        int rows = 0;
        boolean inObjects = false;
        // Raw lines again, so that any character, '#' included, can stand for a tile.
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();
            if (line.isEmpty() || line.startsWith("//")) {
                continue;
            }
            // After "objects:", every non-comment line is parsed as an object, so tile rows must
            // all come before it.
            if (line.equals("objects:")) {
                inObjects = true;
            } else if (inObjects) {
                String[] words = line.split("\\s+");
                if (words.length != 3) {
                    throw fail(file, i + 1, "expected TYPE X Y");
                }
                // The type must fit a signed byte, and X and Y must fit signed shorts, matching
                // how they are written below.
                objects.add(new int[] {number(words[0], -128, 127, file, i + 1),
                    number(words[1], -32768, 32767, file, i + 1), number(words[2], -32768, 32767, file, i + 1)});
            } else {
                // A row must have exactly 20 characters, and a 21st row fails at once.
                if (line.length() != MAP_SIZE || rows == MAP_SIZE) {
                    throw fail(file, i + 1, "expected " + MAP_SIZE + " rows of " + MAP_SIZE + " tiles");
                }
                for (char c : line.toCharArray()) {
                    Integer tile = legend.get(c);
                    if (tile == null) {
                        throw fail(file, i + 1, "character '" + c + "' is not in the legend");
                    }
                    // Tiles go straight to the stream row by row while objects are only collected,
                    // so all 400 tile bytes come before the object section.
                    out.writeByte(tile);
                }
                rows++;
            }
        }
        // Too few rows is only detectable at the end of the file.
        if (rows != MAP_SIZE) {
            throw fail(file, 0, rows + " rows, expected " + MAP_SIZE);
        }
        // The layout is 400 tile bytes, a count byte and 5 bytes per object, so n objects give 401
        // + 5n bytes.
        checkCount(objects.size(), 127, file, 0);
        out.writeByte(objects.size());
        for (int[] object : objects) {
            out.writeByte(object[0]);
            out.writeShort(object[1]);
            out.writeShort(object[2]);
        }
        return bytes.toByteArray();
    }

    // ---- pak: short headerSize, short count, count x (UTF name, int offset, short size) ---

    static byte[] pak(Map<String, byte[]> entries) throws IOException {
        // The index is built in its own buffer first, because the header must begin with the
        // index's total size.
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        // Offsets are relative to the start of the data section, so the first entry is at offset
        // 0.
        int offset = 0;
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            int size = entry.getValue().length;
            // Sizes are stored as signed shorts, so an entry over 32767 bytes cannot be indexed.
            if (size > MAX_ENTRY) {
                throw new IllegalStateException(entry.getKey() + " is " + size + " bytes, at most " + MAX_ENTRY);
            }
            indexOut.writeUTF(entry.getKey());
            indexOut.writeInt(offset);
            indexOut.writeShort(size);
            offset += size;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // headerSize counts the two leading shorts (4 bytes) plus the index, so an entry's
        // absolute position is headerSize + offset. For example, one entry "a" gives an index of 3
        // + 4 + 2 = 9 bytes and a header of 13.
        out.writeShort(4 + index.size());
        out.writeShort(entries.size());
        index.writeTo(out);
        // Data is written in the same map order as the index, which keeps the running offsets
        // correct.
        for (byte[] data : entries.values()) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    // ---- JAD -------------------------------------------------------------------------------

    static void writeJad(Path jar, Path jad, String version) throws IOException {
        // The JAR size is read from the file when this runs, so the JAR must already be built. The
        // URL is only the file name, resolved next to the JAD.
        String text = "MIDlet-1: Game,,MainMidlet\n"
                + "MIDlet-Name: Game\n"
                + "MIDlet-Vendor: Developer\n"
                + "MIDlet-Version: " + version + "\n"
                + "MIDlet-Jar-URL: " + jar.getFileName() + "\n"
                + "MIDlet-Jar-Size: " + Files.size(jar) + "\n"
                + "MicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n";
        Files.write(jad, text.getBytes(StandardCharsets.UTF_8));
    }
}
