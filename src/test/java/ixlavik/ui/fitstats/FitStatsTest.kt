/*
 * Shows the stats panel for a Rifter fit and checks that its numbers, found by test tag, follow
 * changes made to the fit after it is shown.
 */
package ixlavik.ui.fitstats

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import eve.data.*
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.SkillSet
import ixlavik.setIxlavikContent
import org.junit.Rule
import org.junit.Test

class FitStatsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun showsAndFollowsTheFitsNumbers() {
        val data = IxlavikContext.eveData
        val fit = Fit(data, data.shipTypeByName.getValue("Rifter"), SkillSet.ALL_V)
        // 11 damage x 2.2 x 1.25 (hull) x 1.15 (skill) / 1.8 s
        fun fitGun(i: Int) = fit.setCharge(
            fit.fitModule(ModuleSlotType.HIGH, i, data.typeByName.getValue("125mm Gatling AutoCannon I") as ModuleType),
            data.typeByName.getValue("EMP S") as ChargeType,
        )
        fitGun(0)
        rule.setIxlavikContent { FitStats(fit, Modifier) }
        rule.onNodeWithTag("stat:cpu").assertTextEquals("4 / 162.5 tf")
        // One gun: 11 × 2.2 × 1.25 × 1.15 / 1.8 is about 19.33, shown as 19.3.
        rule.onNodeWithTag("stat:moduledps").assertTextEquals("19.3")
        rule.onNodeWithTag("stat:armor:1").assertTextEquals("50%")
        // The second gun is fitted through runOnIdle, and the panel must follow with doubled
        // numbers: CPU goes from 4 to 8, and DPS from 19.33 to 38.66, shown as 38.7.
        rule.runOnIdle { fitGun(1) }
        rule.onNodeWithTag("stat:cpu").assertTextEquals("8 / 162.5 tf")
        rule.onNodeWithTag("stat:moduledps").assertTextEquals("38.7")
    }
}
