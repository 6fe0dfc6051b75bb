package ru.cn.ad.video.ui;

import android.content.Context;

import java.util.Collections;

import ru.cn.peersay.controllers.DialogsRemoteController;
import ru.cn.tw.R;

/**
 * The TV's overlay: once skipping is allowed the skip button takes the D-pad focus, and a remote
 * control app is offered the same choice as the "ad_skip" dialog, which VastPresenter dismisses
 * when the ad ends.
 */
class TVVideoMediaControl extends MobileVideoMediaControl {

    TVVideoMediaControl(Context context) {
        super(context);
    }

    @Override
    void onSkipAvailable() {
        skipButton.requestFocus();

        String skip = context.getString(R.string.ad_control_skip);
        DialogsRemoteController.sharedInstance().registerDialog(context, "ad_skip", "", skip,
                Collections.singletonList(skip), new DialogsRemoteController.DismissListener() {
                    @Override
                    public void onDismissed(int index) {
                        if (index == 0 && listener != null) {
                            listener.onSkipped();
                        }
                    }
                });
    }
}
