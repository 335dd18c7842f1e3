/*
 * Builds the whole view for a large in-app message in its constructor from a PushData: a
 * background that may have a border, a graphic loaded from a file, a title, a body and one button
 * per action. Colors, fonts, borders and corner radii come from the push data's content and
 * actions, with defaults where fields are absent. The graphic sits above the text column in
 * portrait and beside it in landscape. Button clicks reach the inherited inAppActionListener
 * through the inner listener, which reads it at click time. An exception while building is logged,
 * and the view stays partly built.
 */
package com.ralnoro.mkt.mobile.sdk.iam;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnoro.mkt.mobile.sdk.domain.PushData;
import com.ralnoro.mkt.mobile.sdk.util.ImageHandler;
import com.ralnoro.mkt.mobile.sdk.util.SLog;

import java.util.ArrayList;

/**
 * A class representing the View for large in-app messages
 */
public class LargeIAMRootView extends BaseRootView {
	private static final String TAG = LargeIAMRootView.class.getSimpleName();

	/**
	 * Tag keys are strings prefixed with this class's name and are set on the built views so they
	 * can be looked up by tag.
	 */
	public static final Object TAG_ROOT_LAYOUT = LargeIAMRootView.class.getName() + ".TAG_ROOT_LAYOUT";
	public static final Object TAG_TITLE = LargeIAMRootView.class.getName() + ".TAG_TITLE";
	public static final Object TAG_BODY = LargeIAMRootView.class.getName() + ".TAG_BODY";
	public static final Object TAG_GRAPHIC = LargeIAMRootView.class.getName() + ".TAG_GRAPHIC";
	/**
	 * One tag per button slot, taken in the order of the actions array; a null action still uses
	 * up a slot.
	 */
	public static final Object[] TAG_BUTTON = new Object[]{
		LargeIAMRootView.class.getName() + ".TAG_BUTTON_1",
		LargeIAMRootView.class.getName() + ".TAG_BUTTON_2",
		LargeIAMRootView.class.getName() + ".TAG_BUTTON_3",
	};

	/**
	 * Raw pixels, not dip: used as top and bottom padding of the title and body and as the top and
	 * bottom margin of each button.
	 */
	private static final int VERTICAL_PADDING = 12;
	/**
	 * Longer labels are cut, e.g. a 25-character label shows only its first 18 characters.
	 */
	private static final int BUTTON_CHAR_MAX = 18;

	private ImageView imgGraphic;
	private TextView txtTitle;
	private TextView txtBody;
	/**
	 * Stays null unless the push data asks for a graphic border; then it wraps imgGraphic and is
	 * added to the root instead of it.
	 */
	private LinearLayout graphLayout;
	private LinearLayout textLayout;
	private LinearLayout buttonLayout;

