/*
 * Holds one typed value parsed from a custom XML attribute set, with a type code and a flag that
 * tells whether the name came from the style form. readAttributes reads the attributes at the
 * parser's current element, builds at most one ThemeAttribute and stores it in the map under its
 * name, and setValue places the value in the field for its type. The copy constructor takes
 * another attribute's type with a new value and clears fromStyle.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.util.Xml;

import java.util.HashMap;

public final class ThemeAttribute {
    public float floatValue;
    public int type;
    public boolean boolValue;

    public ThemeAttribute(ThemeAttribute attribute, Object value) {
        this.fromStyle = false;
        this.type = attribute.type;
        setValue(value);
    }

    public ThemeAttribute(){}

    public boolean fromStyle;
    public int intValue;
    public int resourceValue;

    /**
     * Each recognised index overwrites the name or the value, so when several value attributes
     * appear, the last one read decides both value and type.
     */
    public static void readAttributes(Context context, XmlResourceParser parser, HashMap values) {
        AttributeSet set = Xml.asAttributeSet(parser);
        TypedArray attributes = context.obtainStyledAttributes(set, Styleables.customAttribute);
        String attributeName = null;
        int type = 0;
        boolean fromStyle = false;
        Object value = null;

        int attributeCount = attributes.getIndexCount();
        for (int ii = 0; ii < attributeCount; ii++) {
            int index = attributes.getIndex(ii);
            if (index == 0) {
                attributeName = attributes.getString(index);
                if (attributeName != null && attributeName.length() > 0) {
                    // Plain names get their first letter upper-cased, so "volume" is stored as
                    // "Volume".
                    attributeName = Character.toUpperCase(attributeName.charAt(0)) + attributeName.substring(1);
                }
            } else if (index == 10) {
                // A name from this index is kept as written and marks the attribute as coming from
                // a style.
                attributeName = attributes.getString(index);
                fromStyle = true;
            } else if (index == 1) {
                value = attributes.getBoolean(index, false);
                type = 6;
            } else if (index == 3) {
                // Indices 3 and 2 both read a color but record different type codes, 3 and 4.
                value = attributes.getColor(index, 0);
                type = 3;
            } else if (index == 2) {
                value = attributes.getColor(index, 0);
                type = 4;
            } else if (index == 7) {
                // Index 7 takes the dimension in pixels and scales it again as a DIP value, while
                // index 4 keeps the pixel dimension; both record type 7.
                value = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, attributes.getDimension(index, 0f), context.getResources().getDisplayMetrics());
                type = 7;
            } else if (index == 4) {
                value = attributes.getDimension(index, 0f);
                type = 7;
            } else if (index == 5) {
                // Missing values fall back to NaN for floats and -1 for integers.
                value = attributes.getFloat(index, Float.NaN);
                type = 2;
            } else if (index == 6) {
                value = attributes.getInteger(index, -1);
                type = 1;
            } else if (index == 9) {
                value = attributes.getString(index);
                type = 5;
            } else if (index == 8) {
                // A resource reference is preferred; otherwise the raw integer is used, and -1
                // remains when neither is present.
                int referencedId = attributes.getResourceId(index, -1);
                if (referencedId == -1) {
                    referencedId = attributes.getInt(index, -1);
                }
                value = referencedId;
                type = 8;
            }
        }

        // Nothing is stored unless both a name and a value were found, and an existing entry with
        // the same name is replaced.
        if (attributeName != null && value != null) {
            ThemeAttribute attribute = new ThemeAttribute();
            attribute.type = type;
            attribute.fromStyle = fromStyle;
            attribute.setValue(value);
            values.put(attributeName, attribute);
        }

        // Returns the TypedArray to the system once all values have been read.
        attributes.recycle();
    }

    // Stores the value in the field that matches this attribute's type code
    public void setValue(Object value) {

        // The switch runs on Ordinals.of(type), not on the raw code, and each case casts value, so
        // the boxed type must match or a ClassCastException is thrown.
        switch (Ordinals.of(this.type)) {
            case 0:
            case 7:
                this.intValue = (Integer) value;
                break;
            case 1:
                this.floatValue = (Float) value;
                break;
            case 2:
            case 3:
                this.resourceValue = (Integer) value;
                break;
            case 4:
                this.stringValue = (String) value;
                break;
            case 5:
                this.boolValue = (Boolean) value;
                break;
            case 6:
                this.floatValue = (Float) value;
                break;
            default:
                break;
        }
    }

    public String stringValue;

}
