package ixlavik.utils

/** The order of EVE's meta groups by id: Tech I, Storyline, Tech II, Faction, Deadspace, Officer, Tech III, Abyssal. */
val metaGroupOrder: Map<Int, Int> = listOf(1, 3, 2, 4, 6, 5, 14, 15).withIndex().associate { (order, id) -> id to order }
