package de.fentaro.gwx4.jobs;

import static de.fentaro.gwx4.jobs.ProjectsJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

import de.fentaro.gwx4.R;
import de.fentaro.gwx4.support.Host;
import de.fentaro.gwx4.support.LoggedInTest;

/** Issue 19: phone calls (J31, J32). The steps a person takes are shared with {@link ProjectsJobsTest}. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhonecallsJobsTest extends LoggedInTest {

	static final String CALL = "50000000000000000000000000000001";

	/** J31: browses and searches the phone calls, opens one with its linked contact, and dials its number. */
	@Test
	public void browseSearchViewAndDial() throws Exception {
		// a device that can dial
		ShadowPackageManager pm = shadowOf(browser.getPackageManager());
		pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dial";
		pm.addResolveInfoForIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+49 40 123457")), dialer);

		openApp(browser, 8, "Phone calls");
		tapRow(screen(browser), "All phone calls");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Follow-up Peter"), 10000));
		search(browser, "nothing like this");
		assertTrue(Host.idleUntil(() -> !texts(browser).contains("Follow-up Peter"), 10000));
		search(browser, "Peter");
		tapRow(screen(browser), "Follow-up Peter");
		assertTrue(Host.idleUntil(() -> texts(browser).contains("Smith, Peter"), 10000));
		assertTrue(texts(browser).toString(), texts(browser).containsAll(Arrays.asList("Normal", "Acme Tools GmbH, Buyer", "0:15:00")));
		TextView call = (TextView) browser.findViewById(R.id.call_button);
		assertEquals(View.VISIBLE, call.getVisibility());
		call.performClick();
		Intent dial = shadowOf(browser.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:+49 40 123457", dial.getData().toString());
	}
}
