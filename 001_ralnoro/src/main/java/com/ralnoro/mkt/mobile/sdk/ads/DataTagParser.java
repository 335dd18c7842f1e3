/*
 * Scans text for <data ...> elements and collects each one's data-name="value" attributes into a
 * DataTag map. parse finds every element with DATA_TAG_PATTERN, then runs ATTRIBUTE_PATTERN over
 * that element's matched text. Each hit is split at '=', and the name is stored lowercased with
 * trimQuotes applied to the value.
 */
package com.ralnoro.mkt.mobile.sdk.ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataTagParser
{
    private static final String TAG = DataTagParser.class.getSimpleName();
    private final Pattern DATA_TAG_PATTERN = Pattern.compile("<data ([^>]+)>");
    /**
     * A value must contain no whitespace; the \S+ run takes in the surrounding quotes, which
     * trimQuotes strips later.
     */
    private final Pattern ATTRIBUTE_PATTERN = Pattern.compile("data-([^=]+)=\"\\S+\"");
    
    public class DataTag
    {
        Map<String, String> attributes;
        public Map<String, String> getAttributes() { return attributes; }
    }
    
    public List<DataTag> parse(String data)
    {
        List<DataTag> tags = new ArrayList<>();
        Matcher matcher = DATA_TAG_PATTERN.matcher(data);
        while (matcher.find())
        {
            DataTag dt = new DataTag();
            dt.attributes = new HashMap<>();
            // A DataTag is added even when no attribute matches, so its map can be empty.
            tags.add(dt);
            
            Matcher attrMatcher = ATTRIBUTE_PATTERN.matcher(matcher.group());
            while (attrMatcher.find())
            {
                String[] tokens = attrMatcher.group().split("=");
                // A value holding '=' splits into more than two tokens and that attribute is
                // dropped. Keys keep the "data-" prefix, so data-TaskId="7" is stored as
                // data-taskid -> 7.
                if (tokens != null && tokens.length == 2)
                {
                    dt.attributes.put(tokens[0].toLowerCase(), trimQuotes(tokens[1]));
                }
            }
        }
        
        return tags;
    }
    
    private String trimQuotes(String value)
    {
        if (value == null) return value;
        if (value.length() < 2) return value;
        // Strips only when the first and last characters are both quotes: "x" becomes x, but x" is
        // returned unchanged.
        if (!(value.indexOf('"') == 0 && value.lastIndexOf('"') == value.length() - 1)) return value;
        return value.substring(1, value.length() - 1);
    }

}
