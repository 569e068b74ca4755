/*
 * Converts quantities between two constants of one enum by multiplying with a fixed factor, kept
 * as a BigDecimal and as a float copy for the float overload. The factor is either given directly
 * or derived as sourceRatio / targetRatio from each unit's ratio to a common base.
 * createConverters builds every pair from such a ratio map into a flat array indexed by ordinals
 * and serves lookups through UnitConverters.
 */
package com.lorroza.android.squarespaceapi.inventory.converter;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

/**
 * A utility class to convert units.
 *
 * @param <K> Unit.
 */
public class UnitConverter<K extends Enum<K>> {

    private final K sourceUnit;
    private final K targetUnit;
    private final BigDecimal conversionMultiplier;
    private final float floatConversionMultiplier;

    public UnitConverter(K sourceUnit, K targetUnit, BigDecimal conversionMultiplier) {
        this.sourceUnit = sourceUnit;
        this.targetUnit = targetUnit;
        this.conversionMultiplier = conversionMultiplier;
        floatConversionMultiplier = conversionMultiplier.floatValue();
    }

    public UnitConverter(K sourceUnit, BigDecimal sourceUnitRelativeRatio, K targetUnit, BigDecimal targetUnitRelativeRatio) {
        // The 34-digit context avoids the ArithmeticException an exact divide throws for
        // non-terminating quotients; with gram = 1 and kilogram = 1000, kilogram to gram is 1000/1
        // = 1000 and gram to kilogram is 1/1000 = 0.001. A zero target ratio still throws.
        this(sourceUnit, targetUnit, sourceUnitRelativeRatio.divide(targetUnitRelativeRatio, new MathContext(MathContext.DECIMAL128.getPrecision())));
    }

    public K getSourceUnit() {
        return sourceUnit;
    }

    public K getTargetUnit() {
        return targetUnit;
    }

    public float convert(float value) {
        // When both units are the same, the value is returned untouched, so the float factor's
        // rounding never applies.
        return sourceUnit == targetUnit ? value : value * floatConversionMultiplier;
    }

    public BigDecimal convert(BigDecimal value) {
        return sourceUnit == targetUnit ? value : conversionMultiplier.multiply(value);
    }

    public BigDecimal convert(BigDecimal value, MathContext mc) {
        return sourceUnit == targetUnit ? value : conversionMultiplier.multiply(value, mc);
    }

    /**
     * @param unitsWithRelativeRatios For each unit, the ratio to some common constant, such as grams.
     * @param <K> Unit.
     * @return A set of converts for unit to the other.
     */
    public static <K extends Enum<K>> UnitConverters<K> createConverters(Class<K> unitClass, Map<K, BigDecimal> unitsWithRelativeRatios) {
        final int enumSize = unitClass.getEnumConstants().length;
        // One slot per ordered pair of enum constants; pairs with a unit missing from the map stay
        // null, so get returns null for them.
        final UnitConverter<K>[] unitConvertersArray = new UnitConverter[enumSize * enumSize];

        for (K sourceUnit : unitsWithRelativeRatios.keySet()) {
            for (K targetUnit : unitsWithRelativeRatios.keySet()) {
                BigDecimal sourceUnitRelativeRatio = unitsWithRelativeRatios.get(sourceUnit);
                BigDecimal targetUnitRelativeRatio = unitsWithRelativeRatios.get(targetUnit);
                UnitConverter<K> converter = new UnitConverter<>(sourceUnit, sourceUnitRelativeRatio, targetUnit, targetUnitRelativeRatio);
                int index = converterIndex(enumSize, sourceUnit, targetUnit);
                unitConvertersArray[index] = converter;
            }
        }

        UnitConverters<K> unitConverters = new UnitConverters<K>() {
            @Override
            public UnitConverter<K> get(K sourceUnit, K targetUnit) {
                return unitConvertersArray[converterIndex(enumSize, sourceUnit, targetUnit)];
            }
        };

        // Keeps a reference to the conversion array.
        return unitConverters;
    }

    private static <K extends Enum<K>> int converterIndex(final int enumSize, K sourceUnit, K targetUnit) {
        // Row-major index: with 3 constants, source ordinal 2 and target ordinal 1 give 2 * 3 + 1
        // = 7.
        return sourceUnit.ordinal() * enumSize + targetUnit.ordinal();
    }

    public interface UnitConverters<K extends Enum<K>> {
        UnitConverter<K> get(K sourceUnit, K targetUnit);
    }
}
