// Stand-in for the host class com.mojang.renderpearl.api.textures.FilterMode: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
