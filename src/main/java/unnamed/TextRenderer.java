/*
 * Draws text with a bitmap-font SpriteSheet. load() reads text.txt, measures every glyph's width
 * from the sheet, maps characters to glyphs, and stores each entry's widest row and total height.
 * drawLine and drawLineWithValue render an entry by index, splitting rows on '|' and optionally
 * putting a number in place of '^'; drawNumber prints padded digits in fixed-width cells. All
 * state is static, so load must run before any drawing.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {

    public static String[] textLines;
    public static short[] lineWidths;
    public static short[] lineYs;
    private static int zeilen;
    private static int offset;
    public static short[] charToGlyph;
    public static byte[] glyphWidths;
    public static SpriteSheet font;
    public static int charBase;
    private static boolean loaded;
    private static int v;
    private static int char_i;
    public static int lineHeight;

    public TextRenderer() {
        loaded = false;
    }

    public void load(int charbase, SpriteSheet font) {
        int glyph = 0;
        int x;
        int x2;
        int mx;
        int mx2;

        charBase = charbase;
        TextRenderer.font = font;

        // 192 is both the number of glyph slots measured and the distance from a glyph to its
        // overlay glyph in the sheet; widths are indexed by glyph minus charBase.
        offset = 192;

        loadText("text.txt");

        glyphWidths = new byte[offset];
        charToGlyph = new short[256];

        lineWidths = new short[zeilen];
        lineYs = new short[zeilen];

        // Zeichenbreiten suchen
        for (v = 1; v < offset; v++) {
            glyph = v + charBase;

            // Jeder Buchstabe hat seine alleinigen Pixelkoordinaten
            x = font.getOffsetX(glyph);
            x2 = font.getOffsetX(glyph + offset);

            // Kann sich bei den Umlauten überlappen:
            // "Ä" + "A"
            mx = font.getOffsetX(glyph) + font.getWidth(glyph);
            mx2 = font.getOffsetX(glyph + offset) + font.getWidth(glyph + offset);

            // jeweils von beiden
            if (x2 != mx2) {
                glyphWidths[v] = (byte) (Math.max(mx, mx2) - Math.min(x, x2) - 1);
            } else {
                glyphWidths[v] = (byte) (mx - x - 1);
            }
        }

        // Breite von Leerzeichen
        glyphWidths[0] = (byte) (glyphWidths[33] * 2 / 3 - 1);

        // Höhe der Zeilen
        lineHeight = font.getHeight(charBase + 33) * 10 >> 3;

        // charToGlyph-Array ausfüllen
        // (Zeichen außerhalb der Bereiche behalten den zuletzt berechneten Wert)
        for (v = 0; v < 256; v++) {
            // ASCII 32..126 map to slots 0..94 and 160..255 to slots 96..191, so 'A' maps to
            // charBase+33. Codes 0..31 keep charBase+191 from the width loop, and 127..159 keep
            // the glyph of '~'.
            if (v >= 32 && v <= 126) {
                glyph = charBase + v - ' ';
            } else {
                if (v >= 160 && v <= 255) {
                    glyph = charBase + v - 160 + 96;
                }
            }

            charToGlyph[v] = (short) glyph;
        }

        // Breiten suchen

        for (v = 0; v < zeilen; v++) {
            int lx = 0;
            int linew = 0;

            lineWidths[v] = 0;

            for (char_i = 0; char_i < textLines[v].length(); char_i++) {
                char ch = textLines[v].charAt(char_i);
                short mapped = charToGlyph[ch];

                // Zeilenumbruch?
                if (ch == '|') {
                    lx++;

                    // gespeicherte Zeilenbreite erhöhen?
                    if (lineWidths[v] < linew) {
                        lineWidths[v] = (short) linew;
                    }

                    linew = 0;
                } else if (ch == '^') {
                    linew += 3 * glyphWidths[16];
                } else {
                    linew += glyphWidths[mapped - charBase];
                }
            }

            // gespeicherte Zeilenbreite erhöhen?
            if (lineWidths[v] < linew) {
                lineWidths[v] = (short) linew;
            }

            if (lineWidths[v] > 0) {
                lineWidths[v]--;
            }

            lineYs[v] = (short) (lineHeight * lx);
        }
        loaded = true;
    }

    /**
     * The first line gives the entry count, and each later line becomes one entry. A read failure
     * returns false, which load does not check.
     */
    private boolean loadText(String filename) {
        // Reading Text
        String line;
        InputStream is = getClass().getResourceAsStream("/" + filename);

        try {
            line = readLine(is);
        } catch (Exception e) {
            line = "0";
        }

        zeilen = Integer.parseInt(line);

        textLines = new String[zeilen];

        try {
            for (v = 0; v < zeilen; v++) {
                textLines[v] = readLine(is);

                if (!textLines[v].endsWith("|")) {
                    textLines[v] = textLines[v] + "|";
                }
            }

            // Close the stream
            is.close();
            is = null;
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("Failed loading text file.");

            return false;
        }
        return true;

    }

    /**
     * Stops at '\n', end of stream (-1) or a zero byte, and skips '\r' so CRLF files work. Each
     * byte becomes one char, which keeps codes within the 256-entry charToGlyph.
     */
    private String readLine(InputStream is) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch = 0;

        if (is != null) {
            while (true) {
                ch = is.read();

                if (ch != '\r') {
                    if ((ch != '\n') && (ch > 0)) {
                        sb.append((char) ch);
                    } else {
                        break;
                    }
                }
            }
        } else {
            System.err.println("read string: InputStream==null!");
            return null;
        }

        return sb.toString();
    }

    /**
     * The entry index is passed negated: s = -5 draws entry 5. ax picks left, centre or right, and
     * ay picks top, middle or bottom of the whole block; -999999 means no value.
     */
    public static void drawLine(Graphics g, int anchorx, int anchory, int ax, int ay, int s) {
        drawLineWithValue(g, anchorx, anchory, ax, ay, s, -999999);
    }

    public static void drawLineWithValue(Graphics g, int anchorx, int anchory, int ax, int ay, int s, int newwert) {
        int i;
        int lastix;

        int oz, y, px, py, line, lineA;

        int[] n = new int[64];
        int ni = 0;
        int lw = 0;
        boolean printLine = false;

        px = anchorx;
        py = anchory;

        // es wird ab 0 gezählt:
        lineA = -s;

        if (lineA >= zeilen) {
            System.out.println("print: Line not existing.");
            return;
        }

        line = 0;
        y = anchory + (lineHeight >> 1);

        switch (ay) {
            case 1:
                y -= lineYs[lineA] >> 1;
                break;

            case 2:
                y -= lineYs[lineA];
                break;
        }

        oz = textLines[lineA].length();

        // Wenn der Text nur eine Zeile hat
        if (lineYs[lineA] == lineHeight && newwert == -999999) {
            px = anchorx - font.getOffsetX(charToGlyph[textLines[lineA].charAt(0)]);

            switch (ax) {
                case 1:
                    px -= lineWidths[lineA] >> 1;
                    break;

                case 2:
                    px -= lineWidths[lineA];
                    break;
            }

            // Buchstaben zeichnen
            for (char_i = 0; char_i < oz - 1; char_i++) {
                lastix = charToGlyph[textLines[lineA].charAt(char_i)];
                font.draw(g, lastix, px, y);

                if (font.getWidth(lastix) != 0) {
                    font.draw(g, lastix + offset, px, y); // Umlaute
                }

                px += glyphWidths[lastix - charBase];
            }
        } // Ansonsten: Um Zeilen und Sonderzeichen
        else {
            // Glyph ids of the current row gather in n with a running width lw. At each '|' the
            // row is aligned with lw−1, drawn, and y moves down one lineHeight. With a value, '^'
            // expands to its digits: "Score ^|" with 120 draws "Score 120".
            String wertstring = "";
            if (newwert != -999999) {
                wertstring = Integer.toString(newwert);
            }

            for (v = 0; v < oz; v++) {
                char mapped = textLines[lineA].charAt(v);

                if (mapped == '|') {
                    printLine = true;
                } else if (mapped != '^' || newwert == -999999) {
                    lastix = charToGlyph[mapped];

                    n[ni] = lastix;
                    lw += glyphWidths[lastix - charBase];
                    ni++;
                } else {
                    // "^" wird durch den Wert ersetzt
                    for (char_i = 0; char_i < wertstring.length(); char_i++) {
                        lastix = charToGlyph[wertstring.charAt(char_i)];

                        n[ni] = lastix;
                        lw += glyphWidths[lastix - charBase];
                        ni++;
                    }
                }


                if (printLine) {
                    lw -= 1;

                    px = anchorx - font.getOffsetX(n[0]);

                    switch (ax) {
                        case 1:
                            px -= lw >> 1;
                            break;

                        case 2:
                            px -= lw;
                            break;
                    }

                    for (char_i = 0; char_i < ni; char_i++) {
                        i = n[char_i];
                        font.draw(g, i, px, y);

                        if (font.getWidth(i) != 0) {
                            font.draw(g, i + offset, px, y); // Umlaute
                        }

                        px = px + glyphWidths[i - charBase];
                    }

                    y += lineHeight;
                    lw = 0;
                    ni = 0;
                    printLine = false;
                }
            }
        }
    }

    // Zeichnet eine Zahl mit fester Ziffernbreite (Breite der "0")
    public static void drawNumber(Graphics g, int anchorx, int anchory, int ax, int ay, int newwert, int ni, int aw) {
        String n;
        int px, lineA;
        int i;
        int oz, lw, y, lastix, padding;
        byte m = glyphWidths[16]; // Zahlenbreite

        px = anchorx;
        lineA = anchory;

        // The value is negated before formatting, so a caller passes −42 to show "42". Padding
        // fills up to ni characters with '0' when aw is 1 and with spaces otherwise: ni=4, aw=1
        // gives "0042".
        n = Integer.toString(-newwert);

        padding = ni - n.length();

        for (v = 0; v < padding; v++) {
            if (aw == 1) {
                n = "0" + n;
            } else {
                n = " " + n; // Leerzeichen
            }
        }

        oz = n.length();

        // The width is ni cells of the '0' width m, minus one pixel, so alignment does not depend
        // on which digits appear.
        lw = ni * m - 1;
        px = anchorx - font.getOffsetX(16);

        switch (ax) {
            case 1:
                px -= lw >> 1;
                break;
            case 2:
                px -= lw;
                break;
        }

        // Höhe
        y = anchory;

        // Unlike drawLine, ay 0 moves down by half a line, 2 moves up by half a line, and 1 leaves
        // y at the anchor.
        switch (ay) {
            case 0:
                y += lineHeight >> 1;
                break;

            case 2:
                y -= lineHeight >> 1;
                break;
        }

        // Buchstaben zeichnen
        for (v = 0; v < oz; v++) {
            lastix = charToGlyph[n.charAt(v)];

            // Narrower glyphs are centred in their cell: with m=7, a 3-pixel glyph is shifted by
            // 2.
            if (glyphWidths[lastix - charBase] < m) {
                i = (m - glyphWidths[lastix - charBase]) >> 1;
            } else {
                i = 0;
            }

            font.draw(g, lastix, px + i, y);

            if (font.getWidth(lastix) != 0) {
                font.draw(g, lastix + offset, px + i, y);
            }

            px += m;
        }
    }
}
