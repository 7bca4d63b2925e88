// Stand-in for Create's BottomlessItemHandler: a creative crate's endless item handler.
package com.simibubi.create.content.logistics.crate;

import net.neoforged.neoforge.items.ItemStackHandler;

public class BottomlessItemHandler extends ItemStackHandler {}
