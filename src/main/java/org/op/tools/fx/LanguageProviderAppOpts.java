/*
 * Reads the language from the app options store's OPT_LANG entry; String.valueOf makes a null
 * option come back as the text "null".
 */
package org.op.tools.fx;

import org.op.tools.app.IContext;
import org.op.tools.db.options.AppOptionsStore;

/**
 * Provides language by looking in app options table
 *
 */
public class LanguageProviderAppOpts implements ILanguageProvider {

    public LanguageProviderAppOpts() {
        super();
    }

    @Override
    public String getLang(IContext ctx) {
        return String.valueOf( AppOptionsStore.getInstance(ctx).getOption( AppOptionsStore.OPT_LANG ));
    }
}
