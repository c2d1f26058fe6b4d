package com.alrovo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import kotlin.jvm.internal.Intrinsics;

/**
 * Short-lived activity. Each resume turns on auto-rotation if needed, forwards the requested
 * rotation, and then always finishes.
 */
@SuppressLint("Registered")
public final class CDummyActivity extends Activity
{
  private Toast toast;

  /**
   * Reads "nPortrait" (0 when absent) and passes it on. Does nothing without extras or while the
   * service's app context is null.
   */
  private final void applyRotationFromIntent()
  {
    Intent localIntent = getIntent();
    if ((localIntent == null) || (localIntent.getExtras() == null)) {
      return;
    }
    Bundle localBundle = localIntent.getExtras();
    Intrinsics.checkNotNull(localBundle);
    int i = localBundle.getInt("nPortrait", 0);
    OnLock_Service.Companion localCompanion = OnLock_Service.Companion;
    if (localCompanion.getAppContext() != null)
    {
      Context localContext2 = localCompanion.getAppContext();
      Intrinsics.checkNotNull(localContext2);
      Context localContext1 = localContext2;
      localCompanion.onRotationChanged(localContext1, i, true);
    }
  }

  private final void showToast(String paramString)
  {
    // Cancels the previous toast so repeated calls show only the newest message.
    Object localObject = this.toast;
    if (localObject != null)
    {
      Intrinsics.checkNotNull(localObject);
      ((Toast)localObject).cancel();
    }
    Toast localToast = (Toast)Toast.makeText(this, paramString, 0);
    this.toast = localToast;
    Intrinsics.checkNotNull(localToast);
    localToast.show();
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    try
    {
      // Turn auto-rotation on if it is off; without write permission, ask for it instead
      if (Settings.System.getInt(getContentResolver(), "accelerometer_rotation") == 0)
      {
        if (Build.VERSION.SDK_INT >= 23)
        {
          if (!Settings.System.canWrite(this))
          {
            // On this path the requested rotation is not applied. The permission screen opens and
            // this activity still finishes.
            Intent localIntent = new Intent();
            localIntent.setClass((Context)this, alrovo.class);
            localIntent.putExtra("writesettinspermission", true);
            localIntent.addFlags(872415232);
            startActivity(localIntent);
            com.alrovo.AppController localAppController = alrovo.instance;
            Activity localActivity = (Activity)this;
            String str = "Pleaseallowwriteaccess";
            showToast(localAppController.getLocalizedString(localActivity, str));
          }
          else
          {
            Settings.System.putInt(getContentResolver(), "accelerometer_rotation", 1);
            applyRotationFromIntent();
          }
        }
        else
        {
          // Below API 23 the setting is written with no permission check.
          Settings.System.putInt(getContentResolver(), "accelerometer_rotation", 1);
          applyRotationFromIntent();
        }
      }
      else
      {
        applyRotationFromIntent();
      }
    }
    catch (Exception localException) {}
    // Reached on every path, including a swallowed exception such as a missing rotation setting,
    // so the activity never stays open.
    finish();
  }
}
