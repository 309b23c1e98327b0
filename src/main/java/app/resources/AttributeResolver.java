package app.resources;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;

/**
 * Resolves theme attributes of a context's theme into TypedValues.
 */
public final class AttributeResolver {

    private AttributeResolver() {
    }

    /** Returns the attribute's value, or null when the theme does not set it. */
    public static TypedValue resolve(Context context, int attrId) {
        TypedValue typedValue = new TypedValue();
        if (context.getTheme().resolveAttribute(attrId, typedValue, true)) {
            return typedValue;
        }
        return null;
    }

    /** Throws IllegalArgumentException, naming the attribute, when the theme does not set it. */
    public static TypedValue resolveRequired(Context context, int attrId, String attrName) {
        TypedValue typedValue = resolve(context, attrId);
        if (typedValue == null) {
            throw new IllegalArgumentException(
                "The theme of " + context.getClass().getName() + " does not set the attribute "
                    + attrName + ".");
        }
        return typedValue;
    }

    public static TypedValue resolveRequiredFromView(View view, int attrId) {
        return resolveRequired(
            view.getContext(), attrId, view.getResources().getResourceName(attrId));
    }
}
