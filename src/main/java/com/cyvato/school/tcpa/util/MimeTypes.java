/*
 * Resolves a MIME type for a file path, preferring the platform MimeTypeMap and falling back to a
 * custom table.
 */
package com.cyvato.school.tcpa.util;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes {

    private Map<String, String> mMimeTypes;

    public MimeTypes() {
        mMimeTypes = new HashMap<String, String>();
    }

    public void put(String extension, String mimeType) {
        String type = mimeType.toLowerCase();
        mMimeTypes.put(extension, type);
    }

    public String getMimeType(String path) {

        String extension = FileUtils.getExtension(path);
        if (extension.length() > 0) {
            String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (mimetype != null) {
                return mimetype;
            }
        } 
         
        // The fallback key is "." plus the lowercase extension, so put needs keys in that form;
        // put lowercases only the value.
        extension = extension.toLowerCase();
        return mMimeTypes.get("." + extension);
    }
}
