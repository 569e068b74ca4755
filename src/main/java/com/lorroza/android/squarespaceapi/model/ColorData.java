/*
 * Holds six strings giving the average colors of an image's four corners and center, plus a
 * suggested background color, as an immutable value. Equality and hashing cover all six fields and
 * treat a null field as matching only null. clone and copy produce a field-for-field duplicate.
 */
package com.lorroza.android.squarespaceapi.model;

/**
 * Cloneable is declared, but clone() calls the constructor rather than super.clone(), so no
 * CloneNotSupportedException can arise.
 */
public class ColorData implements Cloneable {
    public final String topLeftAverage;
    public final String topRightAverage;
    public final String bottomLeftAverage;
    public final String bottomRightAverage;
    public final String centerAverage;
    public final String suggestedBgColor;

    public ColorData(String topLeftAverage, String topRightAverage, String bottomLeftAverage, String bottomRightAverage, String centerAverage, String suggestedBgColor) {
        this.topLeftAverage = topLeftAverage;
        this.topRightAverage = topRightAverage;
        this.bottomLeftAverage = bottomLeftAverage;
        this.bottomRightAverage = bottomRightAverage;
        this.centerAverage = centerAverage;
        this.suggestedBgColor = suggestedBgColor;
    }

    /**
     * Public, unlike Object.clone. Since every field is a final String, the new instance shares
     * the same strings and equals the original.
     */
    public Object clone() {
        return new ColorData(topLeftAverage, topRightAverage, bottomLeftAverage, bottomRightAverage, centerAverage, suggestedBgColor);
    }

    /**
     * Typed wrapper over clone(), so callers get a ColorData without casting.
     */
    public ColorData copy() {
        return (ColorData)clone();
    }

    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares getClass() rather than using instanceof, so an instance of a subclass never
        // equals a plain ColorData, even with identical fields.
        if (o == null || getClass() != o.getClass()) return false;

        ColorData colorData = (ColorData) o;

        // Each field check follows the same rule: a null field matches only a null field, and
        // otherwise String.equals decides.
        if (topLeftAverage != null ? !topLeftAverage.equals(colorData.topLeftAverage) : colorData.topLeftAverage != null)
            return false;
        if (topRightAverage != null ? !topRightAverage.equals(colorData.topRightAverage) : colorData.topRightAverage != null)
            return false;
        if (bottomLeftAverage != null ? !bottomLeftAverage.equals(colorData.bottomLeftAverage) : colorData.bottomLeftAverage != null)
            return false;
        if (bottomRightAverage != null ? !bottomRightAverage.equals(colorData.bottomRightAverage) : colorData.bottomRightAverage != null)
            return false;
        if (centerAverage != null ? !centerAverage.equals(colorData.centerAverage) : colorData.centerAverage != null)
            return false;
        // The final check is negated, so the method returns true only when suggestedBgColor
        // matches as well.
        return !(suggestedBgColor != null ? !suggestedBgColor.equals(colorData.suggestedBgColor) : colorData.suggestedBgColor != null);
    }

    public int hashCode() {
        // Folds the fields in the same order as equals, multiplying by 31 at each step, with null
        // counted as 0; for example, all-null fields hash to 0.
        int result = topLeftAverage != null ? topLeftAverage.hashCode() : 0;
        result = 31 * result + (topRightAverage != null ? topRightAverage.hashCode() : 0);
        result = 31 * result + (bottomLeftAverage != null ? bottomLeftAverage.hashCode() : 0);
        result = 31 * result + (bottomRightAverage != null ? bottomRightAverage.hashCode() : 0);
        result = 31 * result + (centerAverage != null ? centerAverage.hashCode() : 0);
        result = 31 * result + (suggestedBgColor != null ? suggestedBgColor.hashCode() : 0);
        return result;
    }

    /**
     * Null fields print as 'null' inside the quotes.
     */
    public String toString() {
        return "ColorData{" +
                "topLeftAverage='" + topLeftAverage + '\'' +
                ", topRightAverage='" + topRightAverage + '\'' +
                ", bottomLeftAverage='" + bottomLeftAverage + '\'' +
                ", bottomRightAverage='" + bottomRightAverage + '\'' +
                ", centerAverage='" + centerAverage + '\'' +
                ", suggestedBgColor='" + suggestedBgColor + '\'' +
                '}';
    }
}
