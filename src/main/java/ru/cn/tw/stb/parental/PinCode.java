/*
 * Keeps the parental pin state in static fields shared across the process and offers async helpers
 * around it. getPinCode and savePinCode read and write the pin through the content provider on a
 * background thread and cache it in realCurrentPinCode. showPinCodeDialog passes that cached value
 * to PinCodeDialogFragment, which checks entries against it. checkAuthoriseStatus asks a remote
 * API for the authorisation status and reduces the answer to ok or error. Every helper reports
 * back through a callback interface from onPostExecute, on the main thread.
 */
package ru.cn.tw.stb.parental;

import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import java.security.SecureRandom;

import ru.cn.api.billing.PinAuthorisationApi;
import ru.cn.api.billing.PinAuthorisationStatus;
import ru.cn.api.provider.TvContentProviderContract;

public class PinCode {
    /**
     * Starts as require, and resetState returns it to require. Only setStatus moves it to another
     * value.
     */
    private static Status status = Status.require;
    /**
     * Cached pin. It is null until getPinCode finds a stored pin or savePinCode succeeds.
     */
    private static String realCurrentPinCode = null;

    public static Status getStatus() {
        return status;
    }

    public static void setStatus(Status s) {
        status = s;
    }

    public static void resetState() {
        status = Status.require;
    }

    public enum Status {
        require, temporarilyDisable, disable
    }



    // SERVICE METHODS

    public static void checkAuthoriseStatus(final Context context, final String requestUrl, final CheckPinStatusCallbacks callbacks) {
        // Any exception from the API leaves the result null. The local status variable shadows the
        // static field, so this method never changes the static field. Only ACCEPTED reaches
        // onOkStatus. A null result and every other status call onErrorStatus. callbacks is used
        // without a null check.
        new AsyncTask<Void, Void, PinAuthorisationStatus>() {

            @Override
            protected PinAuthorisationStatus doInBackground(Void... voids) {
                PinAuthorisationApi api = new PinAuthorisationApi();
                PinAuthorisationStatus status = null;
                try {
                    status = api.getStatus(requestUrl);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return  status;
            }
            @Override
            protected void onPostExecute(PinAuthorisationStatus pinAuthorisationStatus) {
                if (pinAuthorisationStatus == null) {
                    callbacks.onErrorStatus();
                } else {
                    switch (pinAuthorisationStatus.status) {
                        case ACCEPTED:
                            callbacks.onOkStatus();
                            break;
                        case REJECTED:
                            callbacks.onErrorStatus();
                            break;
                        case NOT_REQUESTED:
                            callbacks.onErrorStatus();
                            break;
                        default:
                            callbacks.onErrorStatus();
                    }
                }
            }
        }.execute();
    }

    public static String generatePinCode() {
        // nextInt(8999) yields 0 to 8998, and adding 1001 gives 1001 to 9999, so the result is
        // always four digits.
        String randomPin = String.valueOf(new SecureRandom().nextInt(8999) + 1000 + 1);
        return randomPin;
    }

    public static void getPinCode(
            final Context context, final PinCodeCheckCallbacks pinCodeWrapperListener) {

        // A cached pin answers at once, without querying the provider again.
        if (realCurrentPinCode != null) {
            if (pinCodeWrapperListener != null) {
                pinCodeWrapperListener.userPinCodeExist();
            }
        } else {
            new AsyncTask<Void, Void, Cursor>() {

                @Override
                protected Cursor doInBackground(Void... voids) {
                    Uri uri = TvContentProviderContract.userPornoPinCode();
                    return context.getContentResolver().query(uri, null, null, null, null);
                }

                @Override
                protected void onPostExecute(Cursor cursor) {
                    // The first row's "pincode" column is cached. An empty result means no pin is
                    // stored.
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        realCurrentPinCode = cursor.getString (cursor.getColumnIndex("pincode"));
                        if (pinCodeWrapperListener != null){
                            pinCodeWrapperListener.userPinCodeExist();
                        }
                    } else {
                        if (pinCodeWrapperListener != null){
                            pinCodeWrapperListener.userPinCodeNotExists();
                        }
                    }
                    // The cursor is closed on the main thread after it has been read.
                    cursor.close();
                }
            }.execute();
        }
    }

    public static void savePinCode(final Context context, final String pinCode, final PinCodeSaveCallbacks saveCallbacks) {
        new AsyncTask<Void, Void, Uri>() {

            @Override
            protected Uri doInBackground(Void... voids) {
                Uri uri = TvContentProviderContract.userPornoPinCode();
                ContentValues values = new ContentValues();
                values.put("pin_code", pinCode);
                return context.getContentResolver().insert(uri, values);
            }

            @Override
            protected void onPostExecute(Uri uri) {
                // A null URI from insert is reported as pinCodeSaveError. Any other URI counts as
                // success.
                if (uri != null) {
                    // Updating the cache lets later dialogs check against the new pin without
                    // another query.
                    realCurrentPinCode = pinCode;
                    if (saveCallbacks != null) {
                        saveCallbacks.pinCodeSaveSuccess();
                    }
                } else if (saveCallbacks != null) {
                    saveCallbacks.pinCodeSaveError();
                }
            }
        }.execute();
    }


    // UI METHODS

    public static void showPinCodeDialog(
            FragmentManager fragmentManager,
            PinCodeDialogFragment.DialogType dialogType,
            final PinCodeDialogButtonClickCallbacks callbacks){
        // The tag is the dialog type's name. While a dialog of that type is in the fragment
        // manager, a second call shows nothing and fires no callback.
        if (fragmentManager.findFragmentByTag(dialogType.toString()) == null) {
            final PinCodeDialogFragment dialog = new PinCodeDialogFragment();

            dialog.setPinCodeDialogListener(new PinCodeDialogFragment.PinCodeDialogListener() {
                @Override
                public void okButtonClickDataValid(String newPinCode) {
                    // Both buttons dismiss the dialog before the caller is told.
                    dialog.dismiss();
                    // A null pin still closes the dialog but is not passed to the caller.
                    if(callbacks  != null && newPinCode != null){
                        callbacks.okButtonClickWithValidData(newPinCode);
                    }
                }

                @Override
                public void noButtonClick() {
                    dialog.dismiss();
                    if(callbacks != null){
                        callbacks.noButtonClick();
                    }
                }
            });

            // The dialog checks entries against this cached value. While it is null, enterPin and
            // changePin reject every entry, because String.equals(null) is false.
            dialog.setCurrentRealPinCode(realCurrentPinCode);
            dialog.setDialogType(dialogType);
            dialog.show(fragmentManager, dialogType.toString());
        }
    }


    // CALLBACKS

    public interface PinCodeSaveCallbacks {
        void pinCodeSaveSuccess();
        void pinCodeSaveError();
    }

    public interface CheckPinStatusCallbacks {
        void onOkStatus();
        void onErrorStatus();
    }

    /**
     * Answers whether a pin is stored, either from the cache or from the provider.
     */
    public interface PinCodeCheckCallbacks {
        void userPinCodeExist();
        void userPinCodeNotExists();
    }

    public interface PinCodeDialogButtonClickCallbacks {
        void okButtonClickWithValidData(String newPinCode);
        void noButtonClick();
    }
}
