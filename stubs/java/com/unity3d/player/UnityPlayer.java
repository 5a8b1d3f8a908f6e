package com.unity3d.player;

/**
 * Stand-in for the Unity engine's player (Unity itself is not rebuilt): the one call that the
 * plug-in makes, printing each message on one line instead of delivering it to a game object.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String objectName, String methodName, String message) {
        System.out.println("UnitySendMessage " + objectName + " " + methodName + " " + message);
    }
}
