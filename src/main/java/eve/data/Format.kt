package eve.data

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/** Formats with at most [precision] decimals, dropping trailing zeros, e.g. 12.34 with 1 gives "12.3" and 12.0 gives "12". */
fun Double.toDecimalWithPrecisionAtMost(precision: Int): String =
    DecimalFormat("0." + "#".repeat(precision), DecimalFormatSymbols(Locale.US)).format(this).removeSuffix(".")

/** Formats a fraction as a percentage, e.g. 0.1234 with 1 gives "12.3%". */
fun Double.fractionAsPercentageWithPrecisionAtMost(precision: Int) = (this * 100).toDecimalWithPrecisionAtMost(precision) + "%"

/** Formats a sensor strength with one decimal at most, e.g. "12.5". */
fun Double.asSensorStrength() = toDecimalWithPrecisionAtMost(1)
