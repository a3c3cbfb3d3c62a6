package com.facebook.android;

/** Stand-in for the Facebook SDK (the SDK and its service can't be had here): a dialog's error. */
public class DialogError extends Throwable
{
}
