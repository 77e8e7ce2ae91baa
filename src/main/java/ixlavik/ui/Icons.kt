/*
 * Supplies the composable icons used across the UI, grouped in one stateless object. Item types
 * and market groups draw bitmap PNGs loaded from resources by their icon id, and draw nothing when
 * the id is null. Every other function draws a vector, either from the theme's `iconStyle` or
 * `autoMirroredIconStyle` sets or from an XML resource. The module, drone and enabled-state
 * functions each map their input onto four shared state helpers. Those helpers differ only in the
 * resource path, description and tint they pass to `ItemStateIconImpl`.
 */
package ixlavik.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.height
import androidx.compose.material.Icon
import androidx.compose.material.icons.automirrored.outlined.Input
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Cancel
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material.icons.outlined.DoneAll
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.IosShare
import androidx.compose.material.icons.outlined.KeyboardArrowDown
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.LinkOff
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.ModeEdit
import androidx.compose.material.icons.outlined.MoveDown
import androidx.compose.material.icons.outlined.MoveUp
import androidx.compose.material.icons.outlined.QueryStats
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material.icons.outlined.Remove
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.Storefront
import androidx.compose.material.icons.outlined.SyncAlt
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.fitting.Module

object Icons {
    @Composable
    fun EveItemType(itemType: EveItemType, modifier: Modifier = Modifier) {
        // A null `iconId` emits no node, so the caller's layout gets no element and the modifier
        // is never applied. An id of 123 resolves to "icons/items/123.png".
        itemType.iconId?.let { iconId ->
            Image(
                bitmapResourcePainter("icons/items/$iconId.png"),
                itemType.name,
                if (itemType.isIconRendering) modifier.clip(IxlavikTheme.eveTypeRenderingClip) else modifier
            )
        }
    }

    @Composable
    fun MarketGroup(
        marketGroup: MarketGroup,
        modifier: Modifier = Modifier
    ) {
        // Market icons are read from their own "icons/market" folder, so an item and a market
        // group with the same numeric id load different files. A null id draws nothing, as for
        // item types.
        marketGroup.iconId?.let { iconId ->
            Image(
                bitmapResourcePainter("icons/market/$iconId.png"),
                marketGroup.name,
                modifier
            )
        }
    }

    @Composable
    fun Copy() {
        Icon(IxlavikTheme.iconStyle.ContentCopy)
    }

    @Composable
    fun CopyWithOptions() {
        Icon(xmlResourceImageVector("icons/copy_with_options.xml"))
    }

    @Composable
    fun Paste() {
        Icon(IxlavikTheme.iconStyle.ContentPaste)
    }

    @Composable
    fun Cut() {
        Icon(IxlavikTheme.iconStyle.ContentCut)
    }

    @Composable
    fun Duplicate() {
        Icon(xmlResourceImageVector("icons/duplicate.xml"))
    }

    @Composable
    fun Delete() {
        Icon(xmlResourceImageVector("icons/delete.xml"))
    }

    @Composable
    fun Edit() {
        Icon(IxlavikTheme.iconStyle.Edit)
    }

    @Composable
    fun Share() {
        Icon(IxlavikTheme.iconStyle.IosShare)
    }

    /**
     * The auto-mirrored set flips this glyph in right-to-left layouts.
     */
    @Composable
    fun OpenInNew() {
        Icon(IxlavikTheme.autoMirroredIconStyle.OpenInNew)
    }

    @Composable
    fun ImportFromFile() {
        Icon(IxlavikTheme.iconStyle.FileOpen)
    }

    @Composable
    fun PlusOne() {
        Icon(xmlResourceImageVector("icons/plus_one.xml"))
    }

    @Composable
    fun MinusOne() {
        Icon(xmlResourceImageVector("icons/minus_one.xml"))
    }

    @Composable
    fun AddToCargo() {
        Icon(xmlResourceImageVector("icons/add_to_cargo.xml"))
    }

    @Composable
    fun PackForBattle() {
        Icon(xmlResourceImageVector("icons/pack_for_battle.xml"))
    }

    @Composable
    fun EditMutation() {
        Icon(IxlavikTheme.iconStyle.ModeEdit)
    }

    /**
     * Undo comes from the auto-mirrored set, so its arrow direction follows layout direction.
     */
    @Composable
    fun RevertMutation() {
        Icon(IxlavikTheme.autoMirroredIconStyle.Undo)
    }

    @Composable
    fun SpoolupCycles(modifier: Modifier = Modifier) {
        Icon(xmlResourceImageVector("icons/spoolup_cycles.xml"), modifier = modifier)
    }

    @Composable
    fun EnableAll() {
        Icon(IxlavikTheme.iconStyle.DoneAll)
    }

    @Composable
    fun DisableAll() {
        Icon(IxlavikTheme.iconStyle.RemoveDone)
    }

    @Composable
    fun ModuleState(state: Module.State, modifier: Modifier = Modifier) {
        // The `when` covers all four `Module.State` values with no else branch. Adding a state
        // therefore fails compilation until it is mapped here.
        when (state) {
            Module.State.OFFLINE -> OfflineItem(modifier)
            Module.State.ONLINE -> OnlineItem(modifier)
            Module.State.ACTIVE -> ActiveItem(modifier)
            Module.State.OVERLOADED -> OverloadedItem(modifier)
        }
    }

    @Composable
    fun DroneGroupState(isActive: Boolean, modifier: Modifier = Modifier) {
        // Drone groups have no offline icon: an inactive group shows the online icon.
        if (isActive) {
            ActiveItem(modifier)
        } else {
            OnlineItem(modifier)
        }
    }

