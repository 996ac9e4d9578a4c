package com.dralatec.highway.events;

/**
 * Posted on the bus by NetworkStateReceiver when the network comes up.
 */
public class HighwayNetworkConnectedEvent {
}
