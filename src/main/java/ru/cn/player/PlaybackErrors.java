/*
 * Turns a playback error pair (what, extra) into a message string from the app's resources.
 * Unmatched pairs get a default message.
 */
package ru.cn.player;

import android.content.Context;

public class PlaybackErrors {
    public static String errorMessage(Context context, int what, int extra){
        // Default message for any pair not matched below.
        String message = context.getString(2131624103);

        // With extra 0, only what 1001 has its own message.
        if(extra == 0){
            switch (what){
                case 1001:
                    message = context.getString(2131624101);
                break;
            }
        }else if(extra == 5){
            switch (what){
                case 756:
                    message = context.getString(2131624092);
                    break;
                case 750:
                    message = context.getString(2131624095);
                    break;
                case 751:
                    message = context.getString(2131624096);
                    break;
                case 752:
                    message = context.getString(2131624099);
                    break;
                case 754:
                    message = context.getString(2131624106);
                    break;
                case 757:
                    message = context.getString(2131624098);
                    break;
                case 758:
                    message = context.getString(2131624097);
                    break;
                case 755:
                    message = context.getString(2131624100);
                    break;
                case 753:
                    message = context.getString(2131624104);
                    break;
                case 759:
                    message = context.getString(2131624093);
                    break;
                case 760:
                    message = context.getString(2131624105);
                    break;
                default:
                    break;
            }
        }else if(extra == 105){
            switch (what){
                case 1:
                    message = context.getString(2131624094);
                    break;
            }
        }

        return message;
    }
}
