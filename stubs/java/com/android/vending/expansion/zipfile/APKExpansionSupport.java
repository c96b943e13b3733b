/*
 * Stand-in for Google's APK expansion zip-file library (not served by any registry here): only
 * the members that the project calls, written from those calls.
 */
package com.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /**
     * Opens the expansion zips that exist for those versions (a version of 0 is none); the patch
     * file's entries hide the main file's entries of the same name.
     */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion, int patchVersion)
            throws IOException {
        ZipResourceFile zip = new ZipResourceFile();
        if (mainVersion > 0) {
            addIfExists(zip, ctx, true, mainVersion);
        }
        if (patchVersion > 0) {
            addIfExists(zip, ctx, false, patchVersion);
        }
        return zip;
    }

    private static void addIfExists(ZipResourceFile zip, Context ctx, boolean main, int version) throws IOException {
        File file = new File(Helpers.getSaveFilePath(ctx), Helpers.getExpansionAPKFileName(ctx, main, version));
        if (file.exists()) {
            zip.addPatchFile(file);
        }
    }
}
