/*
 * Keeps one manager per context that stacks pseudo-modal dialogs on the application's overlay
 * pane. Dialogs call add from show and remove from close. add puts the dialog's wrapper into the
 * overlay's first child, minimizes every other open dialog and fades the overlay in for the first
 * one. remove takes the wrapper out and either hides the overlay or restores the most recently
 * opened remaining dialog. After each change, the app's prevent-close flag is recomputed from all
 * open dialogs.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.animate.FxAnimations;

public class PseudoModalDialogManager extends ContextOwner
{
    private static final String CSS_OVERLAY_SHOWING = "-fx-background-color: rgba(0, 0, 0, .5);";
    private static final String CSS_OVERLAY_HIDDEN  = "-fx-background-color: transparent;";

    private static final Pos DEFAULT_ALIGN = Pos.CENTER;
    private static final SingletonsPerContext<PseudoModalDialogManager> theInstances = new SingletonsPerContext<>();

    /**
     * Lazily creates and caches the manager for a context, so later calls with the same context
     * get the same instance and its list of open dialogs.
     */
    public static PseudoModalDialogManager getInstance(IContext ctx)
    {
        PseudoModalDialogManager pdm = theInstances.get(ctx);
        if ( pdm == null )
        {
            pdm = new PseudoModalDialogManager(ctx);
            theInstances.put(ctx, pdm);
        }
        return pdm;
    }

    private final List<PseudoModalDialog> openDialogs = new ArrayList<>();
    private final Pane appOverlayPane = getAppOverlayPane();

    private PseudoModalDialogManager(IContext ctx)
    {
        super(ctx);
    }

    void add( PseudoModalDialog pmd )
    {
        Pane p = getOverlayPaneParent();
        p.setPadding( new Insets( 10 ) );
        setAlignment( pmd, p );
        Pane rootPane = pmd.getRootPane();

        p.getChildren().add( rootPane );
        openDialogs.add( pmd );

        // Only the first dialog of a stack fades the overlay in; later ones reuse the overlay that
        // is already visible.
        if ( openDialogs.size() == 1 )
        {
            showOverlay( pmd );
        }

        // Every other dialog collapses, so only the newest one shows its content.
        for ( PseudoModalDialog openPmd : openDialogs )
        {
            if ( openPmd != pmd )
            {
                openPmd.minimize();
            }
        }
        checkForCloseAppPrevention();
    }

   private void checkForCloseAppPrevention()
   {
       boolean prevent = false;

       for ( PseudoModalDialog pmd : openDialogs )
       {
           // Closing the app is blocked if any open dialog asks for it; with no open dialogs the
           // flag is cleared.
           prevent = (prevent || pmd.isPreventCloseApp());
       }

       getContext().getApp().setPreventClose( prevent );
   }

    private Pane getAppOverlayPane()
    {
        return ((JavaFxApplication) getContext().getApp()).getOverlayPane();
    }

    /**
     * Takes the overlay's first child as the container that holds dialog panes.
     */
    protected Pane getOverlayPaneParent()
    {
        return (Pane) appOverlayPane.getChildren().get(0);
    }

    public int getShowingCount()
    {
        return openDialogs.size();
    }

    private void hideOverlay()
    {
        appOverlayPane.toBack();
        appOverlayPane.setStyle( CSS_OVERLAY_HIDDEN );
        appOverlayPane.setOpacity( 0 );
    }

    void remove( PseudoModalDialog pmd )
    {
        openDialogs.remove( pmd );
        Pane p = getOverlayPaneParent();
        p.getChildren().remove( pmd.getRootPane() );
        // Example: with A, B and C open, closing C restores B and realigns the container for it,
        // while A stays minimized.
        if ( openDialogs.size() < 1 )
        {
            hideOverlay();
        }
        else
        {
           PseudoModalDialog toRestore = openDialogs.get( openDialogs.size()-1 );
            toRestore.restore();
            setAlignment(toRestore, p);
        }
        checkForCloseAppPrevention();
    }

    /**
     * Alignment applies only when the container is a VBox; each call resets to center before
     * applying the dialog's override.
     */
    protected void setAlignment( PseudoModalDialog pmd, Pane p )
    {
        if ( p instanceof VBox )
        {
            VBox vbp = (VBox) p;
            vbp.setAlignment( DEFAULT_ALIGN );

            Pos alovr = pmd.getAlignOverride();
            if ( alovr != null )
            {
                vbp.setAlignment( alovr );
            }
        }
    }

    private void showOverlay( PseudoModalDialog pmd )
    {
        appOverlayPane.toFront();

        if ( pmd.getOverlayCssOverride() != null )
        {
            appOverlayPane.setStyle( pmd.getOverlayCssOverride() );
        }
        else
        {
            appOverlayPane.setStyle(CSS_OVERLAY_SHOWING );
        }

        // Fades the overlay to full opacity, whereas hideOverlay drops it to 0 at once.
        FxAnimations.animateOpacity(new Node[]{appOverlayPane}, new double[]{1}, null);
    }
}
