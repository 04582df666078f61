/*
 * Drives an About dialog built from the declared FXML. It shows a version, optional web links, a
 * product image, optional text, and hyperlinks that open bundled PDFs or the tutorial. Setters
 * supply the PDF paths, license checker and links. The path setters remove their hyperlink when
 * given null or empty, so they need the FXML fields injected first. On open, doWhenDialogOpen
 * hides pieces that have no content and starts a license check on a worker. PDFs are copied from
 * the classpath to a temp file and opened through FxBrowser.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.io.InputStream;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.misc.ResourceLoader;

public class AboutDialogPdf extends PseudoModalDialog2 {

    @FXML public Label fxLblVersion;
    @FXML public HBox fxHbWebLinks;
    @FXML public Hyperlink fxHypLicense;
    @FXML public Hyperlink fxHypEula;
    @FXML public Hyperlink fxHypManual;
    @FXML public Hyperlink fxHypShowTut;
    @FXML public TextArea fxTxtText;
    @FXML public ImageView fxImg;
    
    public static final String FXML = "/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml";
    
    /**
     * These are classpath resource paths. While a path is null, openPdf does nothing for that
     * button.
     */
    private String eulaPdfPath = null;
    private String manPdfPath = null;
    private IAboutLicenseCheck licCheck = null;
    
    public AboutDialogPdf(IContext ctx) {
        super(ctx);
    }
    
    @Override
    protected void doWhenDialogOpen() {
        
        JavaFxApplication jfxapp = (JavaFxApplication)getContext().getApp();
        boolean hasTutorialImages = jfxapp.hasTutorialImages();
        // The tutorial link is removed from the layout rather than disabled when the application
        // reports no tutorial images.
        if(!hasTutorialImages) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxHypShowTut);
        }
        if(fxImg != null) {
            Image box = (Image)jfxapp.getFace().getBoxImage();
            // Falls back to the application icon when the face supplies no box image.
            if(box == null) {
                fxImg.setImage(jfxapp.getAppIcon());
            }
            else {
                fxImg.setImage(box);
            }
        }
        if(licCheck != null) {
            // Runs the check through FxTools' worker, passing the license hyperlink as the control
            // to update and true for showErrors.
            FxTools.getInstance(getContext()).runInWorker(new Runnable() {
                @Override
                public void run() {
                    licCheck.checkLicense(fxHypLicense, true);            
                }
            });
        }
        String txt = getContext().getApp().getAboutDialogText();
        // Null or empty text removes the text area entirely instead of leaving it blank.
        if(txt == null || txt.length() < 1) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxTxtText);
        }
        else {
            fxTxtText.setText(txt);
        }
    }
    
    @FXML 
    public void fxHandleBtnClose() {
        close();
    }
    
    @FXML
    public void fxHandleBtnEula() {
        openPdf(eulaPdfPath);
    }
    
    @FXML
    public void fxHandleBtnManual() {
        openPdf(manPdfPath);
    }
    
    @FXML 
    public void fxHandleHypLicense() {
        // First shows key input with no completion callback, then re-checks on the calling thread,
        // unlike the worker check done at open.
        if(licCheck != null) {
            licCheck.showLicenseKeyInput(null);
            licCheck.checkLicense(fxHypLicense, true);
        }
    }
    
    @FXML
    public void fxHandleHypShowTut() {
        ((JavaFxApplication)getContext().getApp()).showTutorial(true);
    }
    
    private void openPdf(String pdfPath) {
        if(null != pdfPath) {
            InputStream is = getClass().getResourceAsStream(pdfPath);
            // Copies the resource to a temp file with a pdf extension under the app's folder name.
            // A null file skips navigation, and deleteOnExit removes the copy when the JVM exits.
            File f = new ResourceLoader(getContext()).saveResourceToTempDir(is, "pdf", getContext().getApp().getAppDesc().folderName);
            if(f != null) {
                f.deleteOnExit();
                FxBrowser.navigate(getContext(), f.toURI().toString());
            }
        }
    }
    
    public void setEulaPdfPath(String eulaPdfPath) {
        this.eulaPdfPath = eulaPdfPath;
        if(eulaPdfPath == null || eulaPdfPath.length() < 1) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxHypEula);
        }
    }

    public void setLicenseCheck(IAboutLicenseCheck licCheck) {
        this.licCheck = licCheck;
    }

    public void setManualPdfPath(String manPath) {
        this.manPdfPath = manPath;
        if(manPdfPath == null || manPdfPath.length() < 1) {
            FxTools.getInstance(getContext()).removeNodeFromParent(fxHypManual);
        }
    }
    
    /**
     * Needs fxLblVersion already injected, so call it after the FXML is loaded.
     */
    public void setVersion(String version) {
        fxLblVersion.setText(version);
    }

    /**
     * Each entry is split on "###" into display text and URL. For example, "Docs###u" becomes a
     * link labelled Docs that navigates to u. An entry without "###" throws
     * ArrayIndexOutOfBoundsException at arr[1]. If fxHbWebLinks was not injected, no links are
     * added.
     */
    public void setWeblinks(final String[] links) {
        if(fxHbWebLinks != null) {
            for(int i = 0; i < links.length; i++) {
                String str = links[i];
                String[] arr = str.split("###");
                String disp = arr[0];
                final String url = arr[1];
                Hyperlink hyperlink = new Hyperlink(disp);
                hyperlink.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {
                        FxBrowser.navigate(getContext(), url);
                    }
                });
                fxHbWebLinks.getChildren().add(hyperlink);
                if(i < links.length - 1) {
                }
            }
        }
    }
    
    
    
}
