/*
 * Checks that CitiesTask loads its city list from the catalog address set in the logged-in
 * corporate's settings. The test saves and logs in a session whose only corporate points
 * corporates_catalog_url at the local catalog server. It runs the task and checks the single city
 * it gets back, with two corporates of which the second is inactive.
 */
package app.tma.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.model.AppConfig;
import app.model.NameValue;
import app.tma.client.api.session.login.LoginResult;
import app.tma.model.City;

import com.quanenor.tma.application.App;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.catalog.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class CitiesTaskTest {
	@Test
	public void catalogComesFromTheCorporatesCatalogUrl() {
		CatalogServer.startDefault();
		NameValue url = new NameValue();
		url.key = "corporates_catalog_url";
		url.value = "http://127.0.0.1:" + CatalogServer.PORT;
		AppConfig corporate = new AppConfig();
		corporate.addresses.add(url);
		LoginResult session = new LoginResult();
		session.corporates.add(corporate);
		// The session is saved before login so the task finds the same corporate list the app
		// holds.
		session.saveSession();
		App.getInstance().login(session);

		List<List<City>> got = new ArrayList<>();
		// Runnable::run as the executor does the background work on the calling thread; the result
		// callback still goes through the main looper, which is why the looper is idled before got
		// is read.
		new CitiesTask(got::add).executeOnExecutor(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();

		List<City> cities = got.get(0);
		assertEquals(1, cities.size());
		assertEquals("Warszawa", cities.get(0).name);
		assertEquals(2, cities.get(0).corporates.size());
		assertFalse(cities.get(0).corporates.get(1).active);
	}
}
