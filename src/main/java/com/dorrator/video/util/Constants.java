/*
 * Shared constant values: an id meaning all categories, content type names (video, audio, doc,
 * product, resource) and the supported file extensions, each with its leading dot.
 */
package com.dorrator.video.util;

final public class Constants {
    public static final int CATEGORY_ALL = 0;

    public static final String TYPE_VIDEO       = "video";
    public static final String TYPE_AUDIO       = "audio";
    public static final String TYPE_DOC         = "doc";
    public static final String TYPE_PRODUCT     = "product";
    public static final String TYPE_RESOURCE    = "resource";

    // Support File Types
    public static final String EXT_PDF          = ".pdf";
    public static final String EXT_ZIP          = ".zip";
}
