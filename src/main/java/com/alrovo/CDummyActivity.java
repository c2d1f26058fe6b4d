/*
 * Runs its work in onResume and then always finishes. It turns system auto-rotation on when it is
 * off, then passes the rotation from its launch intent to the lock service. On API 23 and later
 * without write-settings access, it opens the alrovo activity with a request flag and shows a
 * toast instead, and the intent's rotation is not applied on that path.
 */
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

@SuppressLint("Registered")
public final class CDummyActivity extends Activity
{
  /**
   * Last toast shown. It is kept so the next showToast call cancels it first instead of letting
   * messages pile up.
   */
  private Toast toast;

  /**
   * Forwards the nPortrait extra to onRotationChanged, with true as the last argument. It does
   * nothing when the intent has no extras or the service has no app context yet.
   */
  private final void applyRotationFromIntent()
  {
    Intent intent = getIntent();
    if ((intent == null) || (intent.getExtras() == null)) {
      return;
    }
    Bundle extras = intent.getExtras();
    Intrinsics.checkNotNull(extras);
    // A missing nPortrait key reads as 0.
    int rotation = extras.getInt("nPortrait", 0);
    OnLock_Service.Companion service = OnLock_Service.Companion;
    if (service.getAppContext() != null)
    {
      Context context = service.getAppContext();
      Intrinsics.checkNotNull(context);
      service.onRotationChanged(context, rotation, true);
    }
  }

  private final void showToast(String text)
  {
    if (this.toast != null)
    {
      this.toast.cancel();
    }
    this.toast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
    this.toast.show();
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
    try
    {
      // Turn auto-rotation on if it is off; without write permission, ask for it instead
      if (Settings.System.getInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 0)
      {
        // Settings.System.canWrite exists only from API 23, so older releases write the setting
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
          if (!Settings.System.canWrite(this))
          {
            Intent intent = new Intent();
            intent.setClass(this, alrovo.class);
            intent.putExtra("writesettinspermission", true);
            // NEW_TASK with CLEAR_TOP and SINGLE_TOP brings an existing alrovo instance to the
            // front rather than stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            showToast(alrovo.instance.getLocalizedString(this, "Pleaseallowwriteaccess"));
          }
          else
          {
            Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
            applyRotationFromIntent();
          }
        }
        else
        {
          Settings.System.putInt(getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
          applyRotationFromIntent();
        }
      }
      else
      {
        applyRotationFromIntent();
      }
    }
    catch (Exception e) {}
    // Reached on every path, including after a caught exception, so the activity does not stay
    // open.
    finish();
  }
}
