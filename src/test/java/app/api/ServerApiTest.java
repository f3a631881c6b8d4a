/*
 * Runs the config fetch and login against a local BackendServer under Robolectric and checks what
 * App keeps afterwards. Each test starts the default backend itself.
 */
package app.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.quanenor.tma.application.App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.model.AppConfig;
import app.tasks.FetchConfigTask;
import app.tma.client.api.session.Session;
import app.tma.client.api.session.login.LoginResult;
import net.melroro.ConnectionInfo;
import stubs.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {

    @Test
    public void fetchConfigTaskGetsTheCorporateConfig() throws Exception {
        BackendServer.startDefault();
        final AppConfig[] config = new AppConfig[1];
        // A one-slot array lets the anonymous callback hand its result back to the test method.
        FetchConfigTask task = new FetchConfigTask(new FetchConfigTask.ResultCallback() {
            @Override
            public void onResult(AppConfig result) {
                config[0] = result;
            }
        });
        // get() waits for the background work; idling the main looper then runs anything posted to
        // it, which the assertions below depend on.
        task.execute().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(config[0]);
        assertEquals(App.getInstance().getCorporateLicence(), config[0].mode);
        assertEquals("127.0.0.1", config[0].getEndpoint().getHost());
        // the server's settings are applied over the defaults
        assertEquals("http://127.0.0.1:8473", config[0].getCorporatesCatalogUrl());
    }

    @Test
    public void loginRefusesAWrongPasswordAndAcceptsTheRightOne() {
        // The backend knows a single user, and the first login below deliberately uses a different
        // password.
        BackendServer.startDefault().addUser("48123456789", "2468");
        Session session = new Session();
        session.phone = "48123456789";
        session.password = "1357";
        LoginResult refused = new ServerApi(session, App.getInstance().getCorporateLicence()).login("device");
        // The refused login comes back with code 2 and isSuccess false, instead of throwing.
        assertEquals(2, refused.code);
        assertFalse(refused.isSuccess());

        session.password = "2468";
        LoginResult result = new ServerApi(session, App.getInstance().getCorporateLicence()).login("device");
        assertTrue(result.isSuccess());
        assertEquals("http://127.0.0.1:8474/pelias/", result.getAddressSearchUrl());
        // The session is saved and the result handed to App before the endpoint lookup, because
        // the assertions below read the endpoint and credentials through App.
        result.saveSession();
        App.getInstance().login(result);
        // Licence 1001 must resolve to the backend's host on port 8471.
        ConnectionInfo endpoint = App.getInstance().getCorporateAddressByLicence(1001);
        assertEquals("127.0.0.1", endpoint.getHost());
        assertEquals(8471, endpoint.getPort());
        // the company server knows the user by the login the backend gives
        assertEquals("48123456789", App.getInstance().getCredentials().login);
    }
}
