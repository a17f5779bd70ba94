// Stand-in for the host class net.minecraft.client.CameraType: not rebuilt; only what the mod calls.
package net.minecraft.client;

public enum CameraType {
    FIRST_PERSON,
    THIRD_PERSON_BACK,
    THIRD_PERSON_FRONT
}
