// Stand-in for the host class com.mojang.renderpearl.api.device.DeviceInfo: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(boolean isZZeroToOne) {
}
