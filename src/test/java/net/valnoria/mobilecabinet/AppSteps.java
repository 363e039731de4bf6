package net.valnoria.mobilecabinet;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.valnoria.mobilecabinet.fragments.CabinetInfoFragment;
import net.valnoria.mobilecabinet.fragments.CabinetLoginFragment;
import net.valnoria.mobilecabinet.services.WorkerJobService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowJobService;

/** Steps shared by the main-screen, messages and settings tests. */
final class AppSteps {

    private AppSteps() {
    }

    static JobInfo pendingJob(int id) {
        return RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class).getPendingJob(id);
    }

    /** A job service as the system starts it for a pending job. */
    static WorkerJobService jobService() {
        return Robolectric.buildService(WorkerJobService.class).create().get();
    }

    /** The system's parameters for a job, made with android-all's hidden constructor. */
    static JobParameters jobParams(int id) {
        JobInfo info = pendingJob(id);
        return new JobParameters(null, null, id, info == null ? null : info.getExtras(), null, null, 0,
                false, false, false, null, null, null);
    }

    /** Runs a pending job through the app's JobService, as the system would, until it reports back. */
    static ShadowJobService runJob(int id) {
        assertNotNull("job " + id + " is pending", pendingJob(id));
        WorkerJobService service = jobService();
        assertTrue("job " + id + " did not start", service.onStartJob(jobParams(id)));
        ShadowJobService shadow = shadowOf(service);
        AppTestCase.await("job " + id + " to finish", shadow::getIsJobFinished);
        return shadow;
    }

    /** Logs in to the cabinet through the cabinet page's own buttons (the device must be online). */
    static void logIn(MainActivity main, String login, String password) {
        ViewPagerAdapter adapter = (ViewPagerAdapter) ((ViewPager) main.findViewById(R.id.pager)).getAdapter();
        adapter.getFragment(ViewPagerAdapter.ITEM_CABINET).getView().findViewById(R.id.button_login).performClick();
        AppTestCase.idle();
        View form = adapter.getFragment(ViewPagerAdapter.ITEM_CABINET).getView();
        assertTrue(adapter.getFragment(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetLoginFragment);
        ((EditText) form.findViewById(R.id.login)).setText(login);
        ((EditText) form.findViewById(R.id.password)).setText(password);
        form.findViewById(R.id.sign_in_button).performClick();
        AppTestCase.await("cabinet after login",
                () -> adapter.getFragment(ViewPagerAdapter.ITEM_CABINET) instanceof CabinetInfoFragment);
    }

    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
