package com.dralatec.highway.components;

/**
 * The Store module's Highway component, added by HighwayConfigFactory.
 */
public class StoreHighwayComponent extends AbstractHighwayComponent {
}
