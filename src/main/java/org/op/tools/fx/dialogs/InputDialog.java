/*
 * Builds a form of labeled text inputs inside a grid when the dialog opens and reports what the
 * user typed. Callers hand in descriptors through one of the setInputfields overloads before
 * showing. doWhenDialogOpen then sorts them, creates one row per descriptor and keeps each control
 * in a map keyed by its label. The OK and Cancel handlers record a response code and close the
 * dialog, after which getResponse and getInputResult read the outcome.
 */
package org.op.tools.fx.dialogs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;

import org.op.tools.app.IContext;
import org.op.tools.fx.FxTools;

public class InputDialog extends PseudoModalDialog2
{
    public static final int RESPONSE_OK     = 1;
    public static final int RESPONSE_CANCEL = 0;

    public static final String FXML = "/org/op/tools/fx/dialogs/InputDialogFxml.fxml";

    @FXML
    public Button fxBtnOk;

    @FXML
    public GridPane fxGrid;

    @FXML
    public VBox fxRootVb;

    @FXML
    public Button fxBtnCancel;

    @FXML
    public HBox fxHboxBtn;

    /**
     * Starts as cancel, so closing the dialog any way other than the OK button, such as the
     * title-bar close button, reports RESPONSE_CANCEL.
     */
    private int response = RESPONSE_CANCEL;
    /**
     * Only the keys are used to build the form; the string values are ignored.
     */
    private HashMap<InputDescriptor, String> inputFields = new HashMap<>();
    /**
     * Keyed by descriptor label, so two descriptors with the same label share one entry and only
     * the later control's text is returned.
     */
    private final HashMap<String, TextInputControl> mapFields = new HashMap<>();

    public InputDialog(IContext ctx)
    {
        super(ctx);
    }

    @Override
    protected void doWhenDialogOpen()
    {
        mapFields.clear();
        int i = 0;
        // Running total for the root height: a base of 100 plus each control's preferred height
        // and a gap of 5. For example, two single-line fields and one text area give 100 + 30 + 30
        // + 80 = 240.
        double height = 100;
        List<InputDescriptor> inputs = getSortedInputDescriptors();
        boolean focused = false;

        for ( InputDescriptor inf : inputs )
        {
            Label  label = new Label( inf.label );
            label.setWrapText( true );
            fxGrid.add( label, 0, i );
            TextInputControl tic;

            if ( !inf.multiline )
            {
                tic = new TextField();
                tic.setPrefHeight( 25 );
            }
            else
            {
                tic= new TextArea();
                ((TextArea)tic).setWrapText( true );
                tic.setPrefHeight( 75 );
            }

            fxGrid.add( tic, 1, i );
            tic.setText( inf.defaultAnswer );
            tic.setEditable( inf.editable );
            mapFields.put( inf.label, tic );

            height += tic.getPrefHeight()+5.0;

            // Reuses row constraints already declared on the grid and adds only the ones missing
            // for this row index.
            if ( i >= fxGrid.getRowConstraints().size() )
            {
                fxGrid.getRowConstraints().add( new RowConstraints() );
            }

            if ( !inf.multiline )
            {
                fxGrid.getRowConstraints().get( i ).setVgrow( Priority.NEVER );
            }
            else
            {
                fxGrid.getRowConstraints().get( i ).setVgrow( Priority.SOMETIMES );
            }

            i++;
            // Only the first control in sorted order asks for focus.
            if ( !focused )
            {
                focused = true;
                tic.requestFocus();
            }
        }
        FxTools.getInstance(getContext()).setAllHeights( fxRootVb, height );
    }

    @FXML
    public void fxHandleBtnCancel()
    {
        response = RESPONSE_CANCEL;
        close();
    }

    @FXML
    public void fxHandleBtnOk()
    {
        response = RESPONSE_OK;
        close();
    }

    /**
     * Builds a fresh map from each label to its current text, read from the live controls. It
     * still works after close and is empty if the dialog was never opened.
     */
    public HashMap<String, String> getInputResult()
    {
        HashMap<String, String> result = new HashMap<>();
        for ( String k : mapFields.keySet() )
        {
            result.put( k, mapFields.get( k ).getText() );
        }
        return result;
    }

    public int getResponse()
    {
        return response;
    }

    private List<InputDescriptor> getSortedInputDescriptors()
    {
        List<InputDescriptor> ids = new ArrayList<>();
        ids.addAll( inputFields.keySet() );
        Collections.sort(ids,new Comparator<InputDescriptor>(){
            public int compare(InputDescriptor o1, InputDescriptor o2) {
                // Sorts ascending by each descriptor's order. Because the list is filled from
                // hash-map keys, descriptors with equal order end up in no defined relative order.
                return o1.order.compareTo(o2.order);
            }
        });

        return ids;
    }

    public void setInputfields( HashMap<InputDescriptor, String> inFields )
    {
        this.inputFields = inFields;
    }

    /**
     * Clears the current map in place and adds each descriptor with an empty value; duplicate
     * descriptors collapse into one entry under the map's equality.
     */
    public void setInputfields( List<InputDescriptor> inFields )
    {
        this.inputFields.clear();
        for ( InputDescriptor inf : inFields )
        {
            this.inputFields.put(inf, "");
        }
    }

}
