package com.unity3d.player;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the Unity engine's UnityPlayer, with only the members the plug-in uses. In a game
 * Unity supplies the real class; this one keeps each message it is sent, in order, as
 * {gameObject, method, message}, so the example can print them and tests can read them.
 */
public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String[]> messages = new CopyOnWriteArrayList<>();

    /**
     * Only records the message; Unity delivers it to the named GameObject.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        messages.add(new String[] {gameObject, method, message});
    }
}