	public LargeIAMRootView(Context context, PushData pushData, String graphicFileName) {
		super(context, pushData, graphicFileName);

		try {
			// Defaults used when the push data gives no font or background colors; the title color
			// is also the default button text color.
			int textColor = Color.parseColor("#4e4e4e");// Default color for normal text
			int bodyColor = Color.parseColor("#4e4e4e");// Default color for body text
			int backgroundColor = Color.parseColor("#efefef");// Default background color
			boolean backgroundBorder = false;
			int backgroundBorderColor = 0;
			// Background
			try {
				// The title color comes first, so if the body or background parse fails below, it
				// is already kept.
				if (pushData.content.titleFont != null && pushData.content.titleFont.color != null) {
					textColor = Color.parseColor(pushData.content.titleFont.color);
				}
				if (pushData.content.bodyFont != null && pushData.content.bodyFont.color != null) {
					bodyColor = Color.parseColor(pushData.content.bodyFont.color);
				}
				if (pushData.content.background != null) {
					backgroundColor = Color.parseColor(pushData.content.background.color);
					backgroundBorder = pushData.content.background.border;
					// A null or unparsable color string throws here and jumps to the catch below,
					// so later assignments in this block are skipped and their defaults remain.
					backgroundBorderColor = Color.parseColor(pushData.content.background.borderColor);
				}
			} catch (Exception e) {
				SLog.w(TAG, "Unable to parse color specification: " + e.getMessage());
			}
			// Background drawable
			ShapeDrawable backgroundDrawable = new ShapeDrawable();
			backgroundDrawable.setShape(new RectShape());
			backgroundDrawable.getPaint().setColor(backgroundColor);
			// With a border, a 6-pixel stroke is drawn and the root gets 8 pixels of padding so
			// the children sit inside it; without one, a plain filled rectangle is used.
			if (backgroundBorder) {
				GradientDrawable outlineDrawable = new GradientDrawable();
				outlineDrawable.setColor(backgroundColor);
				outlineDrawable.setStroke(6, backgroundBorderColor);
				setPadding(8, 8, 8, 8);
				setBackground(outlineDrawable);
			} else {
				setBackground(backgroundDrawable);
			}

			// Add the image
			imgGraphic = new ImageView(getContext());
			imgGraphic.setTag(TAG_GRAPHIC);
			graphLayout = null;
			imgGraphic.setPadding(0, 0, 0, 0);
			imgGraphic.setScaleType(ImageView.ScaleType.FIT_CENTER);

			// Outline graphic to highlight/distinguish it from the background and from the other components in the view.
			if (pushData.content.graphicBorder != null) {
				// The image is wrapped in a padded layout whose background is the stroke, so the
				// border is drawn around the image rather than over it.
				if (pushData.content.graphicBorder.border) {
					imgGraphic.setCropToPadding(true);
					GradientDrawable drawable = new GradientDrawable();
					int graphicsBorderColor = Color.BLACK;
					try {
						// An unparsable border color is logged and the border is drawn in black.
						graphicsBorderColor = Color.parseColor(pushData.content.graphicBorder.borderColor);
					} catch (Exception e) {
						SLog.w(TAG, "Error parsing push data: " + e.getMessage());
					}
					drawable.setStroke(6, graphicsBorderColor);
					graphLayout = new LinearLayout(getContext());
					graphLayout.setPadding(8, 8, 8, 8);
					graphLayout.addView(imgGraphic);
					graphLayout.setBackground(drawable);
				}
			}
			// Actually load the bitmap
			Bitmap scaled = ImageHandler.loadAndScaleImage(context, graphicFileName, 320, 227);
			// A null result leaves the ImageView empty but it is still added and sized.
			if (scaled != null) {
				imgGraphic.setImageBitmap(scaled);
			}

			// Title text view
			txtTitle = new TextView(getContext());
			txtTitle.setTag(TAG_TITLE);
			txtTitle.setMaxLines(2);
			// A null title shows as empty text, so the view still lays out.
			String titleText = pushData.content.title == null ? "" : pushData.content.title;
			txtTitle.setText(titleText);
			txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			// Set the title style:
			if (pushData.content.titleFont != null) {
				// When titleFont is present its size replaces the 16 sp default; a style other
				// than normal, bold or italic keeps the current typeface.
				txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, pushData.content.titleFont.size);
				if ("normal".equals(pushData.content.titleFont.style)) {
					txtTitle.setTypeface(txtTitle.getTypeface(), 0);
				} else if ("bold".equals(pushData.content.titleFont.style)) {
					txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.BOLD);
				} else if ("italic".equals(pushData.content.titleFont.style)) {
					txtTitle.setTypeface(txtTitle.getTypeface(), Typeface.ITALIC);
				}
			}
			// Set the title spacing, color and paddings
			txtTitle.setLetterSpacing(0.1f);
			txtTitle.setTextColor(textColor);
			txtTitle.setPadding(27, VERTICAL_PADDING, 27, VERTICAL_PADDING);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtTitle.setLayoutParams(params);
			txtTitle.setGravity(Gravity.CENTER_HORIZONTAL);

			// Body text view
			txtBody = new TextView(getContext());
			txtBody.setTag(TAG_BODY);
			// Fewer body lines are allowed as actions grow: null actions gives 5, one action 4,
			// two 3, three or more 2, since max(2, 5 - 4) is 2.
			int maxLines = 5;
			if (pushData.actions == null) {
				maxLines = 5;
			} else {
				maxLines = Math.max(2, 5 - pushData.actions.length);
			}
			txtBody.setMaxLines(maxLines);
			String bodyText = pushData.content.body == null ? "" : pushData.content.body;
			txtBody.setText(bodyText);
			txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// Set the body style (font specs):
			if (pushData.content.bodyFont != null) {
				txtBody.setTextSize(TypedValue.COMPLEX_UNIT_SP, pushData.content.bodyFont.size);
				if ("normal".equals(pushData.content.bodyFont.style)) {
					txtBody.setTypeface(txtBody.getTypeface(), 0);
				} else if ("bold".equals(pushData.content.bodyFont.style)) {
					txtBody.setTypeface(txtBody.getTypeface(), Typeface.BOLD);
				} else if ("italic".equals(pushData.content.bodyFont.style)) {
					txtBody.setTypeface(txtBody.getTypeface(), Typeface.ITALIC);
				}
			}
			txtBody.setTextColor(bodyColor);
			txtBody.setGravity(Gravity.CENTER_HORIZONTAL);
			// Set body paddings
			txtBody.setPadding(27, VERTICAL_PADDING, 27, VERTICAL_PADDING);
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			txtBody.setLayoutParams(params);

