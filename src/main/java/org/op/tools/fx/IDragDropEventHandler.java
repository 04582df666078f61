package org.op.tools.fx;

import javafx.scene.input.DragEvent;

/**
 * Allows overriding of drag-and-drop behaviour.
 */
public interface IDragDropEventHandler
{
    /**
     * Handle dropped event
     * 
     * @param event DragDrop event
     */
    void handleDragDropped(DragEvent event);
}
