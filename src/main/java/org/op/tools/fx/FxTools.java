/*
 * Collects JavaFX helpers, one instance per context, for loading FXML with localized resources,
 * sizing regions, converting colors and fonts between JavaFX and AWT, editing images and moving
 * work between worker threads and the FX thread. Loading goes through getControllerAndFxml, which
 * caches the controller class name and the stripped FXML per resource, and then through getBundle,
 * which caches a combined bundle per locale taken from getLocale. The application's stylesheets
 * and the shared FX_LOAD_STYLIZER are applied after that. The caches and the language provider
 * belong to each instance, while the stylizer is static and shared by all instances.
 */
package org.op.tools.fx;

import com.jfoenix.controls.JFXRippler;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

import org.op.tools.app.AppFace;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.fx.controls.ColorPickerWithCustom;
import org.op.tools.fx.controls.JFXColorPickerLocalized;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.general.InstanceByName;
import org.op.tools.misc.ResourceLoader;

public class FxTools extends ContextOwner
{
    /**
     * Registry keyed by context; getInstance creates and stores an instance on the first request
     * for a context and returns that same one afterwards.
     */
    private static final SingletonsPerContext<FxTools> theInstances = new SingletonsPerContext<FxTools>();
    
    public static FxTools getInstance(IContext ctx)
    {
        FxTools vr = theInstances.get(ctx);
        if (vr == null)
        {
            vr = new FxTools(ctx);
            theInstances.put(ctx, vr);
        }
        return vr;
    }
    
    /**
     * Public and static, so replacing it changes how every later load and loadFromString call in
     * every context is stylized.
     */
    public static IFxLoadStylizer FX_LOAD_STYLIZER = new FxLoadStylizerDefault();
    
    /**
     * Cache keyed by locale only, filled by getBundle and getBundleDefault; the bundle names are
     * read on each call but used only on a cache miss.
     */
    private final HashMap<Locale, ResourceBundle> loadedBundles = new HashMap<Locale, ResourceBundle>();
    /**
     * Keyed by the resource path passed to load, so each FXML file is read and stripped of its
     * controller attribute once per instance.
     */
    private final HashMap<String, FxControllerAndFxml> loadedFxml = new HashMap<String, FxControllerAndFxml>();
    /**
     * Field initializers run after super(ctx), so getContext() already returns the constructor's
     * context here.
     */
    private final FxmlControllerFix fxmlFix = new FxmlControllerFix(getContext());
    private ILanguageProvider langProv = new LanguageProviderAppOpts();
    public boolean forceUseDefaultBundle = false;
    
    /**
     * A single wrapper around FXMLLoader's default class loader, set on every loader this instance
     * creates.
     */
    private final ClassLoader cachingClassLoader = new CachingClassLoader(FXMLLoader.getDefaultClassLoader());
    
    private FxTools(IContext ctx)
    {
        super(ctx);
    }
    
    /**
     * Matches by exact class equality, so subclasses of c are skipped; the search is depth-first
     * in child order and never includes n itself.
     */
    public void addChildrenOfType(Parent n, Class c, List<Node> addto)
    {
        for (Node cn : n.getChildrenUnmodifiable())
        {
            if (cn.getClass().equals(c))
                addto.add(cn);
            if (cn instanceof Parent)
                addChildrenOfType((Parent) cn, c, addto);
        }
    }
    
    /**
     * The parent must be a Pane, or the cast fails and the exception is only logged. If n is not
     * found, idx stays 0.
     */
    public void addJfxRippler(Node n, IContext ctx)
    {
        try
        {
            int idx = 0;
            Pane p = (Pane) n.getParent();
            ObservableList<Node> children = p.getChildren();
            for (int i = 0; i < children.size(); i++)
            {
                if (children.get(i) == n)
                {
                    idx = i;
                    break;
                }
            }
            // The rippler takes n as its content, and because a JavaFX node has only one parent, n
            // leaves p's children; inserting the rippler at n's old index keeps the layout order.
            JFXRippler rip = new JFXRippler(n);
            rip.setMaskType(JFXRippler.RipplerMask.CIRCLE);
            rip.setRipplerFill(Color.WHITE);
            children.add(idx, rip);
        }
        catch (Exception ex)
        {
            ctx.log(ex);
        }
    }
    
