/*
 * Supplies a ship type's name as a plain function value.
 */
package ixlavik.ui

import eve.data.ShipType

private object ShipTypeNameGetter : (ShipType) -> String {
  override fun invoke(shipType: ShipType): String = shipType.name
}
