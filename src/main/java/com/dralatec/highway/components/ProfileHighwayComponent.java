package com.dralatec.highway.components;

/**
 * The Profile module's Highway component, added by HighwayConfigFactory.
 */
public class ProfileHighwayComponent extends AbstractHighwayComponent {
}
