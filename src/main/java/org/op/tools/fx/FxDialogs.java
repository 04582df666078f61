/*
 * Per-context singleton that shows standard dialogs. Each method loads a fresh FXML root through
 * FxTools, casts its controller to the matching dialog class, fills it in and shows it. Results
 * reach callers only through callbacks that run when the dialog closes. The alert-based methods
 * differ only in the type code passed to AlertDialog.setData and in whether a close callback is
 * given.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.layout.Pane;
import javafx.stage.StageStyle;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.SingletonsPerContext;
import org.op.tools.fx.dialogs.AlertDialog;
import org.op.tools.fx.dialogs.ExceptionDialog;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialog;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.fx.dialogs.RealExceptionDialog;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;

public class FxDialogs extends ContextOwner {

	private static final SingletonsPerContext<FxDialogs> theInstances = new SingletonsPerContext<>();

	/**
	 * The first request for a context creates and registers an instance; later requests return the
	 * same one.
	 */
	public static FxDialogs getInstance(IContext ctx) {
		FxDialogs instance = theInstances.get(ctx);
		if (instance == null) {
			instance = new FxDialogs(ctx);
			theInstances.put(ctx, instance);
		}
		return instance;
	}

	/**
	 * Style sheets applied only to the modal exception dialog; the array is empty by default.
	 */
	public String[] cssSheets = new String[0];

	private FxDialogs(IContext ctx) {
		super(ctx);
	}

	public void error(String title, String message) {
		error(title, message, null);
	}

	public void error(String title, String message, Runnable callback) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AlertDialogFxml.fxml");
		AlertDialog ad = (AlertDialog) fxrc.controller;
		ad.setData(2, message);
		ad.show(fxrc, title, false, callback);
	}

	public void exception(String msg) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/ExceptionDialogFxml.fxml");
		ExceptionDialog ed = (ExceptionDialog) fxrc.controller;
		ed.setData(msg);
		ed.show(fxrc, JavaApplication.getLabel("cerr"), false);
	}


	/**
	 * Starts from getMessage, which may be null. When showStack is set, the text is replaced by
	 * the stack trace, a blank line and the context's full message. The dialog is modal, owned by
	 * the main stage and shown with UTILITY style.
	 */
	public void exceptionInRealDialog(Throwable e, boolean showStack, boolean canSend) {
		String msg = "";
		if (e != null)
			msg = e.getMessage();
		if (showStack)
			msg = new StringTools(getContext()).toStringWithStackTrace(e) + "\n\n" + getContext().getFullMessage();

		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/RealExceptionDialogFxml.fxml");
		RealExceptionDialog ed = (RealExceptionDialog) fxrc.controller;
		ed.setData(msg, canSend, showStack);
		ed.showModal(	fxrc, ((JavaFxApplication) getContext().getApp()).getMainStage(), JavaApplication.getLabel("cerr"),
						StageStyle.UTILITY, false, cssSheets);
	}

	public void info(String title, String message) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AlertDialogFxml.fxml");
		AlertDialog ad = (AlertDialog) fxrc.controller;
		ad.setData(0, message);
		ad.show(fxrc, title, false);
	}

	public void infoSecondButton(String title, String message, String secondButtonTxt, Runnable secondButtonRun) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AlertDialogFxml.fxml");
		AlertDialog ad = (AlertDialog) fxrc.controller;
		ad.setDataInfoExt(message, secondButtonTxt, secondButtonRun);
		ad.show(fxrc, title, false);
	}

	/**
	 * A prefHeight of zero or less keeps the height from the FXML. handleOk runs only when the
	 * dialog's response is 1; any other way of closing the dialog leaves it uncalled.
	 */
	public void input(String title, List<InputDescriptor> questions, final InputDialogOkHandler handleOk, double prefHeight) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/InputDialogFxml.fxml");
		final InputDialog id = (InputDialog) fxrc.controller;
		id.setInputfields(questions);

		if (prefHeight > 0)
			((Pane) fxrc.root).setPrefHeight(prefHeight);
		id.show(fxrc, title, true, new Runnable() {

			@Override
			public void run() {
				if (id.getResponse() == 1)
					handleOk.handleOkResponse(id.getInputResult());
			}

		});
	}

	public void input(String title, String question, final InputDialogOkHandler handleOk, double prefHeight) {
		List<InputDescriptor> inFields = new ArrayList<>();
		// Wraps the single question in a one-element descriptor list for the list overload.
		inFields.add(new InputDescriptor(0, question, false, "", true));
		input(title, inFields, handleOk, prefHeight);
	}

	public void warn(String title, String message) {
		warnInfo(title, message, 1);
	}

	/**
	 * The type is passed straight to setData; warn uses 1.
	 */
	public void warnInfo(String title, String message, int type) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AlertDialogFxml.fxml");
		AlertDialog ad = (AlertDialog) fxrc.controller;
		ad.setData(type, message);
		ad.show(fxrc, title, false);
	}

	public void yesNo(String title, String message, final YesNoCancelDialogHandler runOnClose) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AlertDialogFxml.fxml");
		final AlertDialog ad = (AlertDialog) fxrc.controller;
		ad.setData(3, message);
		ad.show(fxrc, title, false, new Runnable() {

			@Override
			public void run() {
				// The handler is optional and receives the raw response code of the dialog.
				if (null != runOnClose)
					runOnClose.handle(ad.getResponse());
			}
		});
	}

	public void yesNoCancel(String title, String message, final YesNoCancelDialogHandler runOnClose) {
		FxRootControl fxrc = FxTools.getInstance(getContext()).load("/org/op/tools/fx/dialogs/AlertDialogFxml.fxml");
		final AlertDialog ad = (AlertDialog) fxrc.controller;
		ad.setData(5, message);
		ad.show(fxrc, title, false, new Runnable() {
			@Override
			public void run() {
				if (null != runOnClose)
					runOnClose.handle(ad.getResponse());
			}
		});
	}
}
