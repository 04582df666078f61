package org.op.tools.fx;

import javafx.scene.Parent;

/**
 * Postprocess a layout hierarchy, typically styling components.
 */
public interface IFxLoadStylizer
{
    /**
     * Stylize a node and all its children.
     * 
     * @param n the node
     * @param controller controller for the node
     */
    public void stylize(final Parent n, final Object controller);
}