    public void centerImage(ImageView imageView)
    {
        Image img = imageView.getImage();
        if (img != null)
        {
            double w = 0;
            double h = 0;
            
            // 1. compute the ratio for both dimensions
            double ratioX = imageView.getFitWidth() / img.getWidth();
            double ratioY = imageView.getFitHeight() / img.getHeight();
            
            // 2. get the less ratio so that we keep the image ratio
            double reducCoeff = 0;
            // Takes the smaller ratio so the whole image fits; for example, a 200x100 fit with a
            // 400x100 image gives ratioX 0.5 and ratioY 1.0, so the coefficient is 0.5.
            if (ratioX >= ratioY)
            {
                reducCoeff = ratioY;
            }
            else
            {
                reducCoeff = ratioX;
            }
            
            // 3. compute the new size according the ratio
            w = img.getWidth() * reducCoeff;
            h = img.getHeight() * reducCoeff;
            
            // 4. center the image within the fit area
            imageView.setX((imageView.getFitWidth() - w) / 2);
            imageView.setY((imageView.getFitHeight() - h) / 2);
        }
    }
    
    /**
     * The output is outw by outh with the input drawn at offset (borderL, borderT). The right and
     * bottom margins come only from outw and outh, and any part past the canvas is clipped. On any
     * exception the input image is returned unchanged.
     */
    public Image copyMakeBorder(Image inImg, int outw, int outh, int borderT, int borderR, int borderB, int borderL, IContext ctx)
    {
        try
        {
            WritableImage out = new WritableImage(outw, outh);
            Canvas c = new Canvas();
            c.setWidth(out.getWidth());
            c.setHeight(out.getHeight());
            GraphicsContext gc = c.getGraphicsContext2D();
            gc.drawImage(inImg, borderL, borderT);
            SnapshotParameters parameters = new SnapshotParameters();
            parameters.setFill(Color.TRANSPARENT);
            // The snapshot fills the uncovered area with the transparent fill. JavaFX requires
            // this to run on the FX thread.
            c.snapshot(parameters, out);
            return out;
        }
        catch (Exception ex)
        {
            ctx.log(ex);
            return inImg;
        }
    }
    
    public ColorPicker createColorPicker(IContext ctx)
    {
        return createColorPicker(ctx, null, false);
    }
    
    public ColorPicker createColorPicker(IContext ctx, Pane p, boolean addTransparent)
    {
        // The feature flag chooses the implementation. Only the localized branch uses
        // addTransparent, and it adds the picker to p only when p is non-null.
        if (AppFace.get().getFeatures().hasFeature("localizedjfxcolorpicker"))
        {
            ColorPicker cp = createColorPickerLocalized(ctx, addTransparent);
            if ((p != null) && (p.getChildren() != null))
                p.getChildren().add(cp);
            return cp;
        }
        else
        {
            return ColorPickerWithCustom.create(ctx, p);
        }
    }
    
    private JFXColorPickerLocalized createColorPickerLocalized(IContext ctx, boolean addTransparent)
    {
        JFXColorPickerLocalized cpick = new JFXColorPickerLocalized();
        ValueRestore vs = ValueRestore.getInstance(ctx);
        // Custom colors are bound through the context's ValueRestore before localization is
        // enabled.
        vs.bindCustomColors(cpick, addTransparent);
        cpick.enableLocalization();
        return cpick;
    }
    
