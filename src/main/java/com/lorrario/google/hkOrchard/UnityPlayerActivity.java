/*
 * Adds nothing of its own to UnityPlayerNativeActivity and only provides this class name.
 */
package com.lorrario.google.hkOrchard;

public class UnityPlayerActivity extends UnityPlayerNativeActivity
{
}
