/*
 * Shows the About screen: onCreate fills an AboutView with a formatted version line, the
 * application label and a third-party libraries URL. restartEntireApp removes every active
 * Squarespace service and then relaunches the process at StartActivity, and back navigation slides
 * the screen down.
 */
package com.lorroza.android.note.ui.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.lorroza.android.commons.util.Logger;
import com.lorroza.android.note.R;
import com.lorroza.android.note.service.Service;
import com.lorroza.android.note.service.ServiceDepot;
import com.lorroza.android.note.service.ServiceRemover;
import com.lorroza.android.note.service.ServiceType;
import com.lorroza.android.ui.views.AboutView;

import java.util.List;

/**
 * About view presentation that includes appLabel, legal and app version number.
 */
@SuppressWarnings("WeakerAccess")
public class AboutActivity extends AppCompatActivity {

  private static final Logger LOG = new Logger(AboutActivity.class.getSimpleName());
  private static final String THIRD_PARTY_LIBS_URL = "https://licenses.example/note-for-android";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.about);

    String version;
    int versionCode;

    try {
      // Version name and code come from two separate getPackageInfo calls on this app's own
      // package, and the about_version format receives the name first and the code second.
      version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
      versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;

      String versionFullName = String.format(getString(R.string.about_version), version, versionCode);

      final AboutView aboutView = (AboutView) findViewById(R.id.about_view);
      aboutView.setVersionNumber(versionFullName);
      aboutView.setAppLabel(getString(getApplicationInfo().labelRes));
      aboutView.setThirdPartyLibsURL(THIRD_PARTY_LIBS_URL);


    } catch (PackageManager.NameNotFoundException e) {
      // On NameNotFoundException none of the AboutView setters have run, so the view shows
      // whatever the layout itself provides.
      LOG.error("Error in about oncreate", e);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Applied after super.onBackPressed so the finishing activity slides out downward.
    overridePendingTransition(R.anim.fake_anim, R.anim.slide_out_down);
  }

  public void malformedUrlToast() {
    Toast.makeText(this, R.string.invalid_url, Toast.LENGTH_SHORT).show();
  }

  public void restartEntireApp() {
    List<Service> services = ServiceDepot.getInstance().getActiveServices();
    for (Service s : services) {
      if (s.getServiceType().equals(ServiceType.SQUARESPACE)) {
        // Each Squarespace service is removed through ServiceRemover before the restart; services
        // of other types stay.
        ServiceRemover.getInstance().onRemoveSelected(this, s);
      }
    }
    Intent intent = new Intent(this, StartActivity.class);
    Log.i("AboutActivity", "Force restarting app.");
    ProcessPhoenix.triggerRebirth(this, intent);
  }
}
