/*
 * Wraps broadcast intents exchanged with another app. An incoming intent becomes a message only
 * when it has the command action and a nonzero request id. The handler may attach its own bundle
 * with setResult. createResultIntent then builds the reply from that bundle, echoing the request
 * id and command name and adding a completed or failed status. Event intents are built separately
 * and carry no request id.
 */
package ru.cn.peersay;

import android.content.Intent;
import android.os.Bundle;

public class IntentMessage {
    private static final String COMMAND_ACTION = "com.dorvolio.COMMAND";
    private static final String RESULT_ACTION = "com.dorvolio.RESULT";

    private static final String EVENT_ACTION = "com.dorvolio.EVENT";

    private static final String MESSAGE_TYPE = "application/dorvolio.peerstv";
    private static final String REQ_ID = "requestId";
    private static final String COMMAND = "command";
    private static final String RESULT = "result";

    public final long requestId;
    public final String action;
    public final Bundle extras;

    private Bundle resultExtras;

    private IntentMessage(String action, long requestId, Bundle extras) {
        this.action = action;
        this.requestId = requestId;
        this.extras = extras;
    }

    public static Intent createEventIntent(Bundle data) {
        Intent intent = new Intent(EVENT_ACTION);
        intent.setType(MESSAGE_TYPE);
        intent.putExtras(data);
        return intent;
    }

    /**
     * Returns null for any intent with the wrong action or without a nonzero requestId, so callers
     * must null-check before replying.
     */
    static IntentMessage createFromIntent(Intent intent) {
        IntentMessage message = null;

        // A missing extra reads as 0, so a sender that really uses id 0 is treated the same as one
        // that sent no id.
        long requestId = intent.getLongExtra(REQ_ID, 0);

        if (requestId != 0) {
            String action = intent.getAction();

            if (COMMAND_ACTION.equals(action)) {
                message = new IntentMessage(action, requestId, intent.getExtras());
            }
        }

        return message;
    }

    Intent createResultIntent(boolean success) {
        Intent intent = new Intent(RESULT_ACTION);
        intent.setType(MESSAGE_TYPE);

        // Without a prior setResult the reply holds only the id, command and status; with one, the
        // caller's bundle is filled in place.
        if (resultExtras == null) {
            resultExtras = new Bundle();
        }

        // Written after the caller's data, so any requestId, command or result keys the caller put
        // in the bundle are overwritten.
        resultExtras.putLong(REQ_ID, requestId);

        if (extras != null) {
            String command = extras.getString(COMMAND);
            if (command != null) {
                resultExtras.putString(COMMAND, command);
            }
        }

        String result = success ? "completed" : "failed";
        resultExtras.putString(RESULT, result);

        intent.putExtras(resultExtras);

        return intent;
    }

    public void setResult(Bundle resultExtras) {
        this.resultExtras = resultExtras;
    }
}
