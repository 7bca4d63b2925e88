// Stand-in for Create's FactoryPanelRenderer: the factory gauge renderer the mod hooks.
package com.simibubi.create.content.logistics.factoryBoard;

public class FactoryPanelRenderer {}
