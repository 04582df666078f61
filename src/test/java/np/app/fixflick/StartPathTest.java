package np.app.fixflick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javafx.scene.control.Label;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.control.ViewTabs;

import org.junit.Test;

/** Job 1: the program starts through its own start path and shows its main window, unlicensed. */
public class StartPathTest {

	@Test
	public void showsToolbarTabsAndExportPaneUnlicensed() throws Exception {
		RootScene rs = TestApp.rootScene();
		assertNotNull("root scene", rs);
		assertTrue(TestApp.onFx(() -> rs.getStage().isShowing()));

		Toolbar tb = rs.getToolbar();
		assertNotNull(tb.fxBtnOpen.getScene());
		ViewTabs vt = rs.getViewTabs();
		assertEquals(2, vt.fxTabPane.getTabs().size());
		assertNotNull(rs.getExportPane().fxBtnOutFolder.getScene());

		// the licence check runs after the start path on the FX thread
		TestApp.waitFx();
		Label badge = TestApp.onFx(() -> (Label) tb.fxHbLicense.getChildren().get(0));
		assertEquals("DEMO", badge.getText());
	}
}
