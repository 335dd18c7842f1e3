/*
 * Builds the small in-app message banner in code: a fixed-size card with a graphic on the left, up
 * to three lines of body text to its right and a close label in the top-right corner, placed at
 * the bottom centre of its parent. Colours, font and borders come from the push data and fall back
 * to built-in defaults when a setting is absent or fails to parse. Tapping the card reports the
 * first action's event and link to the listener inherited from BaseRootView, while the close label
 * reports a dismiss. All of it is built in the constructor, and any failure there is logged
 * instead of thrown.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

public class SmallIAMRootView extends BaseRootView {

    private static final String TAG = SmallIAMRootView.class.getSimpleName();

    /**
     * Public tags for the root, body text, graphic and close label, so other code can look these
     * views up by tag; each is the class's full name plus a suffix, which keeps them distinct from
     * other tags.
     */
    public static final Object TAG_ROOT_LAYOUT = SmallIAMRootView.class.getName()+".TAG_ROOT_LAYOUT";
    public static final Object TAG_BODY = SmallIAMRootView.class.getName()+".TAG_BODY";
    public static final Object TAG_GRAPHIC = SmallIAMRootView.class.getName()+".TAG_GRAPHIC";
    public static final Object TAG_CLOSE_BTN = SmallIAMRootView.class.getName()+".TAG_CLOSE_BTN";


    private RelativeLayout content;
    private TextView txtBody;
    private ImageView imgGraphic;
    /**
     * Set only when the push data asks for a graphic border; it then wraps imgGraphic and takes
     * its place as the card's child.
     */
    private RelativeLayout graphLayout;

    private PushData pushData;

    /**
     * Both come from the first action only and stay null when the push data has no actions;
     * action() passes them on as they are.
     */
    private String link;
    private String event;

    private boolean shouldAnimate = true;

    public SmallIAMRootView(Context context, PushData pushData, String graphicFileName) {
        super(context, pushData, graphicFileName);

        try {
            this.pushData = pushData;

            if (pushData.actions != null && pushData.actions.length > 0) {
                link = pushData.actions[0].link;
                event = pushData.actions[0].event;
            }

            // Defaults used when the push data carries no font or background settings; a typeface
            // style of 0 is the plain style.
            int textColor = Color.parseColor("#4e4e4e");
            int textSize = 12;
            int textTypeFace = 0;

            int backgroundColor = Color.parseColor("#efefef");
            boolean backgroundBorder = false;
            int backgroundBorderColor = 0;

            //try to parse the message content settings.
            try {
                // Font and background parsing share one try, so the first failure ends both: a
                // valid colour with a null style sets textColor and textSize, throws on the style
                // check, and leaves the background at its defaults even if it was valid.
                if (pushData.content.bodyFont != null) {
                    if (pushData.content.bodyFont.color != null)
                        textColor = Color.parseColor(pushData.content.bodyFont.color);

                    textSize = pushData.content.bodyFont.size;

                    // The styles map to 0, 1 and 2, the values of Typeface NORMAL, BOLD and
                    // ITALIC; an unknown style keeps the current value.
                    if (pushData.content.bodyFont.style.equals("normal"))
                        textTypeFace = 0;
                    else if (pushData.content.bodyFont.style.equals("bold"))
                        textTypeFace = 1;
                    else if (pushData.content.bodyFont.style.equals("italic"))
                        textTypeFace = 2;
                }

                if (pushData.content.background != null) {
                    // If borderColor fails to parse, the background colour and border flag are
                    // already set, so a requested border is drawn with colour 0, which is fully
                    // transparent.
                    backgroundColor = Color.parseColor(pushData.content.background.color);
                    backgroundBorder = pushData.content.background.border;
                    backgroundBorderColor =
                            Color.parseColor(pushData.content.background.borderColor);
                }
            } catch (Exception ex) {
                SLog.w(TAG, "Error parsing push data: " + ex.getMessage());
            }

            // These are RelativeLayout params, so they take effect in a RelativeLayout parent,
            // where they put the banner at the bottom and centred horizontally.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            relativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            relativeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            setLayoutParams(relativeParams);

            content = new RelativeLayout(getContext());
            // The card is 360 by 76 and the graphic slot below is 85 by 76, both converted through
            // ImageHandler.pixelsToDip.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(context, 360),
                    ImageHandler.pixelsToDip(context, 76));
            content.setLayoutParams(params);
            ShapeDrawable backgroundShape = new ShapeDrawable();
            backgroundShape.setShape(new RectShape());
            backgroundShape.getPaint().setColor(backgroundColor);

            // With a border, a GradientDrawable draws a 6-pixel stroke and 8 pixels of padding
            // keep the children inside it; without one, a plain rectangle fills the card and no
            // padding is added.
            if (backgroundBorder) {
                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setColor(backgroundColor);
                gradientDrawable.setStroke(6, backgroundBorderColor);
                content.setPadding(8, 8, 8, 8);

                content.setBackground(gradientDrawable);
            } else
                content.setBackground(backgroundShape);

            // A tap anywhere on the card that no clickable child consumes counts as the message
            // action.
            content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    action();
                }
            });

            imgGraphic = new ImageView(getContext());
            // A generated id is needed because the text container is placed RIGHT_OF this view
            // when no border frame is used.
            imgGraphic.setId(generateViewId());
            imgGraphic.setTag(TAG_GRAPHIC);
            // Same colour as the card, so an empty or letterboxed image area blends into it.
            imgGraphic.setBackgroundColor(backgroundColor);
            RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(context, 85),
                    ImageHandler.pixelsToDip(context, 76));
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            imgParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

            imgGraphic.setLayoutParams(imgParams);
            imgGraphic.setPadding(0, 0, 0, 0);
            imgGraphic.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Loaded at the slot's 85 by 76 size; when it returns null the view is left without an
            // image.
            Bitmap b = ImageHandler.loadAndScaleImage(context, graphicFileName, 85, 76);

            if (b != null) {
                imgGraphic.setImageBitmap(b);
            }

            if (pushData.content.graphicBorder != null) {

                // The frame is built only when border is true; otherwise the image goes straight
                // into the card.
                if (pushData.content.graphicBorder.border) {
                    imgGraphic.setCropToPadding(true);

                    GradientDrawable gradientDrawable = new GradientDrawable();

                    int graphicsBorderColor = Color.BLACK;

                    // A colour that fails to parse only loses the custom colour; the border is
                    // still drawn, in black.
                    try {
                        graphicsBorderColor =
                                Color.parseColor(pushData.content.graphicBorder.borderColor);
                    } catch (Exception ex) {
                        //OK to ignore this.  We just won't render a custom border color.
                        SLog.w(TAG, "Error parsing graphic border color: " + ex.getMessage());
                    }

                    gradientDrawable.setStroke(6, graphicsBorderColor);

                    // The frame takes the image's slot size and position and holds the image
                    // inside 8 pixels of padding, so the stroke surrounds the image.
                    graphLayout = new RelativeLayout(getContext());
                    RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(ImageHandler.pixelsToDip(context, 85),
                            ImageHandler.pixelsToDip(context, 76));
                    rll.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    rll.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    graphLayout.setLayoutParams(rll);
                    graphLayout.setPadding(8, 8, 8, 8);
                    graphLayout.setId(generateViewId());
                    graphLayout.addView(imgGraphic);
                    graphLayout.setBackground(gradientDrawable);
                }
            }

            // The text must sit right of whichever view is actually the card's child, since
            // RIGHT_OF only resolves against siblings.
            int relativeID;

            if (graphLayout != null) {
                content.addView(graphLayout);
                relativeID = graphLayout.getId();
            } else {
                content.addView(imgGraphic);
                relativeID = imgGraphic.getId();
            }

            RelativeLayout textContainer = new RelativeLayout(getContext());
            RelativeLayout.LayoutParams textLayoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            textLayoutParams.addRule(RelativeLayout.RIGHT_OF, relativeID);
            textLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
            // Horizontal margins of 20 pixels keep the text apart from the graphic.
            textLayoutParams.setMargins(20,0,20, 0);
            textContainer.setLayoutParams(textLayoutParams);

            txtBody = new TextView(getContext());
            txtBody.setId(generateViewId());
            txtBody.setTag(TAG_BODY);
            // A null body shows as empty text instead of failing.
            String body = "";

            if (pushData.content.body != null)
                body = pushData.content.body;

            txtBody.setText(body);
            txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            // Applies the parsed style on top of the view's current typeface.
            txtBody.setTypeface(txtBody.getTypeface(), textTypeFace);
            txtBody.setTextColor(textColor);
            txtBody.setGravity(Gravity.START);
            // Long bodies are cut at three lines and end with an ellipsis.
            txtBody.setMaxLines(3);
            txtBody.setEllipsize(TextUtils.TruncateAt.END);

            RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            l.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            l.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            txtBody.setLayoutParams(l);

            textContainer.addView(txtBody);
            content.addView(textContainer);

            TextView btnClose = new TextView(getContext());
            // The close control is a plain text label given a click listener.
            btnClose.setText("\u00D7");
            btnClose.setTag(TAG_CLOSE_BTN);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            closeParams.setMargins(0,0,20,0);

            btnClose.setLayoutParams(closeParams);
            btnClose.setBackgroundColor(Color.TRANSPARENT);
            // Calls the listener directly instead of going through dismiss(), with the same null
            // check.
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (inAppActionListener != null) {
                        inAppActionListener.onInAppMessageDismiss();
                    }
                }
            });

            content.addView(btnClose);

            // The card joins the root only here, so an exception earlier leaves the root with no
            // children.
            addView(content);

            setTag(TAG_ROOT_LAYOUT);
        } catch (Exception e){
            // Falls back from the localized message to the plain one and then to fixed text, so
            // the logged message is never null.
            String message = e.getLocalizedMessage();

            if (message == null){
                message = e.getMessage();
            }

            if (message == null){
                message = "An unknown exception occurred when parsing push data for small in-app message.";
            }
            SLog.e(TAG, message);
        }
    }

    /**
     * Reports the tap with the first action's event and link; does nothing while no listener is
     * set.
     */
    private void action() {
        if (inAppActionListener != null)
            inAppActionListener.onInAppMessageAction(this, event, link);
    }

    private void dismiss() {
        if (inAppActionListener != null)
            inAppActionListener.onInAppMessageDismiss();
    }
}