    public void createExceptionInUiThread()
    {
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                // Division by zero throws an ArithmeticException on the FX thread, which reaches
                // that thread's uncaught-exception handling.
                int a = 1 / 0;
            }
        });
    }
    
    public void createExceptionInWorkerThread()
    {
        runInWorker(new Runnable()
        {
            @Override
            public void run()
            {
                // Throws on a daemon worker thread started by runInWorker, with no UI callback.
                int a = 1 / 0;
            }
        });
    }
    
    public void generateMouseEnter(Node et)
    {
        // Builds a primary-button MOUSE_PRESSED event at (0,0) and passes it straight to the
        // node's onMousePressed handler, so the event does not go through the scene's dispatch
        // chain.
        MouseEvent me = new MouseEvent(et, et, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
        EventHandler<? super MouseEvent> mph = et.onMousePressedProperty().getValue();
        // The node must already have an onMousePressed handler, or this throws a
        // NullPointerException.
        mph.handle(me);
    }
    
    public double[] getAllHeights(Region r)
    {
        // The order is min, pref, max, which matches the array form of setAllHeights, so the
        // result can be written back unchanged.
        return new double[]
        {
            r.getMinHeight(), r.getPrefHeight(), r.getMaxHeight()
        };
    }
    
    public double[] getAllWidths(Region r)
    {
        return new double[]
        {
            r.getMinWidth(), r.getPrefWidth(), r.getMaxWidth()
        };
    }
    
    public java.awt.Color getAwtColorFromFx(Color fx)
    {
        // JavaFX components are already in 0..1, which is the range the float constructor of
        // java.awt.Color expects.
        java.awt.Color awtColor = new java.awt.Color((float) fx.getRed(), (float) fx.getGreen(),
                (float) fx.getBlue(), (float) fx.getOpacity());
        return awtColor;
    }
    
    public Font getAwtFontFromfx(javafx.scene.text.Font f)
    {
        int style = Font.PLAIN;
        // The style is always plain and the size is truncated to an int, so 12.8 becomes 12.
        return new Font(f.getName(), style, (int) f.getSize());
    }
    
    public ResourceBundle getBundle(IContext ctx)
    {
        // When set, this bypasses locale lookup and always returns the English bundle.
        if (forceUseDefaultBundle)
            return getBundleDefault(ctx);
        
        ResourceBundle bundle;
        Locale locale = getLocale(ctx);
        try
        {
            String[] bundlenames = ctx.getApp().getFace().getBundleNames();
            if (loadedBundles.containsKey(locale))
                bundle = loadedBundles.get(locale);
            else
            {
                bundle = new CombinedResourceBundle(bundlenames, locale);
                ((CombinedResourceBundle) bundle).load();
                loadedBundles.put(locale, bundle);
            }
        }
        catch (Exception ex)
        {
            // A failed load is not cached, so the next call for that locale tries again; meanwhile
            // the English bundle is used.
            bundle = getBundleDefault(ctx);
        }
        return bundle;
    }
    
    public ResourceBundle getBundleDefault(IContext ctx)
    {
        // The default bundle is cached under the plain English locale, so getBundle shares this
        // entry when getLocale resolves to "en".
        Locale defLoc = new Locale("en");
        if (loadedBundles.containsKey(defLoc))
            return loadedBundles.get(defLoc);
        
        String[] bundlenames = ctx.getApp().getFace().getBundleNames();
        CombinedResourceBundle crb = new CombinedResourceBundle(bundlenames, defLoc);
        crb.load();
        loadedBundles.put(defLoc, crb);
        return crb;
    }
    
    public List<Node> getChildrenOfType(Parent n, Class c)
    {
        List<Node> children = new ArrayList<Node>();
        addChildrenOfType(n, c, children);
        return children;
    }
    
    private FxControllerAndFxml getControllerAndFxml(String fxmlResource)
    {
        FxControllerAndFxml fxcf = loadedFxml.get(fxmlResource);
        
        if (fxcf == null)
        {
            ResourceLoader rl = new ResourceLoader(this.getContext());
            // The path resolves through Class.getResourceAsStream, so a name without a leading
            // slash is relative to this class's package.
            String xml = rl.getString(FxTools.class.getResourceAsStream(fxmlResource));
            String contClass = fxmlFix.getControllerClass(xml);
            // The fx:controller attribute is stripped, so FXMLLoader never creates the controller
            // itself; load supplies one built with the context.
            String cleanXml = fxmlFix.removeControllerCode(xml);
            fxcf = new FxControllerAndFxml(contClass, cleanXml);
            loadedFxml.put(fxmlResource, fxcf);
        }
        
        return fxcf;
    }
    
    public Color getFxColorFromAwt(java.awt.Color awt)
    {
        Color fxColor = Color
                .rgb(awt.getRed(), awt.getGreen(), awt.getBlue(), (double) awt.getAlpha() / 255.0);
        return fxColor;
    }
    
    /**
     * The returned Runnable does not run r; each time it runs, it posts r to the FX thread, so it
     * can be handed to code running on any thread.
     */
    public Runnable getFxUiThreadRunnable(Runnable r)
    {
        Runnable fxr = new Runnable()
        {
            @Override
            public void run()
            {
                Platform.runLater(r);
            }
        };
        return fxr;
    }
    
    public ImageView getImageView(Image img, double fitWH)
    {
        return getImageView(img, fitWH, fitWH);
    }
    
    public ImageView getImageView(Image img, double fitW, double fitH)
    {
        return getImageView(img, fitW, fitH, true);
    }
    
    public ImageView getImageView(Image img, double fitW, double fitH, boolean lockAspect)
    {
        ImageView iv = new ImageView(img);
        iv.setSmooth(true);
        iv.setFitWidth(fitW);
        iv.setFitHeight(fitH);
        // Because lockAspect defaults to true in the shorter overloads, the image fits inside fitW
        // by fitH without distortion.
        iv.setPreserveRatio(lockAspect);
        return iv;
    }
    
    public int getInt(TextField txt, int defaultVal)
    {
        try
        {
            // Any parse failure gives defaultVal, including empty text, "12a" and values outside
            // the int range.
            return Integer.parseInt(txt.getText());
        }
        catch (Exception ex)
        {
            return defaultVal;
        }
    }
    
    public Locale getLocale(IContext ctx)
    {
        try
        {
            // The provider is queried with this instance's context, and ctx is used only for
            // logging. Underscores become hyphens, so "EN_US" becomes the language tag "EN-US".
            String lang = langProv.getLang(getContext());
            lang = lang.replace("_", "-");
            // The provider may return the literal text "null", which falls back to the JVM default
            // locale.
            if (!lang.equals("null"))
            {
                return Locale.forLanguageTag(lang);
            }
        }
        catch (Exception ex)
        {
            ctx.log(ex);
            return Locale.getDefault();
        }
        return Locale.getDefault();
    }
    
    /**
     * Returns the node in a grid cell using row and column indexes.
     * 
     * @param gridPane
     *          <code>GridPane</code> instance
     * @param row
     *          <code>int</code> row index
     * @param column
     *          <code>int</code> column index
     * @return <code>Node</code> or <code>null</code>
     */
    public Node getNodeByRowColumnIndex(GridPane gridPane, int row, int column)
    {
        Node result = null;
        ObservableList<Node> childrens = gridPane.getChildren();
        
        for (Node node : childrens)
        {
            Integer rowIdx = GridPane.getRowIndex(node);
            Integer colIdx = GridPane.getColumnIndex(node);
            // A missing row or column index counts as 0, the GridPane default. The first match
            // wins, and a spanning node matches only at its origin cell.
            if ((rowIdx == null ? 0 : rowIdx.intValue()) == row && (colIdx == null ? 0 : colIdx.intValue()) == column)
            {
                result = node;
                break;
            }
        }
        
        return result;
    }
    
    /**
     * Depth-first search in child order. Each child is tested before its descendants, and the
     * starting node itself is never tested.
     */
    public Node getSubNodeWithStyleClass(Parent node, String styleClass)
    {
        for (Node subNode : node.getChildrenUnmodifiable())
        {
            if (subNode.getStyleClass().contains(styleClass))
                return subNode;
            if (subNode instanceof Parent)
            {
                Node found = getSubNodeWithStyleClass((Parent) subNode, styleClass);
                if (found != null)
                    return found;
            }
        }
        return null;
    }
    
    public double getUiScale(IContext ctx)
    {
        try
        {
            // Falls back to 1.0 and logs when the application is not a JavaFxApplication.
            return ((JavaFxApplication) this.getContext().getApp()).getUiScale();
        }
        catch (Exception ex)
        {
            log(ex);
            return 1.0;
        }
    }
    
    public void invert(WritableImage img)
    {
        PixelReader pr = img.getPixelReader();
        PixelWriter pw = img.getPixelWriter();
        
        for (int x = 0; x < img.getWidth(); x++)
        {
            for (int y = 0; y < img.getHeight(); y++)
            {
                // Color.invert flips the RGB components and keeps the opacity.
                pw.setColor(x, y, pr.getColor(x, y).invert());
            }
        }
    }
    
    public boolean isHdOrSmaller(IContext ctx)
    {
        try
        {
            // When the application cannot report its resolution, the smaller-screen answer, true,
            // is assumed.
            return ((JavaFxApplication) ctx.getApp()).isScreenResHdOrSmaller();
        }
        catch (Exception ex)
        {
            ctx.log(ex);
            return true;
        }
    }
    
    public boolean isSelected(CheckBox chk)
    {
        // A disabled check box counts as unselected even when it is checked; a null one also gives
        // false.
        return (chk != null) && (!chk.isDisabled()) && chk.isSelected();
    }
    
    public boolean isSelected(ToggleButton btn)
    {
        return (btn != null) && (btn.isSelected());
    }
    
    /**
     * Returns null after logging on any failure, so callers must check the result before using it.
     */
    public FxRootControl load(String fxmlResource)
    {
        ByteArrayInputStream byteArrayInputStream = null;
        try
        {
            FxControllerAndFxml fxcf = getControllerAndFxml(fxmlResource);
            FXMLLoader loader = new FXMLLoader(FxTools.class.getResource(fxmlResource));
            URL location = loader.getLocation();
            
            if (fxcf.controllerClass != null)
            {
                // The controller class named in the FXML is resolved by name with the context as
                // its single argument, declared as IContext, and then set on the loader by hand.
                Object contextController = InstanceByName.getInstance(getContext(), fxcf.controllerClass,
                        null, true, new Object[]
                            {
                                getContext()
                            }, new Class[]
                            {
                                IContext.class
                            });
                loader.setController(contextController);
            }
            loader.setClassLoader(cachingClassLoader);
            // The location is still set from the resource URL so that relative references inside
            // the FXML resolve against the original file, even though the bytes come from the
            // cleaned copy.
            loader.setLocation(location);
            loader.setResources(getBundle(getContext()));
            byteArrayInputStream = new ByteArrayInputStream(fxcf.cleanFxmlBytes);
            // This parses the cleaned bytes rather than the resource itself, because the stored
            // copy has no fx:controller attribute.
            Object r = loader.load(byteArrayInputStream);
            Parent n = (Parent) r;
            setStyleSheetsFromApp(n, getContext());
            Object controller = loader.getController();
            stylize(n, controller);
            return new FxRootControl(r, controller);
        }
        catch (Exception e)
        {
            log(e);
            return null;
        }
        finally
        {
            try
            {
                byteArrayInputStream.close();
            }
            catch (Exception ignored)
            {
            }
        }
    }
    
    /**
     * Unlike load, the FXML keeps any fx:controller attribute, so FXMLLoader creates that
     * controller itself. fxml.getBytes uses the platform default charset. Returns null after
     * logging on failure.
     */
    public FxRootControl loadFromString(String fxml, URL location)
    {
        try
        {
            FXMLLoader loader = new FXMLLoader();
            loader.setClassLoader(cachingClassLoader);
            loader.setLocation(location);
            ResourceBundle bundle = getBundle(getContext());
            loader.setResources(bundle);
            Object r = loader.load(new ByteArrayInputStream(fxml.getBytes()));
            Object c = loader.getController();
            Parent n = (Parent) r;
            setStyleSheetsFromApp(n, getContext());
            stylize(n, c);
            return new FxRootControl(r, c);
        }
        catch (Exception e)
        {
            log(e);
            return null;
        }
    }
    
    public Image loadImage(String filename)
    {
        File f = new File(filename);
        return new Image(f.toURI().toString());
    }
    
    public void makeNumericTextInput(final TextInputControl ctrl)
    {
        ctrl.textProperty().addListener(new ChangeListener<String>()
        {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue)
            {
                // Replacing the text fires this listener again with digits only, which then
                // matches and stops. For example, "-5" becomes "5", and an empty field stays
                // allowed.
                if (!newValue.matches("\\d*"))
                {
                    ctrl.setText(newValue.replaceAll("[^\\d]", ""));
                }
            }
        });
    }
    
    /**
     * Any failure, such as a null parent or a parent that is not a Pane, is silently ignored.
     */
    public void removeNodeFromParent(Node ctrl)
    {
        try
        {
            Pane parent = (Pane) ctrl.getParent();
            ObservableList<Node> children = parent.getChildren();
            if (children.contains(ctrl))
                children.remove(ctrl);
        }
        catch (Exception ex)
        {
        }
    }
    
    public void requestLayoutLater(final Pane p)
    {
        final Runnable r = new Runnable()
        {
            
            @Override
            public void run()
            {
                p.requestLayout();
            }
        };
        
        // The layout request is posted to the FX thread, so this can be called from any thread.
        Platform.runLater(r);
    }
    
    public Image resizeImage(Image img, int width, int height)
    {
        // The aspect ratio is preserved, so a source with a different ratio leaves transparent
        // areas in the width by height result.
        ImageView imageView = getImageView(img, width, height);
        WritableImage wi = new WritableImage(width, height);
        SnapshotParameters sp = new SnapshotParameters();
        sp.setFill(Color.TRANSPARENT);
        imageView.snapshot(sp, wi);
        return wi;
    }
    
    public void runInUiThread(Runnable uiTask)
    {
        Platform.runLater(uiTask);
    }
    
    public void runInWorker(Runnable workerTask)
    {
        runInWorker(workerTask, null);
    }
    
    public void runInWorker(final Runnable workerTask, final Runnable uiCallbackTask)
    {
        Runnable r = new Runnable()
        {
            @Override
            public void run()
            {
                // The callback is posted to the FX thread only after workerTask returns normally;
                // an exception in workerTask skips it.
                workerTask.run();
                if (null != uiCallbackTask)
                    Platform.runLater(uiCallbackTask);
            }
        };
        Thread th = getContext().getTools().threadTools.getThread(r);
        // A daemon thread does not keep the JVM alive after the application exits.
        th.setDaemon(true);
        th.start();
    }
    
    public void runWithWaitCursor(final Runnable r, IContext ctx)
    {
        final JavaFxApplication app = (JavaFxApplication) ctx.getApp();
        // The wait cursor is set at once, and r is deferred with runLater so the cursor change can
        // be applied before r occupies the FX thread.
        app.setCursor(Cursor.WAIT);
        Platform.runLater(new Runnable()
        {
            @Override
            public void run()
            {
                r.run();
                app.setCursor(Cursor.DEFAULT);
            }
            
        });
    }
    
    public void setAllHeights(Region r, double h)
    {
        setAllHeights(r, new double[]
        {
            h, h, h
        });
    }
    
    public void setAllHeights(Region r, double[] h)
    {
        // The array must hold exactly min, pref and max; a null region, a null array or any other
        // length is ignored.
        if ((r != null) && (h != null) && (h.length == 3))
        {
            r.setMinHeight(h[0]);
            r.setPrefHeight(h[1]);
            r.setMaxHeight(h[2]);
        }
    }
    
    /**
     * Copies the sizes of src, which must be a Region, adding add to each positive value, so a
     * pref of 30 with add 4 gives 34. Non-positive values become -1, which is
     * Region.USE_COMPUTED_SIZE. A cast failure is swallowed.
     */
    public void setAllHeights(Region dst, Node src, double add)
    {
        try
        {
            Region rsrc = (Region) src;
            if (rsrc.getMinHeight() > 0)
                dst.setMinHeight(rsrc.getMinHeight() + add);
            else
                dst.setMinHeight(-1);
            
            if (rsrc.getPrefHeight() > 0)
                dst.setPrefHeight(rsrc.getPrefHeight() + add);
            else
                dst.setPrefHeight(-1);
            
            if (rsrc.getMaxHeight() > 0)
                dst.setMaxHeight(rsrc.getMaxHeight() + add);
            else
                dst.setMaxHeight(-1);
        }
        catch (Exception ignored)
        {
        }
    }
    
    public void setAllWidths(Region r, double w)
    {
        setAllWidths(r, new double[]
        {
            w, w, w
        });
    }
    
    public void setAllWidths(Region r, double[] w)
    {
        if ((r != null) && (w != null) && (w.length == 3))
        {
            r.setMinWidth(w[0]);
            r.setPrefWidth(w[1]);
            r.setMaxWidth(w[2]);
        }
    }
    
    public void setAllWidthsHeights(Region r, double wh)
    {
        setAllWidthsHeights(r, wh, wh);
    }
    
    public void setAllWidthsHeights(Region r, double w, double h)
    {
        setAllWidths(r, w);
        setAllHeights(r, h);
    }
    
    public void setButtonImage(Button btn, Image img)
    {
        ImageView iv = new ImageView(img);
        // The button's current graphic must be an ImageView. Its fit size is copied so the new
        // image takes the same space.
        ImageView curImg = (ImageView) btn.getGraphic();
        iv.setFitHeight(curImg.getFitHeight());
        iv.setFitWidth(curImg.getFitWidth());
        btn.setGraphic(iv);
    }
    
    public void setFitSizes(ImageView iv, double fitw, double fith)
    {
        iv.setFitWidth(fitw);
        iv.setFitHeight(fith);
    }
    
    public void setLangProv(ILanguageProvider langProv)
    {
        this.langProv = langProv;
    }
    
    public void setStyleSheetsFromApp(Parent n, IContext ctx)
    {
        JavaFxApplication app = (JavaFxApplication) ctx.getApp();
        List<String> css = app.getCssFiles();
        for (String cssFile : css)
        {
            // Null or empty entries are skipped. Each call appends, so calling twice on one node
            // adds the files again.
            if ((null != cssFile) && (cssFile.length() > 0))
                n.getStylesheets().add(cssFile);
        }
    }
    
    public void stylize(Parent n, Object controller)
    {
        FX_LOAD_STYLIZER.stylize(n, controller);
    }
    
    public void updateTextFieldKeepingCaret(TextField tf, String text)
    {
        int pos = -1;
        // The caret is remembered only while the field has focus, so an unfocused field gets
        // JavaFX's default caret placement after setText.
        if (tf.isFocused())
            pos = tf.getCaretPosition();
        tf.setText(text);
        if (pos >= 0)
            tf.positionCaret(pos);
    }
}
