package np.app.fixflick.control.filterpanels;

/**
 * The callbacks a SubPanel hands to the listeners of its controls.
 */
public class RunnableWrapper {

	/** Run on each change of a control: passes it on to the panel's handleUiChangeEvent. */
	public final Runnable callbackUi;

	public RunnableWrapper(final SubPanel panel) {
		callbackUi = new Runnable() {
			@Override
			public void run() {
				panel.handleUiChangeEvent();
			}
		};
	}
}
