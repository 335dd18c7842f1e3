/*
 * Defines four result constants: one success and three distinct failure kinds.
 */
package com.ralnoro.ia.android.sdk;

public enum TagProcessResult {
    success,
    noHtmlContent,
    noExpectedTags,
    contentParseFailure;
}
