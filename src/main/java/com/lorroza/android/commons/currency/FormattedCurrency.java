package com.lorroza.android.commons.currency;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.AbstractMap;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Formats an amount with its currency symbol, optionally scaled into k/M/G/T/P/E units. The
 * formatters are static and shared by all instances, and are reconfigured whenever the currency
 * code changes.
 */
public class FormattedCurrency {

    /**
     * Keys are unit thresholds. floorEntry picks the largest threshold not above the value, e.g.
     * 2.5e6 maps to 1e6 "M" and anything from 1e18 up maps to "E".
     */
    private static final NavigableMap<Float, String> SUFFIXES = new TreeMap<>();
    private static final float MINIMUM_SUFFIX_VALUE = 1000;

    private static final Map<String, DecimalFormat> FORMAT_MAP;
    /**
     * Currency code the shared formatters are currently configured for.
     */
    private static String lastCurrencyCode;

    private final BigDecimal amount;
    private final Currency currency;

    static {
        SUFFIXES.put(MINIMUM_SUFFIX_VALUE, "k");
        SUFFIXES.put(1e6F, "M");
        SUFFIXES.put(1e9F, "G");
        SUFFIXES.put(1e12F, "T");
        SUFFIXES.put(1e15F, "P");
        SUFFIXES.put(1e18F, "E");
        FORMAT_MAP = new HashMap<>();
    }

    /**
     * Currency.getInstance throws IllegalArgumentException for a code that is not ISO 4217, and
     * NullPointerException for null.
     */
    public FormattedCurrency(BigDecimal amount, String currencyCode) {
        this.amount = amount;
        this.currency = Currency.getInstance(currencyCode);
    }

    /**
     * Formatted with a currency value that uses the decimal precision specified by Currency.
     *
     * @return i.e. $123.24
     */
    public String format() {
        // Must run before any lookup, because FORMAT_MAP stays empty until the first reset fills
        // it.
        // The formatters are shared, so they are set up and used under the lock that resets them.
        synchronized (FormattedCurrency.class) {
            resetFormatMapIfCurrencyChange(currency);
            DecimalFormat df = FORMAT_MAP.get("");
            df.setMaximumFractionDigits(currency.getDefaultFractionDigits());
            df.setMinimumFractionDigits(currency.getDefaultFractionDigits());
            return df.format(amount.floatValue());
        }
    }

    /**
     * This will always return a formatted string that has forced minimum/maximum decimal places set. It does not ever
     * try to abbreviate into units of 'thousands', 'millions'. It's just the raw value formatted.
     *
     * @param digits force this many digits minimum/maximum on the output
     * @return i.e. $12.45
     */
    public String formatForceDecimal(int digits) {
        resetFormatMapIfCurrencyChange(currency);
        return formatInternal(amount.floatValue(), digits, "");
    }

    /**
     * Formatted based on significant digits, shorten into units (k, M, T, etc) if applicable.
     *
     * @return i.e. $123k, $12.21k
     */
    public String formatWithSuffix() {
        Map.Entry<Float, String> formattingValues = getFormattingValues(amount.floatValue());
        int digits = currency.getDefaultFractionDigits();

        //Do not pad if the value will be abbreviated
        if (!formattingValues.getValue().isEmpty()) {
            digits = getSignificantDigits();
        }

        return formatInternal(formattingValues.getKey(), digits, formattingValues.getValue());
    }

    /**
     * Formatted WITHOUT skipping any significant digits. Abbreviate into units if applicable (ie: $123.00k, $12.01k)
     *
     * @return i.e. $123.00k (when initialized with 123000)
     */
    public String formatWithSuffixForceDecimal(int decimalPlaces) {
        Map.Entry<Float, String> formattingValues = getFormattingValues(amount.floatValue());
        return formatInternal(formattingValues.getKey(), decimalPlaces, formattingValues.getValue());
    }

    /**
     * This will always return a formatted string that has forced a number of decimal places. It will force the value
     * to be on the unit chosen by 'suffixScalarValue' (i.e. 'thousands', or 'millions'), regardless of the scale of
     * the value itself. Values of 'suffixScalarValue' below 1000 give no unit.
     *
     * @param decimalPlaces     force this many digits minimum/maximum on the output
     * @param suffixScalarValue use this number to determine the scale unit. I.e. if you pass 1000000 (for millions),
     *                          'M' will always be appended and the number scaled down to units of millions.
     */
    public String formatForceDecimalAndSuffix(int decimalPlaces, float suffixScalarValue) {
        Map.Entry<Float, String> formattingValues = getFormattingValues(amount.floatValue(), suffixScalarValue);
        return formatInternal(formattingValues.getKey(), decimalPlaces, formattingValues.getValue());
    }

    // Always uses the context's Currency to prepend the correct currency symbol ('$', '€', etc)
    private String formatInternal(float value, int decimalPlaces, String suffix) {
        synchronized (FormattedCurrency.class) {
            resetFormatMapIfCurrencyChange(currency);
            // Keyed by suffix. After the reset, "" and every suffix in SUFFIXES are present.
            DecimalFormat df = FORMAT_MAP.get(suffix);
            df.setMinimumFractionDigits(decimalPlaces);
            df.setMaximumFractionDigits(decimalPlaces);
            return df.format(value);
        }
    }

