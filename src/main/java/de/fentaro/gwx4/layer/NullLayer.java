package de.fentaro.gwx4.layer;

/**
 * Layer without behaviour: all operations do nothing and return this instance.
 */
public class NullLayer extends Layer {
    /**
     * create, open and add return this, so chained calls keep working while nothing happens.
     */
    @Override
    public Layer create() {
        return this;
    }

    @Override
    public Layer open() {
        return this;
    }

    @Override
    public Layer add() {
        return this;
    }

    @Override
    public void close() {
    }

    @Override
    public void reopen( Layer oldLayer, boolean doAnimation) {
    }
}
