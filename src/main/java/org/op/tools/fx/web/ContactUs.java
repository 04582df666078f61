/*
 * Collects a contact message in an input dialog and posts it as form fields to a URL read from the
 * application's strings. contact() prefills the dialog with the stored name and mail, and
 * showDialog() adds the context's full log text as a fifth, editable input. The OK handler checks
 * the name, the message and the mail address. If any check fails it shows an error whose callback
 * reopens the dialog with the typed values. Otherwise it sends the form, saves name and mail as
 * options for next time, and shows a confirmation.
 */
package org.op.tools.fx.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.stage.Stage;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.misc.StringTools;
import org.op.tools.web.HttpRequestHelper;
import org.op.tools.web.WebTools;

public class ContactUs extends ContextOwner
{

	public ContactUs(IContext ctx)
	{
		super(ctx);
	}

	public void contact(Stage parent)
	{
		// get default name and email address
		String name = "";
		String temp = AppOptionsStore.getInstance(getContext()).getOption(AppOptionsStore.OPT_CONTACT_NAME);
		// String.valueOf turns a missing option into "null", so both an absent option and the
		// literal text "null" leave the field empty.
		if (!String.valueOf(temp).equalsIgnoreCase("null"))
			name = temp;
		String email = "";
		temp = AppOptionsStore.getInstance(getContext()).getOption(AppOptionsStore.OPT_CONTACT_MAIL);
		if (!String.valueOf(temp).equalsIgnoreCase("null"))
			email = temp;

		// ask for parameters
		showDialog(parent, name, email, "", "");
	}

	private void send(String name, String email, String subject, String msg)
	{
		String url = getContext().getApp().getString("urlcontactus");
		HttpRequestHelper rh = new HttpRequestHelper(getContext());
		HttpPost postreq = (HttpPost) rh.GetRequest(url, true);
		HashMap<String, String> postparams = new HashMap<String, String>();
		postparams.put("name", new StringTools(getContext()).truncate(name, 255));
		postparams.put("email", new StringTools(getContext()).truncate(email, 255));
		postparams.put("subject", new StringTools(getContext()).truncate(subject, 255));
		// Name, mail and subject are cut to 255 characters, while the message, which carries the
		// appended log, may reach 900000.
		postparams.put("msg", new StringTools(getContext()).truncate(msg, 9 * 100000));
		postparams.put("check", "CONTACT_CHECK_PLACEHOLDER");
		rh.setPostParams(postreq, postparams);
		String resp = rh.executeRequest(postreq);
		resp += "";
	}

	private void showDialog(Stage parent, final String name, final String email, final String subject,
			final String msg)
	{
		final String strName = JavaApplication.getLabel("cmsgname");
		final String strmail = JavaApplication.getLabel("cmsgmail");
		final String strsubj = JavaApplication.getLabel("cmsgsubj");
		final String strmsg = JavaApplication.getLabel("cmsgmsg");
		final String strlog = "AppLog";

		List<InputDescriptor> inputs = new ArrayList<InputDescriptor>();

		// create the inputs
		inputs.add(new InputDescriptor(0, strName, false, name, true));
		inputs.add(new InputDescriptor(1, strmail, false, email, true));
		inputs.add(new InputDescriptor(2, strsubj, false, subject, true));
		inputs.add(new InputDescriptor(3, strmsg, true, msg, true));
		// The log input starts with the context's whole log, so the user can see or edit what will
		// be sent.
		inputs.add(new InputDescriptor(4, strlog, true, getContext().getFullMessage(), true));

		// launch the dialog
		FxDialogs.getInstance(getContext()).input(JavaApplication.getLabel("cmsg"), inputs,
				new InputDialogOkHandler()
				{
					@Override
					public void handleOkResponse(HashMap<String, String> responses)
					{
						// A null response map makes the handler do nothing.
						if (responses != null)
						{
							// Responses are keyed by the input labels, so the five labels must
							// differ from each other.
							String inMsg = responses.get(strmsg);
							final String inName = responses.get(strName);
							// The mail is converted to ASCII before validation, and this converted
							// form is what gets sent, saved and shown again on a retry.
							final String inMail = new StringTools(getContext()).toAsciiString(responses
									.get(strmail));
							final String inSubj = responses.get(strsubj);
							// Only message, name and mail are checked, so an empty subject is
							// accepted.
							if (inMsg.length() == 0 || inName.length() == 0
									|| !WebTools.isValidEmailAddress(inMail))
							{
								FxDialogs.getInstance(getContext()).error(
										JavaApplication.getLabel("cmsgerrt"),
										JavaApplication.getLabel("cmsgerrm"), new Runnable()
										{
											@Override
											public void run()
											{
												showDialog(parent, inName, inMail, inSubj, inMsg);
											}
										});

							} else
							{
								// The edited log text follows the message after a blank line and
								// an "APPLOG:" header.
								String inMsg2 = inMsg + "\n\nAPPLOG:\n"
										+ (responses.get(strlog));
								// This replaces every "Data:" in the combined text, the user's own
								// message included.
								inMsg2 = inMsg2.replace("Data:", "D_TA:");
								send(inName, inMail, inSubj, inMsg2);
								// save current params to options
								AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_CONTACT_NAME, inName);
								AppOptionsStore.getInstance(getContext()).setOption(AppOptionsStore.OPT_CONTACT_MAIL, inMail);
								StringTools tools = new StringTools(getContext());
								FxDialogs.getInstance(getContext()).info(
										JavaApplication.getLabel("cmsgsentt"),
										JavaApplication.getLabel("cmsgsentm1") + StringTools.BR
												+ JavaApplication.getLabel("cmsgsentm2"));
							}
						}
					}
				}, -1);

	}
}
