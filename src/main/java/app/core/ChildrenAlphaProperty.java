/*
 * Exposes a ViewGroup's "children alpha" as an animatable Float property. Since a ViewGroup has no
 * such field, the value is kept in a view tag, and setting it pushes the alpha onto each current
 * child.
 */
package app.core;

import android.util.Property;
import android.view.ViewGroup;

public final class ChildrenAlphaProperty extends Property {

    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    @Override
    public final Object get(Object view) {
        Float alpha = (Float)((ViewGroup)view).getTag(MaterialResources.Ids.mtrl_internal_children_alpha_tag);
        if (alpha != null) {
            return alpha;
        }
        // Views that have never been set report fully opaque.
        return 1.0F;
    }

    @Override
    public final void set(Object view, Object value) {
        ViewGroup group = (ViewGroup)view;
        float alpha = ((Float)value).floatValue();
        group.setTag(MaterialResources.Ids.mtrl_internal_children_alpha_tag, Float.valueOf(alpha));
        int childCount = group.getChildCount();
        // Only the children present at this moment are updated; a child added later keeps its own
        // alpha until the next set.
        for (int i = 0; i < childCount; i++) {
            group.getChildAt(i).setAlpha(alpha);
        }
    }
}
