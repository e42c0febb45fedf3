package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for the Unity engine's player activity: a plain activity, since the engine and its
 * scenes are not part of this project.
 */
public class UnityPlayerActivity extends Activity {
}
