/*
 * Key listener that turns D-pad events into hooks for subclasses, all of which do nothing by
 * default. Up and down call keyUp or keyDown on every down action, including auto-repeat, and the
 * hook's return value decides whether the event is consumed. Left and right fire keyLeft or
 * keyRight once per press and are always consumed. Other keys are left unconsumed.
 */
package ru.cn.tw.stb;

import android.view.KeyEvent;
import android.view.View;

class ListKeyListener implements View.OnKeyListener {
    protected boolean keyDown() {
        return false;
    }

    protected void keyLeft() {

    }

    protected void keyRight() {

    }

    protected boolean keyUp() {
        return false;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        boolean handled = true;
        boolean keydown = event.getAction() == KeyEvent.ACTION_DOWN;
        // A repeat count of 0 marks the first down of a press, so holding left or right fires its
        // hook just once.
        boolean singleProcessDown = keydown && event.getRepeatCount() == 0;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                // Up actions of the up and down keys call no hook but stay consumed, since handled
                // starts true.
                if (keydown) {
                    handled = keyUp();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (keydown) {
                    handled = keyDown();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            // Key codes 113 and 114 are routed the same way as left and right.
            case 113:
                if (singleProcessDown) {
                    keyLeft();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case 114:
                if (singleProcessDown) {
                    keyRight();
                }
                break;
            default:
                handled = false;
        }
        return handled;
    }
}
