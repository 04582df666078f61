/*
 * Offers an application update from one version to another and can download and launch the
 * installer. setData must run before the dialog is shown, because doWhenDialogOpen builds the
 * label from the versions it stores and the button handlers use its URLs. The download button
 * opens a downloader dialog whose completion callback hands the temp file to
 * handleDownloadFinished. That method runs the installer and exits the application, or deletes the
 * file when anything fails.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.io.IOException;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.op.tools.app.AppDescriptor;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.threading.ProcessTools;

public class NewVersionDialog extends PseudoModalDialog2
{

    public static final String FXML = "/org/op/tools/fx/dialogs/NewVersionDialog.fxml";
    @FXML
    public Label fxLblVersion;
    private String oldVersion;
    private String newVersion;
    private String urlPage;
    private String urlDownload;
    private String urlVersionHistory;

    public NewVersionDialog(IContext ctx)
    {
        super(ctx);
    }

    @Override
    protected void doWhenDialogOpen()
    {
        String txt = oldVersion + " -> " + newVersion;
        fxLblVersion.setText( txt );
    }

    @FXML
    public void fxHandleBtnCancel()
    {
        close();
    }

    @FXML
    public void fxHandleBtnDownloadInstall() throws InterruptedException, IOException
    {
        FxRootControl fxrc = FxTools.getInstance(getContext()).load( "/org/op/tools/fx/dialogs/DownloaderDialogFxml.fxml" );
        final DownloaderDialog dd = (DownloaderDialog) fxrc.controller;
        // The installer extension is exe unless the OS check reports a Mac, in which case it is
        // pkg.
        String ext = "exe";

        if ( getContext().getTools().osTools.isOsMac() )
        {
            ext = "pkg";
        }

        AppDescriptor appDesc = getContext().getApp().getAppDesc();
        final File tmpfile = getContext().getTools().fileTools.createTempFile( appDesc.folderName, appDesc.appName + " v" + getContext().getTools().stringTools.keepNumbers( newVersion ) + " Setup", ext, false );

        // The completion callback forces the progress bar to full and leaves the success check to
        // handleDownloadFinished.
        dd.setData( JavaApplication.getLabel("autoinstallwhenfinished"), urlDownload, tmpfile.getAbsolutePath(), null, 120 * 1024 * 1024, new Runnable()
        {
            public void run()
            {
                dd.fxProgressBar.setProgress( 1 );
                handleDownloadFinished( dd, tmpfile );
            }
        } );

        dd.show( fxrc, JavaApplication.getLabel("download"), false );
    }

    @FXML
    public void fxHandleBtnVisitPage()
    {
        FxBrowser.navigate(getContext(), urlPage );
    }

    @FXML
    public void fxHandleHypVersion()
    {
        FxBrowser.navigate(getContext(), urlVersionHistory );
    }

    private void handleDownloadFinished( DownloaderDialog dd, File tmpfile )
    {
        // On Windows the downloaded file is run directly. On a Mac it is passed to the open
        // command from its own folder, and the code waits for that command to return. On any other
        // OS nothing is launched, yet the application still exits on success.
        if ( dd.isSuccess() )
        {
            try
            {
                if (getContext().getTools().osTools.isOsWindows() )
                {
                    String[] cmd = new String[]{tmpfile.getAbsolutePath()};
                    Runtime.getRuntime().exec( cmd );
                }
                else if ( getContext().getTools().osTools.isOsMac() )
                {
                    ProcessBuilder pbrun = new ProcessBuilder( "open", tmpfile.getName() );
                    pbrun.directory( tmpfile.getParentFile() );
                    Process runProc = ProcessTools.start(getContext(),pbrun );
                    runProc.waitFor();
                }

                // Reached only when launching did not throw; the exception path instead logs,
                // deletes the temp file and leaves the application running.
                System.exit( 0 );
            }
            catch ( Exception ex )
            {
                super.log(ex );
                tmpfile.delete();
            }
        }
        else
        {
            tmpfile.delete();
        }
    }

    /**
     * Reads the current version from the app descriptor and the download and history URLs from app
     * properties. The visit-page link prefers the 'linkdownload' label and falls back to the
     * 'downloadlink' property when that label is empty.
     */
    public void setData( String newVer )
    {
        oldVersion = getContext().getApp().getAppDesc().appVersion;
        newVersion = newVer;
        urlDownload = getContext().getApp().getPropertyString( "directdownload" );
        urlVersionHistory = getContext().getApp().getPropertyString( "versionhist" );
        urlPage = JavaApplication.getLabel("linkdownload");
        if ( (new StringTools(getContext())).isEmpty( urlPage ) )
        {
            urlPage = getContext().getApp().getPropertyString( "downloadlink" );
        }
    }
}
