/*
 * Resolves the SDK's resource ids by name at run time with Resources.getIdentifier, looking in the
 * host application's package. Each getter passes one fixed resource type.
 */
package com.zalmevik.higame.sdk.utils;

import android.app.Application;

import com.zalmevik.higame.sdk.globle.Globle;

/**
 * Looks the SDK's resources up by name in the host application's package.
 */
public class ResourceUtil {

    public static int getLayoutId(String name) {
        return getIdentifier(name, "layout");
    }

    public static int getId(String name) {
        return getIdentifier(name, "id");
    }

    public static int getStringId(String name) {
        return getIdentifier(name, "string");
    }

    public static int getDrawableId(String name) {
        return getIdentifier(name, "drawable");
    }

    public static int getColorId(String name) {
        return getIdentifier(name, "color");
    }

    public static int getAnimId(String name) {
        return getIdentifier(name, "anim");
    }

    public static int getStyleId(String name) {
        return getIdentifier(name, "style");
    }

    private static int getIdentifier(String name, String type) {
        Application app = Globle.getSdkApp();
        // Globle.getSdkApp() must be set before any lookup. getIdentifier returns 0 when no
        // resource of that name and type exists, and 0 is never a valid resource id.
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }
}
