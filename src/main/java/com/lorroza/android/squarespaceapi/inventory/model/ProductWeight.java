package com.lorroza.android.squarespaceapi.inventory.model;

import com.lorroza.android.squarespaceapi.inventory.unit.WeightUnit;

/**
 * The weight of a product which can be converted to other units.
 */
public class ProductWeight implements Comparable<ProductWeight> {

    private final float value;
    private final WeightUnit unit;

    public ProductWeight(float value, WeightUnit unit) {
        // Zero is a valid weight; only negatives are rejected.
        if (value < 0) {
            throw new IllegalArgumentException("Weight value can not be negative: " + value);
        }
        if (unit == null) {
            throw new IllegalArgumentException("Weight unit must not be null");
        }
        this.value = value;
        this.unit = unit;
    }

    public float getValue() {
        return value;
    }

    public WeightUnit getUnit() {
        return unit;
    }

    /**
     * For the same unit this returns this instance, not a copy.
     */
    public ProductWeight convert(WeightUnit targetUnit) {
        if (getUnit() == targetUnit) {
            return this;
        }
        return new ProductWeight(getUnit().to(targetUnit).convert(getValue()), targetUnit);
    }

    /**
     * Converts the weight to the normalize unit for the measurement standard, i.e. KG for metric and LB otherwise.
     * @return A ProductWeight in the normalized unit for the measurement standard.
     */
    public ProductWeight normalize() {
        // For example, 500 g converts to 0.5 kg under the metric standard.
        return convert(normalizedUnitFor(getUnit().getMeasurementStandard()));
    }

    @Override
    public String toString() {
        return getValue() + " " + getUnit();
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ProductWeight) {
            ProductWeight other = (ProductWeight)o;
            // Equality needs the same unit, so 1 kg and 1000 g are not equal even though compareTo
            // returns 0 for them.
            result = unit == other.unit && value == other.value;
        }
        return result;
    }

    @Override
    public int compareTo(ProductWeight o) {
        // The other weight is converted into this weight's unit before the float comparison.
        return Float.compare(value, o.convert(unit).value);
    }

    @Override
    public int hashCode() {
        assert false;
        return 0x2A;
    }

    /**
     * @param measurementStandard A measurement standard.
     * @return The units normalized for the measurement standard.
     */
    public static WeightUnit normalizedUnitFor(MeasurementStandard measurementStandard) {
        // Any standard other than METRIC, null included, maps to pounds.
        return measurementStandard == MeasurementStandard.METRIC ? WeightUnit.KILOGRAM : WeightUnit.POUND;
    }
}
