package eve.data.ordering

import eve.data.ImplantType

/** Orders numbered implants by the number that ends their name, e.g. "... RF-901" before "... RF-906". */
val IMPLANT_NUMBERS_COMPARATOR: Comparator<ImplantType> = compareBy { Regex("""(\d+)$""").find(it.name)?.value?.toInt() }

/**
 * A name whose part after the last "- " is not a listed grade gets null, and compareBy sorts null
 * before every graded name.
 */
private val LEARNING_GRADES = listOf("Basic", "Standard", "Improved", "Advanced", "Elite")

/** Orders learning implants by grade, e.g. "Ocular Filter - Basic" before "Ocular Filter - Improved". */
val LEARNING_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    compareBy { LEARNING_GRADES.indexOf(it.name.substringAfterLast("- ", "")).takeIf { i -> i >= 0 } }

/**
 * The sort key is the index of the name's first word here; names that start otherwise get null and
 * come first.
 */
private val PIRATE_GRADES = listOf("Low-grade", "Mid-grade", "High-grade")

/** Orders the implants of one slot in pirate sets by grade, e.g. "Low-grade Slave Alpha" before "High-grade Slave Alpha". */
val SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR: Comparator<ImplantType> =
    compareBy { PIRATE_GRADES.indexOf(it.name.substringBefore(' ')).takeIf { i -> i >= 0 } }
