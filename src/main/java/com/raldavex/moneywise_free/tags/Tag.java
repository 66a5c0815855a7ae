/*
 * Holds a tag's id, name, background color and text color, with no setters and with equals and
 * hashCode over all four fields. createView turns a tag into the rounded colored label that the
 * tag dialogs show. nbsp returns a blank view at the same text size.
 */
package com.raldavex.moneywise_free.tags;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.raldavex.moneywise_free.R;

public class Tag {
    private int id;
    private String name;
    private int bgColor;
    private int textColor;

    public Tag(int id, String name, int bgColor, int textColor) {
        this.id = id;
        this.name = name;
        this.bgColor = bgColor;
        this.textColor = textColor;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getBgColor() {
        return bgColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public TextView createView(Context ctx) {
        TextView txt = new TextView(ctx);
        // Spaces on each side keep the name off the rounded edges.
        txt.setText(" " + name + " ");
        txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        txt.setTextColor(textColor);
        txt.setSingleLine();
        // mutate() gives this label its own drawable state, so setColor does not recolor other
        // views built from the same resource.
        GradientDrawable background = (GradientDrawable)ctx.getResources().getDrawable(R.drawable.rounded_edges_inner).mutate();
        background.setColor(bgColor);
        txt.setBackground(background);
        return txt;
    }

    public static TextView nbsp(Context ctx) {
        TextView nbsp = new TextView(ctx);
        nbsp.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nbsp.setText(" ");
        // Hidden from accessibility services because it carries no content.
        nbsp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return nbsp;
    }

    @Override
    public String toString() {
        return "Tag [id=" + id + ", name=" + name + ", bgColor=" + bgColor + ", textColor=" + textColor + "]";
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal tags hash equally.
        final int prime = 31;
        int result = 1;
        result = prime * result + bgColor;
        result = prime * result + id;
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + textColor;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Tag other = (Tag) obj;
        if (bgColor != other.bgColor)
            return false;
        if (id != other.id)
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (textColor != other.textColor)
            return false;
        return true;
    }
}
