/*
 * Tests the client detail view for a client id that no lookup finds. The same direct executor
 * fills both executor arguments, so the view's work runs on the calling thread. The lookup answers
 * every id with ClientData(null, ClientState.EMPTY). The page is opened at "#!ClientDetail/"
 * followed by the URL-safe base64 of "nobody", and the loaded component tree is searched for the
 * expected labels.
 */
package app.ui.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.ClientData;
import app.client.ClientState;
import app.mqtt.packet.ViewContext;
import app.ui.TestUi;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;
import com.vaadin.ui.Label;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import navigation.NavigationContext;

import org.junit.jupiter.api.Test;

import security.AuthorizationContext;

/**
 * The client detail view for a client id that no node knows.
 */
class ClientDetailViewTest {

    @Test
    void unknown_client_id_shows_client_not_found() throws Exception {
        final ListeningExecutorService direct = MoreExecutors.newDirectExecutorService();
        final ClientDetailView view = new ClientDetailView(new ViewContext(), new NavigationContext(),
                new events.EventBus2(new events.EventBus()), direct, direct, new ClientDetailHelper(),
                new AuthorizationContext(),
                clientId -> Futures.immediateFuture(new ClientData(null, ClientState.EMPTY)),
                null, null, null);

        final TestUi ui = new TestUi();
        ui.setContent(view);
        // The client id in the address is base64url-encoded, so the view must decode "nobody" from
        // it.
        ui.open("http://localhost/#!ClientDetail/" + BaseEncoding.base64Url().encode("nobody".getBytes(StandardCharsets.UTF_8)));

        final Component content = view.load().get(10, TimeUnit.SECONDS);

        assertTrue(hasLabel(content, "Client not found"));
        assertTrue(hasLabel(content, "nobody"));
    }

    /**
     * Searches depth-first and returns true at the first Label whose value equals the text
     * exactly; a component that is neither a Label nor a container gives false.
     */
    private static boolean hasLabel(final Component component, final String text) {
        if (component instanceof Label && text.equals(((Label) component).getValue())) {
            return true;
        }
        if (component instanceof HasComponents) {
            for (final Component child : (HasComponents) component) {
                if (hasLabel(child, text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
