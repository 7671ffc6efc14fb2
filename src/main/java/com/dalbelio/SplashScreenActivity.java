/*
 * Launches the app's real start activity, whose class name is read from this activity's manifest
 * meta-data, after showing the splash layout. The class is loaded by reflection, checked to be an
 * Activity, started, and the splash then finishes itself; any lookup failure is rethrown as an
 * unchecked exception, which stops startup.
 */
package com.dalbelio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dalbelio.chains.R;

import java.security.InvalidParameterException;

public class SplashScreenActivity extends Activity
{
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.splashscreen);
    
    try
    {
      // The class to launch comes from this activity's manifest meta-data key
      // "com.dalbelio.main_activity".
      String mainActivityName = this.getPackageManager().getActivityInfo(
          getComponentName(),
          PackageManager.GET_META_DATA
      ).metaData.getString("com.dalbelio.main_activity");
      // A missing key makes getString return null, so startup fails with an explicit message
      // instead of launching nothing.
      if (null == mainActivityName)
        throw new InvalidParameterException("Activity class name to be launched should be specified in \"com.dalbelio.main_activity\" metadata key");
      else
      {
        try
        {
          Class<?> activityClass = Class.forName(mainActivityName);
          // Checking the type before building the Intent makes a wrong class name fail here with a
          // clear message.
          if (!Activity.class.isAssignableFrom(activityClass))
            throw new ClassCastException("Cannot cast " + mainActivityName + " to " + Activity.class.getName());
          
          startActivity(new Intent(this, activityClass));
          // Finishing after starting the target means Back from the launched activity does not
          // return to the splash screen.
          this.finish();
        } catch (ClassNotFoundException e)
        {
          throw new RuntimeException(e.getMessage());
        }
      }
    } catch (PackageManager.NameNotFoundException e)
    {
      throw new RuntimeException(e.getMessage());
    }
  }
}
