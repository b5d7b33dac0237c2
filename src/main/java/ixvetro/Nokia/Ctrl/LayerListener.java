package ixvetro.Nokia.Ctrl;

import javax.microedition.lcdui.Graphics;

/**
 * Implemented by LAYER_OBJECT layers, which Layer.paint and dispose cast to this interface.
 */
public interface LayerListener {

    /** 
     * @param gra get from Layer::paint(Graphics g);
	 */
    void draw(Graphics gra);

    /**
     * destroy all object in Layer.
     */
    void release();
}
