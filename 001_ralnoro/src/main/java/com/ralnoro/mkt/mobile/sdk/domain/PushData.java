/*
 * Push message content as plain public fields: text, fonts, colors and graphic in Content, plus an
 * array of Action buttons, each with its own label, link and styling.
 */
package com.ralnoro.mkt.mobile.sdk.domain;

/**
 * Represents an ad content coming from a push notification
 */
public class PushData {

    // Objects for response.  Prevent NPE
    public Content content = new Content();
    public Action[] actions = new Action[0];
    public boolean constrainWidths = false;

    public String placement;
    public String template;

    public String dismissEvent;
    public String taskId;
    public String creativeId;
    public String eventId;

    public static class Content {
        public String title;
        public String body;
        public MsgFont titleFont;
        public MsgFont bodyFont;
        public MsgColor background;
        public String graphic;
        public MsgColor graphicBorder;


    }

    public static class MsgColor {
        public String color;
        public boolean border;
        public String borderColor;
    }

    public static class MsgFont {
        public String color;
        /**
         * Primitive, so an unset size reads as 0 rather than null.
         */
        public int size;
        public String style;
    }

    public static class Action {
        public String label;
        public String link;
        public String event;
        public MsgFont font;
        public MsgColor background;
        /**
         * Starts at 0; the other Action fields stay null until set.
         */
        public int cornerRadius = 0;
    }

}
