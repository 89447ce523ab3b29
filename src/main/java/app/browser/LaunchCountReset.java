/*
 * Task listener that, whatever the task's outcome, writes -1 to launch_count in the default
 * preferences of VhsCam.instance and commits synchronously.
 */
package app.browser;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.evlenex.vhscommon.VhsCam;

public final class LaunchCountReset implements tasks.TaskListener {
    @Override
    public void onComplete( final androidx.activity.Task task) {
        final SharedPreferences.Editor e = PreferenceManager
                .getDefaultSharedPreferences( VhsCam.instance )
                .edit();

        e.putInt( "launch_count", -1 );
        e.commit();
    }
}
