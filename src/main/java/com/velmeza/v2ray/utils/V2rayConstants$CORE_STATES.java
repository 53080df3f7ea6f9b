package com.velmeza.v2ray.utils;

/**
 * Ordinals follow declaration order: RUNNING 0, IDLE 1, STOPPED 2.
 */
public enum V2rayConstants$CORE_STATES {
    RUNNING,
    IDLE,
    STOPPED;
}
