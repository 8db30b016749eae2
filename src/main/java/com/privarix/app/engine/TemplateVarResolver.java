/*
 * Adapts MagicValues.resolveVariable to Templates.Resolver. The context, scope and variable map
 * are bound at construction, and each call forwards its name and flag unchanged.
 */
package com.privarix.app.engine;

import android.content.Context;

import java.util.Map;

public final class TemplateVarResolver implements Templates.Resolver {
    public final VarScope scope;
    public final Context context;
    /**
     * Holds the caller's map reference, so later changes to that map are seen by resolve.
     */
    public final Map variables;

    public TemplateVarResolver(Context context, VarScope scope, Map map) {
        this.scope = scope;
        this.context = context;
        this.variables = map;
    }

    @Override // com.privarix.app.engine.Templates.Resolver
    public final String resolve(String str, boolean z) {
        return MagicValues.resolveVariable(this.scope, this.context, this.variables, str, z);
    }
}
