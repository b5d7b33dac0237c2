/*
 * Works either as a scrolling tile-map background or as a pop-up text menu, depending on the
 * constructor used. The image constructor builds the map layer with order 1; the canvas
 * constructor builds a menu layer, where scrollX is the selected item. For the map, loadMap reads
 * a map's size, tile bytes and sprite records from packed resources, and redraw fills the
 * off-screen snapshot from the tile sheet. handleAction then scrolls by shifting that snapshot and
 * drawing only the tiles uncovered at the edge. draw, reached through Layer.paint, either copies
 * the snapshot to the screen or paints the menu box.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixvetro.Nokia.Ctrl.Layer;
import ixvetro.Nokia.Ctrl.LayerListener;

public class MapLayer extends Layer implements LayerListener {

    private static final int viewWidth = MainGameCanvas.screenWidth;
    private static final int viewHeight = MainGameCanvas.screenHeight;
    public Image tileSheet;
    public boolean showLevels;
    public int targetBar;
    public final int[][] teleportPoints = { { 196610, -2 }, { 196615, -3 }, { 196612, -3 }, { 917505, -3 } };
    /**
     * snapshot holds the rendered visible map. workImage is a scratch copy used when scrolling
     * left or up, so the snapshot is never drawn onto itself at a positive offset.
     */
    private Graphics snapshotGraphics;
    private Graphics workGraphics;
    private Image snapshot;
    private Image workImage;
    public boolean horizontal;
    private Vector items;
    private MainGameCanvas listener;

    public MapLayer(MainGameCanvas listener) {
        // Menu form: a non-removable object layer with order 4640. Its content is only a non-null
        // marker, so Layer.paint does not skip it. Here mapWidth 1 is extra pixel spacing between
        // menu rows, not a map width.
        super("TEXTMENU", Layer.LAYER_OBJECT, "TEXTMENU", 176, 208, 4640, false);
        snapshotGraphics = null;
        workGraphics = null;
        snapshot = workImage = null;
        scrollX = scrollY = 0;
        tileSheet = null;
        items = new Vector();
        this.listener = listener;
        mapWidth = 1;
    }

    public MapLayer(Image img) {
        // Map form: order 1 makes draw copy the snapshot instead of painting the menu. The buffers
        // are allocated here, before loadMap or redraw can draw into them.
        super("BKMAP", Layer.LAYER_OBJECT, "BKMAP", viewWidth, viewHeight, 1, false);
        snapshotGraphics = null;
        workGraphics = null;
        snapshot = workImage = null;
        scrollX = scrollY = 0;
        tileSheet = null;
        items = new Vector();
        initBuffers(false);
        tileSheet = img;
    }

    /**
     * true releases both off-screen images. false allocates fresh ones 21 pixels shorter than the
     * screen, matching the clip that draw uses.
     */
    public void initBuffers(boolean clear) {
        snapshot = null;
        snapshotGraphics = null;
        workImage = null;
        workGraphics = null;
        if (!clear) {
            snapshot = Image.createImage(viewWidth, viewHeight - 21);
            snapshotGraphics = snapshot.getGraphics();
            workImage = Image.createImage(viewWidth, viewHeight - 21);
            workGraphics = workImage.getGraphics();
        }
        System.gc();
    }

    public void loadMap(int state) {
        int i;
        mapState = state;
        // Marks every mapFlags entry whose high half equals this state as loaded. The flags are
        // static, so the mark survives new MapLayer instances.
        for (i = 0; i < mapFlags.length; ++i) {
            if (mapState == mapFlags[i] >> 16)
                mapFlags[i] |= 1;

        }

        // At byte offset mapOffsets[0][state] in this resource come the width and height in
        // pixels, each four bytes little-endian, followed by one byte per tile.
        InputStream in = getClass().getResourceAsStream("/map.png");
        // Both sizes are built with +=, so they are zeroed first. The old arrays are dropped so
        // System.gc can reclaim them before the new ones are allocated.
        mapWidth = mapHeight = 0;
        tileIndex = tileOverlay = null;
        System.gc();
        try {
            in.skip(mapOffsets[0][state]);
            for (i = 0; i < 4; ++i)
                mapWidth += (in.read() << (i * 8));

            for (i = 0; i < 4; ++i)
                mapHeight += (in.read() << (i * 8));

            // 576 is 24 × 24, giving one byte per tile: a 480 × 240 map gives 20 × 10 = 200 tile
            // bytes.
            tileIndex = new byte[mapWidth * mapHeight / 576];
            tileOverlay = new byte[tileIndex.length];
            new DataInputStream(in).readFully(tileIndex);
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // -10 is the same value tileAt reports for overlay lookups outside the map.
        for (i = 0; i < tileOverlay.length; ++i)
            tileOverlay[i] = -10;

        // Sprite records are 6 bytes each; the buffer keeps three spare records beyond this map's
        // count, which the read below leaves zeroed.
        spriteData = new byte[((mapOffsets[1][state + 1] / 6) - (mapOffsets[1][state] / 6) + 3) * 6];

        in = getClass().getResourceAsStream("/gate.png");
        try {
            // Offsets are rounded down to whole 6-byte records. For state 0 the table gives 30 / 6
            // - 0 = 5 records, so 30 bytes are read into a 48-byte buffer. state + 1 must index
            // mapOffsets[1], so state runs from 0 to 16.
            in.skip((mapOffsets[1][mapState] / 6) * 6);
            new DataInputStream(in).readFully(spriteData, 0, (mapOffsets[1][state + 1] / 6 - (mapOffsets[1][state] / 6)) * 6);
            in.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Draws an xn by yn block of tiles into the snapshot. (x, y) is the screen point snapped back
     * to the 24-pixel grid against the scroll, and (mx, my) is the same point in map pixels, used
     * to find tile bytes. With scrollX 30 and x 0, xt is 24 - 30 = -6, so the first column starts
     * 6 pixels off screen.
     */
    private void drawTiles(int x, int y, int mx, int my, int xn, int yn) {
        byte tile = 0;
        int _x = 0, _y = 0, i = 0, j = 0,
                idx = 0, xt = (scrollX + x)/ 24 * 24 - scrollX, yt = (scrollY + y)/ 24 * 24 - scrollY;
        for (j = 0; j < yn; ++j) {
            for (i = 0; i < xn; ++i) {
                idx = (my / 24 + j) * (mapWidth / 24) + mx / 24 + i;
                // Only the upper bound is checked; cells past the end of tileIndex keep what the
                // snapshot already showed.
                if (idx < tileIndex.length) {
                    tile = tileIndex[idx];
                    _x = xt + i * 24;
                    _y = yt + j * 24;
                    // The tile sheet is one row of 24-pixel cells. Clipping to the cell and
                    // shifting the sheet left by tile × 24 shows just that cell.
                    snapshotGraphics.setClip(_x, _y, 24, 24);
                    snapshotGraphics.drawImage(tileSheet, _x - tile * 24, yt + j * 24, Graphics.LEFT | Graphics.TOP);
                }
            }
        }

    }

    public void draw(Graphics g) {
        // Order 1 comes from the map constructor, so this branch is the map view and the other
        // branch is the menu.
        if (order == 1) {
            // Leaves the bottom 21 pixels uncovered, the height the snapshot lacks.
            g.setClip(0, 0, width, height - 21);
            if (snapshot != null) {
                g.drawImage(snapshot, 0, 0, Graphics.LEFT | Graphics.TOP);
            }
        }
        else {
            int x, y, i, h;
            g.setClip(offsetX, offsetY, width + 1, height + 1);

            // ARGB 0x88888888 gives a half-transparent grey box through DirectGraphics, which
            // plain Graphics colours cannot do.
            DirectUtils.getDirectGraphics(g).setARGBColor(0x88888888);
            g.fillRect(offsetX + 3, offsetY + 3, width - 6, height - 6);
            g.setColor(0xffffff);
            g.drawRect(offsetX + 3, offsetY + 3, width - 6, height - 6);
            g.drawRect(offsetX, offsetY, width, height);

            //draw list text
            int len1 = items.size();
            if (len1 > 0) {
                h = g.getFont().getHeight() + 3;
                x = offsetX + 8;
                y = offsetY + 8;
                // Each item is drawn in white, then in black one pixel up-left as a shadow. Rows
                // step by font height + 3 + mapWidth, so a 12-pixel font with mapWidth 1 gives a
                // pitch of 16.
                for (i = 0; i < len1; ++i) {
                    g.setColor(0xffffff);
                    g.drawString(items.elementAt(i).toString(), x, y, Graphics.LEFT | Graphics.TOP);
                    g.setColor(0x0);
                    g.drawString(items.elementAt(i).toString(), x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
                    y += h + mapWidth;
                }
                //draw current selected
                g.setColor(0xcccccc);
                // The bar and the highlighted text sit at row scrollX using the same pitch.
                // scrollX must be a valid item index, or elementAt throws.
                g.fillRect(offsetX + 5, offsetY + 8 - 1 + scrollX * (mapWidth + h), width - 10, mapWidth / 2 + h);

                g.setColor(0x0);
                g.drawString(items.elementAt(scrollX).toString(), x + 1, offsetY + 9 + scrollX * (mapWidth + h), Graphics.LEFT | Graphics.TOP);
                g.setColor(0xF7B655);
                g.drawString(items.elementAt(scrollX).toString(), x, offsetY + 8 + scrollX * (mapWidth + h), Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /**
     * Sets items to null, so currentText, setItems and the menu draw cannot be used afterwards.
     */
    public void release() {
        tileSheet = null;
        snapshot = null;
        snapshotGraphics = null;
        tileOverlay = tileIndex = null;
        if (items != null)
            items.removeAllElements();
        items = null;
    }

    public int handleAction(int keyCode, int type) {
        // Map instances scroll by keyCode pixels in direction type. Menu instances treat keyCode
        // as a raw key code or game action.
        if (name.equals("BKMAP")) {
            int step = 1, diff = 0;
            // Resets the clip that drawTiles left on the snapshot, so the whole image can be
            // shifted.
            snapshotGraphics.setClip(0, 0, viewWidth, viewHeight);
            switch (type) {
            case Canvas.LEFT:
                if (scrollX > 0) {
                    // diff ends up as the distance actually moved: with scrollX 5 and keyCode 8,
                    // scrollX clamps to 0 and diff is 5.
                    diff = scrollX;
                    scrollX -= keyCode;
                    diff = scrollX < 0 ? diff : keyCode;
                    scrollX = scrollX < 0 ? 0 : scrollX;
                    // Shifting right would overlap the snapshot with itself, so it is copied to
                    // workImage and drawn back diff pixels to the right.
                    workGraphics.drawImage(snapshot, 0, 0, Graphics.LEFT | Graphics.TOP);
                    snapshotGraphics.drawImage(workImage, diff, 0, Graphics.LEFT | Graphics.TOP);
                    // A second column is needed when the exposed strip crosses a tile edge:
                    // scrollX 20 leaves 4 pixels of its tile, less than diff 8, so step is 2.
                    step = 24 - scrollX % 24 < diff ? 2 : 1;
                    drawTiles(0, 0, scrollX, scrollY, step, viewHeight / 24 + 1);
                }
                break;
            case Canvas.RIGHT:
                diff = scrollX;
                scrollX += keyCode;
                // Clamps at the map's right edge and turns keyCode into the distance actually
                // moved. For example, mapWidth 480, viewWidth 176, scrollX 300 and keyCode 8 give
                // scrollX 304 and keyCode 4.
                keyCode = scrollX + viewWidth > mapWidth ? (scrollX = mapWidth - viewWidth) - diff : keyCode;
                // Shifts the snapshot left in place, leaving a keyCode-wide strip on the right for
                // drawTiles to fill.
                snapshotGraphics.drawImage(snapshot, -keyCode, 0, Graphics.LEFT | Graphics.TOP);
                // Two columns are drawn when the new strip's map x does not start on a tile
                // boundary.
                step = (scrollX - keyCode + viewWidth) % 24 > 0 ? 2 : 1;
                drawTiles(viewWidth - keyCode, 0, scrollX - keyCode + viewWidth, scrollY, step, viewHeight / 24 + 1);
                break;
            case Canvas.UP:
                if (scrollY > 0) {
                    scrollY -= keyCode;
                    // diff is the distance moved: if scrollY went below 0, it is keyCode plus that
                    // negative scrollY.
                    diff = scrollY < 0 ? keyCode + scrollY : keyCode;
                    scrollY = scrollY < 0 ? 0 : scrollY;
                    workGraphics.drawImage(snapshot, 0, 0, Graphics.LEFT | Graphics.TOP);
                    snapshotGraphics.drawImage(workImage, 0, diff, Graphics.LEFT | Graphics.TOP);
                    step = 24 - scrollY % 24 < diff ? 2 : 1;
                    drawTiles(0, 0, scrollX, scrollY, viewWidth / 24 + 1, step);
                }
                break;
            case Canvas.DOWN:
                diff = scrollY;
                scrollY += keyCode;
                // Same clamping as RIGHT, against mapHeight.
                keyCode = scrollY + viewHeight > mapHeight ? (scrollY = mapHeight - viewHeight) - diff : keyCode;
                snapshotGraphics.drawImage(snapshot, 0, -keyCode, Graphics.LEFT | Graphics.TOP);
                step = (scrollY - keyCode + (viewHeight - 33)) % 24 > 0 ? 2 : 1;
                // The new rows go at screen y viewHeight - 33 - keyCode, and at the matching map y
                // measured from scrollY.
                drawTiles(0, viewHeight - 33 - keyCode, scrollX, scrollY - keyCode + (viewHeight - 33), viewWidth / 24 + 1, step);
                break;
            default:
                // Unknown directions return 0 and leave visibility unchanged; every handled key
                // ends with the layer shown for one frame and 1 returned.
                return 0;
            }
        }
        else {
            switch (keyCode) {
            case -2: // down key
            case Canvas.DOWN:
                if (!horizontal) {
                    // Up and down are ignored when horizontal; left and right then move the
                    // selection and set mapState to 1 or 2.
                    scrollX = scrollX < items.size() - 1 ? scrollX + 1 : 0;
                }
                break;
            case -1: // up key
            case Canvas.UP:
                if (!horizontal) {
                    scrollX = scrollX > 0 ? scrollX - 1 : items.size() - 1;
                }
                break;
            case -3: // left key
            case Canvas.LEFT:
                if (horizontal) {
                    mapState = 1;
                    scrollX = scrollX > 0 ? scrollX - 1 : items.size() - 1;
                }
                break;
            case -4: // right key
            case Canvas.RIGHT:
                if (horizontal) {
                    mapState = 2;
                    scrollX = scrollX < items.size() - 1 ? scrollX + 1 : 0;
                }
                break;
            case -5: // select key
            case Canvas.FIRE:
                listener.onMenuSelected(this);
                break;
            case -7: // right soft key
                scrollX = 0;
                // The right soft key resets the selection to the first item before reporting.
                listener.onMenuSelected(this);
                break;
            case -6: // left soft key
                listener.onMenuSelected(this);
                break;
            default:
                break;
            }
        }
        setVisible(true, 1);
        return 1;
    }

    public void redraw(boolean show) {
        // Fills the whole view; the extra 2 columns cover the partial tiles at both edges: 176 /
        // 24 + 2 = 9 columns, or 216 pixels. loadMap and initBuffers(false) must have run first.
        drawTiles(0, 0, scrollX, scrollY, viewWidth / 24 + 2, viewHeight / 24 + 2);
        setVisible(show, 1);
    }

    /**
     * Converts pixel coordinates to a tile index the same way drawTiles does. Outside the array it
     * returns -10 for the overlay and 14 for the base layer.
     */
    public byte tileAt(int x, int y, boolean overlay) {
        int i = y / 24 * (mapWidth / 24) + x / 24;
        if (i >= 0 && i < tileIndex.length)
            return overlay ? tileOverlay[i] : tileIndex[i];
        return overlay ? (byte) -10 : 14;// tile out of range
    }

    public String currentText() {
        // Fails if items is empty or scrollX is out of range.
        return items.elementAt(scrollX).toString();
    }

    /**
     * offsetX and offsetY are the menu box origin that draw uses.
     */
    public void setBounds(int x, int y, int width, int height) {
        offsetX = x;
        offsetY = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Replaces the byte only while it still equals tile, so a stale tile value changes nothing;
     * coordinates outside the map are ignored.
     */
    public void replaceTile(int x, int y, byte tile, byte repl, boolean overlay) {
        int i = y / 24 * (mapWidth / 24) + x / 24;
        if (i >= 0 && i < tileIndex.length) {
            if (overlay && tileOverlay[i] == tile)
                tileOverlay[i] = repl;
            else if (!overlay && tileIndex[i] == tile)
                tileIndex[i] = repl;
        }
    }

    public void setItems(String[] itemStrs) {
        int i = 0;
        // Null leaves the list as it is. scrollX is not reset, so it must stay below the new item
        // count before the menu is drawn.
        if (itemStrs != null) {
            items.removeAllElements();
            for (i = 0; i < itemStrs.length; i++)
                items.addElement(itemStrs[i]);
        }
    }

    /**
     * Row 0 holds the byte offset of each map in /map.png. Row 1 holds byte offsets of each map's
     * 6-byte sprite records in /gate.png, where entry state + 1 ends the records of state.
     */
    public static final int[][] mapOffsets = {
            //地图数据在图片中的位置
            {
                    0, 208,
                    416, 624,
                    1232, 1640,
                    2048, 2256,
                    2764, 3272,
                    3480, 3738,
                    4346, 4554,
                    4762, 5070,
                    5378, 5458,
            },
            //传送点在图片中的位置
            { 0, 30, 108, 186, 336, 450, 546, 570, 714, 864, 894, 954, 1116, 1140, 1164, 1272, 1374, 1380, }, };

    /**
     * In menu instances scrollX is the selected item index, not a pixel offset.
     */
    public int scrollX = 0, scrollY = 0;
    /**
     * Row-major, one byte per 24-pixel tile, with mapWidth / 24 tiles per row; loadMap sets every
     * tileOverlay cell to -10.
     */
    public byte[] tileIndex, tileOverlay;
    public byte[] spriteData;
    /**
     * Holds the loaded map state; menu instances set it to 1 or 2 on left or right.
     */
    public int mapState;
    public int mapHeight, mapWidth;
    public static final int[][] gateLinks = { { 0, 1, 0x0000E, 0x130004 }, { 1, 2, 0x10000, 0x010008 },
            { 1, 4, 0x120008, 0x120000 }, { 2, 3, 0x10000, 0x01001C },
            { 4, 5, 0x00011, 0x130011 }, { 6, 7, 0x00011, 0x180011 },
            { 7, 8, 0x00001, 0x130001 }, { 8, 9, 0x10017, 0x010000 },
            { 8, 12, 0x10000, 0x010008 }, { 8, 15, 0x0000C, 0x13000C },
            { 9, 14, 0x00007, 0x130007 }, { 9, 10, 0x090008, 0x040000 },
            { 10, 11, 0x040017, 0x0E0000 }, { 13, 15, 0x10000, 0x01000D }, };

    // high 16 bits: map state, lowest bit set once that map was loaded
    public static int[] mapFlags = {
            1,
            (6 << 16),
            (9 << 16),
            (12 << 16),
    };

    public static final int mapMusic[] = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, };
    public static final String[] placeNames = { "名剑庄", "幽悠谷", "热雨草原", "热焰旱地",
            "唤灵雪山", "灵鹫大地", "龙潭", "极地冰川", "夜萤草原", "水晶部落", "鬼冢谷", "鬼煞地狱", "战神村",
            "勇者大陆", "神圣地带", "死亡沙漠", "新手村", };

}
