/*
 * Routes app start-up. Once permissions are granted, or the user dismisses the denial dialog, init
 * picks StbActivity on TV and NewActivity elsewhere, and copies the incoming extras onto its
 * intent. It then applies an API address taken from the launcher bundle, or from the
 * config_launcher preferences, and asks the content provider to clear its cache. On TV the next
 * screen opens at once. On other devices GuidManager is first shown in a blank white layout, and
 * the next screen starts only from its onClosed callback; either way this activity then finishes.
 */
package ru.cn.tw;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import ru.cn.guides.GuidManager;
import ru.cn.tw.rating.Rating;
import ru.cn.tw.stb.StbActivity;
import ru.cn.utils.PermissionUtils;
import ru.cn.utils.Utils;
import ru.cn.utils.customization.Config;

public class StartActivity extends AppCompatActivity {

    private GuidManager guidManager = new GuidManager();

    private void init() {
        Class<?> activityClass = NewActivity.class;
        if (Utils.isTV()) {
            activityClass = StbActivity.class;
        } else {
            // The start counter is kept only for non-TV launches.
            Rating.saveStartCount(this);
        }

        final Intent intent = new Intent(this, activityClass);
        overridePendingTransition(0, 0);

        Intent iIntent = getIntent();
        if (iIntent != null) {
            Bundle b = iIntent.getExtras();
            if (b != null) {
                intent.putExtras(b);
            }
        }

        // todo: сохранять значение в файл, только если оно отличается от уже имеющегося
        SharedPreferences preferences = getSharedPreferences("config_launcher", Context.MODE_PRIVATE);
        String api_url = null;
        Bundle b = getIntent().getExtras();
        if (b != null) {
            Bundle launcherBundle = b.getBundle("bundleFromLauncher");
            if (launcherBundle != null) {
                SharedPreferences.Editor editor = preferences.edit();
                // A launcher bundle without api_url still writes null here, which
                // SharedPreferences treats as removing the key, so the fallback read below also
                // yields null and Config.API_URL keeps its default.
                api_url = launcherBundle.getString("api_url");
                editor.putString("api_url", api_url);
                editor.apply();
            }
        }

        // Without a launcher bundle, the address saved on an earlier launch is reused.
        if (api_url == null) {
            api_url = preferences.getString("api_url", null);
        }

        Uri.Builder uriBuilder;

        if (api_url != null) {
            // меняем дефолтный адрес API на переданный из лаунчера или сохранённый
            Config.API_URL = api_url;

            // очищаем кеш
            uriBuilder = new Uri.Builder();
            uriBuilder.scheme("content");
            uriBuilder.authority("ru.cn.api.tw");
            uriBuilder.appendPath("clear_cache");
            // The cache is cleared on every start that has an API address, not only when the
            // address changes.
            getContentResolver().delete(uriBuilder.build(), null, null);

        }

        if (Utils.isTV()) {
            startActivity(intent);
            finish();
        } else {
            FrameLayout layout = new FrameLayout(this);
            setContentView(layout);
            layout.setBackgroundColor(0xffffffff);
            setRequestedOrientation(
                    Utils.isTablet(this) ?
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE :
                            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

            // The prepared intent is captured by the listener, so the next screen starts only
            // after the guide closes; the firstLaunch flag is not consulted.
            guidManager.Init(this, layout, new GuidManager.GuidManagerListener() {
                @Override
                public void onClosed(boolean firstLaunch) {
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // проверить запрошенные разрешения
        if (PermissionUtils.isGranted(this)) {
            init();
        } else {
            setContentView(R.layout.activity_start);
            PermissionUtils.requestPermissions(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean result = true;

        // если запрашивали разрешения
        if (requestCode == 5748) {

            // An empty grantResults array leaves result true and goes straight to init; any single
            // denied entry, e.g. {GRANTED, DENIED}, leads to the dialog instead.
            for (int res : grantResults) {
                if (res != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }

            if (result) {
                init();
            } else {
                // The dialog cannot be cancelled and its only button still calls init, so start-up
                // continues even without the permissions.
                new AlertDialog.Builder(this)
                    .setTitle("Внимание!")
                    .setMessage("Для корректной работы необходимо предоставить разрешения.\n\n" +
                        "Если вы отметили \"не показывать снова\", вы можете предоставить разрешения в настройках " +
                        "вашего устройства (Настройки - Приложения - Peers.TV - Разрешения)")
                    .setPositiveButton("Ок", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            init();
                            dialog.dismiss();
                        }
                    })
                    .setCancelable(false)
                    .show();
            }
        }
    }
}