    // Return the value scaled to the unit chosen by suffixScalarValue, with that unit's suffix
    private AbstractMap.SimpleEntry<Float, String> getFormattingValues(float value, float suffixScalarValue) {
        // Scalars below 1000 give no unit. Otherwise the scalar snaps down to a defined unit
        // regardless of the value's own size, e.g. 5e6 gives 1e6 "M".
        return suffixScalarValue < MINIMUM_SUFFIX_VALUE
                ? new AbstractMap.SimpleEntry<>(value, "")
                : calculateTruncatedValue(value, SUFFIXES.floorEntry(suffixScalarValue));
    }

    // Return the unit of value (if applicable) the passed in value would be given a suffix value
    private AbstractMap.SimpleEntry<Float, String> getFormattingValues(float value) {
        // Exactly 1000 stays unabbreviated; only larger values get a unit. Negative amounts are
        // never abbreviated.
        return value <= MINIMUM_SUFFIX_VALUE
                ? new AbstractMap.SimpleEntry<>(value, "")
                : calculateTruncatedValue(value, SUFFIXES.floorEntry(value));
    }

    // Scale the value by the entry's divisor and pair it with the entry's suffix
    private AbstractMap.SimpleEntry<Float, String> calculateTruncatedValue(
            float value,
            Map.Entry<Float, String> currencyEntry) {

        Float divideBy = currencyEntry.getKey();
        String suffix = currencyEntry.getValue();
        return new AbstractMap.SimpleEntry<>(calculateTruncatedValue(value, divideBy), suffix);
    }

    // Shorten the value by the value of what we're dividing by
    private float calculateTruncatedValue(float value, float divideBy) {
        // The net result is value / divideBy, e.g. 123000 / 100 = 1230, then 1230 / 10 = 123.
        float truncatedValue = value / (divideBy / 10);
        boolean shouldDecimalPlace = truncatedValue < 100 && truncatedValue / 10 != truncatedValue / 10;
        return shouldDecimalPlace ? truncatedValue / 10 : truncatedValue / 10;
    }

    /**
     * Returns 0, 1 or 2: the fraction digits needed to show the scaled amount to two places
     * without trailing zeros. E.g. 12000 -> "12.00" -> 0, 12100 -> "12.10" -> 1, 12340 -> "12.34"
     * -> 2.
     */
    public int getSignificantDigits() {
        float truncatedValue = amount.floatValue();
        // Uses the same threshold and scaling as getFormattingValues, so the digit count matches
        // what formatWithSuffix displays.
        if (amount.floatValue() > MINIMUM_SUFFIX_VALUE) {
            Map.Entry<Float, String> e = SUFFIXES.floorEntry(amount.floatValue());
            Float divideBy = e.getKey();
            truncatedValue = calculateTruncatedValue(amount.floatValue(), divideBy);
        }

        // Locale.US keeps ASCII digits, so the trailing "0" checks hold under any default locale.
        String valueStr = String.format(Locale.US, "%.2f", truncatedValue);
        if (valueStr.endsWith("00")) {
            return 0;
        }

        return valueStr.endsWith("0") ? 1 : 2;
    }

    /**
     * Returns the unit threshold the amount would be truncated at. I.e. an amount of 300000 would be truncated in
     * units of 1000 ('k'), so the granularity is 1000. Returns 0 if the value was not truncated.
     */
    public float getGranularity() {
        // Not truncated, so this value is quite literal
        if (amount.floatValue() <= MINIMUM_SUFFIX_VALUE) {
            return 0;
        } else {
            Map.Entry<Float, String> e = SUFFIXES.floorEntry(amount.floatValue());
            // E.g. 300000 gives 1000 and 2.5e9 gives 1e9.
            return e.getKey();
        }
    }

    /**
     * Rebuilds the shared formatters whenever the currency differs from the last one used.
     */
    private static synchronized void resetFormatMapIfCurrencyChange(Currency currency) {
        // Also the first-use path, since lastCurrencyCode is null until the first call.
        if (lastCurrencyCode == null || !lastCurrencyCode.equals(currency.getCurrencyCode())) {
            lastCurrencyCode = currency.getCurrencyCode();
            // Fresh formatters for the default locale, so symbol placement and separators follow
            // the device locale. Only the currency is overridden below.
            FORMAT_MAP.put("", (DecimalFormat) NumberFormat.getCurrencyInstance());
            FORMAT_MAP.put("k", (DecimalFormat) NumberFormat.getCurrencyInstance());
            FORMAT_MAP.put("M", (DecimalFormat) NumberFormat.getCurrencyInstance());
            FORMAT_MAP.put("G", (DecimalFormat) NumberFormat.getCurrencyInstance());
            FORMAT_MAP.put("T", (DecimalFormat) NumberFormat.getCurrencyInstance());
            FORMAT_MAP.put("P", (DecimalFormat) NumberFormat.getCurrencyInstance());
            FORMAT_MAP.put("E", (DecimalFormat) NumberFormat.getCurrencyInstance());
            for (String key : FORMAT_MAP.keySet()) {
                DecimalFormat df = FORMAT_MAP.get(key);
                df.setCurrency(currency);
                // The unit letter goes in front of any existing locale suffix, e.g. a suffix of "
                // €" becomes "k €", for positive and negative amounts. The "" key leaves the suffix
                // unchanged.
                df.setPositiveSuffix(key + df.getPositiveSuffix());
                df.setNegativeSuffix(key + df.getNegativeSuffix());
            }
        }
    }
}
