package ixvetro.Nokia.Ctrl;

public class LayerManager {

    private volatile int count;
    private volatile Layer[] layers;

    public LayerManager() {
        layers = new Layer[5];
        clear();
    }

    public synchronized void add(Layer layer) throws Exception {
        boolean orderUsed = false;
        int i = 0;

        for (i = 0; i < count; i++) {
            // Orders must be unique; adding a layer whose order is already used throws.
            if (layers[i] != null && layer.getOrder() == layers[i].getOrder()) {
                orderUsed = true;
                break;
            }
        }

        if (orderUsed) {
            throw new Exception("Add Layer Error: the Layer Index has used");
        }

        ensureCapacity();

        for (i = 0; i < count; i++) {
            if ((layers[i] != null) && (layer.getOrder() < layers[i].getOrder())) {
                // Shifts the tail right by one to keep the array sorted by order; ensureCapacity
                // above guarantees room for the last element.
                System.arraycopy(layers, i, layers, i + 1, layers.length - (i + 1));
                layers[i] = layer;
                ++count;
                break;
            }
        }

        if (i >= count) {
            layers[count++] = layer;
        }
    }

    public void removeExpired() {
        int i = 0;
        for (i = 0; i < size(); i++) {
            // Only layers flagged to be removed once their frames run out are dropped; i steps
            // back because remove shifts the rest left.
            if (layers[i].isRemovable() && layers[i].getFrames() == 0) {
                remove(layers[i].getOrder(), true);
                --i;
            }
        }
        System.gc();
    }

    /**
      * Removes the layer with the given order.
      * @param index order of the layer
      * @param del whether the layer is disposed as well
      * @return whether a layer was removed
      */
    public synchronized boolean remove(int index, boolean del) {
        int i = 0;
        for (i = 0; i < count; i++) {
            if (layers[i].getOrder() == index) {
                if (del) {
                    layers[i].dispose();
                }

                if (i + 1 < count) {
                    // Closes the gap so that layers 0..count-1 stay contiguous and sorted.
                    System.arraycopy(layers, i + 1, layers, i, count - i - 1);
                }

                layers[--count] = null;
                return true;
            }
        }
        return false;
    }

    /**
      * Disposes and removes all layers.
     */
    public void clear() {
        int i = 0;
        count = 0;
        // Walks the full array rather than count, so any stale entries are disposed too.
        for (i = 0; i < layers.length; i++) {
            if (layers[i] != null) {
                layers[i].dispose();
            }
            layers[i] = null;
        }
        System.gc();
    }

    private boolean ensureCapacity() {
        if (count >= layers.length) {
            // Grows five slots at a time.
            Layer atemp[] = new Layer[layers.length + 5];
            System.arraycopy(layers, 0, atemp, 0, layers.length);
            for (int i = layers.length; i < atemp.length; i++) {
                atemp[i] = null;
            }
            layers = atemp;
            return true;
        }
        return false;
    }

    /**
      * @param index layer order or array position
      * @param byLayerOrder true - the index is layer.order; false - the index is the array position.
      * @return the layer, or null if there is none
     */
    public Layer get(int index, boolean byLayerOrder) {
        int i = 0;
        if (!byLayerOrder) {
            if (index >= count) {
                return null;
            }
            else {
                return layers[index];
            }
        }
        for (i = 0; i < count; i++) {
            if (layers[i].getOrder() == index) {
                return layers[i];
            }
        }
        return null;
    }


    public int size() {
        return count;
    }

    public void destroy() {
        clear();
        layers = null;
    }

    /**
      * Changes the order value of a layer and keeps the array sorted.
      * @param index current order of the layer
      * @param newOrder new order value
      * @return false if newOrder is already used or no layer has the order index
     */
    public synchronized boolean setOrder(int index, int newOrder) {
        boolean orderUsed = false;
        int position = -1;
        for (int i = 0; i < count; i++) {
            if (layers[i] != null) {
                if (newOrder == layers[i].order) { //If there are the same order value, the layer--error
                    orderUsed = true;
                    break;
                }
                else if (index == layers[i].order) { //the layer to change
                    position = i;
                }
            }
        }
        if (orderUsed || position <= -1) { //order already used or layer not found
            return false;
        }
        get(index, true).order = newOrder;
        // The changed layer is bubbled toward its sorted place; one pass is enough because only
        // this layer is out of order.
        if ((position > 0) && (layers[position - 1].order > newOrder)) { //If Order has been modified  to smaller values
            int i = position;
            while (i >= 1) { //exchange
                if (layers[i].order < layers[i - 1].order) {
                    Layer swap = layers[i];
                    layers[i] = layers[i - 1];
                    layers[i - 1] = swap;
                }
                i--;
            }
        }
        else if ((position < count - 1) && (layers[position + 1].order < newOrder)) { //If Order has been modified  to larger values
            int i = position;
            while (i < count - 1) { //exchange
                if (layers[i].order > layers[i + 1].order) {
                    Layer swap = layers[i + 1];
                    layers[i + 1] = layers[i];
                    layers[i] = swap;
                }
                i++;
            }
        }
        return true;
    }

}
