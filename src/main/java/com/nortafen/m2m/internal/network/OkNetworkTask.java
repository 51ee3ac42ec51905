package com.nortafen.m2m.internal.network;

/**
 * The M2M network task. Log names its log tag after this class.
 */
public class OkNetworkTask {
}
