package ru.cn.peersay.controllers;

import android.content.Context;

import ru.cn.peersay.IntentMessage;

/**
 * Handles a remote command; returns true when the command was handled. A result is set through
 * {@link IntentMessage#setResult(android.os.Bundle)}.
 */
public interface RemoteIntentController {
	boolean handleMessage(Context context, IntentMessage message);
}
