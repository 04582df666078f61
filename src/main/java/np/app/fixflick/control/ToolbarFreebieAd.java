/*
 * Adds an optional promotional link to the toolbar, whose target and label come from application
 * properties. After the base initialize, it either removes the link's container or sets the link's
 * text.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Region;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;

public class ToolbarFreebieAd extends Toolbar {
	/**
	 * Null means no link is configured, and the click handler then does nothing.
	 */
	private String freebieAdLink = null;
	@FXML
	public Hyperlink fxHypFreebieLink = null;

	public ToolbarFreebieAd(IContext context) {
		super(context);
	}

	@FXML
	public void fxHandleFreebieLink() {
		if (null != freebieAdLink) {
			FxBrowser.navigate(getContext(), freebieAdLink);
		}
	}

	@Override
	public void initialize() {
		super.initialize();

		freebieAdLink = getContext().getApp().getPropertyString("freebielink");
		if (getContext().getTools().stringTools.isEmpty(freebieAdLink)) {
			freebieAdLink = null;
		}
		if (freebieAdLink == null && fxHypFreebieLink != null) { // hide it
			// Removes the hyperlink's parent region, not just the hyperlink, so the surrounding
			// container disappears too.
			FxTools.getInstance(getContext())
					.removeNodeFromParent((Region) fxHypFreebieLink.getParent());
		} else if (fxHypFreebieLink != null) {
			fxHypFreebieLink.setText(getContext().getApp().getPropertyString("freebiename"));
		}
	}

}
