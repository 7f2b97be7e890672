package com.valnonor.sdk.util;

import android.content.Context;

/**
 * Finds the SDK's resources by name, so that the SDK's code does not depend on the R class of the
 * game that embeds it.
 */
public class MResource {

    /**
     * The id of the resource of the given type ("layout", "id", "drawable", "anim", "style") and
     * name in the application's package, or 0 when there is none.
     */
    public static int getIdByName(Context context, String className, String name) {
        // getIdentifier returns 0 for an unknown name or type. That 0 has to be checked before it
        // is passed to inflate or findViewById.
        return context.getResources().getIdentifier(name, className, context.getPackageName());
    }
}