			textLayout = new LinearLayout(getContext());
			textLayout.setGravity(Gravity.CENTER_HORIZONTAL);
			textLayout.setOrientation(LinearLayout.VERTICAL);
			// The text column gets the same color as the root background so it blends with it.
			textLayout.setBackgroundColor(backgroundColor);

			textLayout.addView(txtTitle);
			textLayout.addView(txtBody);

			buttonLayout = new LinearLayout(getContext());
			buttonLayout.setOrientation(LinearLayout.VERTICAL);
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			buttonLayout.setLayoutParams(params);
			buttonLayout.setGravity(Gravity.CENTER_HORIZONTAL);

			// Add buttons
			int tagCount = 0;
			// A message without actions has no buttons. More than three actions overrun TAG_BUTTON,
			// which lands in the outer catch after the text views are built but before textLayout
			// is added.
			for (PushData.Action action : pushData.actions == null ? new PushData.Action[0] : pushData.actions) {
				int btnBackgroundColor = backgroundColor;
				Button btn = new Button(getContext());
				// The tag is taken before the null check, so a null action consumes a tag slot and
				// its button is never added.
				btn.setTag(TAG_BUTTON[tagCount++]);
				// With constrainWidths each button fills the column width; otherwise it wraps its
				// label. The height is always 38 converted by pixelsToDip.
				if (pushData.constrainWidths) {
					params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, ImageHandler.pixelsToDip(context, 38));
				} else {
					params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ImageHandler.pixelsToDip(context, 38));
				}
				params.setMargins(0, VERTICAL_PADDING, 0, VERTICAL_PADDING);
				btn.setLayoutParams(params);
				btn.setPadding(ImageHandler.pixelsToDip(context, 5), 0, ImageHandler.pixelsToDip(context, 5), 0);

				if (action == null) {
					continue;
				}

				String label = action.label == null ? "" : action.label;
				if (label.length() > BUTTON_CHAR_MAX) {
					label = label.substring(0, BUTTON_CHAR_MAX);
				}
				btn.setText(label);
				btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				btn.setTypeface(Typeface.DEFAULT);
				// The outline is on by default; only an action background with border false turns
				// it off.
				boolean hasOutline = true;
				if (action.font != null) {
					btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, action.font.size);
					if ("normal".equals(action.font.style)) {
						btn.setTypeface(btn.getTypeface(), 0);
					} else if ("bold".equals(action.font.style)) {
						btn.setTypeface(btn.getTypeface(), Typeface.BOLD);
					} else if ("italic".equals(action.font.style)) {
						btn.setTypeface(btn.getTypeface(), Typeface.ITALIC);
					}
				}
				if (action.background != null) {
					hasOutline = action.background.border;
					if (action.background.color != null) {
						// Action colors are parsed without a local catch, so a bad color string
						// ends in the outer catch and stops construction partway.
						btnBackgroundColor = Color.parseColor(action.background.color);
					}
				}
				btn.setMinWidth(90);
				btn.setTextColor(textColor);
				if (action.font != null && action.font.color != null) {
					btn.setTextColor(Color.parseColor(action.font.color));
				}
				btn.setBackgroundColor(btnBackgroundColor);
				btn.setGravity(Gravity.CENTER);

				btn.setAllCaps(false);

				// Prevent OS state change shadows on the button.
				btn.setStateListAnimator(null);

				int radius = 0;
				// A radius of zero or less keeps square corners; the eight radii are the x and y
				// radius of each of the four corners.
				if(action.cornerRadius > 0){
					radius = ImageHandler.pixelsToDip(context, action.cornerRadius);
				}
				float[] radii = new float[] { radius, radius, radius, radius, radius, radius, radius, radius };

				ShapeDrawable outlineDrawable = null;
				if (hasOutline) {
					outlineDrawable = new ShapeDrawable();
					outlineDrawable.setShape(new RectShape());
					if(action.cornerRadius > 0) {
						outlineDrawable.setShape(new RoundRectShape(radii, null, null));
					}
					// The outline is a 4-pixel black stroke unless the action background gives a
					// border color.
					outlineDrawable.getPaint().setColor(Color.BLACK);
					if (action.background != null && action.background.borderColor != null) {
						outlineDrawable.getPaint().setColor(Color.parseColor(action.background.borderColor));
					}
					outlineDrawable.getPaint().setStrokeWidth(4);
					outlineDrawable.getPaint().setStyle(Paint.Style.STROKE);
				}

				ShapeDrawable btnBackgroundDrawable = null;
			    if(action.background != null && action.background.color != null) {
			        btnBackgroundDrawable = new ShapeDrawable();
					btnBackgroundDrawable.setShape(new RectShape());
					if(action.cornerRadius > 0) {
						btnBackgroundDrawable.setShape(new RoundRectShape(radii, null, null));
					}
					btnBackgroundDrawable.getPaint().setColor(Color.parseColor(action.background.color));
                }
								
				// Layers stack outline first and fill above it. With both present the fill is
				// layer 1, inset 3 pixels, and the outline is layer 0, inset 2 pixels, so the
				// outline edge shows around the fill. With only a fill it is layer 0, inset 3.
				if(outlineDrawable != null || btnBackgroundDrawable != null) {
					ArrayList<Drawable> layers = new ArrayList<Drawable>();
					int index = 0;
					if (outlineDrawable != null) {
						index += 1;
						layers.add(outlineDrawable);
					}
					if(btnBackgroundDrawable != null) {


						layers.add(btnBackgroundDrawable);
					}
					LayerDrawable drawable = new LayerDrawable(layers.toArray(new Drawable[0]));

					if(btnBackgroundDrawable != null) {
						drawable.setLayerInset(index, 3, 3, 3, 3);
					}
					if (outlineDrawable != null) {
						drawable.setLayerInset(0, 2, 2, 2, 2);
					}
					btn.setBackground(drawable);
				}

				// Each listener holds its own action, so a click reports that action's event and
				// link.
				btn.setOnClickListener(new ActionButtonListener(action));
				buttonLayout.addView(btn);
			}
			// The buttons go below the body inside the text column.
			textLayout.addView(buttonLayout);

			Resources resources = context.getResources();
			Configuration configuration = resources.getConfiguration();
			int orientation = configuration.orientation;
			// In portrait the text column is 320 wide and takes the remaining height through
			// weight 1; otherwise it is 245 wide and wraps its height.
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				params = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(context, 320), LayoutParams.MATCH_PARENT);
				params.weight = 1;
			} else {
				params = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(context, 245), LayoutParams.WRAP_CONTENT);
			}
			textLayout.setLayoutParams(params);

			// Add the image and the layout
			this.setOrientation(orientation == Configuration.ORIENTATION_LANDSCAPE ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			// Exactly one of the image and its bordered wrapper is added, since the image can have
			// only one parent.
			if (graphLayout == null) {
				addView(imgGraphic);
			} else {
				addView(graphLayout);
			}
			addView(textLayout);
			setGravity(Gravity.CENTER);
			LinearLayout.LayoutParams imgParams;
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Image size is 320 by 227 in portrait and 235 by 227 otherwise, both converted by
				// pixelsToDip.
				imgParams = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(context, 320), ImageHandler.pixelsToDip(context, 227));
			} else {
				imgParams = new LinearLayout.LayoutParams(ImageHandler.pixelsToDip(context, 235), ImageHandler.pixelsToDip(context, 227));
			}
			imgParams.gravity = Gravity.CENTER;
			if (imgGraphic != null) {
				imgGraphic.setLayoutParams(imgParams);
			}

			// Set last, so only a view that finished building carries the root tag.
			setTag(TAG_ROOT_LAYOUT);
		} catch (Exception e) {
			// Falls back from the localized message to the plain message to a fixed text, so the
			// log line is never null.
			String errorMsg = e.getLocalizedMessage();
			if (errorMsg == null) {
				errorMsg = e.getMessage();
			}
			if (errorMsg == null) {
				errorMsg = "An unknown exception occurred when parsing push data for large in-app message.";
			}
			SLog.e(TAG, errorMsg);
		}
	}

	/**
	 * Helper class to provide a click listener for the action buttons
	 */
	private class ActionButtonListener implements OnClickListener {
		/**
		 * The action whose label, link and event are reported when its button is clicked.
		 */
		private PushData.Action action;

		public ActionButtonListener(PushData.Action action) {
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			SLog.d(TAG, "IAM Action: %s %s %s", action.label, action.link, action.event);
			// The listener is read at click time, so one set through setInAppActionListener after
			// construction is still used; the outer view is passed as the source.
			if (inAppActionListener != null) {
				inAppActionListener.onInAppMessageAction(LargeIAMRootView.this, action.event, action.link);
			}
		}
	}
}
