/*
 * Builds a license-status badge inside a pane supplied by the caller. It reads the stored key from
 * option slot 0 and asks the license checker for a level. It then replaces the pane's children
 * with a BETA label, or, for levels 0 to 2, with a DEMO or LITE label followed by a Buy button.
 * The Buy button opens the key input through FxLicenseCheck with a callback that reruns
 * checkLicense on the remembered pane. handleBuyButton therefore relies on checkLicense having set
 * that pane first.
 */
package np.app.fixflick.control;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Cursor;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.Pane;

import np.app.fixflick.license.FxLicenseCheck;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license2.LicenseChecker;
import org.op.tools.db.options.AppOptionsStore;

public class LicenseCheckUi extends ContextOwner {
	
	/**
	 * The target pane, kept so the Buy callback can redraw the badge; it stays null until
	 * checkLicense receives a non-null pane.
	 */
	Pane pane=null;
	
	public LicenseCheckUi(IContext ctx) {
		super(ctx);
	}
	
	public void checkLicense(Pane addTo) {
		if(addTo==null) { return; }		
		
		pane=addTo;
		String key=AppOptionsStore.getInstance(getContext()).getOption(0);
		LicenseChecker ilc=FxLicenseCheck.getLicenseChecker(getContext());
		int level=ilc.getLicenseLevel(key);
		
		// The pane is cleared before anything is added, so repeated calls from the Buy callback
		// replace the badge instead of stacking a second one.
		addTo.getChildren().clear();
		
		// A beta build wins over any license level and shows no Buy button.
		if(getContext().getApp().isBetaVersion()) {
			Label label=new Label("BETA");			
			label.setEllipsisString(label.getText());
			label.getStyleClass().add("lblappverbeta");
			String info=JavaApplication.getLabel("licinfobeta");
			Tooltip.install(label,new Tooltip(info));
			addTo.getChildren().add(label);
		} else 
		if(level==0 || level==1 || level==2) {		
			Label label=new Label("");
			label.setCursor(Cursor.HAND);		
			if(level==0 || level==1) {
				label.setText("DEMO");
				label.getStyleClass().add("lblappverdemo");
				String info=JavaApplication.getLabel("licinfodemo");
				Tooltip.install(label,new Tooltip(info));
			} else 
			if(level==2) {
				label.setText("LITE");
				label.getStyleClass().add("lblappverlite");
				String info=JavaApplication.getLabel("licinfolite");
				Tooltip.install(label,new Tooltip(info));
			}		
			label.setEllipsisString(label.getText());
			addTo.getChildren().add(label);
			
			// add Buy button:			
			Button btn=new Button(JavaApplication.getLabel("buy"));
			btn.setEllipsisString(btn.getText());
			// Dropping the default "button" style class leaves only btnappbuy to style this
			// control.
			btn.getStyleClass().remove("button");
			btn.getStyleClass().add("btnappbuy");
			btn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					handleBuyButton();
				}
			});		
			addTo.getChildren().add(btn);
		}		
	}
	
	public void handleBuyButton() {
		FxLicenseCheck flc=new FxLicenseCheck(getContext());
		flc.showLicenseKeyInput(new Runnable() {
			@Override
			public void run() {
				checkLicense(pane);
			}
		});
	}
}
