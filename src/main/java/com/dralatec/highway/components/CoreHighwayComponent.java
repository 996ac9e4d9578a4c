package com.dralatec.highway.components;

/**
 * The core Highway component, always added by HighwayConfigFactory.
 */
public class CoreHighwayComponent extends AbstractHighwayComponent {
}
