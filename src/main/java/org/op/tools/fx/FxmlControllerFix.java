/*
 * Reads and strips the fx:controller attribute of raw FXML by plain string search, with no XML
 * parsing.
 */
package org.op.tools.fx;

import org.op.tools.app.ContextOwner;
import org.op.tools.app.IContext;

public class FxmlControllerFix extends ContextOwner
{
    FxmlControllerFix(IContext ctx)
    {
        super(ctx);
    }
    
    String getControllerClass(String fxml)
    {
        int start = fxml.indexOf("fx:controller");
        if (start >= 0)
        {
            fxml = fxml.substring(start);
            // Takes the text between the first two quotes after the first fx:controller, so
            // fx:controller=" a.B " gives a.B.
            fxml = fxml.substring(fxml.indexOf("\"") + 1);
            fxml = fxml.substring(0, fxml.indexOf("\""));
            fxml = fxml.trim();
            return fxml;
        }
        else
            return null;
    }
    
    String removeControllerCode(String fxml)
    {
        int start = fxml.indexOf("fx:controller");
        if (start < 0)
            return fxml;
        StringBuilder sb = new StringBuilder();
        sb.append(fxml.substring(0, start));
        fxml = fxml.substring(start);
        fxml = fxml.substring(fxml.indexOf("\"") + 1);
        // Skips both quotes, removing the attribute name and its value but keeping the text before
        // it.
        fxml = fxml.substring(fxml.indexOf("\"") + 1);
        sb.append(fxml);
        return sb.toString();
    }
}
