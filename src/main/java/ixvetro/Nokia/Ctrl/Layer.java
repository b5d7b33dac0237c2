/*
 * Base for anything the canvas draws as a stacked layer. kind picks how paint renders content: a
 * solid colour, a clipped and optionally flipped image, a text substring or, for LAYER_OBJECT, a
 * subclass's own draw reached by casting to LayerListener. paint draws only while the layer is
 * visible, content is non-null and remainingFrames is not 0, and counts positive frame counts down
 * by one per call. So setVisible(true, n) shows a layer for n paints, while a negative count keeps
 * it up. setLayout places the drawn area and source offset; order is the sort key that
 * LayerManager keeps unique.
 */
package ixvetro.Nokia.Ctrl;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Layer {

    public static final int LAYER_COLOR = 0;
    public static final int LAYER_IMAGE = 1;
    public static final int LAYER_LIST = 2;
    public static final int LAYER_OBJECT = 3;

    /**
     * Selects the paint branch, and content must match it: Integer for LAYER_COLOR, Image for
     * LAYER_IMAGE, String for LAYER_LIST.
     */
    protected int kind;
    public Object content; //when Layer_List, g.drawSubstring(data, offsetX, offsetY, x, y, layout)
    protected int height, width;
    /**
     * Sort key and identity in LayerManager, which rejects a second layer with the same value.
     */
    protected int order;
    public int offsetX, offsetY;
    /**
     * areaX and areaY are where the area is drawn on screen. offsetX and offsetY are the source
     * offset into the image, or for text the substring start and length.
     */
    protected int areaX, areaY;
    protected int areaWidth, areaHeight;
    /**
     * 0 draws an image unchanged; other values are DirectGraphics flip or rotation flags, or the
     * text alignment mode for LAYER_LIST.
     */
    private int drawMode;
    protected boolean visible;
    protected int remainingFrames;
    protected Font font = null;
    protected String name = null;
    private boolean removable = false; // whether the manager removes the layer once no frames remain

    public Layer(String name, int kind, Object content, int width, int height, int order, boolean remove) {
        this.name = name;
        this.kind = kind;
        this.order = order;
        this.content = content;
        this.width = width;
        this.height = height;
        this.drawMode = 0;
        // New layers are visible for a single paint until setVisible is called again.
        setVisible(true, 1);
        this.removable = remove;
    }

    /**
      * Draws the layer and counts down its remaining frames.
      * @param g Graphics from Canvas::paint(Graphics g);
     */
    public void paint(Graphics g) {
        if (!visible || remainingFrames == 0 || content == null) {
            return;
        }
        switch (kind) {
        case LAYER_COLOR:
            g.setClip(0, 0, width, height);
            g.setColor(((Integer) content).intValue());
            g.fillRect(areaX, areaY, areaWidth, areaHeight);
            break;
        case LAYER_IMAGE:
        	int px = areaX, py = areaY;
        	if (drawMode == 0) {
        		g.setClip(areaX, areaY, areaWidth, areaHeight);
                g.drawImage((Image) content, px - offsetX, py - offsetY,
                        Graphics.LEFT | Graphics.TOP);
        	} else {
        		DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                g.setClip(areaX, areaY, areaWidth, areaHeight);
        		// Only one flip is applied; with both flip bits set, the horizontal one wins.
        		if ((drawMode & DirectGraphics.FLIP_HORIZONTAL) == DirectGraphics.FLIP_HORIZONTAL) {
        			// Moves the origin so the source window starting at offsetX still lands at
        			// areaX once flipped: image width 100, offsetX 10 and areaWidth 30 give px =
        			// areaX - 60.
        			px = px - (((Image) content).getWidth() - offsetX - areaWidth);
        			dg.drawImage((Image) content, px, py - offsetY, Graphics.LEFT | Graphics.TOP,
        					DirectGraphics.FLIP_HORIZONTAL);
        		}else if ((drawMode & DirectGraphics.FLIP_VERTICAL) == DirectGraphics.FLIP_VERTICAL){
        			py = py - (((Image) content).getHeight() - offsetY -areaHeight);
        			dg.drawImage((Image) content, px - offsetX, py, Graphics.LEFT | Graphics.TOP,
        					DirectGraphics.FLIP_VERTICAL);
        		}else
        			dg.drawImage((Image) content, px - offsetX, py - offsetY,
        					Graphics.LEFT | Graphics.TOP, drawMode);
        	}
            break;
        case LAYER_LIST:
            if (font != null) {
                g.setFont(font);
            }
            // text layers keep their colour in areaWidth
            g.setColor(areaWidth);
            if (drawMode == 1) {
                g.drawSubstring((String) content, offsetX, offsetY, areaX, areaY, Graphics.HCENTER
                        | Graphics.TOP);
            }
            else if (drawMode == 2) {
                // Modes 1 and 2 both centre on areaX; any other mode right-aligns on it.
                g.drawSubstring((String) content, offsetX, offsetY, areaX, areaY, Graphics.HCENTER
                        | Graphics.TOP);
            }
            else {
                g.drawSubstring((String) content, offsetX, offsetY, areaX, areaY, Graphics.RIGHT
                        | Graphics.TOP);
            }
            break;
        case LAYER_OBJECT:
            // Layers of kind LAYER_OBJECT must implement LayerListener, or this cast throws.
            g.setClip(0, 0, width, height);
        	((LayerListener) this).draw(g);
        	break;
        }
        if (remainingFrames > 0) {
            remainingFrames--;
        }
        // Resets the clip so the next layer starts unclipped within this layer's size.
        g.setClip(0, 0, width, height);
    } //paint(g)

    public int getOrder() {
        return order;
    }

    protected boolean isRemovable() {
        return removable;
    }

    public void dispose() {
    	// Lets object layers free their own resources before the shared fields are cleared.
    	if (kind == LAYER_OBJECT)
    		((LayerListener) this).release();
        content = null;
        font = null;
        System.gc();
    }

    public void setLayout(int soffX, int soffY, int width, int height, int x, int y, int mode) {
        offsetX = soffX;
        offsetY = soffY;
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        // Clamps the area so it ends at the layer's bottom: layer height 208, y 200 and height 20
        // give 8.
        areaHeight = height + y > this.height ? this.height - y : height; 
        drawMode = mode;
        // For text, the height argument picks the font: 1 small, 2 medium, 3 large; any other
        // value keeps the previous font.
        if (kind == LAYER_LIST) {
            if (height == 1) {
                font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            }
            else if (height == 2) {
                font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            }
            else if (height == 3) {
                font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            }
        }
    }

    public void setVisible(boolean visible, int remainingFrames) {
        this.remainingFrames = remainingFrames;
        this.visible = visible;
    }

    public int getFrames() {
        return remainingFrames;
    }

}
