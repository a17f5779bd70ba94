// Stand-in for the host class com.mojang.renderpearl.api.pipeline.CompareOp: not rebuilt; only what the mod calls.
package com.mojang.renderpearl.api.pipeline;

public enum CompareOp {
    GREATER_THAN_OR_EQUAL
}