    @Composable
    fun ItemEnabledState(enabled: Boolean, modifier: Modifier = Modifier) {
        // Here the inactive case maps to the offline icon instead, so a disabled item reads as
        // switched off rather than merely idle.
        if (enabled) {
            ActiveItem(modifier)
        } else {
            OfflineItem(modifier)
        }
    }

    @Composable
    fun OfflineItem(modifier: Modifier = Modifier) {
        // The description says "Module" even when `DroneGroupState` or `ItemEnabledState` reach
        // this helper. Screen readers therefore announce module wording for drones and items too.
        ItemStateIconImpl("icons/item_offline.xml", "Module is offline", Color(209, 66, 44), modifier)
    }

    @Composable
    fun OnlineItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl("icons/item_online.xml", "Module is online", Color(180, 170, 80), modifier)
    }

    @Composable
    fun ActiveItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl("icons/item_active.xml", "Module is active", Color(0, 170, 0), modifier)
    }

    @Composable
    fun OverloadedItem(modifier: Modifier = Modifier) {
        ItemStateIconImpl("icons/item_overloaded.xml", "Module is overloaded", Color(219, 115, 76), modifier)
    }

    @Composable
    fun Info(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)
    }

    @Composable
    fun EveItemInfo(contentDescription: String? = null, modifier: Modifier = Modifier) {
        // This draws the same vector as `Info`. It is a separate entry point, so item-info buttons
        // can change their icon without touching general info icons.
        Icon(IxlavikTheme.iconStyle.Info, contentDescription, modifier)
    }

    @Composable
    fun Search(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Search, contentDescription, modifier)
    }

    /**
     * This is a plain property, not a composable, so it is read once when `Icons` is first
     * initialized. Later changes to `IxlavikTheme.iconStyle` will not reach callers holding this
     * value.
     */
    val MenuImageVector: ImageVector = IxlavikTheme.iconStyle.Menu

    @Composable
    fun Settings(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Settings, contentDescription, modifier)
    }

    @Composable
    fun Market(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Storefront, contentDescription, modifier)
    }

    @Composable
    fun Graphs(contentDescription: String? = null, modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.QueryStats, contentDescription, modifier)
    }

    @Composable
    fun DefaultSkillSet(modifier: Modifier = Modifier) {
        // Only the height is fixed from the theme's sizes. The width follows from the icon's own
        // sizing and the caller's modifier.
        Icon(
            IxlavikTheme.iconStyle.Star,
            null,
            modifier = modifier.height(IxlavikTheme.sizes.defaultSkillSetIcon)
        )
    }

    @Composable
    fun MoveUp() {
        Icon(IxlavikTheme.iconStyle.MoveUp)
    }

    @Composable
    fun MoveDown() {
        Icon(IxlavikTheme.iconStyle.MoveDown)
    }

    @Composable
    fun Add() {
        Icon(IxlavikTheme.iconStyle.Add)
    }

    @Composable
    fun Remove() {
        Icon(IxlavikTheme.iconStyle.Remove)
    }

    @Composable
    fun ApplyCrossFitFriendlyEffects() {
        Icon(IxlavikTheme.iconStyle.SyncAlt)
    }

    @Composable
    fun Cancel(modifier: Modifier = Modifier) {
        Icon(IxlavikTheme.iconStyle.Cancel, modifier = modifier)
    }

    @Composable
    fun Grouped(grouped: Boolean, modifier: Modifier) {
        // The icon shows the current grouping: Link when grouped, LinkOff when not. Unlike most
        // functions here, the modifier has no default and must be passed.
        Icon(if (grouped) IxlavikTheme.iconStyle.Link else IxlavikTheme.iconStyle.LinkOff, modifier = modifier)
    }

    @Composable
    fun TreeListExpandCollapse(expanded: Boolean, modifier: Modifier) {
        // The down arrow needs no mirroring. The collapsed right arrow comes from the
        // auto-mirrored set so it points toward the row's content in right-to-left layouts.
        Icon(
            imageVector = if (expanded) {
                IxlavikTheme.iconStyle.KeyboardArrowDown
            } else {
                IxlavikTheme.autoMirroredIconStyle.KeyboardArrowRight
            },
            contentDescription = if (expanded) {
                "Expanded"
            } else {
                "Collapsed"
            },
            modifier = modifier
        )
    }

    @Composable
    fun Tournaments(modifier: Modifier) {
        Icon(
            IxlavikTheme.iconStyle.EmojiEvents,
            modifier = modifier
        )
    }

    @Composable
    fun LoadCharges() {
        // Input is auto-mirrored, so the arrow entering the box flips with layout direction.
        Icon(IxlavikTheme.autoMirroredIconStyle.Input)
    }

    @Composable
    fun Warning(modifier: Modifier = Modifier) {
        // The tint comes from the base palette's warning colour. The null description marks the
        // icon as decorative, so nearby text must convey the warning.
        Icon(
            IxlavikTheme.iconStyle.Warning,
            null,
            modifier,
            IxlavikTheme.colors.base().warningContent
        )
    }

    @Composable
    fun Ok(modifier: Modifier = Modifier) {
        // This mirrors `Warning` but uses the success colour, so the two can sit side by side as
        // status markers.
        Icon(
            IxlavikTheme.iconStyle.Check,
            null,
            modifier,
            IxlavikTheme.colors.base().successContent
        )
    }
}
