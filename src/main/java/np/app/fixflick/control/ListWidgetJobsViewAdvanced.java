package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.app.IContext;
import org.op.tools.misc.StringTools;

/**
 * Row widget that shows a job's thumbnail, its file name, a tooltip with the path and metadata,
 * and a style class that marks a photo or a video; initialize clears it through showDetails(null)
 * once the FXML fields are injected.
 */
public class ListWidgetJobsViewAdvanced extends ListWidgetJobsView {

    @FXML
    public ImageView fxImgThumbnail;
    @FXML
    public Label fxLbFileName;

    @FXML
    public Tooltip fxTtMeta;

    public ListWidgetJobsViewAdvanced(IContext ctx) {
        super(ctx);
    }


    @FXML
    public void initialize() {
        showDetails(null);
    }

    @Override
    protected void show() {

        // Both type classes are removed first, so a job gets exactly one and an empty widget gets
        // none.
        fxRoot.getStyleClass().remove("jobwidgetvideo");
        fxRoot.getStyleClass().remove("jobwidgetphoto");

        if (job == null || job == null) {
            fxImgThumbnail.setImage(null);
            fxLbFileName.setText("");
            fxTtMeta.setText("");
        } else {
            updateThumbnail();
            // The label shows the short name from fileTools, and the tooltip shows the full name.
            String fileName = job.getInputFile().getFileName();
            fxLbFileName.setText(getContext().getTools().fileTools.getFileName(fileName));

            try {
                // The plain name is set first, so the tooltip still holds it if reading the
                // metadata throws.
                fxTtMeta.setText(fileName);
                fxTtMeta.setText(fileName + new StringTools(getContext()).BR + new StringTools(getContext()).BR + job.getMeta().getMetaInfo());
            } catch (Exception ex) {
            }

            if (job.getInputFile().isImage()) {
                fxRoot.getStyleClass().add("jobwidgetphoto");
            } else {
                fxRoot.getStyleClass().add("jobwidgetvideo");
            }

        }
    }

    @Override
    public void updateThumbnail() {
        // Skips loading the image while the jobs view is not showing; jobsView must be set before
        // this runs for a non-null job.
        if(!jobsView.isShowing)return;
        Image image = getImage();
        fxImgThumbnail.setImage(image);
    }


}
