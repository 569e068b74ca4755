/*
 * Lists length units, each tagged with a metric or imperial standard and its size in meters, and
 * hands out converters between any two of them. When the class initializes, buildUnitConverters
 * gathers the meter factor of every constant into a map and passes it once to
 * UnitConverter.createConverters. After that, to() only looks up the prebuilt converter for a
 * source/target pair.
 */
package com.lorroza.android.squarespaceapi.inventory.unit;

import com.lorroza.android.squarespaceapi.inventory.converter.UnitConverter;
import com.lorroza.android.squarespaceapi.inventory.model.MeasurementStandard;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Length/distance units and their relation to meters. Standard SI length unit is meters.
 */
public enum LengthUnit {
    METER(MeasurementStandard.METRIC, new BigDecimal("1.0")),
    /**
     * Factors are built from decimal strings, so each is an exact BigDecimal with no binary
     * rounding; ".01" is exactly 0.01.
     */
    CENTIMETER(MeasurementStandard.METRIC, new BigDecimal(".01")),
    MILLIMETER(MeasurementStandard.METRIC, new BigDecimal("0.001")),
    YARD(MeasurementStandard.IMPERIAL, new BigDecimal("0.9144")),
    FOOT(MeasurementStandard.IMPERIAL, new BigDecimal("0.3048")),
    INCH(MeasurementStandard.IMPERIAL, new BigDecimal("0.0254"));

    /**
     * Enum constants are created before this static field, so values() inside buildUnitConverters
     * already sees all six units.
     */
    private static final UnitConverter.UnitConverters<LengthUnit> CONVERTERS = buildUnitConverters();

    private final MeasurementStandard measurementStandard;
    private final BigDecimal meters;

    private LengthUnit(MeasurementStandard measurementStandard, BigDecimal meters) {
        this.measurementStandard = measurementStandard;
        this.meters = meters;
    }

    public MeasurementStandard getMeasurementStandard() {
        return this.measurementStandard;
    }

    /**
     * Returns the shared converter for the (this, targetUnit) pair instead of building one per
     * call; FOOT and INCH factors, 0.3048 and 0.0254, relate as 12 to 1.
     */
    public UnitConverter<LengthUnit> to(LengthUnit targetUnit) {
        return CONVERTERS.get(this, targetUnit);
    }

    private static UnitConverter.UnitConverters<LengthUnit> buildUnitConverters() {
        Map<LengthUnit, BigDecimal> lengthUnits = new HashMap<LengthUnit, BigDecimal>();
        for (LengthUnit lengthUnit : LengthUnit.values()) {
            lengthUnits.put(lengthUnit, lengthUnit.meters);
        }

        return UnitConverter.createConverters(LengthUnit.class, lengthUnits);
    }
}
