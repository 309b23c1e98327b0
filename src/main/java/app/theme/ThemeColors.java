/*
 * Static helpers that turn theme attributes into colors and color state lists, and that mix
 * colors. Lookups go through AttributeResolver. A TypedValue that names a resource is loaded
 * through ContextCompat; otherwise its raw data is used as the color. The Or variants return a
 * fallback when the attribute does not resolve, and the blend helpers composite one color over
 * another.
 */
package app.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.resources.AttributeResolver;

public abstract class ThemeColors {

  /**
   * Scales the existing alpha rather than replacing it: alpha 200 with 128 gives 200 * 128 / 255 =
   * 100 after integer division.
   */
  public static int withAlpha(int color, int alpha) {
    return ColorUtils.setAlphaComponent(color, (Color.alpha(color) * alpha) / 255);
  }

  public static int resolveColorOr(Context context, int attrId, int fallbackColor) {
    Integer color = resolveColorOrNull(context, attrId);
    return color != null ? color : fallbackColor;
  }

  public static int resolveAttrColor(Context context, int attrId, String attrName) {
    return resolveTypedColor(
        context, AttributeResolver.resolveRequired(context, attrId, attrName));
  }

  public static int resolveViewColor(View view, int attrId) {
    return resolveTypedColor(view.getContext(), AttributeResolver.resolveRequiredFromView(view, attrId));
  }

  /**
   * Resolves through the view's context with the non-required lookup, unlike resolveViewColor.
   */
  public static int resolveViewColorOr(View view, int attrId, int fallbackColor) {
    return resolveColorOr(view.getContext(), attrId, fallbackColor);
  }

  public static Integer resolveColorOrNull(Context context, int attrId) {
    TypedValue typedValue = AttributeResolver.resolve(context, attrId);
    return typedValue != null ? resolveTypedColor(context, typedValue) : null;
  }

  public static ColorStateList resolveColorStateListOr(
      Context context, int attrId, ColorStateList fallback) {
    TypedValue typedValue = AttributeResolver.resolve(context, attrId);
    ColorStateList result = null;
    if (typedValue != null) {
      result = resolveTypedColorStateList(context, typedValue);
    }
    return result != null ? result : fallback;
  }

  /**
   * Unlike resolveColorStateListOr, an inline value of 0 returns null here instead of a state list
   * holding 0.
   */
  public static ColorStateList resolveColorStateList(Context context, int attrId) {
    TypedValue typedValue = AttributeResolver.resolve(context, attrId);
    if (typedValue == null) {
      return null;
    }
    if (typedValue.resourceId != 0) {
      return ContextCompat.getColorStateList(context, typedValue.resourceId);
    }
    return typedValue.data != 0
        ? ColorStateList.valueOf(typedValue.data)
        : null;
  }

  /**
   * A color value of 0 never counts as light; any other color counts as light when its luminance
   * is above 0.5.
   */
  public static boolean isLight(int color) {
    return color != 0 && ColorUtils.calculateLuminance(color) > 0.5;
  }

  /**
   * The foreground is drawn over the background, so an opaque foreground comes back unchanged.
   */
  public static int blendOver(int background, int foreground) {
    return ColorUtils.compositeColors(foreground, background);
  }

  public static int blendAlpha(int background, int overlay, float alpha) {
    // Scales the overlay's own alpha before compositing, e.g. an opaque overlay with alpha 0.2
    // gives round(51.0) = 51.
    int strength = Math.round(Color.alpha(overlay) * alpha);
    return blendOver(background, ColorUtils.setAlphaComponent(overlay, strength));
  }

  public static int blendViewColors(View view, int backgroundAttr, int overlayAttr, float alpha) {
    return blendAlpha(resolveViewColor(view, backgroundAttr),
        resolveViewColor(view, overlayAttr), alpha);
  }

  /**
   * A nonzero resourceId means the attribute points at a color resource; otherwise data holds the
   * color inline.
   */
  private static int resolveTypedColor(Context context, TypedValue typedValue) {
    if (typedValue.resourceId != 0) {
      return ContextCompat.getColor(context, typedValue.resourceId);
    }
    return typedValue.data;
  }

  private static ColorStateList resolveTypedColorStateList(
      Context context, TypedValue typedValue) {
    if (typedValue.resourceId != 0) {
      return ContextCompat.getColorStateList(context, typedValue.resourceId);
    }
    return ColorStateList.valueOf(typedValue.data);
  }
}
