/*
 * Holds named, typed view properties read from XML and copies them onto views, or reads them off
 * views, through reflection. parseAttributes builds one entry from one element's styled
 * attributes. captureValues copies a view's current values into new entries with the same names
 * and types. applyValues pushes stored values to the views via public setters. The ValueType code
 * picks both the field that holds the value and the parameter type of the setter.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

public final class CustomAttribute {
    private String attributeName;
    /**
     * One of the ValueType codes, and it decides which value field below is meaningful.
     */
    private int attributeType;

    /**
     * Holds the colour for both COLOR and COLOR_DRAWABLE.
     */
    private int intValue;
    /**
     * Shared by FLOAT and DIMENSION.
     */
    private float floatValue;
    private String stringValue;
    private boolean booleanValue;
    /**
     * Used only by INTEGER, separate from intValue, which holds colours.
     */
    private int integerValue;


    private CustomAttribute(String attributeName, int attributeType, Object value) {
        this.attributeName = attributeName;
        this.attributeType = attributeType;
        assignValue(value);
    }

    /**
     * Keeps the name and type of the template and stores a newly read value, which is how
     * captureValues records current view state.
     */
    private CustomAttribute(CustomAttribute customAttribute, Object value) {
        attributeName = customAttribute.attributeName;
        attributeType = customAttribute.attributeType;
        assignValue(value);
    }

    /**
     * The casts unbox the value, so a boxed value of the wrong type throws ClassCastException and
     * null throws NullPointerException for the primitive types; an unknown type code leaves every
     * field at its default.
     */
    private void assignValue(Object value) {
        switch (attributeType) {
            case ValueType.INTEGER:
                integerValue = (int) value;
                break;
            case ValueType.FLOAT:
                floatValue = (float) value;
                break;
            case ValueType.COLOR_DRAWABLE:
                intValue = (int) value;
                break;
            case ValueType.DIMENSION:
                floatValue = (float) value;
                break;
            case ValueType.COLOR:
                intValue = (int) value;
                break;
            case ValueType.STRING:
                stringValue = (String) value;
                break;
            case ValueType.BOOLEAN:
                booleanValue = (boolean) value;
                break;
        }
    }

    /**
     * Returns a new map and leaves the input unchanged; keys whose reflective read fails are
     * reported and left out of the result, and only the three reflection exceptions are caught.
     */
    public static HashMap<String, CustomAttribute> captureValues(HashMap<String, CustomAttribute> attributeHashMap, View view) {
        HashMap <String, CustomAttribute> result = new HashMap<>();
        Class clazz = view.getClass();
        for (String attributeName : attributeHashMap.keySet()) {
            CustomAttribute customAttribute = attributeHashMap.get(attributeName);

            try {
                // The background is read directly and cast to ColorDrawable, and no getter is
                // looked up for this name.
                if (attributeName.equals("BackgroundColor")) {
                    ColorDrawable colorDrawable = (ColorDrawable) view.getBackground();
                    CustomAttribute attribute = new CustomAttribute(customAttribute, colorDrawable.getColor());
                    result.put(attributeName, attribute);
                    continue;
                }
                // getMethod finds public methods only, inherited ones included; a name such as
                // "Alpha" calls getMapAlpha() with no arguments.
                String getter = "getMap" + attributeName;
                Method getterMethod = clazz.getMethod(getter);
                Object value = getterMethod.invoke(view);
                CustomAttribute attribute = new CustomAttribute(customAttribute, value);
                result.put(attributeName, attribute);

            } catch (NoSuchMethodException e) {
                CrashReporter.report(e);
            } catch (IllegalAccessException e) {
                CrashReporter.report(e);
            } catch (InvocationTargetException e) {
                CrashReporter.report(e);
            }
        }
        return result;
    }

    /**
     * Each entry calls set plus its name, with the parameter type taken from the type code: int
     * for INTEGER and COLOR, float for FLOAT and DIMENSION, Drawable for COLOR_DRAWABLE,
     * CharSequence for STRING and boolean for BOOLEAN.
     */
    public static void applyValues(View view, HashMap<String, CustomAttribute> customAttributeHashMap) {
        Class clazz = view.getClass();
        for (String attributeName : customAttributeHashMap.keySet()) {
            CustomAttribute customAttribute = customAttributeHashMap.get(attributeName);
            String methodName = "set" + attributeName;
            try {
                switch (customAttribute.attributeType) {
                    case ValueType.INTEGER:
                        Method setMethod = clazz.getMethod(methodName, int.class);
                        setMethod.invoke(view, customAttribute.integerValue);
                        break;
                    case ValueType.FLOAT:
                        setMethod = clazz.getMethod(methodName, float.class);
                        setMethod.invoke(view, customAttribute.floatValue);
                        break;
                    case ValueType.COLOR_DRAWABLE:
                        setMethod = clazz.getMethod(methodName, Drawable.class);
                        // A new ColorDrawable is built for each call, so views never share one
                        // drawable instance.
                        ColorDrawable colorDrawable = new ColorDrawable();
                        colorDrawable.setColor(customAttribute.intValue);
                        setMethod.invoke(view, colorDrawable);
                        break;
                    case ValueType.DIMENSION:
                        setMethod = clazz.getMethod(methodName, float.class);
                        setMethod.invoke(view, customAttribute.floatValue);
                        break;
                    case ValueType.COLOR:
                        setMethod = clazz.getMethod(methodName, int.class);
                        setMethod.invoke(view, customAttribute.intValue);
                        break;
                    case ValueType.STRING:
                        setMethod = clazz.getMethod(methodName, CharSequence.class);
                        setMethod.invoke(view, customAttribute.stringValue);
                        break;
                    case ValueType.BOOLEAN:
                        setMethod = clazz.getMethod(methodName, boolean.class);
                        setMethod.invoke(view, customAttribute.booleanValue);
                        break;
                }
            } catch (NoSuchMethodException e) {
                // A missing setter is neither reported nor thrown, so that attribute is just
                // skipped for this view.
                e.getMessage();
            } catch (IllegalAccessException e) {
                CrashReporter.report(e);
            } catch (InvocationTargetException e) {
                CrashReporter.report(e);
            }
        }
    }

    /**
     * Reads the attributes of the parser's current element and adds at most one entry, replacing
     * any existing entry that has the same name.
     */
    public static void parseAttributes(Context context, XmlPullParser parser, HashMap<String, CustomAttribute> customAttributes) {
        int n;
        AttributeSet attrs = Xml.asAttributeSet(parser);

        int type = 0;
        String attributeName = null;
        Object value = null;

        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.Styleable.CustomAttribute);
        n = typedArray.getIndexCount();
        for (int i = 0; i < n; i++) {
            // getIndex yields only the attributes actually set, so the default arguments below are
            // used only when the stored value cannot be read.
            int attr = typedArray.getIndex(i);

            if (attr == AppResources.Styleable.CustomAttribute_attributeName) {
                attributeName = typedArray.getString(attr);
                if (attributeName != null && attributeName.length() > 0) {
                    // Capitalises only the first letter, so "alpha" becomes "Alpha" and matches
                    // the set/getMap method names.
                    attributeName = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
                }
            } else if (attr == AppResources.Styleable.CustomAttribute_customBoolean) {
                // Each value branch overwrites type and value, so when an element sets several
                // value attributes, the one read last wins.
                type = ValueType.BOOLEAN;
                value = typedArray.getBoolean(attr, false);
            } else if (attr == AppResources.Styleable.CustomAttribute_customColorValue) {
                type = ValueType.COLOR;
                value = typedArray.getColor(attr, 0);
            } else if (attr == AppResources.Styleable.CustomAttribute_customColorDrawableValue) {
                type = ValueType.COLOR_DRAWABLE;
                value = typedArray.getColor(attr, 0);
            } else if (attr == AppResources.Styleable.CustomAttribute_customPixelDimension) {
                type = ValueType.DIMENSION;
                // getDimension already returns pixels, and applyDimension then scales that number
                // as dp: 10px at density 2 becomes 20.
                value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, typedArray.getDimension(attr, 0),
                        context.getResources().getDisplayMetrics());
            } else if (attr == AppResources.Styleable.CustomAttribute_customDimension) {
                type = ValueType.DIMENSION;
                value = typedArray.getDimension(attr, 0);
            } else if (attr == AppResources.Styleable.CustomAttribute_customFloatValue) {
                type = ValueType.FLOAT;
                value = typedArray.getFloat(attr, Float.NaN);
            } else if (attr == AppResources.Styleable.CustomAttribute_customIntegerValue) {
                type = ValueType.INTEGER;
                value = typedArray.getInteger(attr, -1);
            } else if (attr == AppResources.Styleable.CustomAttribute_customStringValue) {
                type = ValueType.STRING;
                value = typedArray.getString(attr);
            }
        }
        // A missing name or value, such as a string attribute with no value, adds nothing.
        if (attributeName != null && value != null) {
            CustomAttribute newAttribute = new CustomAttribute(attributeName, type, value);
            customAttributes.put(attributeName, newAttribute);
        }
        // The TypedArray goes back to the pool once the loop has read it and must not be used
        // after this.
        typedArray.recycle();

    }

    /**
     * Integer codes that assignValue and applyValues both switch on; a code outside 1–7 matches no
     * case in either.
     */
    public static final class ValueType {
        public static final int INTEGER = 1;
        public static final int FLOAT = 2;
        public static final int COLOR = 3;
        public static final int COLOR_DRAWABLE = 4;
        public static final int STRING = 5;
        public static final int BOOLEAN = 6;
        public static final int DIMENSION = 7;
    }
}
