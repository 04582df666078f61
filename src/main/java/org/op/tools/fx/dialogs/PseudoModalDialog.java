/*
 * Base for dialogs drawn as panels on the application's overlay pane instead of in separate
 * windows. show wraps the loaded FXML root in a styled VBox with a title bar, sizes that box from
 * overlay fractions, registers it with PseudoModalDialogManager, and only then calls the subclass
 * init. While the dialog is open, listeners on the overlay pane's width and height resize the box.
 * close unregisters from the manager, detaches those listeners and schedules the optional close
 * callback. The manager calls minimize and restore to collapse background dialogs and bring them
 * back.
 */
package org.op.tools.fx.dialogs;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;

public abstract class PseudoModalDialog extends ContextOwner
{
    /**
     * Height the wrapper box is set to when minimize detaches the content.
     */
    private static final double CLOSED_HEIGHT = 30;

    public static String CSS_PANE_ROOT             = "-fx-background-color: -basecolor-dark;" +
                                                     "-fx-background-radius:10;" +
                                                     "-fx-border-radius:10;" +
                                                     "-fx-border-color:-linecolor-light;" +
                                                     "-fx-effect: dropshadow( three-pass-box, rgba(0,0,0,1) , 10, 0.25 , 7, 7 );";

    public static double DEFAULT_WIDTH_FRACTION = 0.75;

    private Pane rootPane = null;
    private FxRootControl fxrc = null;
    private Runnable runOnClose = null;
    protected boolean closed = false;
    /**
     * Heights saved by minimize and reapplied by restore.
     */
    private double[] actualHeights = null;
    private ChangeListener<Number> widthListener = null;
    private ChangeListener<Number> heightListener = null;

    public PseudoModalDialog(IContext ctx)
    {
        super(ctx);
    }

    /**
     * Unregisters first, so the manager takes the panel off the overlay and restores the next
     * dialog. The closed flag then makes the resize listeners ignore events. runOnClose is queued
     * with Platform.runLater, so it runs after the current event has finished.
     */
    protected void close()
    {
        PseudoModalDialogManager.getInstance(getContext()).remove( this );
        closed = true;
        // The listeners exist only once show has built the wrapper box; closing before show skips
        // their removal.
        if ( null != widthListener )
        {
            Pane overlayPane = ((JavaFxApplication) getContext().getApp()).getOverlayPane();
            overlayPane.widthProperty().removeListener( widthListener );
            overlayPane.heightProperty().removeListener( heightListener );
        }
        if ( null != runOnClose )
        {
            Platform.runLater(runOnClose);
        }
    }

    public Pos getAlignOverride()
    {
        return null;
    }

    /**
     * Zero means the height follows the content instead of a share of the overlay height;
     * subclasses return a positive fraction to get a proportional height.
     */
    protected double getHeightFraction()
    {
        return 0;
    }

    public String getOverlayCssOverride()
    {
        return null;
    }

    Pane getRootPane()
    {
        return rootPane;
    }

