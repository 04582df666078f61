package org.op.tools.fx;

import org.op.tools.app.IContext;

/**
 * Implement this to get custom language settings.
 */
public interface ILanguageProvider
{
    /**
     * Get language for localization. Language is required with language
     * and country/region subtags, even for single-language as: EN_US
     * 
     * @param ctx context object whose dependencies will be used
     * @return the language code
     */
    public String getLang(IContext ctx);
}
