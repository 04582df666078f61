/*
 * Shows an application-modal dialog with the error text in an editable monospaced area. The user
 * can close it or post that text to a report endpoint. Callers fill the text with setErrorMessage
 * or setErrorMessageFromLogger before showing it. Both buttons only hide the dialog; neither
 * disposes it nor ends the application.
 */
package org.op.tools.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

import org.apache.http.client.methods.HttpPost;
import org.op.tools.app.IContext;
import org.op.tools.app.IContextOwner;
import org.op.tools.web.HttpRequestHelper;

public class UncaughtErrorDialog extends JDialog implements IContextOwner {

  private static final long serialVersionUID = -8532844748403907457L;

  private final JPanel       contentPanel = new JPanel();

  private JTextArea          txtError;

  private final IContext     ctx;

  public UncaughtErrorDialog(final IContext ctx) {
    this.ctx = ctx;
    setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
    // Being excluded from application modality keeps this dialog usable while other
    // application-modal dialogs are open.
    setModalExclusionType(Dialog.ModalExclusionType.APPLICATION_EXCLUDE);
    setTitle("Unexpected Error");
    setBounds(100, 100, 730, 402);
    getContentPane().setLayout(new BorderLayout());
    contentPanel.setBackground(Color.WHITE);
    contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    getContentPane().add(contentPanel, BorderLayout.CENTER);
    contentPanel.setLayout(new FlowLayout());
    {
      JLabel label = new JLabel("");
      label.setIcon(UIManager.getIcon("OptionPane.errorIcon"));
      contentPanel.add(label, "1, 1, 1, 6, default, top");
    }
    {
      JLabel lblNewLabel = new JLabel("An unexpected error has occured and this application will have to terminate:");
      contentPanel.add(lblNewLabel, "3, 1");
    }
    {
      JScrollPane scrollPane = new JScrollPane();
      contentPanel.add(scrollPane, "3, 3, fill, fill");
      {
        // Whatever this area holds when the send button is pressed is what gets posted, including
        // any edits the user made.
        txtError = new JTextArea();
        txtError.setFont(new Font("Monospaced", Font.PLAIN, 10));
        scrollPane.setViewportView(txtError);
      }
    }
    {
      JLabel lblThisShouldntHave = new JLabel("This shouldn't have happened and we are terribly sorry :-(");
      contentPanel.add(lblThisShouldntHave, "3, 5");
    }
    {
      JPanel buttonPane = new JPanel();
      buttonPane.setBackground(Color.WHITE);

      buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
      getContentPane().add(buttonPane, BorderLayout.SOUTH);
      {
        JButton okButton = new JButton("Close");
        okButton.addActionListener(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            UncaughtErrorDialog.this.setVisible(false);
          }
        });
        {
          // It is added before Close, so the right-aligned layout places it to the left of Close.
          JButton btnSendThisError = new JButton("Send this error report to the developers ");
          btnSendThisError.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
              guiBtnSendErrorClicked();
            }
          });
          btnSendThisError.setActionCommand("OK");
          buttonPane.add(btnSendThisError);
        }
        okButton.setActionCommand("OK");
        buttonPane.add(okButton);
        // Enter triggers Close, not the send button.
        getRootPane().setDefaultButton(okButton);
      }
    }
  }

  @Override
  public IContext getContext() {
    return ctx;
  }

  protected JTextArea getTxtError() {
    return txtError;
  }

  protected void guiBtnSendErrorClicked() {
    HttpRequestHelper rh = new HttpRequestHelper(getContext());
    // The result is cast to HttpPost, so this call must yield a POST request.
    HttpPost postreq = (HttpPost) rh.GetRequest("http://reports.example/errorreport.php", true);
    HashMap<String, String> postparams = new HashMap<String, String>();
    // The whole text goes out as the single form field "error".
    postparams.put("error", getTxtError().getText());
    rh.setPostParams(postreq, postparams);
    // This runs on the event dispatch thread from the button listener, so the dialog is hidden
    // only after executeRequest returns.
    rh.executeRequest(postreq);
    setVisible(false);
  }

  public void setErrorMessage(String msg) {
    getTxtError().setText(msg);
  }

  public void setErrorMessageFromLogger() {
    // The context's full logged message replaces any earlier text.
    String err = getContext().getFullMessage();
    getTxtError().setText(err);

  }

}