    /**
     * Builds the wrapper box. Width example: with resize enabled and the default 0.75 fraction, a
     * 1200 px wide overlay gives a 900 px box. Without resize, the box takes the root's preferred
     * width plus 10, which covers the 5 px padding on each side.
     */
    private Pane getRootPane( FxRootControl fxrc )
    {
        Pane overlayPane = ((JavaFxApplication) getContext().getApp()).getOverlayPane();
        Pane root = (Pane) fxrc.root;
        VBox p = new VBox();
        if ( isResizeWithStage() )
        {
            double w = overlayPane.getWidth() * getWidthFraction();
            p.setPrefWidth( w );
            p.setMaxWidth( w );
        }
        else
        {
            FxTools.getInstance(getContext()).setAllWidths( p, root.getPrefWidth()+10 );
        }

        // With no height fraction, the box is capped at the root's current height, but only if the
        // root has already been laid out. A root that has not been laid out (height 0) leaves the
        // box unconstrained.
        if ( getHeightFraction() == 0 )
        {
            if ( root.getHeight() > 0 )
            {
                p.setPrefHeight( root.getHeight() );
                p.setMaxHeight( root.getHeight() );
            }
        }
        else
        {
            double h =overlayPane.getHeight() *getHeightFraction ();
            p.setPrefHeight( h );
            p.setMaxHeight( h );
        }
        p.setSpacing( 5 );
        p.setPadding( new Insets( 5 ) );

        // Tracks overlay resizes while the dialog is open, applying the same width fraction to the
        // new width. The closed check guards against events that arrive before the listener is
        // removed.
        widthListener = new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                if ( !closed && isResizeWithStage() )
                {
                    double w = newValue.doubleValue() * getWidthFraction();
                    p.setPrefWidth( w );
                    p.setMaxWidth( w );
                }
            }
        };
        overlayPane.widthProperty().addListener( widthListener );

        // Only a positive height fraction follows the overlay height; content-sized dialogs ignore
        // these events.
        heightListener = new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue)
            {
                if ( !closed && getHeightFraction() > 0 )
                {
                    double h = newValue.doubleValue() * getHeightFraction();
                    p.setPrefHeight( h );
                    p.setMaxHeight( h );
                }
            }
        };
        overlayPane.heightProperty().addListener( heightListener );

        return p;
    }

    /**
     * Builds a centered bold title that stretches across the top. The optional 14 px close button
     * calls close directly, so subclass button handlers and their response codes are bypassed.
     */
    protected HBox getTitleHbox( String title, boolean showCloseButton )
    {
        HBox hbTitle = new HBox();
        HBox.setHgrow( hbTitle, Priority.ALWAYS);
        VBox.setVgrow( hbTitle, Priority.NEVER );
        hbTitle.setAlignment( Pos.TOP_CENTER );

        Label lbTitle = new Label( title );
        lbTitle.setTextAlignment( TextAlignment.CENTER );
        lbTitle.setAlignment( Pos.CENTER );
        lbTitle.setStyle( "-fx-font-weight:bold;" );
        lbTitle.setMaxWidth( Double.MAX_VALUE );
        HBox.setHgrow( lbTitle, Priority.ALWAYS );
        hbTitle.getChildren().add( lbTitle );

        if ( showCloseButton )
        {
            Button btnClose = new Button( "" );
            btnClose.setId( "btnClosePseudo" );
            btnClose.setPrefHeight( 14 );
            btnClose.setMaxHeight( 14 );
            btnClose.setPrefWidth( 14 );
            btnClose.setMaxWidth( 14 );
            HBox.setHgrow( btnClose, Priority.NEVER );
            VBox.setVgrow( btnClose, Priority.NEVER );
            hbTitle.getChildren().add( btnClose );
            btnClose.setOnAction( new EventHandler<ActionEvent>(){
                public void handle( ActionEvent event ){
                    close();
                }
            });
            HBox.setHgrow( btnClose, Priority.NEVER );

            FxTools.getInstance(getContext()).stylize( btnClose, null );
        }

        return hbTitle;
    }

    protected double getWidthFraction()
    {
        return DEFAULT_WIDTH_FRACTION;
    }

    protected abstract void init();
    protected abstract boolean isPreventCloseApp();

    protected boolean isResizeWithStage()
    {
        return true;
    }

    /**
     * Package-private hook for the manager. The contains check makes repeated calls harmless:
     * heights are saved only while the content is attached. The content is then detached, and the
     * box is collapsed and disabled so it takes no input.
     */
    void minimize()
    {
        if ( rootPane.getChildren().contains( fxrc.root ) )
        {
            actualHeights = FxTools.getInstance(getContext()).getAllHeights( rootPane );
            rootPane.getChildren().remove( fxrc.root );
            FxTools.getInstance(getContext()).setAllHeights( rootPane, CLOSED_HEIGHT );
            rootPane.setDisable( true );
        }
    }

    /**
     * Reattaches the content if minimize removed it and reapplies the heights minimize saved.
     */
    void restore()
    {
        if ( !rootPane.getChildren().contains( fxrc.root ) )
        {
            rootPane.getChildren().add((Node) fxrc.root );
        }
        FxTools.getInstance(getContext()).setAllHeights(rootPane, actualHeights );
        rootPane.setDisable( false );
    }

    public void show( FxRootControl fxrc, String title, boolean showCloseButton )
    {
        show( fxrc, title, showCloseButton, null );
    }

    /**
     * The steps run in a fixed order. The wrapper must exist before the manager adds it to the
     * overlay, and init runs last so subclass setup sees a registered, visible dialog with its
     * FXML controls in place.
     */
    public void show( FxRootControl fxrc, String title, boolean showCloseButton, Runnable runOnClose )
    {
        this.runOnClose = runOnClose;
        this.fxrc = fxrc;
        rootPane = getRootPane( fxrc );
        HBox hbTitle = getTitleHbox( title, showCloseButton );
        rootPane.getChildren().add(hbTitle);
        Node root = (Node) fxrc.root;
        rootPane.getChildren().add( root );
        FxTools.getInstance(getContext()).setAllHeights( rootPane, root, CLOSED_HEIGHT );
        rootPane.setStyle( CSS_PANE_ROOT );
        VBox.setVgrow(root, Priority.NEVER);
        PseudoModalDialogManager.getInstance(getContext()).add( this );

        init();
    }
}
