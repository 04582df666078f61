/*
 * Single-method callback that receives a map of string values keyed by string.
 */
package org.op.tools.fx.dialogs;

import java.util.HashMap;

public interface InputDialogOkHandler
{
    public void handleOkResponse( HashMap<String, String> values );
}
