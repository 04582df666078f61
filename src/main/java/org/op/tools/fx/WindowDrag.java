package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * Allows to move a window by dragging a node, with window hierarchy.
 * 
 *
 */
public class WindowDrag {
    
    /**
     * Null means only the node's own window moves.
     */
    final Window      parentWindow;
                                            
    private class Point {
        
        public double x;
        public double y;
        
        public Point(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    private final Point      dragInitial        = new Point(0,0);                  //position within the scene
    /**
     * Index 0 belongs to parentWindow, and index i to the i-th ancestor above it. Each entry is
     * the pointer offset from that window's origin at press time.
     */
    private final List<Point>dragInitialParent = new ArrayList<Point>();            //offsets relative to the parent windows
    
    /**
     * Without parents
     */
    public WindowDrag() {
        this.parentWindow = null;
    }

    /**
     * Use This, specifies a parent / owner window. This way the drag also drags the parent node forming a window hierarchy.
     * 
     * @param parentWindow
     *            a parentWindow, can be null. Window which will be dragged as well as this.
     */
    public WindowDrag(Window parentWindow) {
        this.parentWindow = parentWindow;
    }

    public void addDraggableNode(final Node node) {

        node.setOnMousePressed(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                handleMouseDown(node, me);
            }
        });

        node.setOnMouseDragged(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent me) {
                handleMouseDragged(node, me);
            }
        });
    }

    private void calcInitialDragForHierarchy(Node node) {
        // the hierarchy as is
        if (parentWindow instanceof StageHierarchy) {
            StageHierarchy sh = (StageHierarchy)parentWindow;
            while (sh.getParentStage() != null) {
                // Offset = child window x - ancestor x + scene x, e.g. 300 - 100 + 40 = 240.
                // Dragging the pointer to screen x 600 then puts the ancestor at 360, keeping the
                // 200 gap. The ancestor is recorded before the type check, so the walk stops after
                // the first ancestor that is not a StageHierarchy.
                dragInitialParent.add( new Point(node.getScene().getWindow().getX() - sh.getParentStage().getX() + dragInitial.x, node.getScene().getWindow().getY() - sh.getParentStage().getY() + dragInitial.y ));

                if (sh.getParentStage() instanceof StageHierarchy )   //todo do this generic
                    sh = (StageHierarchy)sh.getParentStage();
                  else return;
            }
        }
    }
    
    private void dragHierarchy(MouseEvent me) {
        if (parentWindow instanceof StageHierarchy) {
            // Starts at 1 because index 0 holds parentWindow's entry. The walk must stop at the
            // same ancestor as calcInitialDragForHierarchy to match the recorded offsets.
            int i = 1;
            StageHierarchy sh = (StageHierarchy)parentWindow;
            while (sh.getParentStage() != null) {
                sh.getParentStage().setX(me.getScreenX() -  dragInitialParent.get(i).x);
                sh.getParentStage().setY(me.getScreenY() - dragInitialParent.get(i).y);
                i++;
                if (sh.getParentStage() instanceof StageHierarchy )   //todo do this generic
                    sh = (StageHierarchy)sh.getParentStage();
                 else return;
            }
        }
    }
    
    private void handleMouseDown(Node node, MouseEvent me) {
        // Middle-button presses are ignored. Offsets are rebuilt on each press, so positions from
        // an earlier drag do not carry over.
        if (me.getButton() != MouseButton.MIDDLE) {
            dragInitialParent.clear();    // remove old coords
            
            // new
            dragInitial.x = me.getSceneX();
            dragInitial.y = me.getSceneY();
    
            // recreate list
            if (parentWindow != null) {
                dragInitialParent.add( new Point(node.getScene().getWindow().getX() - parentWindow.getX() + dragInitial.x, node.getScene().getWindow().getY() - parentWindow.getY() + dragInitial.y ));
                calcInitialDragForHierarchy(node);
            }
        }
    }

    private void handleMouseDragged(Node node, MouseEvent me) {
        if (me.getButton() != MouseButton.MIDDLE) {
            // The window is placed so the press point stays under the cursor, e.g. scene x 40 and
            // screen x 500 give window x 460.
            node.getScene().getWindow().setX(me.getScreenX() - dragInitial.x);
            node.getScene().getWindow().setY(me.getScreenY() - dragInitial.y);
            
            // this also moves any parent
            if (parentWindow != null) {
                // Relies on handleMouseDown having filled index 0 for this parentWindow.
                parentWindow.setX( me.getScreenX() - dragInitialParent.get(0).x);
                parentWindow.setY( me.getScreenY() - dragInitialParent.get(0).y);
                dragHierarchy(me);
            }
        }
    }

}
