/*
 * Lists weight units, each tagged with a metric or imperial standard and its size in kilograms,
 * and hands out converters between any two of them. The kilogram factors of all constants are
 * collected once into a map and handed to UnitConverter.createConverters at class initialization.
 * to() then fetches the prebuilt converter for the requested pair.
 */
package com.lorroza.android.squarespaceapi.inventory.unit;

import com.lorroza.android.squarespaceapi.inventory.converter.UnitConverter;
import com.lorroza.android.squarespaceapi.inventory.model.MeasurementStandard;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Weight units and their relation to kilogram (which is the base SI unit)
 */
public enum WeightUnit {

    KILOGRAM(MeasurementStandard.METRIC, new BigDecimal("1.0")),
    GRAM(MeasurementStandard.METRIC, new BigDecimal(".001")),
    MILLIGRAM(MeasurementStandard.METRIC, new BigDecimal("0.000001")),
    POUND(MeasurementStandard.IMPERIAL, new BigDecimal("0.45359237")),
    /**
     * OUNCE's factor is POUND's divided by 16: 0.45359237 / 16 = 0.028349523125, written out
     * exactly as a decimal string.
     */
    OUNCE(MeasurementStandard.IMPERIAL, new BigDecimal("0.028349523125")),

    /**
     * The trailing comma and lone semicolon close the constant list, so a new unit can be added
     * above without touching this line.
     */
    ;

    /**
     * Built after all constants exist, so the converter table covers every unit; to() depends on
     * this being non-null.
     */
    private static final UnitConverter.UnitConverters<WeightUnit> CONVERTERS = buildUnitConverters();

    private final BigDecimal kilograms;
    private final MeasurementStandard measurementStandard;

    private WeightUnit(MeasurementStandard measurementStandard, BigDecimal kilograms) {
        this.kilograms = kilograms;
        this.measurementStandard = measurementStandard;
    }

    public UnitConverter<WeightUnit> to(WeightUnit targetUnit) {
        return CONVERTERS.get(this, targetUnit);
    }

    public MeasurementStandard getMeasurementStandard() {
        return this.measurementStandard;
    }

    private static UnitConverter.UnitConverters<WeightUnit> buildUnitConverters() {
        Map<WeightUnit, BigDecimal> weightUnits = new HashMap<WeightUnit, BigDecimal>();
        for (WeightUnit weightUnit : WeightUnit.values()) {
            weightUnits.put(weightUnit, weightUnit.kilograms);
        }

        return UnitConverter.createConverters(WeightUnit.class, weightUnits);
    }
}
