/*
 * Static tile-map state and its loaders. loadImage reads a PNG resource into pngData. storePalette
 * and applyPalette copy the 772 bytes after its palette tag, so one PNG's palette can be written
 * into a later one before makeImage decodes the bytes and frees the buffer. loadMap reads a .bin
 * grid, and initMap derives pixel sizes, camera limits and buffer sizes from it. Each frame, tick
 * eases the camera and updates objects, and render draws through TileRenderer and Level. Camera
 * coordinates carry 7 fractional bits (1/128 pixel).
 */
package unnamed;

import MyGame.CGame;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class TileMap {

    public static byte[] mapTiles;
    public static short[] tileIdsWide;
    public static short[] drawnTiles;
    public static boolean byteMode;
    public static byte[] collisionFlags;
    public static int screenWidth;
    public static int screenHeight;
    public static int mapCols;
    public static int mapRows;
    public static int tileCount;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int tileW;
    public static int tileH;
    public static int alignedScreenWidth;
    public static int alignedScreenHeight;
    public static int camX_min;
    public static int camX_max;
    public static int camY_min;
    public static int camY_max;
    public static int screenCols;
    public static int screenRows;
    public static int bufferCols;
    public static int bufferRows;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int viewX;
    public static int viewY;
    public static int viewX2;
    public static int tileOffsetX;
    public static int tileOffsetY;
    public static int camX;
    public static int camY;
    public static int camX_to;
    public static int camY_to;
    public static int xd;
    public static int yd;
    public static int time_camscroll = 8;
    public static int spriteSize;
    public static int spriteStep;
    public static int halfScreenWFixed;
    public static int halfScreenHFixed;
    public static Image overlayImage;
    public static Image tileImage;
    public static byte[] pngData;
    public static byte[] savedPalette;
    private static int pngSize;
    private static boolean loaded = false;
    public static boolean cameraPlaced = false;
    public static boolean drawSprites = false;
    public static boolean flushforeground = false;
    public static byte[] layerData;
    public static short[] layerShorts;
    public static boolean layerIsByte;
    public static boolean hasBackground;
    public static boolean stoppedplayer;
    public static Image backgroundImage;
    public static int gridcount;
    public static int halfScreenW;
    public static int halfScreenH;
    public static boolean hasPalette;
    public static int tileSetCols;
    public static int overlayCols;
    public static int overlayTileCount;
    public static int backgroundCols;
    public static int scrollLimitX;
    public static int scrollLimitY;

    /**
     * Copies 1 KB chunks into dataBuf until read returns -1 or 0, and returns the total. An
     * IOException ends reading with the count so far. dataBuf must hold the whole stream.
     */
    public static int readStream(InputStream is, byte[] dataBuf) {
        byte[] buf = new byte[1024];
        int len;
        int o_i = 0;

        try {
            while (true) {
                len = is.read(buf, 0, 1024);

                if (len != -1 && len != 0) {
                    System.arraycopy(buf, 0, dataBuf, o_i, len);
                    o_i += len;
                } else {
                    break;
                }
            }

        } catch (IOException e) {
        }

        buf = null;

        return o_i;
    }

    public static void loadImage(String filename) {
        InputStream is;

        // A pngSize equal to this 32000-byte length means the file filled the buffer, which is
        // reported as too large.
        pngData = new byte[32000];

        is = Level.objects[0].getClass().getResourceAsStream("/" + filename + ".png");

        if (is == null) {
            System.err.println("Failed reading InputStream: " + filename + ".png");
            CGame.quit();
        }

        try {


            pngSize = readStream(is, pngData);

            if (pngSize == pngData.length) {
                System.err.println("PNG-Datei zu gross!");
            }
        } catch (Exception e) {
            System.err.println("Failed creating tileset " + filename + "!");
            e.printStackTrace();
        }
    }

    public static void storePalette() {
        // Palettendaten (PLTE) kopieren
        savedPalette = new byte[772];

        int o_i = findPalette();

        for (int i = 0; i < 772; i++) {
            savedPalette[i] = pngData[o_i];

            o_i++;
        }
    }

    public static void applyPalette() {
        // Palettendaten (PLTE) zurückschreiben
        int o_i = findPalette();

        for (int i = 0; i < 772; i++) {
            pngData[o_i] = savedPalette[i];
            o_i++;
        }

        savedPalette = null;
        System.gc();
    }

    // Position direkt hinter der Kennung "PLTE" suchen
    private static int findPalette() {
        int matched = 0;
        int o_i = 0;
        byte[] tag = {80, 76, 84, 69};
        boolean found = false;

        do {
            if (tag[matched] == pngData[o_i]) {
                if (++matched == 4) {
                    found = true;
                    matched = 0;
                }
            } else {
                matched = 0;
            }

            o_i++;
        } while (!found);

        return o_i;
    }

    /**
     * typ 0, 1 and 2 fill overlayImage, tileImage and backgroundImage. pngData is then released,
     * so loadImage must run again before the next makeImage or any palette call.
     */
    public static void makeImage(int typ, int x, int y) {

        switch (typ) {
            case 0:
                overlayImage = Image.createImage(pngData, 0, pngSize);
                break;
            case 1:
                tileImage = Image.createImage(pngData, 0, pngSize);
                break;
            case 2:
                backgroundImage = Image.createImage(pngData, 0, pngSize);
                break;
        }

        pngSize = 0;
        pngData = null;
        System.gc();
    }

    /**
     * The file holds cols, rows, tileW and tileH bytes, then a flag that is 1 for one byte per
     * tile, then cols*rows ids. For layer 0 a further flag byte follows, then one collision byte
     * per tile if it is 1. Layer 0 fills mapTiles or tileIdsWide; other layers fill layerData or
     * layerShorts.
     */
    public static boolean loadMap(String filename, int layer, int objnum) {
        InputStream is;

        is = Level.objects[objnum].getClass().getResourceAsStream("/" + filename + ".bin");

        if (is == null) {
            System.err.println("Laden von " + filename + ".bin fehlgeschlagen!");
            CGame.quit();
        }

        try {
            mapCols = is.read();
            mapRows = is.read();

            tileW = is.read();
            tileH = is.read();

            tileCount = mapCols * mapRows;


            // Bytes?
            if ((byte) is.read() == 1) {

                if (layer == 0) {
                    mapTiles = new byte[tileCount];
                } else {
                    layerData = new byte[tileCount];
                    layerShorts = null;
                    layerIsByte = true;
                }


                tileIdsWide = null;
                byteMode = true;

                for (int i = 0; i < tileCount; i++) {
                    // Teil der *Grafik*
                    if (layer == 0) {
                        mapTiles[i] = (byte) is.read();
                    } else {
                        layerData[i] = (byte) is.read();
                    }

                }


            } else {
                // 16-Bit

                if (layer == 0) {
                    tileIdsWide = new short[tileCount];
                } else {
                    layerShorts = new short[tileCount];
                    layerData = null;
                    layerIsByte = false;
                }

                mapTiles = null;
                byteMode = false;

                for (int i = 0; i < tileCount; i++) {

                    if (layer == 0) {
                        // Little-endian: the low byte is masked to 0..255 and the high byte
                        // shifted by 8, so 44 then 1 gives 300.
                        tileIdsWide[i] = (short) ((byte) is.read() & 255);
                        tileIdsWide[i] |= (byte) is.read() << 8;
                    } else {
                        layerShorts[i] = (short) ((byte) is.read() & 255);
                        layerShorts[i] |= (byte) is.read() << 8;
                    }

                }


            }

            if (layer == 0) {
                // Allocated for every layer-0 map; it stays all zeros when the flag is not 1.
                collisionFlags = new byte[tileCount];

                if ((byte) is.read() == 1) {
                    for (int i = 0; i < tileCount; i++) {
                        collisionFlags[i] = (byte) is.read();
                    }
                }
            }


            is.close();

        } catch (Exception e) {
            System.err.println("Failed to read:" + filename);
            CGame.quit();
        }

        return true;
    }

    /**
     * Must run after loadMap, since it uses the map and tile sizes read there.
     */
    public static void initMap() {
        // Hintergrund (Fertiger Level)
        mapPixelWidth = mapCols * tileW;
        mapPixelHeight = mapRows * tileH;

        // Breite/Höhe auf ganze Tiles aufrunden
        if (screenWidth % tileW == 0) {
            alignedScreenWidth = screenWidth;
        } else {
            alignedScreenWidth = screenWidth + tileW;
        }

        if (screenHeight % tileH == 0) {
            alignedScreenHeight = screenHeight;
        } else {
            alignedScreenHeight = screenHeight + tileH;
        }

        // Kamera-Begrenzung
        camX_min = screenWidth << 6;
        camX_max = (mapPixelWidth << 7) - camX_min;
        camY_min = screenHeight << 6;
        camY_max = (mapPixelHeight << 7) - camY_min;

        // Rendering
        screenCols = alignedScreenWidth / tileW;
        screenRows = alignedScreenHeight / tileH;
        // One extra tile each way, so a view offset by part of a tile still fits in the buffer.
        bufferCols = screenCols + 1;
        bufferRows = screenRows + 1;
        bufferWidth = bufferCols * tileW;
        bufferHeight = bufferRows * tileH;

        // Farthest camera move that TileRenderer.updateScroll still draws within the buffer
        scrollLimitX = screenCols * tileW;
        scrollLimitY = screenRows * tileH;
    }

    /**
     * Only the targets are clamped; camX and camY follow them in tick.
     */
    public static void clampCamera() {
        // Außerhalb rausgehen, falls überschritten...
        if (camX_to < camX_min) {
            camX_to = camX_min;
        } else if (camX_to > camX_max) {
            camX_to = camX_max;
        }

        if (camY_to < camY_min) {
            camY_to = camY_min;
        } else if (camY_to > camY_max) {
            camY_to = camY_max;
        }
    }

    public static void tick() {
        if (cameraPlaced) {
            if (TileRenderer.mode == 0) {
                xd = camX_to - camX;
                yd = camY_to - camY;

                // Each tick covers 1/time_camscroll of the remaining distance: 800 units away with
                // 8 moves 100, then 87. Integer division halts it once the gap is under
                // time_camscroll. In other modes camX and camY are not moved here.
                camX += xd / time_camscroll;
                camY += yd / time_camscroll;
            }

            // Subtraction binds before the shift, so this is (camX − halfScreenWFixed) >> 7, the
            // view's top-left in pixels.
            viewX = camX - halfScreenWFixed >> 7;
            viewY = camY - halfScreenHFixed >> 7;

            TileRenderer.updateScroll();
        }

        // Objects update every tick, even before the camera is placed.
        Level.updateObjects();

    }

    public static void render(Graphics g) {
        TileRenderer.drawBuffer(g);

        // Sprites are drawn after the tile buffer, so they appear on top of it.
        if (drawSprites) {
            Level.renderAll(g);
        }
    }
}
